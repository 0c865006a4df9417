/*
 * Serves every request of the internet client from one servlet. service wraps the request, finds
 * or creates a per-session Properties bag under a name built from SESSIONPROPS, and dispatches. A
 * multipart body or the cmd parameter selects the login, start, main, attachment or file-view
 * handlers; anything else goes to onAction. onLogin authenticates and calls setConfiguration,
 * which copies page names, content directories and debug flags into the bag. onAction reads them
 * back to configure the JBEntry kept in the bag under JBridge, then writes its HTML output. The
 * bag and that bridge are per-session state, while fields such as cmd, options, port and
 * customHeaders are shared by all requests.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpRequestFilter;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;

public class iclientservlet extends HttpServlet
    implements BuildConstants, JBConstants
{

	/**
	 * Command names for the cmd parameter. service compares cmd against string literals of the
	 * same text, so changing these constants does not change its dispatch; only onAttach compares
	 * against ATTACH.
	 */
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String START = "start";
	public static final String EXPIRE = "expire";
	public static final String STATUS = "status";
	public static final String CHANGEPWD = "changepwd";
	public static final String MAIN = "main";
	public static final String MENU = "menu";
	public static final String ATTACH = "attach";
	public static final String VIEWATTACH = "viewattach";
	public static final String ERROR = "error";
        public static final String USERPROFILE="userprofile";
	/**
	 * Values onLogin stores as webServerType when the server info starts with apachejserv or jrun.
	 */
	public static final String APACHE = "apache";
	public static final String JRUN = "jrun";

	/**
	 * Makes init run its body once per instance; it is set before super.init is called.
	 */
	private boolean init                 = false;
	private String 	appServer            = null;

	/**
	 * setConfiguration fills headerPage, startPage and restartPage from config and mirrors them
	 * into the session bag. The handlers read the bag copies, not these fields.
	 */
	private String	expirePage			 = null;
	private String  exceptionPage		 = null;
	private String  headerPage			 = null;
	private String	signonPage			 = null;
	private String	signonErrorPage		 = null;
	private String  logoutPage			 = null;
	private String  startPage			 = null;
        private String	restartPage				 = null;

	/**
	 * Only onViewAttach assigns psHome, from the request path info, and only while it is still
	 * null; clearSession uses it to build the logout redirect.
	 */
	private String  psHome   			 = null;
	/**
	 * setConfiguration writes these directory and URL fields. onAction declares locals with the
	 * same names, read from the bag, which hide these fields inside that method.
	 */
	private String  imagefilesys		 = null;
 	private String  imageURL 		 	 = null;
	private String  cssfilesys			 = null;       
 	private String  cssURL 		 		 = null;
    private String  jsfilesys			 = null;
    private String  jsURL 		 		 = null;

	/**
	 * Set by onViewAttach to the request URI before it builds the request info for the bridge.
	 */
	private String 	urlLoc;
	private String 	browserType		 	 = "Others";
        private String 	browserVersion		 = "0";
 	private String 	defaultLanguageCode  = null;

	private String  servletLoc			 = "";
        /**
         * Filled by setConfiguration from the semicolon-separated customHeaders setting, and only
         * when m_bJRUN is true; otherwise it stays null. It is passed into every CPSHttpRequest
         * and CPSHttpRequestFilter built here.
         */
        private String[]  customHeaders = null;

	/**
	 * Holds the cmd parameter of the current request, set at the start of service's try block.
	 * onLogin reads it to decide whether to keep the query for after login. As an instance field
	 * it is shared by concurrent requests.
	 */
	private String	cmd                  = "";

	// text properties
	Properties textProp=new Properties();
	/**
	 * Helper that writes page files into the response, gives a possibly compressed output stream,
	 * and loads the text properties.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	/**
	 * Bit set built by setConfiguration: debug_flags gives the base value, then each flag set to
	 * true ORs in its bit. Example: debug_flags 0 with debug_showlayout and testing true gives 2 |
	 * 16 = 18.
	 */
	private int options;
	/**
	 * Distinct powers of two, so the flags combine with OR without clashing. Bit 1 has no named
	 * constant and can only come from debug_flags.
	 */
	final static int HTMLOPT_SHOWLAYOUT 		 		= 2;
	final static int HTMLOPT_INLINESTYLESHEET 			= 4;
	final static int HTMLOPT_INLINEJAVASCRIPT 			= 8;
	final static int HTMLOPT_TESTING 			 		= 16;
	final static int HTMLOPT_DEBUGOVERLAP		 		= 32;
	final static int HTMLOPT_SHOWCONNECTINFO			= 64;
	final static int HTMLOPT_SAVEFILE					= 128;

        /**
         * service sets this to a colon plus the server port when the port is not 80. On port 80 it
         * keeps whatever value it already had.
         */
        private String  port = "";                      
	/**
	 * True when the server info starts with jrun, case ignored; set in init and passed to every
	 * request adapter.
	 */
	private boolean m_bJRUN = false;

	// session properties
	private String serverinfo = "";

	/**
	 * Base name given to PSHttpUtil.getSessionPropName. The name it returns is the HttpSession
	 * attribute that holds the per-session Properties bag every handler reads.
	 */
	public static final String SESSIONPROPS = "icSessionProp";
        /**
         * When isReady is true, onAction wraps every HTML response between the SS_1 and SS_2
         * strings of this generator.
         */
        private ScriptGenerator m_script;
  

	public iclientservlet()
	{
                m_script = new ScriptGenerator();
	}

	/**
	 * Detaches the session bag: it disconnects and removes the JBEntry stored under JBridge, then
	 * removes the bag attribute from the HttpSession. For a new session it instead redirects to
	 * psHome, a slash and logoutPage, joined as given, and returns without touching the bag.
	 */
	private void clearSession(psft.pt8.adapter.PSHttpServletRequest psRequest, 
                                  HttpServletResponse httpResponse) 
                                  throws javax.servlet.ServletException, java.io.IOException
	{
		
		HttpSession session = psRequest.getSession(false);
		String thisProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);		
		Properties session_prop = (Properties) session.getValue(thisProp);

                if(session==null || session.isNew())
                {                
                    //session has already been cleared or
                    //session appears to have just been created
                    //need to redirect to the logout page
                    String logoutUrl =psHome+"/"+logoutPage;
                   
                    httpResponse.sendRedirect(logoutUrl);
                    return;
                }
                else
                {    
                    JBEntry JBridge = (JBEntry)session_prop.get("JBridge");            
                    if (JBridge != null)
                    {
                            JBridge.disconnect();
                            session_prop.remove("JBridge");
                    }
        		// Removing the attribute drops every stored property, so the caller must install
        		// and fill a new bag before going on, as onAction does.
        		session.removeValue(thisProp);
                }                        
	}
      
    /**
     * The synchronized modifier and the init flag make the body run once. The server info decides
     * m_bJRUN and is kept in serverinfo for onLogin's webServerType and authenticate call.
     */
    public synchronized void init(ServletConfig servletconfig)
        throws ServletException
    {
        if(init)
            return;
        init = true;
        super.init(servletconfig);
        ServletContext servletcontext = servletconfig.getServletContext();
        if(servletconfig != null)
        {
            // A server info beginning "JRun" in any case lower-cases to a string starting with
            // "jrun" and sets m_bJRUN.
            m_bJRUN = servletcontext.getServerInfo().toLowerCase().startsWith("jrun");
            serverinfo = servletcontext.getServerInfo();
        }
    }

    /**
     * Handles an ordinary page request, or the end of an upload when isAttach is true; fa then
     * supplies the parameters, and returnCode and attachDir are forwarded. It ensures a login and
     * a bridge, diverts to the password-expired page when needed, and logs in again when the
     * request names a different psHome. It then configures the bridge from bag properties, lets it
     * process the request and writes the result. Finally it records the element number, query
     * string, password state and user id back into the bag.
     */
    private void onAction(PSAuthenticator authenticator, psft.pt8.adapter.PSHttpServletRequest psRequest, 
                          HttpServletResponse httpResponse, String qs, 
                          String elementNum, boolean isAttach, String returnCode, 
                          String attachDir, FileAttach fa)
        throws java.lang.Exception, javax.servlet.ServletException, java.io.IOException
    {
        String dummy = "";
        String uri = psRequest.getRequestURI();
        CPSHttpRequestFilter servletRequest = null;
        CPSHttpRequest cpsRequest = null;
        Properties session;
        JBEntry JBridge = null;
	
        // service has already created the session with getSession(true), so false returns that
        // same session here.
        HttpSession httpSession = psRequest.getSession(false);

	//loads the properties from the session
	String thisProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
	
	session = (Properties) httpSession.getValue(thisProp);
        
        
	// If it is a new session.
	synchronized (httpSession)
	{
		// Login is forced when the session is new or onLogin has never set iclientloggedin, with
		// lan and lanDir first reset to empty. A false return means onLogin has already answered
		// or stopped, so this request ends.
		if (httpSession.isNew() || session.getProperty("iclientloggedin")==null)
		{
			session.put("lan","");
			session.put("lanDir","");
			if (!onLogin(authenticator, psRequest, httpResponse, qs, elementNum, true, false))
				return;
		}
			
		JBridge = (JBEntry)session.get("JBridge");
		// A logged-in bag can still lack a bridge, so login is tried once more and the bridge is
		// read again.
		if (JBridge == null)
		{
			if (!onLogin(authenticator, psRequest, httpResponse, qs, elementNum, true, false))
			return;
			JBridge = (JBEntry)session.get("JBridge");
		}
	}

        //proceed with classic requests if password never expired OR 
        //((if iscript is NOT getting called) AND (panel group is NOT userprofile))
        String pageToRedirect=session.getProperty("passwordexpired_page");
        // Missing parameters become empty strings so the case-insensitive comparisons below never
        // see null.
        String panelGroupName=psRequest.getParameter("PanelGroupName");
        if(panelGroupName==null)
            panelGroupName="";
        String iScriptName = psRequest.getParameter("ICScriptProgramName");
        if(iScriptName==null)
            iScriptName="";

        // pwdExpired must already be in the bag. While it is true, only the USERMAINT_SELF
        // component or the named menu-header iScript may run. Anything else gets the
        // authenticator's expiration and no-cache headers plus the page named by
        // passwordexpired_page, and the request ends.
        if((session.getProperty("pwdExpired")).equalsIgnoreCase("true")==true)
        {
          String pvalue="USERMAINT_SELF";
          
          String sValue="WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader";             
  

          if ((panelGroupName.equalsIgnoreCase(pvalue)==false)&&(iScriptName.equalsIgnoreCase(sValue)==false))
          {
            authenticator.setExpiration(session,httpResponse);
            authenticator.setExpirationNoCache(session,httpResponse);
            psHttpUtil.readFile(session,psRequest,httpResponse,pageToRedirect);
            return;
          }
        }



        // A null element number defaults to "0"; the final value is stored back into the bag near
        // the end.
        if (elementNum == null)
        {
                elementNum = "0";
        }

    String tok1 = null;
    String tok2 = null;

    // For uploads the psHome parameter is read from fa, which holds the upload's fields; otherwise
    // it is read from the request.
    boolean check=(isAttach)?(fa.getParameter("psHome")!=null
        ? true
        : false):(psRequest.getParameter("psHome")==null?false:true);

  	// tok1 is the psHome stored in the bag and tok2 is the one this request names.
  	if (check==true)
	{
  	    //check if server needs to be restarted
  		tok1=session.getProperty("psHome");
  		tok2=(isAttach)?fa.getParameter("psHome"):psRequest.getParameter("psHome");
  	}
  	
    // Without a psHome parameter, the path info is used instead: getCurrpsHome derives tok2 from
    // the request, as with portal or dialog URLs.
    if(tok1==null || tok2 == null)
    {        
        //check if server needs to be restarted
        //usually in a portal or dialog box URL will contain path info
        //path info consists of psHome
    	if(psRequest.getPathInfo() !=null)
    	{
    		tok1 = session.getProperty("psHome");
    		tok2 = PSHttpUtil.getCurrpsHome(psRequest);
    	}
    }

    //if server changed, clear the session and log in again
    if(tok1 !=null && tok2 !=null && !tok2.equalsIgnoreCase(tok1) )
    {
        clearSession(psRequest, httpResponse);
        session = new Properties();
        httpSession.putValue(thisProp, session);
        authenticator.setClientDN(psRequest, session);
        authenticator.setConfiguration(psRequest, httpResponse);
        if(!onLogin(authenticator, psRequest, httpResponse, qs, elementNum, true, false))
        {
            return;
        }            
        JBridge = (JBEntry)session.get("JBridge");
    }
         

	// Uploads use the filter that carries fa, returnCode and attachDir; plain requests use
	// CPSHttpRequest. Both take web server name and port from the bag.
	if (isAttach)
	{
            servletRequest = new CPSHttpRequestFilter(psRequest, fa, m_bJRUN, customHeaders);
                     
	    servletRequest.setReturnCode(returnCode);
	    servletRequest.setAttachDir(attachDir);
            servletRequest.setWebServerName(session.getProperty("psWebServerName"));
            servletRequest.setServerPort(session.getProperty("port"));
            
	}
	
	else
        {
	  cpsRequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
          cpsRequest.setWebServerName(session.getProperty("psWebServerName"));
	  cpsRequest.setServerPort(session.getProperty("port"));
        }

	CPSHttpResponse cpsResponse = new CPSHttpResponse(httpResponse);
	String browserPlatform = "";
        
    
	// The logout URL points back to this servlet with cmd=logout.
	JBridge.setLogoutUrl(session.getProperty("servletFullLoc") + "?cmd=logout");
   	JBridge.setHelpUrl(session.getProperty("helpURL"));

	// noExitHelp, enableNewWindow and sslrequiredPage must be in the bag. Each "true", in any
	// case, turns on the matching bridge flag; any other text turns it off.
	String noExitHelp=     session.getProperty("noExitHelp");
        JBridge.setNoExitHelp((noExitHelp.equalsIgnoreCase("true"))?true:false);

	String enableNewWindow=     session.getProperty("enableNewWindow");
     	JBridge.setEnableNewWindow((enableNewWindow.equalsIgnoreCase("true"))?true:false);
        
	String sslRequiredPage= session.getProperty("sslrequiredPage");
    	JBridge.setSSLRequired((sslRequiredPage.equalsIgnoreCase("true"))?true:false);

	String relativeURL = session.getProperty("relativeURL");
	String basePhysicalPath = session.getProperty("basePhysicalPath");
	String baseFullPath = session.getProperty("baseFullPath");
	String imagefilesys = session.getProperty("imagefilesys");
	String imageURL = session.getProperty("imageURL");
	String cssfilesys = session.getProperty("cssfilesys");
	String cssURL = session.getProperty("cssURL");
    String jsfilesys = session.getProperty("jsfilesys");
    String jsURL = session.getProperty("jsURL");
   
	// With relativeURL true, web paths start with tok2, the psHome found above, instead of
	// baseFullPath; physical paths always start at basePhysicalPath. Example: tok2 "/ps" and
	// imageURL "/cache/images" give "/ps/cache/images".
	if(relativeURL.equalsIgnoreCase("true"))
	{
		JBridge.setContentDir(basePhysicalPath+imagefilesys, tok2+imageURL, 
                                      basePhysicalPath+cssfilesys, tok2+cssURL, 
                                      basePhysicalPath+jsfilesys, tok2+jsURL, 
                                      (relativeURL.equalsIgnoreCase("true")));
	}                                   
	else
	{                                       
		JBridge.setContentDir(basePhysicalPath + imagefilesys,  
                                      baseFullPath  + imageURL,
                                      basePhysicalPath + cssfilesys,  
                                      baseFullPath + cssURL,
                                      basePhysicalPath + jsfilesys,  
                                      baseFullPath + jsURL, 
                                      (relativeURL.equalsIgnoreCase("true")));
	}

	// setConfiguration stores "5" here when the config has no maxSavedState.
	JBridge.setMaxStateSaved(session.getProperty( "maxSavedState" ));
						
	String sessionTimeout=session.getProperty("sessionTimeout");
	String saveConfirmDisplayTime=session.getProperty("saveConfirmDisplayTime");
	// Integer.valueOf throws NumberFormatException if either timeout property is missing or not a
	// number, and service then redirects to cmd=error.
	JBridge.setSessionTimeout(Integer.valueOf(sessionTimeout),
                                  Integer.valueOf(saveConfirmDisplayTime));

	JBridge.setContentNames(session.getProperty("expirePage_ContentName"), 
                                session.getProperty("startPageScript"), 
                                session.getProperty("breadCrumbScript"));

	// The request info combines the adapted request, response and URI with the browser details,
	// options bits, auth token domain and portal flag from the bag. processRequest fills res and
	// returns the service whose output is written below.
	ICRequestInfo request = JBridge.SetRequestInfo((isAttach)?servletRequest:cpsRequest, 
                                                       cpsResponse, uri, session.getProperty("browserType"), 
                                                       session.getProperty("browserVersion"), 
                                                       session.getProperty("browserPlatform"),
                                                       Integer.valueOf(session.getProperty("options")),
                                                       PSAuthenticator.getAuthTokenDomain(session),
                                                       (Boolean)session.get("RunningInPortal"));
	
	JBResult res = new JBResult();																				  

	//
	//process
	//
	ICService service;
        service=(ICService)JBridge.processRequest(request, res);


        String noCache=(String)session.getProperty("noCache");
        // Expiration headers are skipped only when the service set its own caching headers and
        // noCache is not "true".
        if((service.isCachingHeaderSet()==false)||( (noCache!=null)&&(noCache.equalsIgnoreCase("true")==true) ) )
        {
        authenticator.setExpiration(session,httpResponse);
      	}



	// A non-empty redirect URL replaces the HTML body entirely.
	if(service.getRedirectURL().length() > 0)
	{
		httpResponse.sendRedirect(service.getRedirectURL());
	}
	else
	{
            // UTF-8 output is handled as bytes from getHTMLResponseBin; any other charset goes
            // through getHTMLResponse as a String.
            if(service.getCharSet().equalsIgnoreCase("UTF-8") ==true )
            {
                String compressResponse = (String)session.get("compressResponse");

		byte[] resBin=service.getHTMLResponseBin();
                
		// The wrapping converts with new String(byte[]) and getBytes(), both of which use the
		// platform default charset.
		if(m_script.isReady() )//Wraps the response in the generated script
                    {
                    String s1=m_script.getScriptStr(m_script.SS_1);
                    String s2=m_script.getScriptStr(m_script.SS_2);
                    String str1 = new String(resBin);
                    String str = new String(s1+str1+s2);            
                    resBin=str.getBytes();
                    }

                // With compressResponse "true" the bytes go through psHttpUtil's stream and no
                // content length is set here. Otherwise the exact byte count is declared first; a
                // 2048-byte body sets Content-Length 2048.
                if (compressResponse != null && compressResponse.equals("true"))
		{
                    // compress the response
                    OutputStream o = psHttpUtil.getOutputStream(psRequest, httpResponse, session);
                    JBridge.writeHtmlRespBin(o,resBin); 
		}
		else
                {                                  
                  httpResponse.setContentLength(resBin.length);
                  JBridge.writeHtmlRespBin(httpResponse.getOutputStream(), resBin);                                  
                }
            }
            else
            {
            String response=service.getHTMLResponse();   
            String s2, s1;
            String script;
                            
            //Wraps the response in the generated script
            if(m_script.isReady() )
            {
                s1=m_script.getScriptStr(m_script.SS_1);
                s2=m_script.getScriptStr(m_script.SS_2);
                script = new String(s1+response+s2);
            }
            else
                script = response;

            // Non-UTF-8 output is printed with no content length set here.
            httpResponse.getOutputStream().print(script);
            }
	}

        // The latest ICElementNum and the query string are kept in the bag. A query containing
        // cmd=login is never saved, so a login URL never becomes the stored query.
        if(psRequest.getParameter("ICElementNum")!=null)
        {
                elementNum = psRequest.getParameter("ICElementNum");
        }
        session.put("ICElementNum", elementNum);

        String qs_new = psRequest.getQueryString();
        if(qs_new!=null && qs_new.indexOf("cmd=login")==-1)
                session.put("QueryString", qs_new);  //save the query string for later lookup.

        // Visiting USERMAINT_SELF refreshes pwdExpired from the bridge, and that is how the
        // restriction near the top of this method can be lifted.
        if(psRequest.getParameter("PanelGroupName")!=null) 
        {
          if(psRequest.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
          {
            if(JBridge.isPwdExpired())
                session.put("pwdExpired","true");
            else
                session.put("pwdExpired","false");
          }        
	}  
	
         // When the bridge's operator id differs from USERID, the new id and password are saved.
         // Unless disableSingleSignon is "true", the bridge's auth token is also set as a cookie.
         // The empty catch lets a missing USERID, a missing flag or an absent bridge session skip
         // this step without failing the request.
         String prevUser=session.getProperty("USERID");
         String disableSingleSignon=session.getProperty("disableSingleSignon");  
            
	try
	{         
           if(prevUser.equals(JBridge.getSession().getOprId())==false)
	     {
             session.put("USERID", JBridge.getSession().getOprId());             
             session.put("PWD", JBridge.getSession().getOprPswd());		
             
             if(disableSingleSignon.equalsIgnoreCase("true")==false)
  		     authenticator.SetCookie(httpResponse, JBridge.getAuthToken());
           }
	}
	catch(NullPointerException npe)  
	{
	}			

	// disconnect=y marks the bag and runs authenticator.CleanUp after the page has already been
	// written.
	if(psRequest.getParameter("disconnect")!=null && (psRequest.getParameter("disconnect")).equalsIgnoreCase("y"))
	{
		session.put("disconnect","true");
		authenticator.CleanUp(psRequest,httpResponse,dummy);	
	}
    }

    /**
     * Handles a multipart upload; fa parses the body and saves files into its save directory. A
     * cancel, a cmd other than attach, or a file field without a file deletes the saved file and
     * directory and calls onAction with return code "2". A file larger than maxfilesize times 1024
     * is removed the same way with "6". Otherwise the bridge stores the file with fileUpload, and
     * onAction finishes with "0" and the bridge's attach directory, or with the first error's
     * text.
     */
    private void onAttach(PSAuthenticator authenticator, psft.pt8.adapter.PSHttpServletRequest psRequest, 
                          HttpServletResponse httpResponse, String qs, String elementNum)
        throws java.lang.Exception, javax.servlet.ServletException, java.io.IOException
    {
        HttpSession httpSession;
        Properties session ;

	httpSession = psRequest.getSession(false);

	String thisProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
	session = (Properties) httpSession.getValue(thisProp);	


    //
    //Load content
    //
    FileAttach fa = new FileAttach(psRequest, httpSession, session);
    JBResult result;
    String action = fa.getParameter("ICAction");
    String cmd = fa.getParameter("cmd");
    Enumeration fileNames = fa.getFileNames();
    String fileName = null;
    String systemName = null;
    boolean nullFileName = false;
    File attachFile = fa.getFileAttachment();
    String saveDir = fa.getSaveDirectory(); //Get the upload directory


    //check for extra parameters, if a file was not actually selected
    while (fileNames.hasMoreElements())
    {
            fileName = (String) fileNames.nextElement();
            systemName = fa.getFilesystemName(fileName);
            if (systemName == null)
            {
               nullFileName = true;
            }
    }

    //if no file has been selected (or you are not attaching) go to attachments area
    //and remove the uploaded file and its directory

    fileName = fa.getFilesystemName("#ICOrigFileName");

    // ICAction and cmd must be present in the upload, since compareTo is called on them directly.
    if(action.compareTo("#ICCancel")==0 ||
       cmd.compareTo(ATTACH)!=0 ||
       nullFileName)
    {
            if (fileName != null)
            {
                    // Only the file saved for #ICOrigFileName is deleted. File.delete on the
                    // directory succeeds only if the directory is then empty, and otherwise leaves
                    // it in place.
                    File sourceFile = new File(saveDir, fileName);
                    if (sourceFile.exists())
                    {
                            sourceFile.delete();
                    }
            }
            File attachDir = new File(saveDir);
            attachDir.delete();
            onAction(authenticator, psRequest, httpResponse, qs, elementNum, true, "2", "",fa);
            return;
    }

    //if a file has been selected, Check if file size greater than Max limit   
    String sMaxSize = null;
    // Example: maxfilesize "100" allows up to 102400 bytes. A value of 0 or below skips the check,
    // and a non-numeric value throws NumberFormatException, which service turns into a redirect to
    // cmd=error.
    if( (sMaxSize = fa.getParameter("maxfilesize")) != null)  //if "maxfilesize" property not exists, don't do the check
    {
       Integer MaxSize = new Integer((String) sMaxSize);   
       if (MaxSize.intValue() > 0)
       {
         MaxSize = new Integer(1024*(MaxSize.intValue()));
         Integer Filesize = new Integer(fa.getFilesize());
      
         if (Filesize.intValue() > MaxSize.intValue())
         {
        if (fileName != null)
        {
           File sourceFile = new File(saveDir, fileName);
           if (sourceFile.exists())
           {
            sourceFile.delete();
           }
        }
        File attachDir = new File(saveDir);
        attachDir.delete(); 
        onAction(authenticator, psRequest, httpResponse, qs, elementNum, true, "6", "", fa);
        return;   
         } 
       }
    }

    //
    //Convert to Servlet Request to CPSHttpRequest
    //
    fileName = fa.getFilesystemName("#ICOrigFileName");
    
    int fileSize = fa.getFilesize();
    CPSHttpRequestFilter servletRequest = new CPSHttpRequestFilter(psRequest, fa, m_bJRUN, customHeaders);            
    if(session != null)
    {
        servletRequest.setWebServerName(session.getProperty("psWebServerName"));
	servletRequest.setServerPort(session.getProperty("port"));  
    }
    CPSHttpResponse cpsResponse = new CPSHttpResponse(httpResponse);
        
    String thisUrl = psRequest.getRequestURI();
    
    // Without a bridge the page named expirePage is sent and the uploaded file is left where fa
    // saved it.
    JBEntry JBridge = (JBEntry)session.get("JBridge");

    //can not find JBridge?
    if (JBridge == null)
    {     
        psHttpUtil.readFile(session, psRequest, httpResponse, session.getProperty("expirePage"));
        return;
    }


    //otherwise
    ICRequestInfo request = JBridge.SetRequestInfo(servletRequest, cpsResponse, thisUrl, 
                                   session.getProperty("browserType"), session.getProperty("browserVersion"), 
                                   session.getProperty("browserPlatform"),Integer.valueOf(session.getProperty("options")),
				   PSAuthenticator.getAuthTokenDomain(session),
                                    (Boolean)session.get("RunningInPortal"));

	
    // fileUpload gets the saved file, its size, its original name and the directory; its result
    // picks the return code passed to onAction.
    result = JBridge.fileUpload(attachFile, fileSize, fileName, saveDir);
    if(result.getSucceeded())
    {
            String attachDir = new String(JBridge.getAttachDir());
            onAction(authenticator, psRequest, httpResponse, qs, elementNum, true, "0", attachDir,fa);
    }
    else
    {
            ErrorItem[] errItem = result.getErrorItems();
            // On failure the first error's text is passed as the return code, so a failed result
            // must carry at least one error item.
            onAction(authenticator, psRequest, httpResponse, qs, elementNum, true, errItem[0].getText(), "",fa);
    }
    return;
}


    /**
     * Authenticates the request and prepares the bag, returning true only when the caller may go
     * on with the current request. Most false returns have already answered the client: the
     * expired-password page, the warning page, or a redirect to servletFullLoc with the original
     * query. forceLogin and isLogout are passed straight to authenticate.
     */
    private boolean onLogin(PSAuthenticator authenticator, psft.pt8.adapter.PSHttpServletRequest psRequest,
                                HttpServletResponse httpResponse, String qs, String elementNum,
                                boolean forceLogin, boolean isLogout)
        throws javax.servlet.ServletException, java.io.IOException
    {       

	HttpSession httpSession = psRequest.getSession(false);

        String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties session = (Properties) httpSession.getValue(sessionProp);

        //check if the request is from PORTAL by looking for PORTALREGISTRYNAME string in the psRequest
        boolean bRunningInPortal = false;
        // Portal mode is detected from a PortalRegistryName parameter or, failing that, a header
        // of the same name. It is stored as a Boolean under RunningInPortal for SetRequestInfo.
        String portalName = psRequest.getParameter("PortalRegistryName");
        if (portalName != null)
        {
            bRunningInPortal = true;
        }
        else
        {
            portalName = psRequest.getHeader("PortalRegistryName");
            if(portalName != null)
            {
                bRunningInPortal = true;           
            }
        }
        session.put("RunningInPortal", new Boolean(bRunningInPortal));
  	
        if (!authenticator.authenticate(psRequest, httpResponse, 
                serverinfo, forceLogin,isLogout))
        {
            // On failure the query is kept as AfterLoginQS only when the cmd field is null,
            // meaning the current request had no cmd parameter. It can then be replayed after a
            // later successful login.
            if(httpSession != null && qs != null && session != null && cmd == null)
                session.put("AfterLoginQS", qs);
            return false;
        }

	session.put("used","");
 	session.put("QueryString", "");
        
	httpSession = psRequest.getSession(false);

        // A saved AfterLoginQS replaces qs and is then reset to an empty string. An empty saved
        // value still replaces qs, and an empty qs leads to cmd=start below.
        String qs1 = session.getProperty("AfterLoginQS");
        if(qs1 !=null)
        {
            qs=qs1;
            session.put("AfterLoginQS","");
        }   

	httpSession = psRequest.getSession(false);
        if(httpSession == null)
        {                        
            return false;
        }

        //assign a new webserver type
        if(serverinfo.toLowerCase().startsWith("apachejserv"))
        {
         session.put("webServerType", APACHE);
        }
        else if (serverinfo.toLowerCase().startsWith("jrun"))
        {
         session.put("webServerType", JRUN);
        }
        else
            session.put("webServerType",      serverinfo.toLowerCase());

        session.put("iclientloggedin","true");

        // setConfiguration reads the bag entry named config and returns at once when that entry is
        // absent.
        setConfiguration(psRequest, httpResponse);

        String page=session.getProperty("passwordexpired_page");
        String warningPage = session.getProperty("passwordwarning_page");
        String isPasswordExpired=session.getProperty("pwdExpired");
        // pwdExpired and pwdDaysLeft must be in the bag at this point. Any positive pwdDaysLeft
        // shows the warning page and ends the request; 0 or less lets login go on.
        if( isPasswordExpired.equalsIgnoreCase("true")==true)
        {
          psHttpUtil.readFile(session,psRequest,httpResponse,page);        
          return false;
        }

        int pwdDaysLeft = (Integer.valueOf(session.getProperty("pwdDaysLeft"))).intValue();
        if (pwdDaysLeft > 0 )
        {
            psHttpUtil.readFile(session,psRequest,httpResponse,warningPage);        
            return false;            
        }      
        
	// A usable query becomes the query plus "&sessionId=" and the session id; a null, empty or
	// login query becomes "cmd=start". Example: query "Page=X" with session id "abc" gives
	// servletFullLoc + "?Page=X&sessionId=abc".
	String redirectPage = session.getProperty("servletLoc") + "?";
	
	String query = qs;
        
	if(query!=null)
	{
		if(query.length()>0 && query.indexOf("cmd=login")==-1)
                {
            redirectPage = query + "&sessionId=" + httpSession.getId();
                }
		else
                {
                       redirectPage = "cmd=start";
                }
	}                                        
	else
	{
		redirectPage = "cmd=start";
	}

        String servletFullLoc = session.getProperty("servletFullLoc") + "?" + redirectPage;

        // There is no redirect when the query holds both userid= and pwd= or when byPassSignOn is
        // "true". A redirect also needs the default content type to be absent or text/html. It
        // appends "&" and returns false, so the browser makes a new request to the built URL.
        boolean bRedirectIfBypass = true;
	if((query!=null&&(query.indexOf("userid=")!=-1&&query.indexOf("pwd=")!=-1))||session.getProperty("byPassSignOn").equalsIgnoreCase("true"))
	{
		bRedirectIfBypass=false;
	}
    String defaultContentType = session.getProperty("defaultContentType");

    if( bRedirectIfBypass && (defaultContentType==null || defaultContentType.equalsIgnoreCase("text/html") ))
    {
            redirectPage = servletFullLoc + "&";
            httpResponse.sendRedirect(redirectPage);
            return false;
    }
    
    // When login goes on without a redirect, an empty query or an explicit cmd=login also writes
    // the start page before returning true.
    if (qs==null || qs.length() == 0 || "login".equalsIgnoreCase(psRequest.getParameter("cmd")))
    {
            String startPageNew = session.getProperty("startPage");
            psHttpUtil.readFile(session, psRequest,httpResponse, startPageNew);
    }

    return true;
}

    /**
     * Writes pages in order: the header page, then the exit-help page only when noExitHelp is
     * "false", then the main page. Without a bridge only the expire page is written.
     */
    private void onMain(psft.pt8.adapter.PSHttpServletRequest psRequest, 
                        HttpServletResponse httpResponse)
        throws javax.servlet.ServletException, java.io.IOException
	{
              
		HttpSession httpSession = psRequest.getSession(false);
        String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties session = (Properties) httpSession.getValue(sessionProp);
		JBEntry JBridge = (JBEntry)session.get("JBridge");

		if (JBridge == null)
		{
			psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("expirePage"));
			return;
        }

       
		psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("headerPage"));

                String noExitHelp=     session.getProperty("noExitHelp");

            //  Load the exithelp page unless disabled, then the main page
            if(noExitHelp.equalsIgnoreCase("false"))
            {
                // curHelpURL is built in two steps: LANG_CD is bound to ENG, then CONTEXT_ID to
                // MAIN in that result. The second call must therefore read the value the first one
                // stored.
                session.put("curHelpURL", JBridge.replaceNamedBindString( session.getProperty("helpURL"),"LANG_CD", "ENG"));
                session.put("curHelpURL", JBridge.replaceNamedBindString( session.getProperty("curHelpURL"),"CONTEXT_ID", "MAIN"));
                psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("exitHelp_page"));
            } 

            psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("main_page")); 
    }

    /**
     * Sends the start page. The bridge check comes before the login check, so a session without a
     * bridge gets the expire page even when it is new.
     */
    private void onStart(PSAuthenticator authenticator, psft.pt8.adapter.PSHttpServletRequest psRequest, 
                         HttpServletResponse httpResponse, String qs, String elementNum)
        throws javax.servlet.ServletException, java.io.IOException
	{
     
		HttpSession httpSession = psRequest.getSession(false);
        String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties session = (Properties) httpSession.getValue(sessionProp);  
		JBEntry JBridge = (JBEntry)session.get("JBridge");
		if (JBridge == null)
		{
			psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("expirePage"));
			return;
        }
		
    // If it is a new session.
	synchronized (httpSession)
	{
		if (httpSession.isNew() || session.getProperty("iclientloggedin")==null)
		{
			session.put("lan","");
			session.put("lanDir","");
			if (!onLogin(authenticator, psRequest, httpResponse, qs, elementNum, true, false))
				return;
		}
	}
        
        psHttpUtil.readFile(session, psRequest,httpResponse, session.getProperty("startPage"));

    }

    /**
     * Follows onStart, but its pages come from expire_page and userprofile_page. Both are read
     * before login may run setConfiguration, so they are the values the bag held on entry.
     */
    private void onUserProfile(PSAuthenticator authenticator, psft.pt8.adapter.PSHttpServletRequest psRequest, 
                         HttpServletResponse httpResponse, String qs, String elementNum)
        throws javax.servlet.ServletException, java.io.IOException
	{
     
		HttpSession httpSession = psRequest.getSession(false);
        String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties session = (Properties) httpSession.getValue(sessionProp);  
        String page_expire=session.getProperty("expire_page");
        String page_userprofile=session.getProperty("userprofile_page");
		JBEntry JBridge = (JBEntry)session.get("JBridge");
		if (JBridge == null)
		{
			psHttpUtil.readFile(session, psRequest,httpResponse, page_expire);
			return;
        } 
    // If it is a new session.
	synchronized (httpSession)
	{
		if (httpSession.isNew() || session.getProperty("iclientloggedin")==null)
		{
			session.put("lan","");
			session.put("lanDir","");
			if (!onLogin(authenticator, psRequest, httpResponse, qs, elementNum, true, false))
				return;
		}
	}
        
        psHttpUtil.readFile(session, psRequest, httpResponse, page_userprofile );

    }


    /**
     * Shows an attachment. It requires sdirname and calls the bridge's fileView with the
     * translated path, then expects the file under that path plus the attach directory. It answers
     * with a page whose meta refresh points to the file's web URL. Errors returned by fileView are
     * written as plain lines instead.
     */
    private void onViewAttach(psft.pt8.adapter.PSHttpServletRequest psRequest, HttpServletResponse httpResponse)
        throws java.lang.Exception, javax.servlet.ServletException, java.io.IOException
    {
    HttpSession httpSession = psRequest.getSession(false);
    String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    Properties session = (Properties) httpSession.getValue(sessionProp);

    String psftdir  = psRequest.getParameter("sdirname");
    // Without sdirname, an HTML error page is written using the message getError returns for key
    // "117".
    if(psftdir==null)
    {
		String strBuf = new String(PSHttpUtil.getError(session, httpSession, "117"));        

		httpResponse.setContentType("text/html");
		PrintWriter out = httpResponse.getWriter();

		out.println("<HTML>");
		out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println( strBuf );
		out.println("</H1><BR>");
		out.println("</BODY></HTML>");
		return;
    }

    String filename = psRequest.getParameter("userfile");
    CPSHttpRequest servletRequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);            
    if(session != null)
    {
        servletRequest.setWebServerName(session.getProperty("psWebServerName"));
        servletRequest.setServerPort(session.getProperty("port"));  
    }
        
    CPSHttpResponse cpsResponse = new CPSHttpResponse(httpResponse);


    urlLoc = psRequest.getRequestURI();


    JBEntry JBridge = (JBEntry)session.get("JBridge");

    //can not find JBridge?
    if (JBridge == null)
    {     
            psHttpUtil.readFile(session, psRequest, httpResponse, session.getProperty("expirePage"));
            return;
    }

    //otherwise
    ICRequestInfo request = null;
    request =
            JBridge.SetRequestInfo(servletRequest, cpsResponse, urlLoc, session.getProperty("browserType"),
                                       session.getProperty("browserVersion"),session.getProperty("browserPlatform"),Integer.valueOf(session.getProperty("options")),
				   PSAuthenticator.getAuthTokenDomain(session),
                                    (Boolean)session.get("RunningInPortal") );                            

	// psHome is a servlet field, so the first viewing request that has path info fixes it for all
	// later ones.
	if (psHome==null)
	{
		if(psRequest.getPathInfo() !=null)
		{
		// if not empty
			psHome = PSHttpUtil.getCurrpsHome(psRequest);
		}
	}

	// The file name is checked against the translated path before fileView, and again after the
	// attach directory is appended. A name such as "../x" that leads out of either directory
	// raises an IOException carrying the message for key "116".
	String fileToView = psRequest.getPathTranslated();

	if (fileToView != null && filename != null
	    && !isWithinDirectory(new File(fileToView), new File(fileToView, filename)))
	{
		String strBuf = new String(PSHttpUtil.getError(session, httpSession, "116"));
		throw new java.io.IOException(strBuf);
	}

	JBResult result = JBridge.fileView(request, psftdir, filename, fileToView);
	if (result != null && !result.getSucceeded())
	{
		ErrorItem[] errItem = result.getErrorItems();
		int size = errItem.length;
		httpResponse.setContentType("text/html");
		for(int i=0; i < size; i++)
		{
			httpResponse.getOutputStream().println(errItem[i].getText());
		}
		return;
	}

            fileToView = fileToView + JBridge.getAttachDir();
            File viewedFile = null;
            viewedFile = new File(fileToView, filename);

            if (viewedFile.exists() == false || !isWithinDirectory(new File(fileToView), viewedFile))
            {
				String strBuf = new String(PSHttpUtil.getError(session, httpSession, "116"));
				throw new java.io.IOException(strBuf);
            }

            // The URL is baseFullPath plus the attach directory, a slash and the file name.
            // Backslashes become slashes, spaces become %20 and single quotes become %27, so the
            // URL stays inside the quoted CONTENT attribute. Example: "a b\c.txt" becomes
            // "a%20b/c.txt".
            String attachViewFile = session.getProperty("baseFullPath");
            attachViewFile = attachViewFile + JBridge.getAttachDir();
            attachViewFile += "/" + filename;

				// URL encoding of spaces
				attachViewFile.trim();
				attachViewFile = attachViewFile.replace('\\','/');
				
				int ndx = 0;
			
				// The loop copies each segment up to the next space and adds %20, moving start
				// past that space, and stops at the end of the string. Example: "x y z" gives
				// "x%20y%20z".
				if((ndx = attachViewFile.indexOf(' ')) != -1)        
				{
					String encData = new String();                    
					int start = 0;                      
					while(ndx != -1)
					{
						encData += attachViewFile.substring(start,ndx) ;
						encData += "%20";
						start = ndx + 1;
					
						if(start < attachViewFile.length())
							ndx = attachViewFile.indexOf(' ',start);
						else
							ndx = -1;                        
					}
					encData += attachViewFile.substring(start,attachViewFile.length());
					attachViewFile = encData;
				}                
				// keep the URL inside the quoted attribute
				attachViewFile = attachViewFile.replace("'", "%27");
			
            // The heading text comes from key "140" of the loaded text properties; a missing table
            // or key gives an empty heading.
            textProp=psHttpUtil.loadTextProp(session,httpSession);
            String expireText=new String("140");
            if(textProp!=null)
            {
                if(textProp.getProperty(expireText)!=null)
                {
                    expireText = new String(textProp.getProperty(expireText));
                }
                else
                {
                    expireText=new String("");
                }
            }
            else 
            {
                expireText=new String("");
            }
                         
            // The refresh delay of 0 sends the browser to the attachment URL at once, with the
            // heading shown meanwhile.
            httpResponse.setContentType("text/html");
	    PrintWriter out = httpResponse.getWriter();

	    out.println("<HTML>");
            out.println("<META HTTP-EQUIV='REFRESH' ");
            out.println("CONTENT='0;url=");
            out.println( attachViewFile );
            out.println("'");
            out.println(">");
            out.println("<HEAD></HEAD>");
            out.println("<BODY>");
            out.println("<H1>");
            out.println( expireText );
            out.println("</H1>");
            out.println("<BR></BODY></HTML>");

		// The FileRemover is given the attach directory and file name only after the response page
		// has been written.
		FileRemover fileRemover = new FileRemover(fileToView,filename);
}

    /**
     * Compares canonical paths, so ".." segments, and symbolic links where the file system
     * resolves them, are settled first. The separator is appended so a sibling sharing a prefix
     * fails: base /d/att gives prefix "/d/att/", which "/d/attx/f" does not start with. The base
     * directory itself also fails, since its path lacks the trailing separator.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws java.io.IOException
    {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * Entry point for every request. It creates the session if needed, ensures the bag exists,
     * records the client DN, then picks a handler. Multipart bodies go to onAttach before
     * configuration or cmd dispatch. A JoltException redirects to cmd=error, and so do other
     * exceptions after logging, except when the request is already cmd=error; then the error text
     * is printed so the error page is not redirected to itself.
     */
    public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
        throws javax.servlet.ServletException, java.io.IOException
    {   

	//wrap the HttpRequest to ps Request
	psft.pt8.adapter.PSHttpServletRequest psRequest = new psft.pt8.adapter.PSHttpServletRequest(httpRequest);
        
	HttpSession httpSession = psRequest.getSession(true);
	Properties session = null;
	String thisProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
	boolean bSingle = false;
	boolean singleThreadNS=false;


	    session = (Properties) httpSession.getValue(thisProp);
	    // A new bag is created and stored under the session-scoped attribute name so every handler
	    // finds it.
	    if (session == null)
	    {
	        session = new Properties();
	        bSingle = true;     
	        httpSession.putValue(thisProp, session);
	    }
	    // sessionId is stored only on the session's first request.
	    if (httpSession.isNew())
	    {	
	        session.put("sessionId", httpSession.getId() );
	    }
	    //set the client certificate DN as session property, for sticky client checks
	    PSAuthenticator authenticator = new PSAuthenticator(true, thisProp);
	    authenticator.setClientDN(psRequest, session);

    try
    {
            cmd = psRequest.getParameter("cmd");			
            String elementNum = psRequest.getParameter("ICElementNum");    
                    
            String qs = psRequest.getQueryString();        
           

            //determine port#
            if(psRequest.getServerPort() !=80)
                port =":"+Integer.toString(psRequest.getServerPort());
 
                 
            //find content type
    	    String contentType=psRequest.getContentType();
       
    	// Multipart types are matched case-insensitively, for example "Multipart/Form-Data;
    	// boundary=...", and the upload is handled whatever cmd says.
    	if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data") )
    	{
    		//upload a file
    		onAttach(authenticator, psRequest, httpResponse, qs, elementNum); 
		return; 
    	}

        // Configuration is loaded only when isConfigured reports the bag unconfigured.
        if(!authenticator.isConfigured(session,psRequest))
        {
            authenticator.setConfiguration(psRequest,httpResponse);
        }


        //If running on Netscape don't allow any two simultaneos
        //requests belonging to the same session            
      	if(session.getProperty("browserType") !=null && session.getProperty("browserType").equalsIgnoreCase("NETSCAPE") && session.getProperty("singleThreadNS").equalsIgnoreCase("true"))
	      		singleThreadNS=true;

	// A configured defaultContentType is set before any handler writes output.
	if(session.getProperty("defaultContentType")!=null)
	{
		httpResponse.setContentType(session.getProperty("defaultContentType"));
	}

      	// Login, error, start, expire and logout responses always get the authenticator's
      	// expiration headers.
      	if ("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) ||
       		"start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) ||
					"logout".equalsIgnoreCase(cmd))
	      authenticator.setExpiration(session,httpResponse);

	if ("login".equalsIgnoreCase(cmd))
	{
	        // An explicit login passes forceLogin false and isLogout true, unlike the forced
	        // logins inside the other handlers.
	        onLogin(authenticator, psRequest, httpResponse, qs, elementNum, false, true);
	}
	else if ("logout".equalsIgnoreCase(cmd)) 
	{
                // Logout holds the session lock, like the default action, so it cannot run while
                // onAction is using that session's bridge.
                synchronized(httpSession)
                {
                    authenticator.onLogout(psRequest,httpResponse);
                }
	}		
	else if ("error".equalsIgnoreCase(cmd))
	{            
                authenticator.handleException(psRequest,httpResponse);                
	}
	else if ("start".equalsIgnoreCase(cmd))
	{
		onStart(authenticator, psRequest, httpResponse, qs, elementNum);
	}
	else if ("userprofile".equalsIgnoreCase(cmd))
	{
		onUserProfile(authenticator, psRequest, httpResponse, qs, elementNum);
	}
	else if ("expire".equalsIgnoreCase(cmd)) 
	{
                authenticator.onExpire(psRequest, httpResponse);
	}
	else if ("main".equalsIgnoreCase(cmd))
	{
		onMain(psRequest, httpResponse);
	}
	else if ("menu".equalsIgnoreCase(cmd))
	{
	        psHttpUtil.echoFile(session, psRequest,httpResponse, "menu_page");
	}
	else if ("status".equalsIgnoreCase(cmd))
	{
		psHttpUtil.echoFile(session, psRequest,httpResponse, "status.html");
	}
	else if ("attach".equalsIgnoreCase(cmd))
	{
		onAttach(authenticator, psRequest, httpResponse, qs, elementNum);
	}
	else if ("viewattach".equalsIgnoreCase(cmd))
	{                
		onViewAttach(psRequest, httpResponse);                
	}
	else 
	{
	    // Any other or missing cmd is a page request, handled by onAction under the session lock,
	    // one at a time per session.
	    synchronized(httpSession)
	    {
	        onAction(authenticator, psRequest, httpResponse, qs, elementNum, false,null,null,null);

			// For Netscape sessions with singleThreadNS "true", the thread sleeps threadDelay
			// milliseconds while still holding the lock, which spaces out that session's requests.
			// Example: threadDelay "500" holds the lock half a second longer.
			if(singleThreadNS)
                        {
        		   try
			   {
               			Thread.sleep( Integer.valueOf(session.getProperty("threadDelay")).intValue() );
			   }
			   catch(InterruptedException e)
			   {
			   }
                        }
	    }
	}
    }
    catch(JoltException je)
    {
            // session here is the bag found at the start, so the redirect goes to its
            // servletFullLoc with cmd=error.
            String uri = session.getProperty("servletFullLoc") + "?cmd=error";
            httpResponse.sendRedirect(uri);            
            return;
    }
    catch(Exception e){          
        if(httpRequest !=null && httpRequest.getQueryString()!=null && (httpRequest.getQueryString().indexOf("cmd=error")!=-1))
        {
                httpResponse.getOutputStream().print("[" + new Date() + "] " + e.toString());
        } 
        else
        {
            System.err.println("[" + new Date() + "] " + e.toString());
            e.printStackTrace();
            String uri = session.getProperty("servletFullLoc") + "?cmd=error";
            httpResponse.sendRedirect(uri);
        }
        return;
    }

    // lastAccess is set only after a request that returns normally through the dispatch. Uploads
    // return earlier and do not update it.
    try {session.put("lastAccess", new Date()); } catch(Exception e) {}

 

}

    /**
     * Copies settings from the config Properties in the bag into the bag itself, trimming each
     * value and supplying a default when it is absent, and updates the matching servlet fields. It
     * returns at once when there is no config. Physical directory settings have "/" turned into
     * the platform separator, while web URLs keep their slashes.
     */
    private void setConfiguration(psft.pt8.adapter.PSHttpServletRequest psRequest, HttpServletResponse httpResponse) 
        throws javax.servlet.ServletException, java.io.IOException
    {

        String pageName;


	HttpSession httpSession = psRequest.getSession(false);
        String sessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties session = (Properties) httpSession.getValue(sessionProp);
	Properties prop = (Properties) session.get("config");



	if (prop == null) 
		return;

 	headerPage = prop.getProperty("header_page");
        if (headerPage == null)   headerPage = "header.html";
        session.put("headerPage", headerPage.trim()); 

        startPage = prop.getProperty("start_page");
        if (startPage == null)       startPage = "start.html";
        session.put("startPage", startPage.trim()); 

        restartPage = prop.getProperty("restart_page");
        
	if (restartPage == null) restartPage = "restart.html";

	session.put("restartPage", restartPage.trim());

	imagefilesys = prop.getProperty("imagedirphys");
	if (imagefilesys == null)  	imagefilesys = "../cache/images";
	// Example: with a backslash separator, "../cache/images" becomes "..\cache\images".
	imagefilesys = imagefilesys.replace('/',File.separatorChar);
    	session.put("imagefilesys", imagefilesys.trim()); 

    	imageURL = prop.getProperty("imagedirweb");
	if (imageURL == null)  imageURL = "../cache/images";
	session.put("imageURL", imageURL.trim());

 	cssfilesys = prop.getProperty("cssdirphys");
	if (cssfilesys == null)  cssfilesys = "../cache/CSS";
	cssfilesys = cssfilesys.replace('/',File.separatorChar);
	session.put("cssfilesys", cssfilesys.trim());

        cssURL = prop.getProperty("cssdirweb");
	if (cssURL == null)  cssURL = "../cache/css";
	session.put("cssURL", cssURL.trim());

       	jsfilesys = prop.getProperty("jsdirphys");
	if (jsfilesys == null)  jsfilesys = "../cache/js";
	jsfilesys = jsfilesys.replace('/',File.separatorChar);
	session.put("jsfilesys", jsfilesys.trim());

        jsURL = prop.getProperty("jsdirweb");
	if (jsURL == null)  jsURL = "../cache/js";
	session.put("jsURL", jsURL.trim());

	session.put("relativeURL", prop.getProperty("relativeURL", "false"));

	// options is reset on every call so bits from an earlier configuration do not carry over. A
	// non-numeric debug_flags counts as 0, and the named flags are then ORed in.
	options = 0;

        String optionValue;

        optionValue = prop.getProperty("debug_flags");
        if (optionValue!=null)	{
            try
            {
                options = Integer.parseInt(optionValue);
            }
            catch(NumberFormatException npe)
            {
                options = 0;
            }               
        }


        optionValue = prop.getProperty("debug_showlayout");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))			options |= HTMLOPT_SHOWLAYOUT;

        optionValue = prop.getProperty("debug_inlinestylesheet");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))		options |= HTMLOPT_INLINESTYLESHEET;

        optionValue = prop.getProperty("debug_inlinejavascript");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))		options |= HTMLOPT_INLINEJAVASCRIPT;

        optionValue = prop.getProperty("testing");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))		options |= HTMLOPT_TESTING;

        optionValue = prop.getProperty("debug_overlap");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))			options |= HTMLOPT_DEBUGOVERLAP;

	optionValue = prop.getProperty("connectionInformation");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))			options |= HTMLOPT_SHOWCONNECTINFO;

        optionValue = prop.getProperty("debug_savefile");
        if (optionValue!=null && optionValue.equalsIgnoreCase("true"))			options |= HTMLOPT_SAVEFILE;

        // Stored as text; onAction and the other handlers parse it back with Integer.valueOf.
        session.put("options", String.valueOf(options).trim());

        if(prop.getProperty( "maxSavedState" )!=null)
        {
            session.put("maxSavedState",prop.getProperty( "maxSavedState" ).trim());
        }
        else
            session.put("maxSavedState","5");//default

        // The noProcessingWait setting is stored under the key noExitHelp, which onAction and
        // onMain read.
        if(prop.getProperty( "noProcessingWait" )!=null)
            session.put("noExitHelp",prop.getProperty("noProcessingWait" ).trim());
        else
            session.put("noExitHelp","false");

        if(prop.getProperty( "compressResponse" )!=null)
            session.put("compressResponse",prop.getProperty("compressResponse" ).trim());
        else
            session.put("compressResponse","false");

        if(prop.getProperty( "exitHelp_page" )!=null)
            session.put("exitHelp_page",prop.getProperty("exitHelp_page" ).trim());
        else
            session.put("exitHelp_page","exithelp.html");

        if(prop.getProperty( "main_page" )!=null)
            session.put("main_page",prop.getProperty("main_page" ).trim());
        else
            session.put("main_page","main.html");

        if(prop.getProperty( "menu_page" )!=null)
            session.put("menu_page",prop.getProperty("menu_page" ).trim());
        else
            session.put("menu_page","menu.html");

        
        if(prop.getProperty("expirePage_ContentName")!=null)
            session.put("expirePage_ContentName",prop.getProperty("expirePage_ContentName").trim());
        else
            session.put("expirePage_ContentName","");


	    // getProperty with a default fills in each of these three page names when the config lacks
	    // it.
	    pageName = prop.getProperty("passwordexpired_page", "passwordexpired.html");
	    session.put("passwordexpired_page",pageName.trim());   

	    pageName = prop.getProperty("passwordwarning_page", "passwordwarning.html");
	    session.put("passwordwarning_page",pageName.trim());  

	    pageName = prop.getProperty("userprofile_page", "userprofile.html");
	    session.put("userprofile_page",pageName.trim()); 

	if(prop.getProperty("startPageScript")!=null)
            session.put("startPageScript", prop.getProperty("startPageScript").trim());
	else
            session.put("startPageScript", "");
	
	// customHeaders is rebuilt only when m_bJRUN is true; otherwise the field keeps its earlier
	// value. StringTokenizer skips empty tokens, so "A;;B" yields two entries, A and B.
	if(prop.getProperty("customHeaders")!=null && m_bJRUN)
	{
	      String sCustomHeaders = prop.getProperty("customHeaders");
	      StringTokenizer st = new StringTokenizer(sCustomHeaders,";");
	      customHeaders = new String[st.countTokens()];
	      int index = 0;
	      while(st.hasMoreTokens())
	    	   customHeaders[index++] = st.nextToken();
	}

	return;
    }
}

/*
 * Answers every HTTP request of this web client by reading its cmd parameter and handing the
 * request to one handler: login, logout, start, expiry, status and menu pages, user profile, log
 * reset, file attachment upload and view, or, when cmd matches none of these, a page action run
 * through the JBEntry bridge kept in the session. Per-session state lives in a Properties table
 * stored in the HttpSession under a name built from SESSIONPROPS. setConfiguration fills that
 * table from the web profile, onLogin marks it logged in, and the other handlers read page names,
 * flags and the "JBridge" entry from it. Login and bridge work is synchronized on the interned
 * session id, so requests of one session run one at a time. onAction either replays a cached page
 * for a resubmitted state number or writes the bridge's fresh response, compressed when the
 * profile asks for it.
 */
import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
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
import psft.pt8.gen.Logger;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PSConverter;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;

/*
 * iclientservlet is the servlet responsible for initialization and request
 * filter for the psc application server. It will cause an session object to be
 * instanciated and dispatches each request by its cmd parameter.
 */

public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants
{
	/**
	 * Set on the first pass through init, so a repeated call to the synchronized init returns
	 * without running its body again.
	 */
	private boolean init = false;  

    /*
     * Keywords for command detection
     */
    public static final String LOGIN = "login";

    /**
     * service compares cmd with these keywords case-insensitively; a cmd that matches none of them
     * and is not "resetLog", including a missing cmd, falls through to onAction.
     */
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
    
    public static final String USERPROFILE = "userprofile";
    
    public static final String RESETTIMEOUT = "resettimeout";
    
    public static final String APACHE = "apache";
    
    public static final String JRUN = "jrun";

    /*
     * Variables used to switch between files
     */

    private String appServer = null;

    private String expirePage = null;

    private String exceptionPage = null;

    /**
     * headerPage, startPage and restartPage are overwritten on every setConfiguration call and
     * copied into the session table. Because they are instance fields shared by all sessions, the
     * handlers read the per-session copies rather than these fields.
     */
    private String headerPage = null;

    private String signonPage = null;

    private String signonErrorPage = null;

    private String logoutPage = null;

    private String startPage = null;

    private String restartPage = null;

    /**
     * Filled from the request path by onViewAttach only while it is still null, and then kept for
     * every later request; clearSession builds its logout redirect from it.
     */
    private String psHome = null;

    /**
     * The physical directory values have '/' replaced by the platform separator in
     * setConfiguration, while the URL values keep '/' as given.
     */
    private String imagefilesys = null;

    private String imageURL = null;
    
    private String cssfilesys = null;

    private String cssURL = null;
        
    private String jsfilesys = null;

    private String jsURL = null;
    
    /**
     * onViewAttach stores the request URI here; onAction declares a local of the same name, so
     * onAction never reads or writes this field.
     */
    private String urlLoc;

    private String browserType = "Others";
    
    /**
     * Filled by setConfiguration only when m_bJRUN is true and the profile has a customHeaders
     * entry; otherwise it keeps its current value, which starts as null. It is passed unchanged to
     * every CPSHttpRequest and CPSHttpRequestFilter built here.
     */
    private String[] customHeaders=null; 
    
    /**
     * Replaced in onViewAttach by the text table that psHttpUtil loads for the session; entry
     * "140" of that table supplies the download message.
     */
    Properties textProp = new Properties();

    /**
     * One helper instance shared by all requests, used to echo or read page files into the
     * response and to compress response bytes.
     */
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

    // HTML option flags combined into the "options" session property
    static final int HTMLOPT_SHOWLAYOUT = 0x02;

    /**
     * Each flag is a separate bit, so any combination of them ORs into one int without collisions.
     */
    static final int HTMLOPT_INLINESTYLESHEET = 0x04;

    static final int HTMLOPT_INLINEJAVASCRIPT = 0x08;

    static final int HTMLOPT_TESTING = 0x10;

    static final int HTMLOPT_DEBUGOVERLAP = 0x20;
    
    static final int HTMLOPT_SHOWCONNECTINFO = 0x40;
    static final int HTMLOPT_SAVEFILE = 0x80;
    
    /**
     * Built by setConfiguration from the numeric debug_flags value plus one bit per profile
     * keyword set to "true". For example, debug_flags "1" with debug_showlayout and testing set to
     * "true" gives 1 | 0x02 | 0x10 = 19, which is stored in the session as "19".
     */
    private int options;

    /**
     * service sets this to ":" plus the server port whenever the port is not 80, for example
     * ":8080". It is an instance field, so its value is shared across all requests.
     */
    private String port = "";
    
    /**
     * Computed once in init from the lowercased server info, then passed to every request wrapper;
     * it also controls whether customHeaders is parsed.
     */
    private boolean m_bJRUN = false;
    
    /**
     * Raw server info string captured in init; onLogin derives the session's webServerType from
     * its prefix.
     */
    private String serverinfo = "";

    /**
     * Obtained in init, so service depends on init having run before it uses isEnabled.
     */
    Logger log = null;

    /**
     * Base name passed to PSHttpUtil.getSessionPropName, which returns the session attribute key
     * under which each handler finds the per-session Properties table.
     */
    public static final String SESSIONPROPS = "icSessionProp";

    /**
     * Initialize global variables
     * 
     * @param config
     *            servlet configuration
     * @exception ServletException
     *                if an error occurs
     */
    public synchronized void init(ServletConfig config) throws ServletException
    {
    	// Together with the synchronized modifier, this test makes the second and any later call
    	// return before super.init, so config is stored only once.
    	if (init)
    		return;
        else 
        	init =true;
        	
        // The base class keeps config here, which the servlet container expects before any request
        // is served.
        super.init(config);
        
        ServletContext context = config.getServletContext();
                
        if(config != null)
        {
        	// The match ignores case, so a server info that starts with that prefix in any
        	// capitalisation sets m_bJRUN to true.
        	m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
        	serverinfo = context.getServerInfo();
        }
        
        // The logger is a process-wide singleton, so every servlet instance shares one log.
        log = Logger.getSingleton();
    }

    /**
     * Invokes the correct method
     * 
     * @param request
     *            client request
     * @param response
     *            server response
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    public void service(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Wrap the servlet request to handle headers/parameters...
        PSHttpServletRequest psRequest = new PSHttpServletRequest(request);

        // PUT is rejected with 405 and an Allow header before any session is created or looked up.
        if (psRequest.getMethod().equalsIgnoreCase("PUT"))
        {
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setHeader("Allow", "GET,POST");
            return;
        }
        // Passing true creates the session here, so later getSession(false) calls in the handlers
        // find a session during this request.
        HttpSession session = psRequest.getSession(true);
        long startTime = 0;
        // The enabled state is read once, so the entry and exit log lines stay paired even if
        // logging is switched during the request; the duration is measured in milliseconds from
        // startTime.
        boolean isEnabled = log.isEnabled();
        if(isEnabled)
        {
	        startTime = System.currentTimeMillis();	                
        
        	log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", qs=" + request.getQueryString());
        }
        try
        {   
            // get the session for this request
            Properties properties = null;
            // The session table is created empty on first use and stored in the session right
            // away. Later changes to the same Properties object are therefore visible through the
            // session without storing it again.
            String sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
            
            properties = (Properties)session.getValue(sessionPropName);
            if(properties == null)
            {
            	properties = new Properties();
            	session.putValue(sessionPropName, properties);
            }
            
            // The session id is recorded only when the container reports a new session.
            if(session.isNew())
            {       
				properties.put("sessionId", session.getId());			
            }  
            
            // A fresh authenticator is built for each request and given the same attribute name,
            // so it reads and writes the same session table as this servlet.
            PSAuthenticator auth = new PSAuthenticator(true, sessionPropName);
            
            // Make sure the session value corresponds to the current client DN.
            auth.setClientDN(psRequest, properties);
                 
            String StrCmd;
            try
            {  
				// cmd is read from the request wrapper; for a multipart body the handler instead
				// takes cmd from FileAttach inside onAttach.
				StrCmd = psRequest.getParameter("cmd");

				String elementNum = psRequest.getParameter("ICElementNum");
								
				String queryString = psRequest.getQueryString();
				
				
				// Runs on every request. Because port is an instance field, a request on port 80
				// leaves the value set by an earlier request unchanged.
				if((psRequest.getServerPort() != 80))
				   port = ":" + Integer.toString(psRequest.getServerPort()) ;
				
				// a multipart/form-data submit is a file attachment
				String strContentType = psRequest.getContentType();
				// A multipart/form-data body is sent to onAttach before the configuration check
				// and before the cmd dispatch. The return below means such requests skip the
				// lastAccess update at the end of this method.
				if (strContentType != null && strContentType .toLowerCase().startsWith("multipart/form-data")) 
				{
					onAttach(auth, psRequest, response, queryString, elementNum);
					return;
				}
				
				//Configuration information from Web Profile.
				// If it's not set internally, then setConfiguration
				if (!auth.isConfigured(properties, psRequest))
				{
					// When auth.setConfiguration returns false, the request ends here and this
					// servlet writes nothing more. When it returns true, this servlet's
					// setConfiguration copies the web profile into the session table.
					if (auth.setConfiguration(psRequest, response))
						setConfiguration(psRequest, response);
					else 
						return;
				}
				
				// bInterrupt becomes true only when the stored browserType equals the value tested
				// below and singleThreadNS is "true". In that case the default action sleeps for
				// threadDelay milliseconds while it still holds the session lock.
				boolean bInterrupt = false;
				// If SingleThread Interface, don't do concurrent processing
	            if (properties != null)
				{
					String browserTypeNS = (String)properties.getProperty("browserType");
					if ((browserTypeNS != null) && (browserTypeNS.equalsIgnoreCase("NETSCAPE")))
					{
						String sglThrdNS = (String)properties.getProperty("singleThreadNS");
						if (sglThrdNS.equalsIgnoreCase("true"))
							bInterrupt = true;
						else
							bInterrupt = false;
					}
					else
						bInterrupt = false;
				}	            
				
				// Set the content type to be in sync with the defaultContentType property
				// set in the az web profile
				if(properties.getProperty("defaultContentType") != null)
				  response.setContentType(properties.getProperty("defaultContentType") + "; charset=" + psRequest.getCharset());
				
				// These five commands get expiration headers before dispatch, whatever their
				// handler later writes.
				if (LOGIN.equalsIgnoreCase(StrCmd) || ERROR.equalsIgnoreCase(StrCmd) || START.equalsIgnoreCase(StrCmd) || EXPIRE.equalsIgnoreCase(StrCmd) || LOGOUT.equalsIgnoreCase(StrCmd))
				{
					auth.setExpiration(properties, response);
				}
								
				// Logout, and the default action below, run inside a block synchronized on the
				// interned session id. Because intern returns the same String object for equal
				// ids, concurrent requests of one session are serialized.
				if (LOGIN.equalsIgnoreCase(StrCmd))
				{
					onLogin(auth, psRequest, response, queryString, elementNum, false, true);
				}
				else if (LOGOUT.equalsIgnoreCase(StrCmd))
				{
					// Serialize requests of the same session
					synchronized((session.getId ()).intern ())
					{
						auth.onLogout(psRequest, response);
					}
				}
				else if (ERROR.equalsIgnoreCase(StrCmd))
				{
					auth.handleException(psRequest, response);
				}
				else if (START.equalsIgnoreCase(StrCmd))
				{
					onStart(auth, psRequest, response, queryString, elementNum);
				}
				else if (USERPROFILE.equalsIgnoreCase(StrCmd))
				{
					onUserProfile(auth, psRequest, response, queryString, elementNum);
				}				
				else if (EXPIRE.equalsIgnoreCase(StrCmd))
				{
					auth.onExpire(psRequest, response);
				} 
				else if (MAIN.equalsIgnoreCase(StrCmd))
				{
					onMain(psRequest, response);
				}
				else if (MENU.equalsIgnoreCase(StrCmd))
				{
					psHttpUtil.echoFile(properties, psRequest, response, "menu_page");
				}
				else if (STATUS.equalsIgnoreCase(StrCmd)) 
				{
					psHttpUtil.echoFile(properties, psRequest, response, "status.html");
				}
				else if (ATTACH.equalsIgnoreCase(StrCmd))
				{
					onAttach(auth, psRequest, response, queryString, elementNum);
				}														
				else if (VIEWATTACH.equalsIgnoreCase(StrCmd))
				{
					onViewAttach(auth, psRequest, response, queryString, elementNum);
				}
				else if (RESETTIMEOUT.equalsIgnoreCase(StrCmd))
				{
					auth.onResetTimeout(psRequest, response);
				}
				else if ("resetLog".equalsIgnoreCase(StrCmd))
				{
					// Log reset is refused with 403 unless the session table carries the logged-in
					// marker that onLogin sets.
					if (!loggedIn(psRequest))
					{
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
						return;
					}
					response.setContentType("text/html; charset=" + psRequest.getCharset());
					Writer pw = response.getWriter();
					pw.write("<html><head><title>Log Output on " + new Date().toString() + "</title></head><body>");
					// The text returned by the log reset is HTML-escaped, so markup contained in
					// log entries is shown as plain text inside the page.
					pw.write(escapeHtml(log.resetLog(request.getQueryString())));
					pw.write("</body></html>");
				}			
				else
				{
					// Serialize requests of the same session
					synchronized((session.getId ()).intern ())
					{
						// Passing false and nulls marks this call as an ordinary page action, with
						// no attachment return code and no FileAttach.
						onAction(auth, psRequest, response, queryString, elementNum, false, null, null, null);
					
						if (bInterrupt && properties != null)
						{
							// For example, threadDelay "500" pauses half a second before the
							// session lock is released, which delays the next request of the same
							// session. A non-numeric value or an interrupt skips the pause
							// silently.
							String sleepPeriod = properties.getProperty("threadDelay");
							if (sleepPeriod != null)                         
							{
								try 
								{                         
									Thread.sleep(Integer.parseInt(sleepPeriod));                  
								} 
								catch (InterruptedException ie) 
								{                         
									// Ignore;       
								}
								catch (NumberFormatException nfe) {}
						  }
						}
					}	
				}
	         }
	         catch (JoltException je)
	         {
	         	// A JoltException from any handler sends the browser to this servlet's cmd=error
	         	// page, built from the servletFullLoc setting in the session table.
	         	try	{
	         		response.sendRedirect(properties.getProperty("servletFullLoc") +
	         				             "?cmd=error");
	         	}
	         	catch (IOException ioe){
	         			throw ioe;
	         	}	 
	         	return;
	         }
	         catch (Exception e)
	         {
	        	try
				{
					// When the failing request was already a cmd=error request, the exception text
					// is printed into the response instead of redirecting, so an error page that
					// fails does not redirect to itself again.
					if (request != null && request.getQueryString() != null && request.getQueryString().indexOf("cmd=error") != -1)
					{
						response.getOutputStream().print("[" + new Date() + "] " + e.toString());
					}
					else
					{	
						System.err.println("[" + new Date() + "] " + e.toString());
						e.printStackTrace();
						response.sendRedirect(properties.getProperty("servletFullLoc") + "?cmd=error");
					}
				}
				catch (IOException ioe)	{
					throw ioe;
				}
				return;
	         }
	         
		 	// update the last access for this session object,
	        // but not for EXPIRE or TIMEOUTWARNING requests.
	         try
	         {
	 	         // Reached only when dispatch finished without an exception. lastAccess is left
	 	         // alone when the query string contains the timeout-warning script name
	 	         // (TIMEOUTWARNING by default) or when cmd equals "expire" exactly, with case
	 	         // counted.
	 	         String qs = psRequest.getQueryString();
	         	 String twScript = null;
	         	 if ( properties != null )
	         	 	twScript = properties.getProperty( "timeoutWarningScript" );
	 	         if( twScript == null || twScript.length() == 0 )
	         		 twScript = "TIMEOUTWARNING";
	 	         
	         	 if ( qs == null || qs.indexOf( twScript ) == -1 )
					 if ( StrCmd == null || !StrCmd.equals( "expire" ) )
	         	 		properties.put("lastAccess", new Date());
	         }
	         catch ( Exception e )
	         {
	         	// A failure while updating lastAccess is logged to standard error and does not
	         	// change the response.
	         	System.err.println( "skipping update of lastAccess, caught " + e.toString() );
	         }
        }
        finally
        {
			if(isEnabled)
			{
				// The duration is the time from startTime to now in milliseconds, logged together
				// with the client address and query string.
				log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - startTime) +  ", qs=" + request.getQueryString());				
			}
        }
      }

    /**
     * onLogin authenticates the client request and forwards it to the
     * requested page once logged in.
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private boolean onLogin(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                              String queryString, String elementNum, boolean bMustRedirect, boolean bForceReAuth)
            throws IOException, ServletException
    {
        // Returns true only when authentication succeeded and no password page or redirect was
        // written. Callers stop handling the request on false, because the response has then
        // already been answered.
        boolean ret = false;

        HttpSession session = psRequest.getSession(false);

        Properties properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));

        // Perform authentication logic        
        ret = auth.authenticate(psRequest, response, serverinfo, bMustRedirect, bForceReAuth);   
        
        // On failed authentication, bMustRedirect is kept only when enableDirectLink is "true". A
        // direct-link request without cmd then saves its query string, so the page it asked for
        // can be opened after a later successful login.
        if (!ret)
        {
            if ((properties.getProperty("enableDirectLink") == null) || (!properties.getProperty("enableDirectLink").equalsIgnoreCase("true")))
                bMustRedirect = false;        

			String strCmd = psRequest.getParameter("cmd");  
				
			// if Direct Link is enabled and there is no cmd
			// save the QS as it will be used to login.
            if ((session != null) && bMustRedirect && (queryString != null) && (properties != null) && (strCmd == null))
            {
				properties.put("AfterLoginQS", queryString);
            }
            
            return false;
        }
        
        else  // We try to log to PSIC
        {
			// QueryString is cleared here and set again by onAction after the next page action.
			properties.put("used","");
	        // remove query string, will update it once we log on.
			properties.put("QueryString","");
	         
	        session = psRequest.getSession(false);
	        
			// check the session property for an after login query string which would
			// have been stored by an earlier failed login
			String afterLoginQS = (String)properties.getProperty("AfterLoginQS");
			// Because the saved entry is then set to an empty string instead of being removed, a
			// later login still enters this branch and takes an empty query string, which makes
			// forwardQS below fall back to cmd=start.
			if (afterLoginQS != null)
			{
				// Restore the QS and clear the property from the session.
				queryString = properties.getProperty("AfterLoginQS");
				properties.put("AfterLoginQS", "");  
			}       
        	
			if (session == null)
			{
				return false;
			}
			
			String serverType = serverinfo;
			
			// webServerType is a short name for the two serverinfo prefixes tested here, and
			// otherwise the whole server info in lower case.
			if (serverType.toLowerCase().startsWith("apachejserv"))
			{
				 properties.put("webServerType", "apache");				
			}
			else
			{
				if (serverType.toLowerCase().startsWith("jrun"))
				{
					properties.put("webServerType", "jrun");
				}
				else
				{
					properties.put("webServerType", serverType.toLowerCase());
				}	
			}
			       	
            // loggedIn tests only whether this key is present, so this marks the session as logged
            // in for every handler.
            properties.put("iclientloggedin", "true");

            // If running in the portal, skip the password expiry check.
            if (!auth.runningInPortal(psRequest)) 
            {
				String pwdExpired = properties.getProperty("passwordexpired_page");
				String pwdWarning = properties.getProperty("passwordwarning_page");
				// pwdExpired and pwdDaysLeft must be present here, because their values are used
				// directly. For example, pwdDaysLeft "3" shows the warning page and returns false,
				// while "0" continues to the redirect logic.
				if ( properties.getProperty("pwdExpired").equalsIgnoreCase("true")) 
				{
					properties.put("userprofilelink", properties.getProperty("servletLoc") + "?cmd=userprofile");
					psHttpUtil.readFile(properties, psRequest, response, pwdExpired);                
					return false;
				}
				else
				{
					if (Integer.valueOf(properties.getProperty("pwdDaysLeft")).intValue() > 0) 
					{
						properties.put("userprofilelink", properties.getProperty("servletLoc") + "?cmd=userprofile");
						properties.put("homelink", properties.getProperty("servletLoc") + "?cmd=start");
						psHttpUtil.readFile(properties, psRequest, response, pwdWarning);
						return false;
				   }
			   }
			}
            
            String servletLoc = properties.getProperty("servletLoc") + "?";
		
			// A non-empty query string is forwarded as is unless it contains cmd=login. For
			// example, "cmd=login&x=1" forwards to "cmd=start", while "ICType=Panel&Menu=X" is
			// kept.
			String forwardQS = "cmd=start"; 
			
			if((queryString != null) && (queryString.length()>0) && 
				   (queryString.indexOf("cmd=login") == -1))
				forwardQS = queryString;	
			
			String forwardURL = properties.getProperty("servletFullLoc") + "?" + forwardQS;     
			
			boolean bSSORedirect = true;
			String icType = psRequest.getParameter("ICType");
			// No redirect is sent when the query string carries both userid= and pwd=, when
			// byPassSignOn is "true", or when ICType is given with an empty query string, as
			// happens when the parameters come only in a POST body.
			if (((queryString != null) && queryString.indexOf("userid=") != -1 && queryString.indexOf("pwd=") != -1) || 
			     (properties.getProperty("byPassSignOn").equalsIgnoreCase("true")))
				bSSORedirect = false;                
			else if ((icType != null) && (icType.length() > 0))
			{
				if(queryString == null || (queryString != null && queryString.length() == 0))
				{
					bSSORedirect = false;
				}
			}
		
			String passedContentType = properties.getProperty("defaultContentType");
			// check if servlet is being accessed thru a browser
			if (bSSORedirect && (passedContentType == null || passedContentType.equalsIgnoreCase("text/html")))
			{ 
				// The browser is redirected only when defaultContentType is unset or text/html.
				// The trailing '&' lets parameters be appended to the URL.
				response.sendRedirect(forwardURL + "&");
				                     
				return false;
			}
			 
			String currCmd = psRequest.getParameter("cmd");
			// The start page is written for an explicit login, when no redirect was requested, or
			// when the request has neither a query string nor ICType. Otherwise the caller goes on
			// with the original request.
			if (LOGIN.equalsIgnoreCase(currCmd) || !bMustRedirect
			        || ((queryString == null || queryString.length() == 0) && (icType == null || icType.length() == 0)))
			{
				psHttpUtil.readFile(properties, psRequest, response, properties.getProperty("startPage"));
			}
         }    
        
        return true;
    }

    /**
     * setConfiguration gathers the configuration information from az web profile
     * and set it to the session properties so that it is not looked up for
     * every invocations.
     * 
     * @param psRequest
     *            servlet request
     * @param response
     *            server response
     */
    private void setConfiguration(PSHttpServletRequest psRequest, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Works on the "config" Properties already stored in the session table and returns without
        // changes when it is absent. Each page or directory value falls back to a built-in default
        // and is trimmed before being stored.
        HttpSession session = psRequest.getSession(false);
        
        Hashtable sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
        
        Properties webProfileProp = (Properties)sessionProp.get("config");

        if (webProfileProp == null)
            return;
        
        // set the page names in the session properties
        headerPage = webProfileProp.getProperty("header_page");
        if (headerPage == null)
            headerPage = "header.html";
        sessionProp.put("headerPage", headerPage.trim());

        startPage = webProfileProp.getProperty("start_page");
        if (startPage == null)
            startPage = "start.html";
        sessionProp.put("startPage", startPage.trim());

        restartPage = webProfileProp.getProperty("restart_page");
        if (restartPage == null)
            restartPage = "restart.html";
        sessionProp.put("restartPage", restartPage.trim());
                
        imagefilesys = webProfileProp.getProperty("imagedirphys");
        if (imagefilesys == null)
            imagefilesys = "../cache/images";
            
        // On a platform whose separator is '\', for example, the default "../cache/images" becomes
        // "..\cache\images".
        imagefilesys = imagefilesys.replace('/', File.separatorChar);
        sessionProp.put("imagefilesys", imagefilesys.trim());
        
        imageURL = webProfileProp.getProperty("imagedirweb");
        if (imageURL == null)
            imageURL = "../cache/images";
        sessionProp.put("imageURL", imageURL.trim());

		cssfilesys = webProfileProp.getProperty("cssdirphys");
		if (cssfilesys == null)
			cssfilesys = "../cache/CSS";

		cssfilesys = cssfilesys.replace('/', File.separatorChar);
		sessionProp.put("cssfilesys", cssfilesys.trim());

		cssURL = webProfileProp.getProperty("cssdirweb");
		if (cssURL == null)
			cssURL = "../cache/css";
		sessionProp.put("cssURL", cssURL.trim());	
		
		jsfilesys = webProfileProp.getProperty("jsdirphys");
		if (jsfilesys == null)
			jsfilesys = "../cache/js";

		jsfilesys = jsfilesys.replace('/', File.separatorChar);
		sessionProp.put("jsfilesys", jsfilesys.trim());

		jsURL = webProfileProp.getProperty("jsdirweb");
		if (jsURL == null)
			jsURL = "../cache/js";
		sessionProp.put("jsURL", jsURL.trim());
		// onAction reads relativeURL to choose between relative and absolute content URLs; a
		// missing value defaults to "false".
		sessionProp.put("relativeURL", webProfileProp.getProperty("relativeURL", "false"));
        
       // compute all possible debug flag settings from the separate keywords

       options = 0;
       // A debug_flags value that is not an integer is treated as 0; the keyword flags below are
       // ORed in either way.
       String inputString = webProfileProp.getProperty("debug_flags");
       if (inputString != null)
       {
           try
           {
               options = Integer.parseInt(inputString);
           }
           catch (NumberFormatException nfe)
           {
               options = 0;
           }
       }

       inputString = webProfileProp.getProperty("debug_showlayout");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_SHOWLAYOUT;
                          
       inputString = webProfileProp.getProperty("debug_inlinestylesheet");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_INLINESTYLESHEET;
                              
       inputString = webProfileProp.getProperty("debug_inlinejavascript");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_INLINEJAVASCRIPT;
								
       inputString = webProfileProp.getProperty("testing");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_TESTING;

       inputString = webProfileProp.getProperty("debug_overlap");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_DEBUGOVERLAP;

       inputString = webProfileProp.getProperty("connectionInformation");
       if (inputString != null && inputString.equalsIgnoreCase("true"))
           options |= HTMLOPT_SHOWCONNECTINFO;
		
	   inputString = webProfileProp.getProperty("debug_savefile");
	   if (inputString != null && inputString.equalsIgnoreCase("true"))
	       options |= HTMLOPT_SAVEFILE;
		
		
       // options is stored as a decimal string, and onAction and onAttach parse it back with
       // Integer.valueOf. maxSavedState defaults to "5" when the profile has no value.
       sessionProp.put("options", String.valueOf(options).trim());
       
       // set maxSavedState
       if (webProfileProp.getProperty("maxSavedState") != null)
            sessionProp.put("maxSavedState", webProfileProp.getProperty("maxSavedState").trim());
       else
            sessionProp.put("maxSavedState", "5");
       
       // The profile's noProcessingWait value is stored under the key noExitHelp, which onAction
       // passes to the bridge and onMain uses to decide on the exit-help page.
       if (webProfileProp.getProperty("noProcessingWait") != null)
            sessionProp.put("noExitHelp", webProfileProp.getProperty("noProcessingWait").trim());
       else
            sessionProp.put("noExitHelp", "false");
            
       // onAction compresses the response only when this value equals "true" exactly, with case
       // counted.
       if (webProfileProp.getProperty("compressResponse") != null) 
            sessionProp.put("compressResponse", webProfileProp.getProperty("compressResponse").trim());
       else  
            sessionProp.put("compressResponse","false");
       if (webProfileProp.getProperty("exitHelp_page") != null)
            sessionProp.put("exitHelp_page", webProfileProp.getProperty("exitHelp_page").trim());
       else
            sessionProp.put("exitHelp_page", "exithelp.html");
       
       if (webProfileProp.getProperty("main_page") != null)
            sessionProp.put("main_page", webProfileProp.getProperty("main_page").trim());
       else
            sessionProp.put("main_page", "main.html");

       if (webProfileProp.getProperty("menu_page") != null)
            sessionProp.put("menu_page", webProfileProp.getProperty("menu_page").trim());
       else
            sessionProp.put("menu_page", "menu.html");
       
       if (webProfileProp.getProperty("expirePage_ContentName") != null)
          sessionProp.put("expirePage_ContentName", webProfileProp.getProperty("expirePage_ContentName").trim());
       else
          sessionProp.put("expirePage_ContentName", ""); 
       
       if (webProfileProp.getProperty("startPageScript") != null)
          sessionProp.put("startPageScript", webProfileProp.getProperty("startPageScript").trim()); 
       else
          sessionProp.put("startPageScript", "");
		
       // onLogin, onStart, onUserProfile, onAttach and onViewAttach turn on redirect after login
       // only when this is "true".
       if (webProfileProp.getProperty("enableDirectLink") == null)
          sessionProp.put("enableDirectLink", "false"); 
       else 
          sessionProp.put("enableDirectLink", webProfileProp.getProperty("enableDirectLink").trim()); 

       // Get the custom Headers that need to be added to the request.
       if (webProfileProp.getProperty("customHeaders") != null && m_bJRUN)
       {
           // The list is split on ';', and StringTokenizer skips empty tokens, so "X-A;;X-B"
           // yields a two-element array.
           String headersList = (String)webProfileProp.getProperty("customHeaders");
           StringTokenizer headers = new StringTokenizer(headersList, ";");
           customHeaders = new String[headers.countTokens()];
           int tokenCount = 0;
           while (headers.hasMoreTokens())
           {
               customHeaders[tokenCount++] = headers.nextToken();
           }
       }

    }
    
    /**
     * Clears the given sessions Properties table.
     * 
     */
    private void clearSession(PSHttpServletRequest psRequest, HttpServletResponse response)
        throws IOException, ServletException
    {
        // onAction calls this when a request names a different psHome than the session table. It
        // disconnects and drops the session's bridge, then removes the whole table from the
        // session.
        HttpSession session = psRequest.getSession(false);              
        
		String sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);		
        Hashtable sessionProp = (Properties)session.getValue(sessionPropName);
                
        // A new session gets a redirect to psHome followed by "/" and logoutPage, and the table is
        // left untouched.
        if (session == null || session.isNew ())
        {
			response.sendRedirect( psHome + "/" + logoutPage );
			return;
        }
        
        
        // The bridge is disconnected before the table is removed, so the connection is not lost
        // while still open.
        JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");
        if (jbEntry != null)
        {
        	jbEntry.disconnect();
        	sessionProp.remove("JBridge");
        }
        
        
        session.removeValue(sessionPropName);
    }


    /**
     * onStart process the client request for START
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private void onStart(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                           String queryString, String elementNum) throws IOException, ServletException
    {
        // Without a bridge entry, and unless byPassSignOn is "true", the expire page is shown;
        // byPassSignOn must be present in the table because its value is used directly.
        HttpSession session = psRequest.getSession(false);
        
		Properties properties  = (Properties) session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
        JBEntry jbEntry = (JBEntry)properties.get("JBridge");
		
        if (jbEntry == null && !properties.getProperty("byPassSignOn").equalsIgnoreCase("true"))
        {	
            String expireP = properties.getProperty("expirePage");
            psHttpUtil.readFile(properties, psRequest, response, expireP);
            return;
        }
        
		// check if session expired
		if(auth.isSessionExpired(properties, session))
		{
			// An expired session is handed to onExpire before any login attempt.
			auth.onExpire(psRequest, response);
			return;					           
		}  
        
		// Redirect after login is requested only when enableDirectLink is "true".
		boolean bMustRedirect = false;
        if ((properties.getProperty("enableDirectLink") != null) && (properties.getProperty("enableDirectLink").equalsIgnoreCase("true")))
            bMustRedirect = true;        

		// Serialize requests of the same session
		synchronized((session.getId ()).intern ())
		{
			// A new or not-logged-in session logs in first, with the "lan" and "lanDir" entries
			// cleared. A false result means onLogin already answered the request, so the start
			// page is not written.
			if (session.isNew() || !loggedIn(psRequest))
			{
				properties.put("lan", "");
				properties.put("lanDir", "");
				if(!onLogin(auth, psRequest, response, queryString, elementNum, bMustRedirect, false))
					return;
			}
		}
            
		// The start page comes from the session table key set by setConfiguration, not from the
		// startPage field.
		psHttpUtil.readFile(properties, psRequest, response, 
                          properties.getProperty("startPage"));
    }

    /**
     * onUserProfile process the client request for USERPROFILE
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private void onUserProfile(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                           String queryString, String elementNum) throws IOException, ServletException
    {
         // Same guard sequence as onStart, without the expiry check: expire_page when there is no
         // bridge, then login under the session lock.
         HttpSession session = psRequest.getSession(false);
        
		 Properties properties  = (Properties) session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
		 String expire_page = (String)properties.getProperty("expire_page");
         String userProfile_page = (String)properties.getProperty("userprofile_page");
         
         // A missing bridge entry shows expire_page before any login is tried.
         JBEntry jbEntry = (JBEntry)properties.get("JBridge");
         if (jbEntry == null)
         {	
            psHttpUtil.readFile(properties, psRequest, response, expire_page);
            return;
         }
        
		boolean bMustRedirect = false;
        if ((properties.getProperty("enableDirectLink") != null) && (properties.getProperty("enableDirectLink").equalsIgnoreCase("true")))
            bMustRedirect = true;        

		// Serialize requests of the same session
		synchronized((session.getId ()).intern ())
		{
			if (session.isNew() || !loggedIn(psRequest))
			{
				properties.put("lan", "");
				properties.put("lanDir", "");
				if(!onLogin(auth, psRequest, response, queryString, elementNum, bMustRedirect, false))
					return;
			}
		}
	    
		// The auth-expire cookie is refreshed before the user profile page is written.
		auth.SetAuthExpireCookie(psRequest, response, false);
		psHttpUtil.readFile(properties, psRequest, response,  userProfile_page);
    }
    /**
     * onAction process the client request for the display page
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private void onAction(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                            String queryString, String elementNum, boolean isAttach, String pErrorNum,
                            String pErrorMsg, FileAttach fileAttach) throws IOException, ServletException, Exception
    {
        // Runs one page action through the bridge. It logs in if needed, checks expiry, the auth
        // token and the password state, builds the wrapped request and response, and then writes
        // either the replayed or the fresh page before updating the session table.
        String urlLoc = "";
        CPSHttpRequestFilter cpsRequestFilter = null;
		CPSHttpRequest cpsRequest = null;
        HttpSession session = psRequest.getSession(false);

        Properties properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));

		JBEntry jbEntry = null;
        // Serialize requests of the same session
        synchronized((session.getId ()).intern ())
        {
            // Login and bridge lookup share one lock, so two requests of a session cannot both log
            // in at the same time. If the bridge entry is still missing after the first check, a
            // second login with redirect is tried and the entry is read again.
            if (session.isNew() || !loggedIn(psRequest))
            {
	    	    properties.put("lan", "");
		        properties.put("lanDir", "");
                if (!onLogin(auth, psRequest, response, queryString, elementNum, true, false))
                    return;
              
            }
            
            // After this block jbEntry is read from the table; the code below uses it without
            // another null check.
            jbEntry = (JBEntry) properties.get("JBridge");
            if (jbEntry == null)
            {
                if (!onLogin(auth, psRequest, response, queryString, elementNum, true, false))
                    return;
                jbEntry = (JBEntry) properties.get("JBridge");
            }           
        } // end of sync        
       
        // check for session expire        
        if(auth.isSessionExpired(properties, session) && !session.isNew())
        {
			// New sessions skip the expiry check because they have just been through login.
			auth.onExpire(psRequest, response);
			return;					           
        }  

        // check for AuthToken
		if (!auth.verifySession( psRequest, response, jbEntry.getSession( ) ) )
			return ;
			
		// Reached only after verifySession accepted the bridge session's auth token; a false
		// result from it ends the request.
		auth.SetAuthExpireCookie(psRequest, response, false);
        String passwordexpired_page = (String) properties.getProperty("passwordexpired_page");
        // A missing PanelGroupName or ICScriptProgramName is treated as an empty string so the
        // comparisons below can run.
        String PanelGroupName = psRequest.getParameter("PanelGroupName");
        if(PanelGroupName == null)
          PanelGroupName = "";  
        String ICScriptProgramName = psRequest.getParameter("ICScriptProgramName");
        if(ICScriptProgramName == null)
          ICScriptProgramName = "";
          
        // While the password is expired, outside the portal, every action except the self user
        // maintenance panel and the menu header script gets the password-expired page with
        // no-cache headers.
        if ((properties.getProperty("pwdExpired") != null) && (properties.getProperty("pwdExpired").equalsIgnoreCase("true")) && !auth.runningInPortal(psRequest)
            && !PanelGroupName.equalsIgnoreCase("USERMAINT_SELF") && !ICScriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
        {
			auth.setExpiration(properties, response);
			auth.setExpirationNoCache(properties, response);
			psHttpUtil.readFile(properties, psRequest, response, passwordexpired_page);
			return;
        }

        // A missing element number defaults to "0"; after the action the request's ICElementNum,
        // if present, is stored instead.
        if (elementNum == null)
           elementNum = "0";

        String currPs = null;
        String propPs = null;
        boolean isValid = false;

        // For attachments the psHome parameter is read from the multipart body through FileAttach,
        // because the ordinary request parameters do not carry it.
        if (isAttach)
            isValid = fileAttach.getParameter("psHome") != null;
        else
            isValid = psRequest.getParameter("psHome") != null;
       
        // check to see if the request names a psHome
       if (isValid)
       {
			propPs = properties.getProperty("psHome");			
			if (isAttach)
				currPs = fileAttach.getParameter("psHome");
			else
				currPs = psRequest.getParameter("psHome");
       }
       // When either value is still null and the request has path info, both are taken again: the
       // table's psHome and the one derived from the request path.
       if (((propPs == null) || (currPs == null)) && psRequest.getPathInfo() != null)
       {
            	propPs = properties.getProperty("psHome");			
            	currPs = PSHttpUtil.getCurrpsHome(psRequest);
       }

       // Example: when the table holds psHome "a" and the request names "b", the session table is
       // cleared and login runs again. The table and bridge are then read fresh, because
       // clearSession removed the old ones.
       if ((propPs != null) && (currPs != null) && (!currPs.equalsIgnoreCase(propPs)))
       {
            //kill the old session
            clearSession(psRequest, response);
            if (!onLogin(auth, psRequest, response, queryString, elementNum, true, false))
                return;
            properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
            jbEntry = (JBEntry) properties.get("JBridge");
 
       }
        
       if (isAttach)
       {         
          // The attachment wrapper gets the upload return code, and its attach directory comes
          // from pErrorMsg, which onAttach sets to the bridge's attach directory on success and to
          // "" otherwise.
          cpsRequestFilter = new CPSHttpRequestFilter(psRequest, fileAttach, m_bJRUN, customHeaders);
          
          // Return File Attachment Request Params
          
          cpsRequestFilter.setReturnCode(pErrorNum);
          cpsRequestFilter.setAttachDir(pErrorMsg);
		  cpsRequestFilter.setWebServerName(properties.getProperty("psWebServerName"));
                  cpsRequestFilter.setServerPort(properties.getProperty("defaultPort"));
       }
       else 
       {
          // Both wrappers are given the server name and default port from the table, rather than
          // the values from the incoming request.
          cpsRequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
          cpsRequest.setWebServerName(properties.getProperty("psWebServerName"));
          cpsRequest.setServerPort(properties.getProperty("defaultPort"));
          
       }

       // Only one of cpsRequestFilter and cpsRequest is non-null; SetRequestInfo below receives
       // whichever was built.
       CPSHttpResponse cpsResponse = new CPSHttpResponse(response);       

       urlLoc = psRequest.getRequestURI();
	   String helpUrl = "";

       // noExitHelp, enableNewWindow and sslrequiredPage must exist in the session table, because
       // equalsIgnoreCase is called directly on their values.
       jbEntry.setHelpUrl(properties.getProperty("helpURL"));
       jbEntry.setNoExitHelp(properties.getProperty("noExitHelp").equalsIgnoreCase("true"));
       jbEntry.setEnableNewWindow(properties.getProperty("enableNewWindow").equalsIgnoreCase("true"));
       jbEntry.setSSLRequired(properties.getProperty("sslrequiredPage").equalsIgnoreCase("true"));

       // set the content directory
		String relativeUrl = properties.getProperty("relativeURL");
       	String localDir = properties.getProperty("basePhysicalPath");
	   	String fullPath = properties.getProperty("baseFullPath");
	   	String imgPath = properties.getProperty("imagefilesys");
	   	String imgDir = properties.getProperty("imageURL");
       	String cssPath = properties.getProperty("cssfilesys");
       	String cssDir = properties.getProperty("cssURL");
		String jsPath = properties.getProperty("jsfilesys");
		String jsDir = properties.getProperty("jsURL");
		String relPath = "";
		String relPath1 = "";

		// relPath is the servlet path plus currPs in relative mode. For example, currPs "/ps"
		// gives "/servlets/cs/ps".
		if(relativeUrl.equalsIgnoreCase("true"))
			relPath = "/servlets/cs" + currPs;
		else
			relPath = fullPath + "/servlets/cs" + currPs + currPs;
			
	   	// Physical content directories are always basePhysicalPath plus the stored directory. Web
	   	// directories use relPath when relativeURL is "true" and baseFullPath otherwise.
	   	if(relativeUrl.equalsIgnoreCase("true"))
	   		jbEntry.setContentDir(localDir + imgPath, relPath + imgDir, localDir + cssPath, relPath + cssDir,localDir + jsPath, relPath + jsDir, (relativeUrl.equalsIgnoreCase("true")));
	   	else
	   		jbEntry.setContentDir(localDir + imgPath, fullPath + imgDir, localDir + cssPath, fullPath + cssDir,localDir + jsPath, fullPath + jsDir, (relativeUrl.equalsIgnoreCase("true")));
		
	   jbEntry.setMaxStateSaved(properties.getProperty("maxSavedState"));

	   String sessionTimeout = properties.getProperty("sessionTimeout");
	   String warningTimeout = properties.getProperty("warningTimeout");
	   String saveConfirmDisplayTime = properties.getProperty("saveConfirmDisplayTime");
	   // The three timeout values must be numeric strings. A non-numeric value throws
	   // NumberFormatException, which service catches and answers with a redirect to cmd=error.
	   jbEntry.setSessionTimeout(Integer.valueOf(sessionTimeout),Integer.valueOf(warningTimeout),Integer.valueOf(saveConfirmDisplayTime));	   
	   jbEntry.setContentNames(properties.getProperty("expirePage_ContentName"),
	                           properties.getProperty("startPageScript"),
	                           properties.getProperty("breadCrumbScript"),
	                           properties.getProperty("timeoutWarningScript"));
	   jbEntry.setHostInPSPortal((properties.getProperty("hostInPSPortal")).equalsIgnoreCase("true"));	   

       // The options string stored by setConfiguration is parsed back into its int bit set here.
       ICRequestInfo reqInfo =  jbEntry.SetRequestInfo(isAttach ? cpsRequestFilter
														  : cpsRequest,
														  cpsResponse, 
														  urlLoc,
														  properties.getProperty("browserType"),
														  properties.getProperty("browserVersion"),
														  properties.getProperty("browserPlatform"),
														  Integer.valueOf(properties.getProperty("options")),
														  PSAuthenticator.getAuthTokenDomain(properties),
														  auth.runningInPortal(psRequest));
		
		// A non-null result means the request carries a state number that was already saved, so
		// the stored page is replayed and processRequest is not called.
		byte[] htmlRespBin = CheckResubmit(psRequest,properties, reqInfo, jbEntry);


		if(htmlRespBin != null)
		{
           // Replayed bytes are UTF-8 and are converted only when the request charset is not
           // UTF-8. If conversion fails, the stack trace is printed and the unconverted bytes are
           // sent.
           if (!PSConverter.IsValidUTF8(psRequest.getCharset())) 
		   {
			   try
			   {
				   htmlRespBin = psRequest.getConverter().fromUTF8Bytes(htmlRespBin);
			   } 
			   catch (Exception e) 
			   {	
				   e.printStackTrace();
			   }
			}
			String contentType = properties.getProperty("defaultContentType");
			if (contentType == null)
				contentType = "text/html";
			response.setContentType(contentType + "; charset=" + psRequest.getCharset());	
			// With compression, Content-Length is set from the compressed array, so the declared
			// length matches the bytes actually written.
			String zipIt = (String)properties.get("compressResponse");
			if((zipIt != null) && (zipIt.equals("true")))
			{
				byte[] htmlRespBinZip = psHttpUtil.GetHtmlRespBinZip(htmlRespBin, psRequest, response);
				response.setContentLength(htmlRespBinZip.length);
				jbEntry.writeHtmlRespBin((response.getOutputStream()), htmlRespBinZip);
			}
			else
			{
				response.setContentLength(htmlRespBin.length);
				jbEntry.writeHtmlRespBin((response.getOutputStream()), htmlRespBin);
			}
		}

        else
        {
            // The bridge processes the action and returns an ICService that holds the response,
            // its content type and charset, and the saved page state number.
            ICService icService = jbEntry.processRequest(reqInfo, new JBResult());
        
            // make sure we reset the state number of last saved to realize we have 
            // done the corresponding save. and then the potential REFRESH
				String noCache = properties.getProperty("noCache");
				// The saved state number is stored so CheckResubmit can tell when the next request
				// resubmits the same state.
				properties.setProperty("savedPageStateNum", String.valueOf(icService.getSavedPageStateNum()));
			
				// Expiration headers are added when the service set no caching header, or when
				// noCache is "true".
				if (!icService.isCachingHeaderSet() || (noCache != null && noCache.equalsIgnoreCase("true")))
					auth.setExpiration(properties, response);

			// A non-empty redirect URL from the service replaces any page output.
			if (icService.getRedirectURL().length() > 0) {
				// handle redirects.
				response.sendRedirect(icService.getRedirectURL());
			} else {
				// The content type falls back from the service's type to defaultContentType and
				// then to "text/html".
				String contentType = icService.getContentType();
				String defaultType = properties.getProperty("defaultContentType");
				// check for null, in case we have a service behind
				// that is returning HTML as binary, but nothing as
				// content type.
					if (contentType == null)
						contentType = defaultType;
						
				if (contentType == null)
					contentType = "text/html";

			   // A UTF-8 service response is written as bytes. For example, with type "text/html",
			   // default "text/html" and a non-UTF-8 request charset, the bytes are converted and
			   // the request charset is declared; in every other case the service charset is
			   // declared.
			   if (PSConverter.IsValidUTF8(icService.getCharSet())) 
			   {
					/**
					* If converter is valid, then both source and destination will be
					* identical, if request.getCharSet is not UTF-8, then convert from UTF-8
					*/
					htmlRespBin = icService.getHTMLResponseBin();
					if (!PSConverter.IsValidUTF8(psRequest.getCharset()) && contentType.toLowerCase().startsWith(defaultType != null ? defaultType : "text/html")) 
					{
						try
						{
							htmlRespBin = psRequest.getConverter().fromUTF8Bytes(htmlRespBin);
							contentType = contentType + "; charset=" + psRequest.getCharset();
						} catch (Exception e) 
						{	
							e.printStackTrace();
							contentType = contentType + "; charset=" + icService.getCharSet();
						}
					} 
					else
					{
						contentType = contentType + "; charset=" + icService.getCharSet();				
					}
					response.setContentType(contentType);
				
	
					String zipIt = (String)properties.get("compressResponse");
					if((zipIt != null) && (zipIt.equals("true")))
					{
						byte[] htmlRespBinZip = psHttpUtil.GetHtmlRespBinZip(htmlRespBin, psRequest, response);
						response.setContentLength(htmlRespBinZip.length);
						jbEntry.writeHtmlRespBin((response.getOutputStream()), htmlRespBinZip);
					}
					else
					{
						ServletOutputStream outS = response.getOutputStream();
						response.setContentLength(htmlRespBin.length);
						jbEntry.writeHtmlRespBin(outS, htmlRespBin);
					}
            	} 
			  	else
		  		{
					// A response in a non-UTF-8 charset is written as text through the writer,
					// with the service charset in the content type.
					response.setContentType(contentType + "; charset=" + icService.getCharSet());
					PrintWriter writer = response.getWriter();
					writer.print(icService.getHTMLResponse());
				}
         
         }     
      }     
        
       // Reached after any output that did not return early. The session's element number and
       // query string are updated from this request, but the query string is not updated during a
       // login.
       String qs;
       if(psRequest.getParameter("ICElementNum") != null)
         elementNum = psRequest.getParameter("ICElementNum");
                         
       // The stored ICElementNum is the request's own value when present, else the value passed
       // in, defaulting to "0".
       properties.put("ICElementNum", elementNum);
       qs = psRequest.getQueryString();
       // do not update if we are in the middle of logging in.
       if (qs != null && qs.indexOf("cmd=login") == -1)    
             properties.put("QueryString", psRequest.getQueryString());
       
       // After a self user maintenance action, pwdExpired is refreshed from the bridge, so the
       // password-expired gate above lifts once the password has been changed.
       if((psRequest.getParameter("PanelGroupName") != null)
          && psRequest.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))    
       {
            if (jbEntry.isPwdExpired())
                  properties.put("pwdExpired", "true");
            else 
                  properties.put("pwdExpired", "false");
       }
       
	   // When the bridge's operator id differs from the stored USERID, the stored id and password
	   // are replaced and the auth-token cookie is set again unless single signon is disabled.
	   String userId = properties.getProperty("USERID");
	   String disablSngSignon = properties.getProperty("disableSingleSignon");
	   // save off the updated AuthToken cookie if the user has changed
	   try
	   {
		   // A null USERID or disableSingleSignon value, or a null bridge session, throws here and
		   // skips the update silently through the catch.
		   if ( !userId.equals( jbEntry.getSession( ).getOprId( ) ) )
		   {
			   properties.put("USERID", jbEntry.getSession( ).getOprId( ) );
			   properties.put("PWD", jbEntry.getSession( ).getOprPswd( ) );
			   if ( !disablSngSignon.equalsIgnoreCase("true") )
					// if it's different, we need to re-set it...
					auth.SetCookie( response, jbEntry.getAuthToken( ) );
		   }
	   } catch ( NullPointerException e ){
		   // ignored
	   }
	   
	   // disconnect=y marks the session table and calls CleanUp after the page has been written.
	   if(psRequest.getParameter("disconnect") != null && psRequest.getParameter("disconnect").equalsIgnoreCase("y"))
	   {
             properties.put("disconnect", "true");
			 auth.CleanUp(psRequest, response, "");
	   }
    }

    /**
     * onAttach handles multi-part form submits for file attachments.
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private void onAttach(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                            String queryString, String elementNum) throws IOException, ServletException, Exception
    {   
        // The return code passed to onAction is "0" after a successful upload, "6" for a file over
        // the size limit, "2" for a cancel or a missing file, or the text of the first error item
        // from a failed upload.
        String pErrorNum = "0";
        String pErrorMsg = "";

		HttpSession session = psRequest.getSession(false);
        Properties properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
		
		// The same guards as the other handlers apply: expire page without a bridge, then login
		// under the session lock.
		JBEntry jbEntry = (JBEntry)properties.get("JBridge");
        if (jbEntry == null)
        {
            psHttpUtil.readFile(properties, psRequest, response, properties.getProperty("expirePage"));
            return;
        }
        
		boolean bMustRedirect = false;
        if ((properties.getProperty("enableDirectLink") != null) && (properties.getProperty("enableDirectLink").equalsIgnoreCase("true")))
            bMustRedirect = true;        

		// Serialize requests of the same session
		synchronized((session.getId ()).intern ())
		{
			if (session.isNew() || !loggedIn(psRequest))
			{
				properties.put("lan", "");
				properties.put("lanDir", "");
				if(!onLogin(auth, psRequest, response, queryString, elementNum, bMustRedirect, false))
					return;
			}
		}
		auth.SetAuthExpireCookie(psRequest, response, false);
		// FileAttach parses the multipart body; every parameter, including cmd, is read from it,
		// because the body is not available as ordinary request parameters.
		FileAttach fileAttach = new FileAttach(psRequest, session, properties);  
		String cmd = fileAttach.getParameter("cmd");
		Enumeration filesEnum = fileAttach.getFileNames();
		String origFile = null;
		String origIcActionFile = null;
		File f = null;

		File fSourceFile = fileAttach.getFileAttachment();
		String attachDirectory = fileAttach.getSaveDirectory();
	
		// Set when any file field has no filesystem name, which sends the request to the cancel
		// branch below.
		boolean fIsFileToAttachNull = false;
		// Check whether any submitted file is missing
		while(filesEnum.hasMoreElements())  
		{
		 String elemName =(String)filesEnum.nextElement();
		 if (fileAttach.getFilesystemName(elemName) == null)           
		    fIsFileToAttachNull = true;
		}

		// ICAction and cmd must be present in the body, because compareTo is called on both.
		String cmdPropVal = (String)fileAttach.getParameter("ICAction");

		origIcActionFile = (String)fileAttach.getFileorigName("#ICOrigFileName");    
		String sysICActionFile = (String)fileAttach.getFilesystemName("#ICOrigFileName");
		
		
		// Upload runs only when ICAction is not "#ICCancel", cmd equals "attach" exactly, and
		// every file field received a file.
		if (cmdPropVal.compareTo("#ICCancel") != 0 && 
			cmd.compareTo(ATTACH) == 0 && !fIsFileToAttachNull)
		{
		  // check the file max size. Delete the file if it is 
		  // bigger than the max.  
		  //if maxFileSize = 0, no limit
		  String strMaxSize = fileAttach.getParameter("maxfilesize");
		  // maxfilesize is in kilobytes, and 0 or less means no limit. A non-numeric value throws
		  // NumberFormatException, which service catches and redirects to cmd=error.
		  if (strMaxSize != null)
		  {        
		    Integer maxKB = new Integer(strMaxSize);			
			if (maxKB.intValue( ) > 0)
			{
			  // Example: maxfilesize "100" gives 102400 bytes, so a 150000-byte file is deleted
			  // and reported with code "6".
			  Integer maxByte = new Integer(maxKB.intValue( ) * 1024);
		      Integer filesize = new Integer(fileAttach.getFilesize());
               
			  if (filesize.intValue( ) > maxByte.intValue( ))
			  {
   		      	// delete the file and then notify the appropriate error to the user
   		      	if (origIcActionFile != null) 
   		      	{
   		        	// The uploaded file is deleted first, so the delete of the directory after it
   		        	// can succeed; File.delete removes a directory only when it is empty.
   		        	fSourceFile = new File(attachDirectory, origIcActionFile);
   		         	if (fSourceFile.exists())
   		                fSourceFile.delete();
   		      	}
   		      
   		      	f = new File (attachDirectory);
				f.delete();

				// The oversized upload is reported through a normal page action with return code
				// "6"; the bridge's fileUpload is not called.
				onAction(auth, psRequest, response, queryString, elementNum, true,
						  "6", "", fileAttach);
				return;
			  }
			}
		  }
	  
         // Begin attachFile invoke
          
		  origFile = fileAttach.getFileorigName("#ICOrigFileName");
		  int fileSize = fileAttach.getFilesize();
                  // A CPSHttpRequestFilter is used so the bridge can see the multipart parameters
                  // through FileAttach.
                  CPSHttpRequest cpsRequest = new CPSHttpRequestFilter(psRequest, fileAttach, m_bJRUN, customHeaders);
                  
                  if(properties != null) {
                  	cpsRequest.setWebServerName(properties.getProperty("psWebServerName"));
                        cpsRequest.setServerPort(properties.getProperty("defaultPort"));
                  }
		  // Request info must be set on the bridge before fileUpload, which runs against it.
		  jbEntry.SetRequestInfo(cpsRequest,
		  				new CPSHttpResponse(response), 
				     	psRequest.getRequestURI(),
				     	properties.getProperty("browserType"),
				     	properties.getProperty("browserVersion"),
				     	properties.getProperty("browserPlatform"),
				     	Integer.valueOf(properties.getProperty("options")),
				     	PSAuthenticator.getAuthTokenDomain(properties),
						auth.runningInPortal(psRequest));
		  
		  // The upload is given the temporary file, its size, the original and system names, and
		  // the save directory.
		  JBResult status = jbEntry.fileUpload(fSourceFile, fileSize, origFile, 
						                       sysICActionFile, attachDirectory);

		  // Perform error checking prior to invoking onAction.
		  if ( status.getSucceeded ( ) )  
		  { 
			 // No error cases, display page with reload
			pErrorNum = "0";
			// On success the bridge's attach directory travels in pErrorMsg, which onAction passes
			// to setAttachDir.
			pErrorMsg = new String(jbEntry.getAttachDir());
			onAction(auth, psRequest, response, queryString, elementNum, true, pErrorNum, pErrorMsg, fileAttach);
		  } 
		  else // some other error displays page w/o reload
		  {
			ErrorItem[] errorItems = status.getErrorItems();
			// The first error item's text becomes the return code, which requires the failed
			// result to carry at least one item.
			pErrorNum = errorItems[0].getText();
			pErrorMsg = "";
			onAction(auth, psRequest, response, queryString, elementNum, true, pErrorNum, pErrorMsg, fileAttach);
		  }
		  //End attachFile invoke
		} 
		else
		{     
			// make sure we delete the temp file on a cancel
			if (origIcActionFile != null) 
			{
			  // On cancel or a missing file the temporary file and its directory are removed
			  // before the page is shown with code "2".
			  fSourceFile = new File(attachDirectory, origIcActionFile);
			  if (fSourceFile.exists())
			  {
				fSourceFile.delete();
			  }
			}
		
			f = new File (attachDirectory);
			f.delete();

			pErrorNum = "2";
			pErrorMsg = "";
			onAction(auth, psRequest, response, queryString, elementNum, true, pErrorNum, pErrorMsg, fileAttach);
		}
    }
    /**
     * onViewAttach accepts jsp request from server and sends back to 
     * CPSolution the sdirname, attach file name, and URL location of where
     * to save.
     * 
     * @exception IOException
     *                if an error occurs
     * @exception ServletException
     *                if an error occurs
     */
    private void onViewAttach(PSAuthenticator auth, PSHttpServletRequest psRequest, HttpServletResponse response,
                                String queryString, String elementNum) throws IOException, ServletException, Exception
    {          
        // The same guard sequence as onAttach: expire page when there is no bridge, then login
        // under the session lock before anything is served.
        HttpSession session = psRequest.getSession(false);
        Properties properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
        
        JBEntry jbEntry = (JBEntry)properties.get("JBridge");
        if (jbEntry == null)
        {
            psHttpUtil.readFile(properties, psRequest, response, properties.getProperty("expirePage"));
            return;
        }
        
		boolean bMustRedirect = false;
        if ((properties.getProperty("enableDirectLink") != null) && (properties.getProperty("enableDirectLink").equalsIgnoreCase("true")))
            bMustRedirect = true;        

		// Serialize requests of the same session
		synchronized((session.getId ()).intern ())
		{
			if (session.isNew() || !loggedIn(psRequest))
			{
				properties.put("lan", "");
				properties.put("lanDir", "");
				if(!onLogin(auth, psRequest, response, queryString, elementNum, bMustRedirect, false))
					return;
			}
		}
        
		auth.SetAuthExpireCookie(psRequest, response, false);
        // sdirname names the attachment directory on the server. Without it, error text "117" from
        // the session's text table is shown on a small HTML page.
        String dirname = psRequest.getParameter("sdirname");
        if (dirname == null) 
        {
			// PSHttpUtil.getError looks up the message by its number for this session.
			String errStr = new String(PSHttpUtil.getError(properties, session, "117"));
			// we dont have directory located to store file
			response.setContentType("text/html"); 
			PrintWriter htmlOut = response.getWriter( );
			htmlOut.println("<HTML>");
			htmlOut.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			htmlOut.println("<BODY>");
			htmlOut.println("<H1>");
			htmlOut.println(errStr);
			htmlOut.println("</H1><BR>");
			htmlOut.println("</BODY></HTML>");
			return;
        }
      int lastDot = 0;
      // Begin viewAttach invoke
      String filename = (String)psRequest.getParameter("userfile");
      
      CPSHttpRequest cpsRequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
      if(properties != null) 
      {
		cpsRequest.setWebServerName(properties.getProperty("psWebServerName"));
        cpsRequest.setServerPort(properties.getProperty("defaultPort"));
      }
      CPSHttpResponse cpsResponse = new CPSHttpResponse(response);
      urlLoc =  psRequest.getRequestURI();
      String pathTranslated="";
      ICRequestInfo requestInfo = jbEntry.SetRequestInfo(cpsRequest,
							   cpsResponse, 
							   urlLoc,
							   properties.getProperty("browserType"),
							   properties.getProperty("browserVersion"),
							   properties.getProperty("browserPlatform"),
							   Integer.valueOf(properties.getProperty("options")),
							   PSAuthenticator.getAuthTokenDomain(properties),
							   auth.runningInPortal(psRequest));
      
      // psHome is filled only on its first use and then kept in the shared field for all later
      // requests.
      if ( psHome == null && psRequest.getPathInfo() != null)
          psHome = PSHttpUtil.getCurrpsHome(psRequest);
        
      pathTranslated = psRequest.getPathTranslated();
      	  
      // fileView is given the directory name, the file name and the translated path. A null result
      // is treated as success.
      JBResult status = jbEntry.fileView(requestInfo, dirname, filename, pathTranslated);
      
      if ((status != null) && !status.getSucceeded ( ) )
      {
		// fileAPI threw error.
		ErrorItem[] errorItems = status.getErrorItems();
		// Every error item is written one per line as plain text, and no forward page is produced.
		int size = errorItems.length;
		response.setContentType("text/html"); 
		ServletOutputStream printOut = response.getOutputStream();
		for (int i = 0; i < size; i++ ) 
		{
		  printOut.println(errorItems[i].getText());
		}
		return;
      }
        	
      // The served file is looked up under the translated request path plus the bridge's attach
      // directory. If it is missing, an IOException with text "116" is thrown, which service
      // catches and redirects to cmd=error.
      String attachDir = new StringBuffer().append(pathTranslated).append(jbEntry.getAttachDir()).toString();
      String attachFile = jbEntry.getAttachFile();
      File file = new File(attachDir, attachFile);
      if (!file.exists()) 
      {
		// Translate IO retry message
		String errStr = new String(PSHttpUtil.getError(properties, session, "116"));
		throw new IOException(errStr);         
      }
      
      // create the html page that will forward the request to the
      // attachment URL
	  String baseDir = properties.getProperty("baseFullPath");
	  // For example, base "B", attach directory "\att" and file "a b.txt" become "B\att/a b.txt",
	  // then "B/att/a b.txt" after the backslash replacement, and "B/att/a%20b.txt" after the
	  // space encoding below.
	  String sdirname = baseDir + jbEntry.getAttachDir() + "/" + attachFile;
      sdirname.trim();
      // Backslashes from a platform path become '/' so the value can be used as a URL.
      sdirname = sdirname.replace('\\', '/');
      
      // encode spaces as %20
      if ((lastDot = sdirname.indexOf(' ')) != -1) 
      {
        // The loop copies each segment between spaces and appends "%20" in place of each space.
        // For example, "a b c" gives "a%20b%20c"; a space at the very end stops the loop with
        // copyFrom at the string length.
        String tmpStr = new String();
        int copyFrom = 0;
        while (lastDot != -1)
        {
            tmpStr = tmpStr + sdirname.substring(copyFrom,lastDot);
            tmpStr = tmpStr + "%20";
            copyFrom = lastDot + 1;
            // The next search starts just past the space that was replaced, so each space is
            // encoded exactly once.
            if (copyFrom < sdirname.length())
                 lastDot = sdirname.indexOf(' ', copyFrom);
            else
                 lastDot = -1;
        }
      
        tmpStr = tmpStr + sdirname.substring(copyFrom, sdirname.length());
        sdirname = tmpStr;
     }
            
     // The download message is entry "140" of the session text table, or an empty string when the
     // table or the entry is missing.
     textProp = psHttpUtil.loadTextProp(properties, session);
     String downLoadStr = new String("140");
     String downLoadMsg = "";
     
     if (textProp != null)
		 if(textProp.getProperty(downLoadStr) != null)
		     downLoadMsg = new String(textProp.getProperty(downLoadStr));
		 else
			 downLoadMsg = new String("");
     else
		 downLoadMsg = new String("");
        
      // The page refreshes after 0 seconds to the attachment URL, so the browser fetches the file
      // at once.
      response.setContentType("text/html");             
      PrintWriter htmlOut = response.getWriter ();                 
      htmlOut.println ("<HTML>");
      // Forward request to the attachment URL
      htmlOut.println ("<META HTTP-EQUIV='REFRESH' ");
      htmlOut.println ("CONTENT='0;url=");
      // The URL is HTML-escaped, so a quote in a file name cannot end the single-quoted CONTENT
      // attribute.
      htmlOut.println (escapeHtml(sdirname));
      htmlOut.println ("'");
      htmlOut.println (">");
      htmlOut.println("<HEAD></HEAD>");
      htmlOut.println ("<BODY>");
      htmlOut.println ("<H1>");
	  htmlOut.println(downLoadMsg);    
	  htmlOut.println ("</H1>");
      htmlOut.println ("<BR></BODY></HTML>");
      FileRemover fileRemover = new FileRemover(attachDir, attachFile);
      
        //End viewAttach invoke
    }

    /**
     * Writes three page files one after another into one response: the header page, the exit-help
     * page when noExitHelp is "false", then the main page. The expire page is written instead when
     * the session has no bridge.
     */
    private void onMain(PSHttpServletRequest psRequest,
            HttpServletResponse response) throws IOException, ServletException
    {
        Properties properties = (Properties) psRequest.getSession(false)
                           .getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
		// Unlike the other handlers, this one performs no login or expiry check before writing the
		// pages.
		JBEntry jbEntry = (JBEntry)properties.get("JBridge");
        if (jbEntry == null)
        {
            psHttpUtil.readFile(properties, psRequest, response, (String) properties
                    .getProperty("expirePage"));
            
            return;
        }

        psHttpUtil.readFile(properties, psRequest, response, 
                          (String) properties.getProperty("headerPage"));
        
        // noExitHelp must be present in the table, because equalsIgnoreCase is called on it
        // directly.
        if (((properties.getProperty("noExitHelp")).equalsIgnoreCase("false")))
        {
            // Send LANG_CD as ENG and CONTEXT_ID as MAIN to
            // get help link
			properties.put("curHelpURL", jbEntry.replaceNamedBindString(properties.getProperty("helpURL"), "LANG_CD", "ENG"));
			// The help URL gets ENG bound to LANG_CD and MAIN bound to CONTEXT_ID in two steps,
			// each reading the value stored by the step before.
			properties.put("curHelpURL", jbEntry.replaceNamedBindString(properties.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN"));
			psHttpUtil.readFile(properties, psRequest, response,(String) properties.getProperty("exitHelp_page"));
        }
		            
        // The main page is written last, after the header and the optional exit-help page.
        psHttpUtil.readFile(properties, psRequest, response, (String) properties
                .getProperty("main_page"));
     
    }

    /**
     * Returns true after writing the resubmit error page with a resume link, and false with
     * nothing written. The saved state number is reset to "-1" when the request has no ICStateNum,
     * when the status block's target is "empty", or when that state is still held in the block.
     */
    private boolean IsResubmitErrorPage(PSHttpServletRequest psRequest,
            HttpServletResponse response, ICRequestInfo requestInfo, JBEntry jbEntry) throws IOException, ServletException, Exception
    {
        Properties properties = (Properties) psRequest.getSession(false)
              .getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));
        String savedPageStateNumStr = properties.getProperty("savedPageStateNum");

        String currElementStr = psRequest.getParameter("ICElementNum");
        String qs = psRequest.getQueryString();
        // ICStateNum is the state number the submitted page was built with.
        String recentStateNumStr = psRequest.getParameter("ICStateNum");

        // no state number in the request
        if (recentStateNumStr == null)
        {
            // Setting "-1" rather than removing the key means a later equality test against a real
            // state number fails.
            properties.setProperty("savedPageStateNum", "-1");
            return false;
        }

        // get only the requested Status Block and not the passed one.
        JBStatusBlock tmpStatusBlock = jbEntry.getRequestedStatusBlock(requestInfo);

		// An "empty" target means the bridge holds no status for this request.
		if (tmpStatusBlock.getTarget().equalsIgnoreCase("empty"))
		{
			properties.setProperty("savedPageStateNum", "-1");
			return false;
		}

		// check if state num is there
		if (tmpStatusBlock.getStateBlob(Integer.valueOf(recentStateNumStr)) != null) 
		{
			// A state still held in the status block is not treated as a resubmission.
			properties.setProperty("savedPageStateNum", "-1");
			return false;
		}

        JBStateBlob currStateBlob = tmpStatusBlock.getCurrStateBlob();

        // Example: query "a=1", element "2" and current state 7 give the resume link
        // "a=1&ICElementNum=2&ICStateNum=7".
        if ((savedPageStateNumStr != null) && (savedPageStateNumStr.equalsIgnoreCase(recentStateNumStr)))
        {
			// build the link to resume with the current state
			StringBuffer resumeString = new StringBuffer();
			
			// The resume link starts from the original query string and gets the current element
			// and state number appended.
			resumeString.append(qs);
			resumeString.append("&ICElementNum=");
			resumeString.append(currElementStr);
			resumeString.append("&ICStateNum=");
			resumeString.append(currStateBlob.getstateNum());
			properties.setProperty("resumeLink", resumeString.toString());
			psHttpUtil.readFile(properties, psRequest, response, (String)properties.getProperty("resubmiterror_page"));
			return true;
		}

        return false;
    }
	
    /**
     * Returns the saved HTML of the current state when the request's ICStateNum equals the stored
     * savedPageStateNum and the current state number differs from it; otherwise returns null.
     */
    private byte[] CheckResubmit(PSHttpServletRequest psRequest,
            Properties properties, ICRequestInfo requestInfo, JBEntry jbEntry)
    {
        String recentStateNumStr = psRequest.getParameter("ICStateNum");

        // A request with no state number drops the saved value, so a later request cannot match
        // it.
        if (recentStateNumStr == null)
        {
            properties.remove("savedPageStateNum");
            return null;
		}
        // With no saved value there is nothing to compare against, so the request is processed
        // normally.
        String savedPageStateNumStr = properties.getProperty("savedPageStateNum");
        if (savedPageStateNumStr == null)
            return null;
 
        // The comparison ignores case and works on the raw strings. Integer parsing happens only
        // below, so a non-numeric ICStateNum throws only when it matches the saved value.
        if (recentStateNumStr.equalsIgnoreCase(savedPageStateNumStr))
        {
            JBStateBlob tmpStateBlob;
            
				tmpStateBlob = jbEntry.getRequestedStatusBlock(requestInfo).getCurrStateBlob();
			// Example: saved "4", request "4" and current blob 5 return blob 5's HTML, while a
			// current blob 4 returns null and the request is processed normally.
			if ((tmpStateBlob == null) || (tmpStateBlob.getstateNum() == Integer.valueOf(recentStateNumStr).intValue()))
				return null;
			else
				return tmpStateBlob.getHTMLResponseBin();
        }
		else
			return null;
    }
    
	/**
	 * True when a session exists and its table has the iclientloggedin key set by onLogin; the
	 * stored value itself is not examined.
	 */
	private boolean loggedIn(PSHttpServletRequest psRequest)
	{
	   boolean ret = false;
       HttpSession session = psRequest.getSession(false);
	   
	   if (session == null)
		 return ret;
	
       Properties properties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS));      	
       
       // The session table must exist here, since properties is used without a null check.
       if ((session != null) && (properties.getProperty("iclientloggedin") != null))
          ret = true;

		return ret;
    }

    // escapes the characters that have a meaning in HTML markup
    private static String escapeHtml(String s)
    {
        // Each character is checked separately, so an existing "&amp;" is escaped again to
        // "&amp;amp;". For example, <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Ampersand, angle brackets and both quote characters are the only characters
            // replaced; all others are copied as they are.
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }
}

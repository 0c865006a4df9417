/*
 * Handles every HTTP request for a browser session and routes it by the cmd parameter, or by a
 * multipart body, to a handler. The handlers cover login, logout, start, user profile, the main
 * frame, attachment upload and view, and general page actions. Per-session state lives in a
 * Properties object stored in the HttpSession under a name from getSessionPropName, and each
 * handler looks that object up again. The JBEntry kept there under "JBridge" does the page
 * processing, and login copies configuration into keys such as "options" and "noExitHelp" that
 * later handlers read. Requests of one session that reach onAction are serialized by locking the
 * interned session id, and onAction wraps, optionally compresses and writes the page, then records
 * state used to detect resubmits.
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
import java.util.zip.DeflaterOutputStream;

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
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;

/**
 * One servlet instance serves all sessions, so its instance fields are shared by concurrent
 * requests, while per-user data is kept in the session Properties.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants
{

  /**
   * Values of the cmd request parameter, compared case-insensitively in service; APACHE and JRUN
   * are instead stored as webServerType values by onLogin.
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
  public static final String USERPROFILE = "userprofile";
  public static final String APACHE = "apache";
  public static final String JRUN = "jrun";
  
  /**
   * Set by the first init call so later calls return at once; init is synchronized, so two calls
   * cannot both pass the check.
   */
  private boolean init = false;
  private String appServer = null;
  private String expirePage = null;
  private String exceptionPage = null;
  private String headerPage = null;
  private String signonPage = null;
  private String signonErrorPage = null;
  private String logoutPage = null;
  private String startPage = null;
  private String restartPage = null;
  private String psHome = null;
  private String imagefilesys = null;
  private String imageURL = null;
  private String cssfilesys = null;
  private String cssURL = null;
  private String jsfilesys = null;
  private String jsURL = null;
  private String urlLoc;
  private String browserType = "Others";
  private String browserVersion = "0";
  private String defaultLanguageCode = null;
  private String servletLoc = "";
  private String customHeaders[] = null;
 
  private String cmd = "";
  Properties textProp = new Properties();
  
  /**
   * One helper instance serves all requests for session property naming, template output and
   * output streams.
   */
  private PSHttpUtil psHttpUtil = new PSHttpUtil();
  
  /**
   * Bit flags ORed into the options value by setConfiguration; the combined number is stored as a
   * string under "options" and parsed back with Integer.valueOf whenever request info is built.
   */
  static final int HTMLOPT_SHOWLAYOUT         = 0x0002;
  static final int HTMLOPT_INLINESTYLESHEET   = 0x0004;
  static final int HTMLOPT_INLINEJAVASCRIPT   = 0x0008;
  static final int HTMLOPT_TESTING            = 0x0010;
  static final int HTMLOPT_DEBUGOVERLAP       = 0x0020;
  static final int HTMLOPT_SHOWCONNECTINFO    = 0x0040;
  static final int HTMLOPT_SAVEFILE           = 0x0080;
  private int options;
  /**
   * Set in service to ":" plus the port for any port other than 80, e.g. 8080 gives ":8080"; on
   * port 80 it keeps whatever value an earlier request left.
   */
  private String port = "";
  
  /**
   * True when the container's server info starts with "jrun", ignoring case; it decides whether
   * customHeaders are parsed and is passed to every CPSHttpRequest built here.
   */
  private boolean m_bJRUN = false;
  /**
   * Server info captured in init, used by onLogin to set webServerType and passed to authenticate.
   */
  private String serverinfo = "";

  /**
   * Base name of the session attribute holding the per-session Properties; getSessionPropName
   * turns it into the actual attribute name for a request.
   */
  public static final String SESSIONPROPS = "icSessionProp";

  /**
   * When isReady reports true, every page written by onAction is wrapped between its SS_1 and SS_2
   * strings.
   */
  private ScriptGenerator m_script = new ScriptGenerator ();
  
  /**
   * Runs its body once per instance and reads the container's server info into m_bJRUN and
   * serverinfo before any request uses them.
   */
  public synchronized void init(ServletConfig config) throws ServletException
  {
    if (init)
      return;
    
    init = true;
    
    super.init(config);

    ServletContext cntx = config.getServletContext();
    if (config != null) {        
      // check for running in JRUN
      m_bJRUN = (cntx.getServerInfo()).toLowerCase().startsWith("jrun");
      serverinfo = cntx.getServerInfo();
    }    
    
  }

  /**
   * Overrides HttpServlet.service, so GET, POST and every other method take this path instead of
   * the doXxx methods.
   */
  public void service(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException
  {
    PSHttpServletRequest request1 = new PSHttpServletRequest(request);
    HttpSession session = request1.getSession(true);
    Properties icsessionProp=null;
    
    // The Properties are created only once per session and stored in it, so later requests get the
    // same object and changes made by any handler persist without being stored again.
    String propsname = psHttpUtil.getSessionPropName(request1, SESSIONPROPS);

    boolean newProps = false;
    boolean debugmode = false;

    icsessionProp = (Properties) session.getValue(propsname);

    if (icsessionProp == null) {

      icsessionProp = new Properties();
      newProps = true;
      session.putValue(propsname, icsessionProp);
    }

    // Records the container session id on the first request of a session.
    if (session.isNew()) {
      icsessionProp.put("sessionId", session.getId());
    }
   
    PSAuthenticator authenticator = new PSAuthenticator(true,propsname);

    authenticator.setClientDN(request1, icsessionProp);

    try
    {
      String cmd = request1.getParameter("cmd");
      String ICElementNum = request1.getParameter("ICElementNum");
      String query_string = request1.getQueryString();

      if (request1.getServerPort() != 80) {
        port = ":" + String.valueOf(Integer.toString(request1.getServerPort()));
      }

      String contentType = request1.getContentType();
      
      // A multipart/form-data body always goes to onAttach before the configuration check, the
      // expiration headers or the cmd dispatch, since its cmd and ICAction are read from the body
      // parsed by FileAttach.
      if (contentType != null && (contentType.toLowerCase()).startsWith("multipart/form-data")) {
          
        onAttach(authenticator, request1, response, query_string, ICElementNum);
        return;
      }  
	
      // Configuration is loaded by the authenticator only while it reports the session as not yet
      // configured.
      if( !(authenticator.isConfigured(icsessionProp, request1)) ) {
        
	    authenticator.setConfiguration(request1, response);
      }

      boolean singleThreadNS = false;
 
      // singleThreadNS is true only when the session's browserType is "NETSCAPE" and its
      // singleThreadNS property is "true"; it adds a delay after onAction below.
      if( (icsessionProp.getProperty("browserType") != null) && 
	  ( (icsessionProp.getProperty("browserType")).equalsIgnoreCase("NETSCAPE") ) ) {

	if( (icsessionProp.getProperty("singleThreadNS")).equalsIgnoreCase("true") ) {
          singleThreadNS = true;
	}
      }   
      
      // A configured default content type is set before any handler writes output; onViewAttach
      // later sets text/html itself.
      if (icsessionProp.getProperty("defaultContentType") != null) {
        
        response.setContentType(icsessionProp.getProperty("defaultContentType"));
      }
    
      // Only these five commands get expiration headers up front; onAction sets them depending on
      // the caching header of the produced page.
      if( ( LOGIN.equalsIgnoreCase(cmd) ) || ( ERROR.equalsIgnoreCase(cmd) ) || ( START.equalsIgnoreCase(cmd) ) || ( EXPIRE.equalsIgnoreCase(cmd) ) || ( LOGOUT.equalsIgnoreCase(cmd) ) ) {
      
	authenticator.setExpiration(icsessionProp, response);
      }  

      if( LOGIN.equalsIgnoreCase(cmd) )
      {

        onLogin(authenticator, request1, response, query_string, ICElementNum, false, true);
      }
      else if( LOGOUT.equalsIgnoreCase(cmd) ) {

        // intern returns one String instance per distinct value, so all requests of one session
        // lock the same object and a logout cannot overlap an action of that session.
        synchronized(session.getId().intern()) {

          authenticator.onLogout(request1, response);
        }
      }
      else
        if( ERROR.equalsIgnoreCase(cmd) ) {

	  authenticator.handleException(request1, response);
        }  
        else
          if( START.equalsIgnoreCase(cmd) ) {

            onStart (authenticator, request1, response, query_string, ICElementNum);
	  }
	  else
            if( USERPROFILE.equalsIgnoreCase(cmd) ) {

	      onUserProfile (authenticator, request1, response, query_string, ICElementNum);
	    }  
	    else
	      if( EXPIRE.equalsIgnoreCase(cmd) ) {

	        authenticator.onExpire(request1, response);
	      }  
	      else
		if( MAIN.equalsIgnoreCase(cmd) ) {
 
		  onMain(request1, response);
		}      
   	        else
	          if( MENU.equalsIgnoreCase(cmd) ) {

                    psHttpUtil.echoFile(icsessionProp, request1, response, "menu_page");
		  }
      	          else
		    if( STATUS.equalsIgnoreCase(cmd) ) {

		      psHttpUtil.echoFile(icsessionProp, request1, response, "status.html");
		    }
		    else
		      if( ATTACH.equalsIgnoreCase(cmd) ) {
 
		        onAttach(authenticator, request1, response, query_string, ICElementNum);
		      }
		      else
			if( VIEWATTACH.equalsIgnoreCase(cmd) ) {

			  onViewAttach(request1, response);
			}
		       else 
		          synchronized(session.getId().intern()) {

		            onAction (authenticator, request1, response, query_string, ICElementNum, false, null, null, null);
		          
                            if( singleThreadNS ) {

		              // threadDelay is in milliseconds and must parse as an integer; the sleep
		              // happens while the session lock is held, so the next request of that
		              // session waits too, and an interrupt only ends the sleep early.
		              int sleepTime = Integer.valueOf(icsessionProp.getProperty("threadDelay")).intValue();

		              try {

		                Thread.sleep( sleepTime );
		              }
		              catch (InterruptedException e) {

		              }
                            }                       
                          }
    }
    catch(JoltException joltException)
    {
      // A JoltException from any handler sends the browser to the error command instead of showing
      // the exception.
      String tmp = icsessionProp.getProperty("servletFullLoc") + "?cmd=" + ERROR;
      response.sendRedirect(tmp);
      return;

    }  

    catch(Exception e)
    {
      // When the failing request was itself cmd=error, another redirect would loop, so the
      // exception text is written into the response; any other request is logged to standard error
      // and redirected to cmd=error.
      if (request == null || request.getQueryString() == null || request.getQueryString().indexOf("cmd=" + ERROR) == -1)
      {
        System.err.println("[" + new Date() + "] " + e.toString());
        e.printStackTrace();
        String tmp = icsessionProp.getProperty("servletFullLoc") + "?cmd=" + ERROR;
        response.sendRedirect(tmp);
      }
      else
      {
        response.getOutputStream().print("[" + new Date() + "] " + e.toString());
      }
      return;

    }
    try {
    
      // lastAccess is updated only when handling finished without an exception, since both catch
      // blocks return first; a failure while storing it is ignored.
      icsessionProp.put("lastAccess", new Date() );    
    }
    catch(Exception e) {

    }
  }

  /**
   * Authenticates and prepares the session; returns true only when the caller may go on and
   * produce output itself. false tells the caller to stop: authentication failed, the session is
   * gone, a password page was written, or a redirect was sent. logout and saveLogin are passed to
   * authenticate unchanged.
   */
  private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String query_string, String ICElementNum, boolean logout, boolean saveLogin)
    throws ServletException, IOException
  {

    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    
    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);
    
    // determine if the portal specific parameter exists

    boolean runningInPortal = false;
    String portalRegistryName = null;
    portalRegistryName = request.getParameter("PortalRegistryName");

    // A PortalRegistryName request parameter, or failing that a header, marks portal mode; the
    // flag is stored as a Boolean that onAction, onAttach and onViewAttach cast back.
    if (portalRegistryName != null) {

      runningInPortal = true;
    }
    else {
      // if running in portal mode and not using the portal servlet

      portalRegistryName = request.getHeader("PortalRegistryName");

      if (portalRegistryName != null)
        runningInPortal = true;
    }
    
    icsessionProp.put("RunningInPortal", new Boolean(runningInPortal));

    if( !(authenticator.authenticate(request, response, serverinfo, logout, saveLogin)) ) {

        // Only a request without a cmd parameter has its query string kept as AfterLoginQS, so
        // after a later successful login the original link is followed instead of the start page.
        if( (session != null) && (query_string != null) && (icsessionProp != null) && (request.getParameter("cmd") == null) ){

          icsessionProp.put("AfterLoginQS", query_string);
        }  
        return false;
      
    }
    else {
    
      icsessionProp.put ("used", "");
      icsessionProp.put ("QueryString", "");
    
      session = request.getSession(false);
    
      String qs_str = null;
    
      // AfterLoginQS is reset to "" rather than removed; an empty saved value still replaces
      // query_string, whose zero length then leads to cmd=start below.
      qs_str = icsessionProp.getProperty ("AfterLoginQS");
    
      if( qs_str != null ) {
        // User login was forced, the query string has to be restored
      
        query_string = qs_str;
        icsessionProp.put("AfterLoginQS", "");
      }
    
    session = request.getSession(false);
    
    if( session == null ) {

      return false;
    }
    
    // Classifies the container by its lowercased server info: a prefix of "apachejserv" gives
    // APACHE, "jrun" gives JRUN, and any other server stores the lowercased string itself.
    if( serverinfo.toLowerCase().startsWith("apachejserv") ) {
  
      icsessionProp.put("webServerType", APACHE);
    }  
    else  
      if( serverinfo.toLowerCase().startsWith("jrun") ) {

        icsessionProp.put("webServerType", JRUN);            
      }
      else {

        icsessionProp.put("webServerType", serverinfo.toLowerCase());
      }

    // onStart, onUserProfile and onAction call onLogin again only while this key is missing or the
    // session is new.
    icsessionProp.put("iclientloggedin","true");
    
    // Copies the session's "config" Properties into the individual keys that onAction and onMain
    // read later.
    setConfiguration(request, response);

    // if running in the Portal, disable the following feature

    if( !(runningInPortal) ) {
      
        // Outside a portal an expired password writes the passwordexpired page with a userprofile
        // link, and a positive pwdDaysLeft (e.g. "3"; "0" continues) writes the warning page with
        // userprofile and start links; both return false so no redirect follows.
        String passwdExpPage = icsessionProp.getProperty("passwordexpired_page");
        String passwdWarningPage = icsessionProp.getProperty("passwordwarning_page");
      
        String pwdExpired = icsessionProp.getProperty("pwdExpired");
	if ( pwdExpired.equalsIgnoreCase("true") ) {

	  icsessionProp.put("userprofilelink", icsessionProp.getProperty("servletLoc") + "?cmd=" + USERPROFILE); 
	  psHttpUtil.readFile( icsessionProp, request, response, passwdExpPage );
	  return false;
	}  
	else {
      
          String days = icsessionProp.getProperty("pwdDaysLeft");
	  int dayLeft = Integer.valueOf(days).intValue();
	
	  if( dayLeft > 0 ) {

	    icsessionProp.put("userprofilelink", icsessionProp.getProperty("servletLoc") + "?cmd=" + USERPROFILE); 
            icsessionProp.put("homelink", icsessionProp.getProperty("servletLoc") + "?cmd=" + START);
	    psHttpUtil.readFile( icsessionProp, request, response, passwdWarningPage );
	    return false;
	  }
	} 
    }

    // redirect to the start page  
    
    String afterLoginLocation = icsessionProp.getProperty("servletLoc") + "?";
    // A non-empty query string without cmd=login is kept with the session id appended, e.g.
    // "Menu=X" becomes servletFullLoc + "?Menu=X&sessionId=" + id; a login query, an empty one or
    // none becomes servletFullLoc + "?cmd=start".
    String querystr = query_string;
    
    if (querystr != null)
    {
	if( querystr.length() > 0 ) {

	  if( querystr.indexOf("cmd=" + LOGIN) == -1  ) {

            // query string is not empty and CMD is not LOGIN then keep the query string

            afterLoginLocation = querystr + "&sessionId=" + session.getId();  
	  }
	  else {

   	    // login query string: redirect to the start page instead

	    afterLoginLocation = "cmd=" + START;
	  }	
	}
        else {

          afterLoginLocation = "cmd=" + START;
        }
    }
    else {

      afterLoginLocation = "cmd=" + START;
    }

    afterLoginLocation = icsessionProp.getProperty("servletFullLoc") + "?" + afterLoginLocation;

    boolean signOn = true;
   
    // Sign-on counts as bypassed when the query carries both userid= and pwd=, or byPassSignOn is
    // "true"; then no redirect is sent and this request produces the page.
    if( ( (querystr != null)  && (querystr.indexOf("userid=") != -1) && (querystr.indexOf("pwd=") != -1) ) ||
	  ( (icsessionProp.getProperty("byPassSignOn") ).equalsIgnoreCase("true") ) ) {
    
      // signon bypassed by specifying userid and password as http parameters
    
      signOn = false;
    }  
    
    String defaultContentType = icsessionProp.getProperty("defaultContentType");
    
    // The redirect is only for HTML output, meaning no default content type or text/html, and an
    // "&" is appended to the built URL.
    if( (signOn) && ( (defaultContentType == null) || (defaultContentType.equalsIgnoreCase("text/html")) ) ) {
      // redirect only for text/html output

        response.sendRedirect(afterLoginLocation + "&");

        return false;
   }

    // The start page template is written directly for a login command or an empty query string; in
    // every case that reaches here the method returns true.
    if( ( (LOGIN.equalsIgnoreCase(request.getParameter("cmd"))) || (querystr== null) || (querystr.length() == 0) ) ) {
      //load up the template from the startpage        
      
      psHttpUtil.readFile(icsessionProp, request, response, icsessionProp.getProperty("startPage"));
    }
   
    }
    
    return true;

    }
    
  
  /**
   * Copies settings from the "config" Properties into session keys, trimming each and filling
   * defaults for missing ones, and does nothing when no config is stored. The locals shadow the
   * same-named instance fields, so only the session Properties change.
   */
  private void setConfiguration (PSHttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    
    HttpSession session = request.getSession(false);
    Properties icsessionProp;

    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);

    Properties prop = (Properties) icsessionProp.get("config");
	  
    if( prop == null ) {

      return;
    }  
    String headerPage, startPage, restartPage, imagefilesys, imageURL, cssfilesys, cssURL, jsfilesys, jsURL;
    int options;
    String customHeaders[] = null;
   
    headerPage = prop.getProperty("header_page");
    if(headerPage == null) headerPage = "header.html";
    icsessionProp.put("headerPage", headerPage.trim());

    startPage = prop.getProperty("start_page");
    if(startPage == null) startPage = "start.html";
    icsessionProp.put("startPage", startPage.trim() );
 
    restartPage = prop.getProperty("restart_page");
    if(restartPage == null) restartPage = "restart.html";
    icsessionProp.put("restartPage", restartPage.trim());

    imagefilesys = prop.getProperty("imagedirphys");
    if(imagefilesys == null) imagefilesys = "../cache/images";
    // Physical directories get '/' turned into the platform separator; the matching web URLs keep
    // '/'.
    imagefilesys = imagefilesys.replace('/', File.separatorChar);
    icsessionProp.put("imagefilesys", imagefilesys.trim());
	  
    imageURL = prop.getProperty("imagedirweb");
    if (imageURL == null) imageURL ="../cache/images";
    icsessionProp.put("imageURL", imageURL.trim());
   
    cssfilesys = prop.getProperty("cssdirphys");
    if(cssfilesys == null) cssfilesys = "../cache/CSS";
    cssfilesys = cssfilesys.replace('/', File.separatorChar);
    icsessionProp.put("cssfilesys", cssfilesys.trim());
	  
    cssURL = prop.getProperty("cssdirweb");
    if (cssURL == null) cssURL ="../cache/css";
    icsessionProp.put("cssURL", cssURL.trim());
    
    jsfilesys = prop.getProperty("jsdirphys");
    if(jsfilesys == null) jsfilesys = "../cache/js";
    jsfilesys = jsfilesys.replace('/', File.separatorChar);
    icsessionProp.put("jsfilesys", jsfilesys.trim());
	  
    jsURL = prop.getProperty("jsdirweb");
    if (jsURL == null) jsURL ="../cache/js";
    icsessionProp.put("jsURL", jsURL.trim());
  
    // relativeURL stays a "true"/"false" string that onAction compares ignoring case.
    icsessionProp.put("relativeURL", prop.getProperty("relativeURL", "false")); 

    options = 0;
    
    // debug_flags gives the starting number, 0 if missing or not an integer, and each boolean
    // setting equal to "true" ORs in its flag; e.g. "3" with debug_inlinejavascript "true" gives 3
    // | 0x0008 = 11, stored as "11".
    String option = prop.getProperty("debug_flags");
   
    if (option != null)
    {
      try
      {         
        options = Integer.parseInt(option);
      }
      catch (NumberFormatException e)
      {
        options = 0;
      }
    }

    option = prop.getProperty("debug_showlayout");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_SHOWLAYOUT;
    
    option = prop.getProperty("debug_inlinestylesheet");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_INLINESTYLESHEET;
    
    option = prop.getProperty("debug_inlinejavascript");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_INLINEJAVASCRIPT;
    
    option = prop.getProperty("testing");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_TESTING;
    
    option = prop.getProperty("debug_overlap");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_DEBUGOVERLAP;
    
    option = prop.getProperty("connectionInformation");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_SHOWCONNECTINFO;
    
    option = prop.getProperty("debug_savefile");
    if (option != null && option.equalsIgnoreCase("true"))
      options |= HTMLOPT_SAVEFILE;
    
    icsessionProp.put("options", String.valueOf(options).trim());

    // maxSavedState defaults to "5" and is handed to setMaxStateSaved in onAction.
    if( (prop.getProperty("maxSavedState")) != null) {

      icsessionProp.put("maxSavedState", prop.getProperty("maxSavedState").trim());
    }
    else {

      icsessionProp.put("maxSavedState", "5");
    }

    // The noProcessingWait setting is stored under the noExitHelp key, which onAction passes to
    // setNoExitHelp and onMain checks before writing the exit help page.
    if( (prop.getProperty("noProcessingWait")) != null) {

      icsessionProp.put("noExitHelp", prop.getProperty("noProcessingWait").trim());
    }
    else {

      icsessionProp.put("noExitHelp", "false");
    }

    // compressResponse must equal "true" exactly, since onAction compares it case-sensitively
    // before using the compressing stream.
    if( (prop.getProperty("compressResponse")) != null) {

      icsessionProp.put("compressResponse", prop.getProperty("compressResponse").trim());
    }
    else {

      icsessionProp.put("compressResponse", "false");
    }

    if( (prop.getProperty("exitHelp_page")) != null) {

      icsessionProp.put("exitHelp_page", prop.getProperty("exitHelp_page").trim());
    }
    else {

      icsessionProp.put("exitHelp_page", "exithelp.html");
    }

    if( (prop.getProperty("main_page")) != null) {

      icsessionProp.put("main_page", prop.getProperty("main_page").trim());
    }
    else {

      icsessionProp.put("main_page", "main.html");
    }

    if( (prop.getProperty("menu_page")) != null) {

      icsessionProp.put("menu_page", prop.getProperty("menu_page").trim());
    }
    else {

      icsessionProp.put("menu_page", "menu.html");
    }
   
    // These two keys always exist afterwards, empty when not configured, because onAction passes
    // both to setContentNames.
    if ( (prop.getProperty("expirePage_ContentName")) != null ) {

      icsessionProp.put("expirePage_ContentName", prop.getProperty("expirePage_ContentName").trim());
    }
    else {

      icsessionProp.put("expirePage_ContentName", "");
    }  
    
    if ( (prop.getProperty("startPageScript")) != null ) {

      icsessionProp.put("startPageScript", prop.getProperty("startPageScript").trim());
    }
    else {
      
      icsessionProp.put("startPageScript", "");
    }
  
    // customHeaders is split on ';' only for the jrun-type container, e.g. "A;B" becomes
    // {"A","B"}; otherwise no array is stored and the request wrappers receive null.
    if (prop.getProperty("customHeaders") != null) {

      if (m_bJRUN) {

        String headers = prop.getProperty("customHeaders");
        StringTokenizer tokens = new StringTokenizer(headers, ";");
        customHeaders = new String[tokens.countTokens()];
        int i = 0;
        while (tokens.hasMoreTokens()) {

          customHeaders[i++] = tokens.nextToken();
        }
        icsessionProp.put("customHeaders", customHeaders);
      }  
    }
    
  }

  /**
   * Ends the session's back-end connection and drops its Properties from the session; a missing or
   * brand-new session gets a redirect to the logout page instead.
   */
  private void clearSession(PSHttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
    {
    
      HttpSession session = request.getSession(false);
      Properties icsessionProp;

      String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
      icsessionProp = (Properties) session.getValue(propsname);
      JBEntry jbEntry;

      if( (session == null) || (session.isNew()) ) {

        response.sendRedirect(psHome + "/" + logoutPage);
        return;
      }
      
      // Disconnecting first matters: once the Properties are removed from the session, nothing
      // here refers to the JBEntry any more.
      jbEntry = (JBEntry) icsessionProp.get("JBridge");
 
      if( jbEntry != null )
      {
        jbEntry.disconnect();
        icsessionProp.remove("JBridge");
      }  
      
      session.removeValue(propsname);

      return;
    }
  
  /**
   * Serves the start page. A session with no JBEntry gets the expire page; otherwise login runs
   * again under the session lock when needed, and the start template is written whatever the
   * request parameters are.
   */
  private void onStart(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String query_string, String ICElementNum) 
    throws ServletException, IOException
  {
    HttpSession session = request.getSession(false);
    Properties icsessionProp;

    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);
    JBEntry jbEntry;

    jbEntry = (JBEntry) icsessionProp.get("JBridge");

    if ( jbEntry == null ) {

      psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("expirePage"));
      return;
    }
    
    synchronized(session.getId().intern()) {
    
      if( (session.isNew()) || (icsessionProp.getProperty("iclientloggedin") == null) ) {
      
        icsessionProp.put("lan","");
        icsessionProp.put("lanDir","");        
    
        // These re-logins pass logout true and saveLogin false; a false result ends the request
        // here.
        if( !onLogin(authenticator, request, response, query_string, ICElementNum, true, false) ) {

          return;
        }  
      }  
    }
    
    // ignore all parameters and go to the start page
    
    psHttpUtil.readFile(icsessionProp, request, response, icsessionProp.getProperty("startPage"));  
  
  }

  /**
   * Same flow as onStart, but writes the page named by userprofile_page; both page names are read
   * before any re-login.
   */
  private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String query_string, String ICElementNum) 
    throws ServletException, IOException
  {
    HttpSession session = request.getSession(false);
    Properties icsessionProp;

    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);

    icsessionProp = (Properties) session.getValue(propsname);
    
    String expirePage = icsessionProp.getProperty("expire_page");
    String userProfilePage = icsessionProp.getProperty("userprofile_page");
    JBEntry jbEntry;

    jbEntry = (JBEntry) icsessionProp.get("JBridge");

    if ( jbEntry == null ) {

      psHttpUtil.readFile ( icsessionProp, request, response, expirePage );
      return;
    }

    synchronized(session.getId().intern()) {
    
      if( (session.isNew()) || (icsessionProp.getProperty("iclientloggedin") == null) ) {
      
        icsessionProp.put("lan","");
        icsessionProp.put("lanDir","");        
    
	if( !onLogin(authenticator, request, response, query_string, ICElementNum, true, false) ) {

          return;
	}  
      }  
    }
    
    psHttpUtil.readFile(icsessionProp, request, response, userProfilePage);  
  
  }
  
  /**
   * Processes one page request through the session's JBEntry and writes the result. doAttach is
   * true when called from onAttach; then psHome comes from the FileAttach body, and rcAttach and
   * attachDir go into the request filter. Steps: ensure login and a JBEntry, apply the
   * expired-password gate, detect a changed psHome, configure the JBEntry, resend or process, then
   * update session bookkeeping.
   */
  private void onAction(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, 
      String query_string, String ICElementNum, boolean doAttach, String rcAttach, String attachDir, FileAttach attach) 
    throws Exception, ServletException, IOException {
    
   
    String location_url= "";
    String requestURI = request.getRequestURI();
    CPSHttpRequestFilter psAttachRequest = null;
    CPSHttpRequest psHttpRequest = null;
    CPSHttpResponse psHttpResponse=null;
    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    JBEntry jbEntry = null;
    String propsname = psHttpUtil.getSessionPropName(request, iclientservlet.SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);

    // Under the session lock, login runs when the session is new or not marked logged in, and
    // again if still no JBEntry is stored, after which jbEntry is read afresh.
    synchronized(session.getId().intern()) {
      
      if( (session.isNew()) || (icsessionProp.getProperty("iclientloggedin") == null) ) {
      
        icsessionProp.put("lan","");
        icsessionProp.put("lanDir","");        
        if( !onLogin(authenticator, request, response, query_string, ICElementNum, true, false) ) {

          return;	
	}  
      }  
      jbEntry = (JBEntry) icsessionProp.get("JBridge");

      if ( jbEntry == null ) {

        if( !onLogin(authenticator, request, response, query_string, ICElementNum, true, false) ) {

          return;	
	}  
        jbEntry = (JBEntry) icsessionProp.get("JBridge");
      }  
    }
    
    String passwdExpPage = icsessionProp.getProperty("passwordexpired_page");
    
    String PanelGroupName = request.getParameter("PanelGroupName");
    
    if( PanelGroupName == null ) {
      
      PanelGroupName = "";
    }
      
    String ICScriptProgramName = request.getParameter("ICScriptProgramName");
    
    if( ICScriptProgramName == null ) {
      
      ICScriptProgramName = "";
    }

    String pwdExpired = icsessionProp.getProperty("pwdExpired");
   
    // While the password is expired and outside a portal, every action except the USERMAINT_SELF
    // panel group and the menu header script gets the password expired page with no-cache headers,
    // keeping the password change page and the header reachable.
    if ( pwdExpired.equalsIgnoreCase("true") && ( !(((Boolean) icsessionProp.get("RunningInPortal")).booleanValue()) ) 
      && ( !(PanelGroupName.equalsIgnoreCase("USERMAINT_SELF")) ) && !(ICScriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) ) {

	authenticator.setExpiration(icsessionProp, response);
        authenticator.setExpirationNoCache(icsessionProp, response);
	psHttpUtil.readFile( icsessionProp, request, response, passwdExpPage );
	return;
    }  
    
    // A missing ICElementNum defaults to "0".
    if ( ICElementNum == null )
        ICElementNum = "0"; 
    
    String serverPsHome = null;
    String clientPsHome = null;
    boolean execute = false;
    
    // psHome is read from the parsed upload body when doAttach is set, otherwise from the request
    // parameters, and only when present.
    if( doAttach ) {
        
      if ( (attach.getParameter("psHome")) != null ) {
            
        execute = true;
      }
    }  
    else {
      	      
      if ( (request.getParameter("psHome")) != null ) {
    
        execute = true;
      }
    }
    
    if( execute ) {
    
    // if psHome is passed in the CS request then check it against the psHome 
    // stored in the session then if it does not match clear the session, and perform login

      serverPsHome = icsessionProp.getProperty("psHome");

      if( doAttach ) {
        
        clientPsHome = (String) attach.getParameter("psHome");        
      }  
      else {
      
        clientPsHome = request.getParameter("psHome");
      }  
    }
    
    // When no psHome parameter was given and the URL has path info, the psHome derived from the
    // URL is compared with the session's instead.
    if( ( (serverPsHome == null) || (clientPsHome == null) ) && (request.getPathInfo() != null ) )  {
    
      //  psHome was not passed as parameter so the psHome calculated from Webserver URL is compared
      // against the one in the session      
    
      serverPsHome = icsessionProp.getProperty("psHome");
      clientPsHome = (String) PSHttpUtil.getCurrpsHome(request);
    }  
      
    // A psHome differing from the session's, ignoring case, discards the session Properties,
    // stores a new empty set under the same name, reruns configuration and login, and reloads
    // jbEntry from the new Properties.
    if( (serverPsHome != null) && (clientPsHome != null) && ( !(clientPsHome.equalsIgnoreCase(serverPsHome)) ) ) {

      clearSession(request, response);
      icsessionProp = new Properties();
      session.putValue(propsname, icsessionProp);
      authenticator.setClientDN(request, icsessionProp);
      authenticator.setConfiguration(request, response);

      if( !onLogin (authenticator, request, response, query_string, ICElementNum, true, false) ) {

        return;
      }  
      jbEntry = (JBEntry) icsessionProp.get("JBridge");
    }  
      
    // The upload filter also carries the attach return code and directory; both wrappers take the
    // web server name and port from the session rather than from the request.
    if( doAttach ) {
      	
      psAttachRequest = new CPSHttpRequestFilter(request, attach, m_bJRUN, (String[]) icsessionProp.get("customHeaders"));
      psAttachRequest.setReturnCode( rcAttach );
      psAttachRequest.setAttachDir( attachDir );
      psAttachRequest.setWebServerName(icsessionProp.getProperty("psWebServerName"));
      psAttachRequest.setServerPort(icsessionProp.getProperty("defaultPort") );

    }
    else { 

      psHttpRequest = new CPSHttpRequest(request, m_bJRUN, (String[]) icsessionProp.get("customHeaders"));
      psHttpRequest.setWebServerName(icsessionProp.getProperty("psWebServerName"));
      psHttpRequest.setServerPort(icsessionProp.getProperty("defaultPort"));
    }
 
    psHttpResponse = new CPSHttpResponse(response);
    
    location_url = "";

    jbEntry.setLogoutUrl(icsessionProp.getProperty("servletFullLoc") + "?cmd=" + LOGOUT );
    
    jbEntry.setHelpUrl(icsessionProp.getProperty("helpURL"));
    
    String noExitHelp = icsessionProp.getProperty("noExitHelp");
    
    // noExitHelp, enableNewWindow and sslrequiredPage become true only when their string equals
    // "true" ignoring case; any other value gives false.
    if( noExitHelp.equalsIgnoreCase("true") ) {
    
      jbEntry.setNoExitHelp( true );
    }  
    else {
    
      jbEntry.setNoExitHelp( false );
    }

    String enableNewWindow = icsessionProp.getProperty("enableNewWindow");
    
    if( enableNewWindow.equalsIgnoreCase("true") ) {
    
      jbEntry.setEnableNewWindow( true );
    }  
    else {
    
      jbEntry.setEnableNewWindow( false );
    }
   
    String sslrequiredPage = icsessionProp.getProperty("sslrequiredPage");
    
    if( sslrequiredPage.equalsIgnoreCase("true") ) {
    
      jbEntry.setSSLRequired( true );
    }  
    else {
    
      jbEntry.setSSLRequired( false );
    }

    String relativeurl = icsessionProp.getProperty("relativeURL");

    String basePhysicalPath = icsessionProp.getProperty("basePhysicalPath");

    String baseFullPath = null;

    baseFullPath = icsessionProp.getProperty("baseFullPath");
    
    String imageFileSys = null;

    imageFileSys = icsessionProp.getProperty("imagefilesys");

    String iURL = icsessionProp.getProperty("imageURL");
    String cssfilesys = icsessionProp.getProperty("cssfilesys");
    String cssURL = icsessionProp.getProperty("cssURL");    
    String jsfilesys = icsessionProp.getProperty("jsfilesys");
    String jsURL = icsessionProp.getProperty("jsURL");
    String cspsHome = "";
    String servletLocation = "";
        
    // With relativeURL "true", URLs are rooted at "/servlets/cs" plus clientPsHome, e.g. "/ps"
    // gives "/servlets/cs/ps", images using servletLocation and CSS and scripts using cspsHome;
    // otherwise each URL is baseFullPath plus the configured directory. Physical paths are always
    // basePhysicalPath plus the directory.
    if( relativeurl.equalsIgnoreCase("true") ) {

        cspsHome = "/servlets/cs";

        cspsHome = cspsHome + clientPsHome;

        servletLocation = cspsHome;
    }
    else {

        servletLocation = baseFullPath;

	servletLocation = servletLocation + "/servlets/cs" + clientPsHome;
   
        cspsHome = servletLocation;

	servletLocation = servletLocation + clientPsHome;
    }

    if( relativeurl.equalsIgnoreCase("true")  ) {

      jbEntry.setContentDir(basePhysicalPath + imageFileSys,
			    servletLocation + iURL,
			    basePhysicalPath + cssfilesys,
			    cspsHome + cssURL,
			    basePhysicalPath + jsfilesys,
			    cspsHome + jsURL,
			    (relativeurl.equalsIgnoreCase("true")) );
    }
    else {

      jbEntry.setContentDir(basePhysicalPath + imageFileSys,
			    baseFullPath + iURL,
			    basePhysicalPath + cssfilesys,
			    baseFullPath + cssURL,
		            basePhysicalPath + jsfilesys,
			    baseFullPath + jsURL,
			    (relativeurl.equalsIgnoreCase("true")) );
    }
    
    jbEntry.setMaxStateSaved( icsessionProp.getProperty("maxSavedState") );

    String sessionTimeout = icsessionProp.getProperty ("sessionTimeout");
    String saveConfirmDisplayTime = icsessionProp.getProperty("saveConfirmDisplayTime");
    // sessionTimeout and saveConfirmDisplayTime must parse as integers; otherwise
    // NumberFormatException reaches service, which redirects to cmd=error.
    jbEntry.setSessionTimeout (Integer.valueOf(sessionTimeout).intValue(), Integer.valueOf(saveConfirmDisplayTime).intValue());
    jbEntry.setContentNames(icsessionProp.getProperty("expirePage_ContentName"),icsessionProp.getProperty("startPageScript"),icsessionProp.getProperty("breadCrumbScript"));
    
    String hostInPSPortal = icsessionProp.getProperty("hostInPSPortal");

    if( ( hostInPSPortal.equalsIgnoreCase("true") )  ) { 
       
       jbEntry.setHostInPSPortal(true);
    }
    else {

       jbEntry.setHostInPSPortal(false);
    }
   
    // The upload filter is passed as a CPSHttpRequest when doAttach, together with browser
    // details, the numeric options, the auth token domain and the portal flag stored by onLogin.
    ICRequestInfo requestInfo = jbEntry.SetRequestInfo( (doAttach) ? (CPSHttpRequest) psAttachRequest:(CPSHttpRequest) psHttpRequest, psHttpResponse, requestURI, icsessionProp.getProperty("browserType"), icsessionProp.getProperty("browserVersion"), icsessionProp.getProperty("browserPlatform"), Integer.valueOf(icsessionProp.getProperty("options")).intValue(), PSAuthenticator.getAuthTokenDomain(icsessionProp), ((Boolean)icsessionProp.get("RunningInPortal")).booleanValue() );

    byte [] eb = null;
 
    // A non-null result means the request repeats an already answered state; the stored page is
    // sent again and processRequest is not called.
    eb = CheckResubmit(request, icsessionProp, requestInfo, jbEntry);

    if (eb != null) {

      // The UTF-8 bytes are decoded, wrapped between SS_1 and SS_2 and encoded again, so the byte
      // length changes and is measured only afterwards.
      if( m_script.isReady() ) {
    
        String scs1 = m_script.getScriptStr(ScriptGenerator.SS_1);
        String scs2 = m_script.getScriptStr(ScriptGenerator.SS_2);

        String ebb1 = new String(eb, "UTF-8");

        StringBuffer sbb = new StringBuffer();

        sbb.append(scs1);
        sbb.append(ebb1);
        sbb.append(scs2);

        String pagep = new String(sbb);
        eb = pagep.getBytes("UTF-8");
      }  

      String compressResponse = (String) icsessionProp.get("compressResponse");
      // Compressed output gets no Content-Length; the plain path sets it to the exact byte count
      // before writing.
      if( (compressResponse != null) && (compressResponse.equals("true") ) ) {

        OutputStream outp = psHttpUtil.getOutputStream(request, response, icsessionProp, request.getContentType());
        jbEntry.writeHtmlRespBin(outp, eb);
      }
      else {	  
        
        response.setContentLength(eb.length);	      
        jbEntry.writeHtmlRespBin(response.getOutputStream(), eb);
      }   
    }
    else {

      // process the requested input
      
      JBResult processResults = new JBResult();	

      // processRequest fills processResults and returns the service whose redirect, charset,
      // caching flag and response drive the steps below.
      ICService icService = jbEntry.processRequest(requestInfo, processResults);
      

      String noCache = icsessionProp.getProperty( "noCache" );

      // The state number of the produced page is saved so CheckResubmit can recognise a later
      // request that carries the same ICStateNum.
      icsessionProp.setProperty("savedPageStateNum", String.valueOf(icService.getSavedPageStateNum() ) );

      // Expiration headers are added when the page set no caching header itself, or noCache is
      // "true".
      if( !icService.isCachingHeaderSet() || (noCache != null && noCache.equalsIgnoreCase("true")) ) {
      
        authenticator.setExpiration( icsessionProp, response );
      }   

      // A non-empty redirect URL takes precedence, and no page body is written.
      if( icService.getRedirectURL().length() > 0 ) {
        
         response.sendRedirect(icService.getRedirectURL());
      }
      else if( icService.getCharSet().equalsIgnoreCase("UTF-8") ) {

        // UTF-8 pages are written as bytes and may be compressed; other charsets go through
        // getHTMLResponse and print, with neither compression nor Content-Length.
        OutputStream out = null;
	String compressResponse = (String) icsessionProp.get("compressResponse");
	byte[] outContent = icService.getHTMLResponseBin();
        
	if ( m_script.isReady() ) {

          String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);  
          String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);

          String rc = new String(outContent, "UTF-8");

	  StringBuffer b = new StringBuffer();

	  b.append(sc1);
          b.append(rc);
	  b.append(sc2);

	  String pagep = new String(b);
	  outContent = pagep.getBytes("UTF-8");
	}

        if( (compressResponse != null) && compressResponse.equals("true") ) { 

	
	  out = psHttpUtil.getOutputStream(request, response, icsessionProp, icService.getContentType() );
	}  
        else {	  
        
          out = response.getOutputStream();
	}   

	// Content-Length is set only for a stream that is not a DeflaterOutputStream, since the
	// compressed size is not known before writing.
	if ( ! (out instanceof DeflaterOutputStream) ) {
          
	  response.setContentLength(outContent.length);
	}  
        
        jbEntry.writeHtmlRespBin( out, outContent );
      }
      else {

	String tempi = icService.getHTMLResponse();
        
	if ( m_script.isReady() ) {

	  String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
	  String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
	
          StringBuffer b = new StringBuffer();
	  b.append(sc1);
	  b.append(tempi);
	  b.append(sc2);

	  tempi = new String(b);
	}

        response.getOutputStream().print( tempi );
      }     
    }    
    
    // The stored element number is the request's own ICElementNum when present, else the value
    // passed in, possibly defaulted to "0".
    if (request.getParameter("ICElementNum") != null) {
      
      ICElementNum = request.getParameter("ICElementNum");
    }  
    
    icsessionProp.put("ICElementNum", ICElementNum);
    
    // Save the current query string for future reuse
    
    String qs_str = request.getQueryString();
      
    // The query string is kept for reuse unless it contains "cmd=login"; this check is
    // case-sensitive.
    if( (qs_str != null) && (qs_str.indexOf("cmd=login") == -1) ) {
      // Exclude login query strings
      
      icsessionProp.put ("QueryString", qs_str);
    }
     
    // save password parameters
    
    if( (request.getParameter("PanelGroupName") != null) && (request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF")) ) {
    
      // After a USERMAINT_SELF request the expired flag is refreshed from the JBEntry; once it
      // becomes "false" the password gate above no longer applies.
      if( jbEntry.isPwdExpired() ) {
      	
        icsessionProp.put("pwdExpired", "true");
      }
      else {
        
        icsessionProp.put("pwdExpired", "false");
      }
    }
    
    // check if the Javabridge user id has changed. If it is the case then
    // change the userid and password in the session property
    
    String cuserid = icsessionProp.getProperty("USERID");
        
    // When the back-end operator id differs from USERID, the new id and password replace the
    // session values, and unless disableSingleSignon is "true" the auth token cookie is set again.
    // A NullPointerException, e.g. from a missing USERID or disableSingleSignon, skips this step.
    String disableSingleSignon = icsessionProp.getProperty("disableSingleSignon");

    try {
    
      if (! cuserid.equals( (String) jbEntry.getSession().getOprId()) ) {

        icsessionProp.put("USERID", (String) jbEntry.getSession().getOprId() );
        icsessionProp.put("PWD", (String) jbEntry.getSession().getOprPswd() );
        
        if (!disableSingleSignon.equalsIgnoreCase("true")) {
        
          authenticator.SetCookie(response, jbEntry.getAuthToken() );
        }  
      }
    }
    catch(NullPointerException npe) {

      // ignore missing values and do nothing
    }  
    
    // disconnect=y, ignoring case, marks the session disconnected and calls CleanUp after the page
    // has been written.
    if( (request.getParameter("disconnect") != null) && (request.getParameter("disconnect").equalsIgnoreCase("y")) ) {
    
      icsessionProp.put("disconnect", "true");
      authenticator.CleanUp(request, response,""); 
    }
    
    return;
  }

  /**
   * Handles a multipart upload. FileAttach parses the body, then the upload is checked against
   * maxfilesize and handed to fileUpload, and the outcome reaches onAction as rcAttach with
   * doAttach true. Only a session without a JBEntry ends instead with the expire page.
   */
  private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, 
    String query_string, String ICElementNum)
    throws Exception, ServletException, IOException
  {

    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    String propsname = psHttpUtil.getSessionPropName(request, iclientservlet.SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);
    
    FileAttach para = new FileAttach(request, session, icsessionProp);

    String ICAction = para.getParameter("ICAction");
    String cmd = para.getParameter("cmd");
    String fparaname;
    Enumeration fname = para.getFileNames();
    File fattach = para.getFileAttachment();
    String fsavedir = para.getSaveDirectory();

    boolean maxnonumber = false;
   
    // maxnonumber becomes true if any file field has no filesystem name; such an upload is treated
    // like a cancel below.
    while (fname.hasMoreElements()) {
      
      fparaname = null;
      fparaname = (String) fname.nextElement();
      String newfilename = null;
      newfilename = para.getFilesystemName(fparaname);

      if( newfilename == null ) {
        
	maxnonumber = true;
      }  
    }  

    String fsname = para.getFilesystemName("#ICOrigFileName");
  
    // Processing goes on only when the action is not "#ICCancel", the body's cmd is "attach" and
    // every file field has a filesystem name.
    if( ( ICAction.compareTo("#ICCancel") != 0  ) && 
      ( cmd.compareTo("attach") == 0 ) && (!maxnonumber) ) {
      
      // maxfilesize is in kilobytes: "100" allows 102400 bytes, so a 150000-byte upload is deleted
      // and reported with return code "6". A missing value or one not above zero disables the
      // check, and a non-numeric one throws NumberFormatException.
      String s = para.getParameter("maxfilesize");
      Integer n;      
      
      if (s != null) {
            
        n = new Integer(s);
        
        if (n.intValue() > 0) {
        	      
          Integer maxbyte = new Integer(n.intValue() * 1024);
          Integer bytesent = new Integer(para.getFilesize());
        	  
	  if( bytesent.intValue() > maxbyte.intValue() ) {
	        
	    if( fsname != null ) {
	  
              // delete the file...
              File savedFile = new File(fsavedir, fsname);

              if (savedFile.exists())
        	      savedFile.delete();
	    }  
          
            File saveFile = new File(fsavedir);

            // File.delete removes a directory only when it is empty, so the saved file is deleted
            // before its directory.
            saveFile.delete ();
          
            onAction(authenticator, request, response, query_string, ICElementNum, true, "6", "", para);
            return;

	  }
	}	  
      }

      fsname = para.getFilesystemName("#ICOrigFileName");

      int filesize = para.getFilesize();
      
      CPSHttpRequestFilter psHttpRequest = new CPSHttpRequestFilter(request, para, m_bJRUN, (String[]) icsessionProp.get("customHeaders"));

      if( icsessionProp != null ) {
	      
	psHttpRequest.setWebServerName(icsessionProp.getProperty("psWebServerName"));
        psHttpRequest.setServerPort(icsessionProp.getProperty("defaultPort") );
      }

      CPSHttpResponse psHttpResponse = new CPSHttpResponse(response);
      
      String location_url = request.getRequestURI();
      
      JBEntry jbEntry = (JBEntry) icsessionProp.get("JBridge");

      if( jbEntry == null ) {

        psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("expirePage"));
        return;
      }  

      jbEntry.SetRequestInfo(psHttpRequest, psHttpResponse, location_url, icsessionProp.getProperty("browserType"), icsessionProp.getProperty("browserVersion"), icsessionProp.getProperty("browserPlatform"), Integer.valueOf(icsessionProp.getProperty("options")).intValue(), PSAuthenticator.getAuthTokenDomain(icsessionProp), ((Boolean) icsessionProp.get("RunningInPortal")).booleanValue() );

      // Pass the file attachment for processing
      
      JBResult fProcessResults = jbEntry.fileUpload(fattach, filesize, fsname, fsavedir);

      // On success rcAttach is "0" and the attach directory from the JBEntry is passed on; on
      // failure the text of the first error item becomes the return code.
      if( fProcessResults.getSucceeded() ) {
      
        String returnCode = "0";
	String tempstr = new String(jbEntry.getAttachDir());
	onAction(authenticator, request, response, query_string, ICElementNum, true, returnCode, tempstr, para );
      }	     
      else {
      
        ErrorItem[] pErrItem = fProcessResults.getErrorItems();
	String returnCode = pErrItem[0].getText();
	onAction(authenticator, request, response, query_string, ICElementNum, true, returnCode, "", para );
      }  
    }
    else {
      // cancelled, not an attach command, or a file was not saved
      
      //need to delete the attached file.
      
      if( fsname != null ) {
        
	File savedFile = new File(fsavedir, fsname);
        if (savedFile.exists())
          savedFile.delete();
      }  
	    
      // For a cancelled or rejected upload the saved file and its directory are deleted, and
      // onAction gets return code "2".
      File saveFile = new File(fsavedir);

      saveFile.delete();

      String returnCode = "2";
      
      onAction( authenticator, request, response, query_string, ICElementNum, true, returnCode, "", para);
            
    }

    return;
  }

  /**
   * Shows a stored attachment by writing a page that refreshes to the file's URL. It requires
   * sdirname, asks fileView to prepare the file, checks that the file exists inside the attach
   * directory, builds an encoded URL, then passes the location to FileRemover.
   */
  private void onViewAttach(PSHttpServletRequest request, HttpServletResponse response)
    throws Exception, ServletException, IOException
  {
    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    String propsname = psHttpUtil.getSessionPropName(request, iclientservlet.SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);
    
    String sdirname = request.getParameter("sdirname");

    // Without sdirname the reply is a small HTML error page showing message 117 from getError.
    if( sdirname == null ){

      String rcstr = new String(PSHttpUtil.getError(icsessionProp, session, "117"));
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<HTML>");
      out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      out.println("<BODY>");
      out.println("<H1>");
      out.println(rcstr);
      out.println("</H1><BR>");
      out.println("</BODY></HTML>");
      return;
    }  

    String ufilename = request.getParameter("userfile");
    
    CPSHttpRequest psHttpRequest = new CPSHttpRequest(request, m_bJRUN, (String[]) icsessionProp.get("customHeaders"));
    
    if( icsessionProp != null ) {
		
      psHttpRequest.setWebServerName(icsessionProp.getProperty("psWebServerName"));
      psHttpRequest.setServerPort(icsessionProp.getProperty("defaultPort"));	  
    }
   		
    CPSHttpResponse psHttpResponse = new CPSHttpResponse(response);
    
    String urlLoc = request.getRequestURI();
      
    JBEntry jbEntry = (JBEntry) icsessionProp.get("JBridge");

    if( jbEntry == null ) {

      psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("expirePage"));
      return;
    }  
		      
    ICRequestInfo requestInfo = jbEntry.SetRequestInfo(psHttpRequest, psHttpResponse, urlLoc, icsessionProp.getProperty("browserType"), icsessionProp.getProperty("browserVersion"), icsessionProp.getProperty("browserPlatform"), Integer.valueOf(icsessionProp.getProperty("options")).intValue(), PSAuthenticator.getAuthTokenDomain(icsessionProp), ((Boolean) icsessionProp.get("RunningInPortal")).booleanValue() );
		   
    String psHomePath = "";
    String psHome = null;
      
    if( (request.getPathInfo() != null) ) {
        
      psHome = PSHttpUtil.getCurrpsHome(request);
    }  

    // The request's translated path is the root for both fileView and the file check below.
    String attachDir = request.getPathTranslated();
    JBResult viewFileResults = jbEntry.fileView(requestInfo, sdirname, ufilename, attachDir);
   
    // A null result counts as success; a failed one writes each error text on its own line and
    // stops.
    if( (viewFileResults != null) && ( viewFileResults.getSucceeded() != true) ) {
		      
      ErrorItem[] pErrItem = viewFileResults.getErrorItems();
      int numErrors = pErrItem.length;
		      
      response.setContentType("text/html");
		      
      for(int i = 0; i < numErrors; i++)		      
      {
        response.getOutputStream().println(pErrItem[i].getText());
      }
      return;
    }

    psHomePath = attachDir;
    String attachlocation = psHomePath;
    attachlocation = attachlocation + jbEntry.getAttachDir();	    
    File checkFile = new File(attachlocation, ufilename);  
      
    // The file must exist and its canonical path must lie under the attach directory, so a
    // userfile with "../" cannot reach other files. Otherwise message 116 is thrown as an
    // IOException, which service turns into a redirect to cmd=error.
    if( !checkFile.exists() || !isInsideDirectory(new File(attachlocation), checkFile) ) {
      // ERROR 116 - The file or directory could not be found
	
      String errorMessage = new String(PSHttpUtil.getError(icsessionProp, session, "116"));
      throw new IOException(errorMessage);
    }  

    // get the baseFullPath name to create the URL to show the attachment
    
    String baseFullPath = icsessionProp.getProperty("baseFullPath");
    
    // The URL is baseFullPath + psHome + attach directory + "/" + userfile, with every backslash
    // turned into a slash so the path reads as a URL.
    String fullpath = baseFullPath + psHome + jbEntry.getAttachDir() + "/" + ufilename;
    
    fullpath.trim();

    fullpath = fullpath.replace('\\', '/');

    int idx;
    // Each space becomes %20 by copying the text between spaces. For "/a b/c d.txt": idx 2 copies
    // "/a" and sets index 3; idx 6 copies "b/c" and sets index 7; the tail "d.txt" gives
    // "/a%20b/c%20d.txt". A trailing space ends the loop through the length check.
    if( (idx = fullpath.indexOf(' ')) != -1 ) {

      // the file path contains spaces start processing
      int index = 0;
      String newPath = new String();

      while(idx != -1) {
       
	newPath += fullpath.substring(index, idx); 
	newPath += "%20";
	index = idx + 1;
	if( index < fullpath.length() ) {
          idx = fullpath.indexOf(' ', index);
	}
        else {
          idx = -1;
        }	  
      }
     
      // do the final switch 
      newPath += fullpath.substring(index, fullpath.length());
      fullpath = newPath;
    }	

    // encode characters that would end the quoted attribute or the tag
    fullpath = fullpath.replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");

    // Message 140 from the loaded text properties becomes the page heading, or the empty string
    // when the properties or the key are missing.
    Properties textProp = psHttpUtil.loadTextProp(icsessionProp, session);

    String msgcode = "140";

    String s = null;

    if( textProp != null ) {

      if(textProp.getProperty(msgcode) != null)
        s = new String(textProp.getProperty(msgcode));
      else
        s = "";
    }  
    else {
      s = "";
    }  
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    // The page refreshes after 0 seconds to fullpath, which sits inside the single-quoted CONTENT
    // attribute that the encoding above keeps from ending early.
    out.println("<HTML>");
    out.println("<META HTTP-EQUIV='REFRESH' ");
    out.println("CONTENT='0;url=");
    out.println(fullpath);
    out.println("'");
    out.println(">");
    out.println("<HEAD></HEAD>");
    out.println("<BODY>");
    out.println("<H1>");
    out.println(s);
    out.println("</H1>");
    out.println("<BR></BODY></HTML>");
    
    // FileRemover is constructed with the attach location and file name only after the page is
    // written; the instance is not kept.
    new FileRemover(attachlocation, ufilename);
    return;
  }
  
  
  /**
   * Compares canonical paths, so ".", ".." and symbolic links are resolved first. The base gets a
   * trailing separator, so a sibling such as /data/att2 does not match base /data/att, and the
   * base itself is not counted as inside. An IOException from canonicalization propagates.
   */
  private static boolean isInsideDirectory(File base, File file) throws IOException
  {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return filePath.startsWith(prefix);
  }

  /**
   * Writes the main frame from up to three templates in order: the header page, the exit help page
   * when noExitHelp is "false", then the main page; a session with no JBEntry gets only the expire
   * page.
   */
  private void onMain(PSHttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {

    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    
    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);

    JBEntry jbEntry;

    jbEntry = (JBEntry) icsessionProp.get("JBridge");

    if ( jbEntry == null ) {
 
      psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("expirePage"));
      return;
    }
      
    psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("headerPage"));

    String noExitHelp = icsessionProp.getProperty("noExitHelp");
    
    if( noExitHelp.equalsIgnoreCase("false") ) {
    
      // curHelpURL is helpURL with LANG_CD replaced by "ENG" and then CONTEXT_ID by "MAIN"; the
      // second call reads the first call's result, so the order matters.
      icsessionProp.put("curHelpURL", jbEntry.replaceNamedBindString(icsessionProp.getProperty("helpURL"), "LANG_CD", "ENG") );
      icsessionProp.put("curHelpURL", jbEntry.replaceNamedBindString(icsessionProp.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN") );
      psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("exitHelp_page"));
    }
    
    psHttpUtil.readFile ( icsessionProp, request, response, icsessionProp.getProperty("main_page"));
     
    return;
  }  

  /**
   * Decides whether a request carrying ICStateNum repeats a state that has already failed, and if
   * so writes the resubmit error page with a resumeLink and returns true. Every earlier false path
   * resets savedPageStateNum to "-1"; the final one leaves it unchanged.
   */
  private boolean IsResubmitErrorPage( PSHttpServletRequest request, HttpServletResponse response, ICRequestInfo requestInfo, JBEntry jbEntry)
    throws Exception, ServletException, IOException
  {
    HttpSession session = request.getSession(false);
    Properties icsessionProp;
    
    String propsname = psHttpUtil.getSessionPropName(request, SESSIONPROPS);
    
    icsessionProp = (Properties) session.getValue(propsname);
    
    String savedPageStateNum = icsessionProp.getProperty("savedPageStateNum");

    String eNum = request.getParameter("ICElementNum");
    String query_str = request.getQueryString();
       
    String reqStNum = request.getParameter("ICStateNum");

    if(reqStNum == null) {
      
      icsessionProp.setProperty("savedPageStateNum", String.valueOf(-1) );
      return false;
    }  
    
    JBStatusBlock statusBlock = jbEntry.getRequestedStatusBlock(requestInfo);
    String target = statusBlock.getTarget();

    // A status block whose target is "empty" holds nothing to compare, so the request is treated
    // as fresh.
    if(target.equalsIgnoreCase("empty")) {
    
      icsessionProp.setProperty("savedPageStateNum", String.valueOf(-1));
      return false;
    }   
    
    // When the requested state is still held in the status block, the request is valid and no
    // error page is needed.
    JBStateBlob pst = statusBlock.getStateBlob(Integer.valueOf(reqStNum));
    
    if (pst != null) {
    
      icsessionProp.setProperty("savedPageStateNum", String.valueOf(-1));
      return false;
    }  
    
    pst = statusBlock.getCurrStateBlob();


    // resumeLink is the original query plus the element number and the current state, e.g. query
    // "a=1", ICElementNum "0" and current state 7 give "a=1&ICElementNum=0&ICStateNum=7".
    if ((savedPageStateNum!=null)&&(savedPageStateNum.equalsIgnoreCase(reqStNum) == true)) {
      // an error condition was reproduced
      // need to create an error page that would allow the user
      // to resume the session
      

      String eResult="";

      eResult = query_str;
      eResult += "&ICElementNum=";
      eResult += eNum;
      eResult += "&ICStateNum=";
      eResult += pst.getstateNum();

	  
      icsessionProp.setProperty("resumeLink", eResult);
	
      psHttpUtil.readFile( icsessionProp, request, response, icsessionProp.getProperty("resubmiterror_page") );

      return true;
    }

    return false;
   
  }

  /**
   * Returns the current page's stored HTML bytes when the request repeats the ICStateNum saved
   * after the last processed page and the current state has moved on; otherwise null, and onAction
   * processes the request normally. A request without ICStateNum clears the saved number.
   */
  private byte[] CheckResubmit(PSHttpServletRequest request, Properties sessionProp, ICRequestInfo requestInfo, JBEntry jbEntry) {
    

    String reqStNum = request.getParameter("ICStateNum");

    if(reqStNum == null) {
      
      sessionProp.remove("savedPageStateNum");
      return null;
    }  

    String savedPageStateNum = sessionProp.getProperty("savedPageStateNum");

    if( (savedPageStateNum == null) || ( !(reqStNum.equalsIgnoreCase(savedPageStateNum)) ) ) {

      return null;
    }  

    JBStatusBlock statusBlock = jbEntry.getRequestedStatusBlock(requestInfo);
    JBStateBlob currStateBlob = statusBlock.getCurrStateBlob();

    // With saved and requested state 4 and a current state of 5, the page of state 5 is resent; if
    // the current state is still 4, null is returned. ICStateNum must be an integer here, or
    // valueOf throws.
    if( (currStateBlob != null) && currStateBlob.getstateNum() != (Integer.valueOf(reqStNum)).intValue() ) {
    // resend the current page when its state differs from the requested one

      return currStateBlob.getHTMLResponseBin();
    }
    return null;
  }
}

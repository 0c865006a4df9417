/*
 * Routes every GET and POST by its "cmd" parameter to a handler. The handlers cover login, logout,
 * error, start, user profile, expire, main, menu, status and attachment upload and view. Any other
 * command goes to onAction, which forwards it to the session's JBEntry bridge. Per-user state
 * lives in one Properties object kept in the HTTP session under a name built from SESSIONPROPS.
 * service creates it, the authenticator and setConfiguration fill it, and every handler reads it
 * back, including the "JBridge" entry that holds the bridge. A login has to succeed, setting
 * "iclientloggedin" and copying configuration, before the action, attach and view paths can build
 * an ICRequestInfo and call processRequest, fileUpload or fileView. Work for one session is
 * serialized by synchronizing on its interned session id.
 */
import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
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
 * One instance serves every request, so instance fields written while handling a request (port,
 * psHome, textProp) are shared across all sessions. Per-user values are kept in the session
 * Properties instead.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {

    /**
     * Command names matched case-insensitively against the "cmd" parameter in service; a missing
     * or unrecognized command falls through to onAction.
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
    /**
     * Stored as "webServerType" by onLogin when the container's server info starts with
     * "apachejserv" or "jrun".
     */
    public static final String APACHE = "apache";
    public static final String JRUN = "jrun";	

    /**
     * Guards init so that a second call on the same instance returns without re-reading the
     * container information.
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
    private String[] customHeaders = null;
	private String cmd = "";
    /**
     * Replaced in onViewAttach by the text table loaded for the session, and used there to look up
     * the message shown on the redirect page.
     */
    Properties textProp = new Properties();
    private PSHttpUtil psHttpUtil = new PSHttpUtil();
    /**
     * Bit flags OR-ed into the options value by setConfiguration; each is a distinct power of two,
     * so for example debug_flags=2 together with testing=true yields 2|16 = 18.
     */
    static final int HTMLOPT_SHOWLAYOUT = 2;
    static final int HTMLOPT_INLINESTYLESHEET = 4;
    static final int HTMLOPT_INLINEJAVASCRIPT = 8;
    static final int HTMLOPT_TESTING = 16;
    static final int HTMLOPT_DEBUGOVERLAP = 32;
    static final int HTMLOPT_SHOWCONNECTINFO = 64;
    static final int HTMLOPT_SAVEFILE = 128;
    /**
     * Not read in the methods shown; the options value actually used travels through the session
     * property "options".
     */
    private int options;
    /**
     * Set in service to ":" plus the port whenever the request port is not 80, and kept on the
     * shared instance.
     */
    private String port = "";
    /**
     * True when the container's server info starts with "jrun"; passed to every CPSHttpRequest
     * wrapper and required before customHeaders is parsed in setConfiguration.
     */
    private boolean m_bJRUN = false;
    private String serverinfo = "";
    /**
     * Base name handed to PSHttpUtil.getSessionPropName; every handler uses the resulting name to
     * find the same session Properties object.
     */
    public static final String SESSIONPROPS = "icSessionProp";

	/**
	 * Servlet initialization
	 * @param config Servlet configuration 
	 * @exception ServletException Unable to initialize the servlet
	 */
    public synchronized void init(ServletConfig config) throws ServletException {
        // The method is synchronized and checks the flag first, so concurrent or repeated init
        // calls configure the instance only once.
        if (init) {
            return;
        }
        init = true;
		// super.init stores the config so the inherited getServletConfig and getServletContext
		// work later.
		super.init(config);
        ServletContext context = config.getServletContext();

      if (config != null) 
      {
         // Server info is lower-cased before the prefix test so that any capitalization of "jrun"
         // sets m_bJRUN.
         m_bJRUN = (context.getServerInfo().toLowerCase()).startsWith("jrun");
         serverinfo = context.getServerInfo();
      }
    }

	 /**
     * Service interface for gets and posts
	 * @param in_request Servlet request object
	 * @param response Servlet response object
	 * @exception IOException Error reading or writing client information
	 * @exception ServletException Unable to handle request
     */
	public void service(HttpServletRequest in_request, HttpServletResponse response) throws IOException, ServletException {
        // Wraps the container request; every handler below receives this wrapper rather than the
        // raw request.
        PSHttpServletRequest request = new PSHttpServletRequest(in_request);
        // Creating the session here guarantees that the handlers' later getSession(false) calls
        // return a session during this request.
        HttpSession session = request.getSession(true);
        // Becomes true only for sessions whose browserType is NETSCAPE and whose singleThreadNS is
        // "true"; it makes the default action branch hold the session lock for threadDelay
        // milliseconds.
        boolean singleThread = false;
        boolean first_request = false;
        Properties sessionProperties = null;
		String queryString = null, ElementNum = null;

        // The session holds a reference to this Properties object, so changes made later in the
        // request are visible to the next request without storing it again.
        String sessionPropName=PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        sessionProperties = (Properties)session.getValue(sessionPropName);
        // First request of a session: an empty Properties object is created and stored; the
        // authenticator fills it in when it finds the session unconfigured.
        if (sessionProperties == null) {
            sessionProperties = new Properties();
            first_request = true;
			session.putValue(sessionPropName,sessionProperties);
		}

        // Records the container session id in the properties when the session was just created.
        if (session.isNew())
        {
            // Make sure "sessionId" is stored correctly in sessionProperties
            sessionProperties.put("sessionId", session.getId());
        }

	   // A fresh authenticator is built for each request, bound to the same session property name
	   // used by the handlers.
	   PSAuthenticator authenticator = new PSAuthenticator(true, sessionPropName);
	   authenticator.setClientDN(request, sessionProperties);
	   try { 
			 String cmd = request.getParameter("cmd");
			 ElementNum = request.getParameter("ICElementNum");
			 queryString = request.getQueryString();
			 // Any port other than 80 is kept as a ":port" suffix, e.g. 8080 gives ":8080"; port
			 // 80 leaves the previous value unchanged.
			 if (request.getServerPort() != 80) {
			 	port = ":" + Integer.toString(request.getServerPort());
			 }
	      String contentType = request.getContentType();
	      
				// Check if file attach
	      if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
		     // Multipart uploads are handled before the cmd check, because parameters sent in a
		     // multipart body are not returned by getParameter; onAttach reads them through
		     // FileAttach instead.
		     onAttach(authenticator, request, response, queryString, ElementNum);
	         return;
	      }

			// Check for configuration
         if (!authenticator.isConfigured(sessionProperties,request)) {
             // Configuration is loaded only while isConfigured reports false, normally once per
             // session.
             authenticator.setConfiguration(request,response);
         }

			 //Setup singleThread for Netscape
			 if (sessionProperties.getProperty("browserType") != null &&
			    (sessionProperties. getProperty("browserType").equalsIgnoreCase( "NETSCAPE")) && 
			    (sessionProperties.getProperty("singleThreadNS").equalsIgnoreCase("true"))) singleThread = true;

			// A configured default content type is applied before any handler writes output.
			if (sessionProperties.getProperty("defaultContentType") != null) {
				response.setContentType(sessionProperties.getProperty("defaultContentType"));
			}

			 // Always force expiration header on following pages
			    if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd) || START.equalsIgnoreCase(cmd) || EXPIRE.equalsIgnoreCase(cmd) || LOGOUT.equalsIgnoreCase(cmd)) { 
					// Login, error, start, expire and logout responses always get expiration
					// headers so browsers do not serve them from cache.
					authenticator.setExpiration(sessionProperties, response);
				}

          // Login and return
          if (LOGIN.equalsIgnoreCase(cmd)) {
             // The boolean result is ignored here; onLogin has already written a page or redirect
             // for every outcome.
             onLogin(authenticator, request,response,queryString, ElementNum, false, true);
				 }
				  // Logout and return
				else if (LOGOUT.equalsIgnoreCase(cmd)) {
					// intern() returns one canonical String per id value, so all requests of the
					// same session lock the same monitor and are handled one at a time.
					synchronized(session.getId().intern()) {
				  		authenticator.onLogout(request, response);
					}
				}
				 // Error page
				else if (ERROR.equalsIgnoreCase(cmd)) {
			        authenticator.handleException(request, response);
				}
				   // Start page
          else if (START.equalsIgnoreCase(cmd)) {
              onStart(authenticator, request,response,queryString, ElementNum);
				}
            // User Profile
				else if (USERPROFILE.equalsIgnoreCase(cmd)) {
              onUserProfile(authenticator, request,response,queryString, ElementNum);
				}
            // Expire page 
				else if (EXPIRE.equalsIgnoreCase(cmd)) {
              authenticator.onExpire(request,response);
				}
				 // Main page
				else if (MAIN.equalsIgnoreCase(cmd)) {
					onMain(request,response);
				}
				 // Menu page
				else if (MENU.equalsIgnoreCase(cmd)) {
					// Menu and status pages are echoed from files without checking for a bridge or
					// login.
					psHttpUtil.echoFile(sessionProperties,request,response, "menu_page");
				}
				 // Status page
				else if (STATUS.equalsIgnoreCase(cmd)) {
					psHttpUtil.echoFile(sessionProperties,request,response, "status.html");
				}
				// File Attach
				else if (ATTACH.equalsIgnoreCase(cmd)) {
					onAttach(authenticator, request,response,queryString, ElementNum);
				}
				// File View
				else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
					onViewAttach(request,response);
				}
				else { // assume in-bridge action
					// Holds the per-session lock for the whole bridge call so that two actions
					// from one session never reach the bridge at once.
					synchronized(session.getId().intern()) { // synchronize this session
						onAction(authenticator, request,response,queryString, ElementNum,false, null, null, null);	
					  if (singleThread == true) {  // hold the session for the configured delay
						try {
						   // threadDelay is parsed as whole milliseconds while the lock is still
						   // held; a missing or non-numeric value throws and ends in the generic
						   // catch below.
						   Thread.sleep(Integer.valueOf(sessionProperties.getProperty("threadDelay")).intValue());
						} catch (InterruptedException ex) {
						}
					  }
					}
			    }
		} catch (JoltException je) {
            // Bridge transport failures send the browser to this servlet's error command, built
            // from the servletFullLoc property.
            response.sendRedirect(sessionProperties.getProperty("servletFullLoc")+"?cmd=error");
			return;
		} catch (Exception ex) {
			// whether or not last request is error page (redirect to error if not)
			if (in_request != null && in_request.getQueryString() != null && in_request.getQueryString().indexOf("cmd=error") != -1)  // no loop
				((ServletResponse) response).getOutputStream().print("["+new Date()+"] " + ex.toString());
			else {
				// Reached only when the failing request was not already the error page; when it
				// was, the message is written directly to the response so that error pages never
				// redirect back to themselves.
				System.err.println("["+new Date()+"] " + ex.toString());
				ex.printStackTrace();
	         response.sendRedirect(sessionProperties.getProperty("servletFullLoc")+"?cmd=error");
			}
			    return;
		}

		 // Set last access time
		 try {
        // Last-access time is recorded only after a handler returns normally, because both catch
        // blocks return first.
        sessionProperties.put("lastAccess", new Date());
		 } catch (Exception ex) {
      }
	}

	/** 
	 * Authenticates the user and displays the start page
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @param queryString Query string from request
	 * @exception IOException Error reading or writing client information
	 * @exception ServletException Unable to handle request 
     */
    private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString , String ElementNum, boolean bRetryLogin, boolean bOneTimeCreation) throws IOException, ServletException {
        // Returns true only when login completed without a redirect or password page, either after
        // showing the start page or when the caller should continue; callers such as onStart and
        // onAction stop on false because a response has already been written.
        String  startCmd, afterLoginQS = queryString;
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        boolean bRunningInPortal = false;

        // The request counts as running in a portal when PortalRegistryName arrives either as a
        // parameter or as a header; the flag is stored as a Boolean that onAction later unboxes.
        if(request.getParameter("PortalRegistryName") != null) bRunningInPortal = true;
        else if(request.getHeader("PortalRegistryName") != null) bRunningInPortal = true;
        sessionProperties.put("RunningInPortal", new Boolean(bRunningInPortal));
        // On failed authentication the current query string is saved as AfterLoginQS, but only
        // when the request has no cmd parameter, so it can be replayed after a later successful
        // login.
        if (authenticator.authenticate(request, response, serverinfo, bRetryLogin, bOneTimeCreation) == false) {
			 if (session != null && queryString != null && sessionProperties != null && request.getParameter("cmd") == null)
				 sessionProperties.put("AfterLoginQS", queryString);
             return false;
        }

        // Clears the remembered query string so that onAction records it again on the next action.
        sessionProperties.put("used","");
        sessionProperties.put("QueryString","");

        //Get AfterLoginQS (query string before login process)
    	HttpSession ses = request.getSession(false);
    	// A saved AfterLoginQS overrides the current query string once and is then blanked, so the
    	// next login without a saved value falls back to cmd=start.
    	String afterLoginQ = sessionProperties.getProperty("AfterLoginQS");
    	if (afterLoginQ != null) 
    	{
     		afterLoginQS = afterLoginQ;
        	sessionProperties.put("AfterLoginQS", "");
     	}

     	if(ses == null) return false;

	    //since serverinfo is used in PSAuthenticator.authenticate() and we need it set up here
    String wsName = serverinfo.toLowerCase();
    // serverinfo comes from init; the recognized prefixes map to the APACHE and JRUN constants,
    // and any other server is stored under its full lower-cased name.
    if (wsName.startsWith("apachejserv"))
      sessionProperties.put("webServerType", APACHE);
    else if (wsName.startsWith("jrun"))
      sessionProperties.put("webServerType", JRUN);
    else {
      // Added for supporting 3rd party web servers.
      sessionProperties.put("webServerType", wsName);
    }
    
        // The logged-in flag is set before configuration so that handlers testing
        // "iclientloggedin" treat the session as logged in from here on.
        sessionProperties.put("iclientloggedin","true");
        // Get runtime configuration information
        setConfiguration(request, response);
        // Expired password conditions are handled here only when not running in Portal
		if(bRunningInPortal == false){
    		String strPasswordExpiredPage = sessionProperties.getProperty("passwordexpired_page");
			String strPasswordWarningPage = sessionProperties.getProperty("passwordwarning_page");
			// No start page if password expired.  Just userprofile page.
         if (sessionProperties.getProperty("pwdExpired").equalsIgnoreCase("true") ) {
			 // An expired password shows only the expired-password page, with a link to
			 // cmd=userprofile; pwdExpired must already be present, or the comparison throws.
			 sessionProperties.put("userprofilelink",sessionProperties.getProperty("servletLoc") + "?" + "cmd=userprofile");
	         psHttpUtil.readFile(sessionProperties,request,response,strPasswordExpiredPage);
	         return false;
			// Show start page but with warning dialog
         } else if (Integer.valueOf(sessionProperties.getProperty("pwdDaysLeft")).intValue() > 0) {
 			 // pwdDaysLeft is parsed as an int; for example "3" shows the warning page with
 			 // profile and home links and returns false, while "0" continues to the start logic.
 			 sessionProperties.put("userprofilelink", sessionProperties.getProperty("servletLoc") + "?" + "cmd=userprofile");
 			 sessionProperties.put("homelink", sessionProperties.getProperty("servletLoc") + "?" + "cmd=start");			 
			 psHttpUtil.readFile(sessionProperties,request,response,strPasswordWarningPage);
	      return false;
         }
		}
              
												
        // Default request, after login, is start, with option ? to allow query string preservation
        if (afterLoginQS == null)
            startCmd =  "cmd=start";
        else if (afterLoginQS.length() > 0 && afterLoginQS.indexOf("cmd=login") == -1)
            startCmd = afterLoginQS + "&sessionId=" + ses.getId();
        else
            startCmd =  "cmd=start";
            
        // startCmd is "cmd=start" when there is no query string, when it is empty, or when it
        // contains cmd=login, which keeps login from replaying itself; otherwise it is the query
        // plus the session id, e.g. "ICAction=X" becomes "ICAction=X&sessionId=" followed by the
        // id.
        String redirectUrl = sessionProperties.getProperty("servletFullLoc") + "?" + startCmd;

         // Redirect to the requested page unless sign-on is bypassed
        boolean byPassSignOn = false;

        // Bypass sign-on page only if userid and pwd are provided
        if (afterLoginQS != null) 
            if (afterLoginQS.indexOf("userid=") != -1 &&  afterLoginQS.indexOf("pwd=") != -1) byPassSignOn = true;

        // The sign-on page is bypassed when the replayed query carries both userid= and pwd=, or
        // when the byPassSignOn property is "true"; that property must exist, or the call throws.
        if (!byPassSignOn && sessionProperties.getProperty("byPassSignOn").equalsIgnoreCase("true") ) byPassSignOn = true;

        String defaultContentType = sessionProperties.getProperty("defaultContentType");
        // For HTML responses without bypass, the browser is redirected to the target command with
        // a trailing "&" and the method reports false.
        if (byPassSignOn == false && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html"))) {
          response.sendRedirect(redirectUrl+"&");
          return false;
		}
        // The start page is rendered here only for an explicit login command or when there is no
        // query to replay; otherwise nothing is written and true lets the caller go on processing.
        if ("login".equalsIgnoreCase(request.getParameter("cmd")) || afterLoginQS == null || afterLoginQS.length() == 0 ) {
          psHttpUtil.readFile(sessionProperties, request, response, sessionProperties.getProperty("startPage"));
        }
        return true;	
	}

	/** 
	 * Set configuration information
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void setConfiguration(PSHttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
        // Copies the session's "config" Properties into flat session keys, supplying a default for
        // each missing entry; without a "config" entry nothing is set, and later reads of those
        // keys may find null.
        Properties config = null, sessionProperties = null;
       sessionProperties = (Properties)request.getSession(false).getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        config = (Properties)sessionProperties.get("config");
        if (config == null) return;
        String headerPage, startPage, restartPage, imagefilesys, imageURL, cssfilesys, cssURL, jsfilesys, jsURL;
        int options;
        String[] customHeaders = null;

        headerPage = config.getProperty( "header_page");
        // Each value is trimmed before storing, so stray whitespace in configuration does not
        // reach file names or URLs.
        if (headerPage == null) headerPage = "header.html";
		sessionProperties.put("headerPage", headerPage.trim());

        startPage = config.getProperty( "start_page");
        if (startPage == null) startPage = "start.html";
		sessionProperties.put("startPage", startPage.trim());

        restartPage = config.getProperty( "restart_page");
        if (restartPage == null) restartPage = "restart.html";
		sessionProperties.put("restartPage", restartPage.trim());

        imagefilesys = config.getProperty( "imagedirphys");
        if (imagefilesys == null) imagefilesys = "../cache/images";
		// Only physical directory paths have '/' replaced by the platform separator; the matching
		// web URLs keep forward slashes.
		imagefilesys = imagefilesys.replace('/',File.separatorChar);
		sessionProperties.put("imagefilesys", imagefilesys.trim());

        imageURL = config.getProperty( "imagedirweb");
        if (imageURL == null) imageURL = "../cache/images";
		sessionProperties.put("imageURL", imageURL.trim());

        cssfilesys = config.getProperty( "cssdirphys");
        if (cssfilesys == null) cssfilesys = "../cache/CSS";
		cssfilesys = cssfilesys.replace('/',File.separatorChar);
		sessionProperties.put("cssfilesys", cssfilesys.trim());

        cssURL = config.getProperty( "cssdirweb");
        if (cssURL == null) cssURL = "../cache/css";
		sessionProperties.put("cssURL", cssURL.trim());

        jsfilesys = config.getProperty( "jsdirphys");
        if (jsfilesys == null) jsfilesys = "../cache/js";
		jsfilesys = jsfilesys.replace('/',File.separatorChar);
		sessionProperties.put("jsfilesys", jsfilesys.trim());

        jsURL = config.getProperty( "jsdirweb");
        if (jsURL == null) jsURL = "../cache/js";
		sessionProperties.put("jsURL", jsURL.trim());

        // relativeURL defaults to "false"; onAction compares this string to choose relative or
        // absolute content URLs.
        sessionProperties.put("relativeURL", config.getProperty( "relativeURL", "false"));
		 // Setup options flags
        String token;
        // debug_flags supplies the starting bitmask as a decimal integer; a malformed value resets
        // it to 0, but the boolean flags below are still OR-ed in.
        options = 0;
        if ((token = config.getProperty("debug_flags")) != null) {
           try {
                options = Integer.parseInt(token);
           } catch (NumberFormatException e) {
                options = 0;
           }
        }

        // Each boolean option adds its HTMLOPT bit only when its value is "true", ignoring case;
        // any other value leaves the bit clear.
        if ((token = config.getProperty("debug_showlayout")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_SHOWLAYOUT;
        if ((token = config.getProperty("debug_inlinestylesheet")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_INLINESTYLESHEET;
        if ((token = config.getProperty("debug_inlinejavascript")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_INLINEJAVASCRIPT;
        if ((token = config.getProperty("testing")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_TESTING;
        if ((token = config.getProperty("debug_overlap")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_DEBUGOVERLAP;
        if ((token = config.getProperty("connectionInformation")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_SHOWCONNECTINFO;
        if ((token = config.getProperty("debug_savefile")) != null && token.equalsIgnoreCase("true"))
             options |= HTMLOPT_SAVEFILE;
		// Stored as a decimal string; onAction and the attachment handlers parse it back with
		// Integer.valueOf when building request info.
		sessionProperties.put("options",String.valueOf(options).trim());
		 // Setup maxSavedState
		 if (config.getProperty("maxSavedState") != null)
		     sessionProperties.put("maxSavedState",config.getProperty("maxSavedState").trim());
		 else sessionProperties.put("maxSavedState","5");
		 // Setup noExitHelp
		 if (config.getProperty("noProcessingWait") != null)
		     sessionProperties.put("noExitHelp",config.getProperty("noProcessingWait").trim());
		 else sessionProperties.put("noExitHelp","false");
		 // Setup response compression
		 if (config.getProperty("compressResponse") != null)
		     sessionProperties.put("compressResponse",config.getProperty("compressResponse").trim());
		 else sessionProperties.put("compressResponse","false");
		 // Setup exit help
       if (config.getProperty("exitHelp_page") != null)
		     sessionProperties.put("exitHelp_page",config.getProperty("exitHelp_page").trim());
		 else sessionProperties.put("exitHelp_page","exithelp.html");
		 // Setup main page
       if (config.getProperty("main_page") != null)
		     sessionProperties.put("main_page",config.getProperty("main_page").trim());
		 else sessionProperties.put("main_page","main.html");
		 // Setup menu page
       if (config.getProperty("menu_page") != null)
		     sessionProperties.put("menu_page",config.getProperty("menu_page").trim());
		 else sessionProperties.put("menu_page","menu.html");
		 // Setup default expirePage ContentName
       if (config.getProperty("expirePage_ContentName") != null)
		     sessionProperties.put("expirePage_ContentName",config.getProperty("expirePage_ContentName").trim());
		 else sessionProperties.put("expirePage_ContentName","");
		 // Setup startPageScript
       if (config.getProperty("startPageScript") != null)
		     sessionProperties.put("startPageScript",config.getProperty("startPageScript").trim());
		 else sessionProperties.put("startPageScript", "");
        // Custom headers are parsed only under JRun, splitting on ';' with empty tokens skipped,
        // e.g. "A;;B" gives ["A","B"]; elsewhere the key stays unset and the request wrappers
        // receive null.
        if (config.getProperty("customHeaders") != null && m_bJRUN)
        {
          String customHdrs = config.getProperty("customHeaders");
          StringTokenizer st = new StringTokenizer(customHdrs, ";");
          customHeaders = new String[st.countTokens()];
          int i = 0;
          while(st.hasMoreTokens())
            customHeaders[i++] = st.nextToken();
          sessionProperties.put("customHeaders", customHeaders);
        }
		 
	}

	/** 
	 * Clears sessionProperties object
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void clearSession(PSHttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
        // Disconnects the session's bridge and detaches the whole properties object from the
        // session, so later lookups under that name find nothing.
        HttpSession session = null;
		String sessionPropName;
		Hashtable ht;
		JBEntry p_pshp = null;
			
        session = request.getSession(false);
        sessionPropName=PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		// The properties object is read from the session before the null check on the next line
		// runs.
		ht=(Properties)((Properties)session.getValue(sessionPropName));
        if (session == null || session.isNew()) 
            response.sendRedirect(psHome + "/" + logoutPage);
        else {
			// The bridge is disconnected before its entry is removed, so it is never dropped while
			// still connected.
			if ((p_pshp = (JBEntry)ht.get("JBridge")) !=null) {
				p_pshp.disconnect();
				ht.remove("JBridge");
			}
    		session.removeValue(sessionPropName);
		}
    }

	/** 
	 * Displays the start page
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @param queryString Query string from request
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void onStart(PSAuthenticator authenticator, PSHttpServletRequest request,HttpServletResponse response, String queryString, String ElementNum) throws IOException, ServletException {
        // Shows the start page, first logging the user in when the session is new or not yet
        // marked logged in; without a bridge it shows the expire page instead.
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry p_pshp = null;

        p_pshp = (JBEntry)sessionProperties.get("JBridge");
		if (p_pshp == null) {
            psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("expirePage"));
    	      return;
		}
        // Login runs under the per-session lock so that two simultaneous first requests cannot
        // both authenticate.
        synchronized(session.getId().intern()) {
            if (session.isNew() || sessionProperties.getProperty("iclientloggedin") == null) {
                // not logged in yet: reset language and log in
                sessionProperties.put("lan","");
                sessionProperties.put("lanDir","");
               	if (!onLogin(authenticator, request, response, queryString, ElementNum, true, false))  // exception or web login failure
               		return;
            }
        }
        psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("startPage"));
	}
	/** 
	 * Displays the user profile page
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @param queryString Query string from request
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request,HttpServletResponse response, String queryString, String ElementNum) throws IOException, ServletException {
        // Follows the same flow as onStart, but renders userprofile_page and falls back to the
        // page named by "expire_page" rather than the "expirePage" key used by the other handlers.
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry p_pshp = null;
        String strExpirePage = sessionProperties.getProperty("expire_page");
        String strUserProfilePage = sessionProperties.getProperty("userprofile_page");
        p_pshp = (JBEntry)sessionProperties.get("JBridge");
		if (p_pshp == null) {
            psHttpUtil.readFile(sessionProperties,request,response,strExpirePage);
    	      return;
		}

        synchronized(session.getId().intern()) {
            if (session.isNew() || sessionProperties.getProperty("iclientloggedin") == null) {
                // not logged in yet: reset language and log in
                sessionProperties.put("lan","");
                sessionProperties.put("lanDir","");
               	if (!onLogin(authenticator, request, response, queryString, ElementNum, true, false))  // exception or web login failure
               		return;
            }
        }
        psHttpUtil.readFile(sessionProperties,request,response,strUserProfilePage);
	}
	/**
	 * Performs server action
	 * @param request Servlet request object
	 * @param response Servlet response object
	 * @param queryString Query string from request
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void onAction(PSAuthenticator authenticator, PSHttpServletRequest request,HttpServletResponse response, String queryString, String ElementNum, boolean fromAttach, String retCode, String attachDir, FileAttach objFileAttach) throws IOException, ServletException, Exception {
		// Runs one bridge action: it ensures login, enforces the expired-password gate and detects
		// a change of psHome. It then wraps the request and configures the bridge from session
		// properties, replays a saved page for a resubmit or calls processRequest, and finally
		// records element number, query string and sign-on changes.
		String urlLoc = request.getRequestURI();
		CPSHttpRequestFilter attachRequest = null;
		CPSHttpRequest p_pshr = null;
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry p_pshp = null;

		 // Check if need to login
        synchronized(session.getId().intern()) {
         // Logs in when the session is new or not flagged; a second login attempt follows if the
         // bridge entry is still missing, and either failure ends the request because onLogin
         // already responded.
         if (session.isNew() || sessionProperties.getProperty("iclientloggedin") == null) {
             // not logged in yet: reset language and log in
             sessionProperties.put("lan","");
             sessionProperties.put("lanDir","");
             if (!onLogin(authenticator, request, response, queryString, ElementNum, true, false))  // exception or web login failure
               return;
         }
         p_pshp = (JBEntry)sessionProperties.get("JBridge");
		 if (p_pshp == null) {
			 if (!onLogin(authenticator, request, response, queryString, ElementNum, true, false)) // not log in no PS
				 return;
         }
        }
		// check whether current page is pass through (Password Expiration) or rest of the pages
        String strPasswordExpiredPage = sessionProperties.getProperty("passwordexpired_page");
// Portal Logic
		String strPanelGroupName = request.getParameter("PanelGroupName");
		String strICScriptProgramName = request.getParameter("ICScriptProgramName");

//accessing properties pages, home page, should be bypassed
        if(strPanelGroupName == null) strPanelGroupName = "";
        if(strICScriptProgramName == null) strICScriptProgramName = "";
		// With an expired password outside a portal, every request except the USERMAINT_SELF page
		// group and the menu-header script is answered with the expired-password page and no-cache
		// headers.
		if (sessionProperties.getProperty("pwdExpired").equalsIgnoreCase("true") && 
				((Boolean)sessionProperties.get("RunningInPortal")).booleanValue() == false &&
			!strPanelGroupName.equalsIgnoreCase("USERMAINT_SELF") &&
			!strICScriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
  		    authenticator.setExpiration(sessionProperties, response);
  		    authenticator.setExpirationNoCache(sessionProperties, response);
			psHttpUtil.readFile(sessionProperties,request,response,strPasswordExpiredPage);
    		    return;
		}

		// A missing element number defaults to "0" so that the value stored at the end is never
		// null.
		if (ElementNum == null) ElementNum = "0";
		String hthPsHome=null, currPsHome = null;
		// For uploads the psHome parameter must come from FileAttach, because the multipart body
		// is not visible through getParameter.
		if (fromAttach ? objFileAttach.getParameter("psHome") != null :
			request.getParameter("psHome") != null) {
			hthPsHome = sessionProperties.getProperty("psHome");
			currPsHome = fromAttach ? objFileAttach.getParameter("psHome") :
						request.getParameter("psHome");
		}
		// When no psHome parameter was sent, the current home is taken from the request's path
		// info and compared with the one stored for the session.
		if (((hthPsHome == null) || (currPsHome == null)) && request.getPathInfo() != null) {
			hthPsHome = sessionProperties.getProperty("psHome");
    		currPsHome = PSHttpUtil.getCurrpsHome(request);
		}
		// refresh the session
	   if (hthPsHome != null && currPsHome != null && !currPsHome.equalsIgnoreCase(hthPsHome)) {
		     clearSession(request, response);
		     if (!onLogin(authenticator, request, response, queryString, ElementNum, true, false))
       		     return;
	     }
		// Build the request wrapper
	    if (fromAttach) {
			// Uploads use the filter wrapper, which carries the upload's return code and
			// attachment directory into the bridge request.
			attachRequest = new CPSHttpRequestFilter(request, objFileAttach,m_bJRUN, (String[])sessionProperties.get("customHeaders"));
			attachRequest.setReturnCode(retCode);
			attachRequest.setAttachDir(attachDir);
			p_pshr = (CPSHttpRequest)attachRequest;
			p_pshr.setWebServerName(sessionProperties.getProperty("psWebServerName"));
			p_pshr.setServerPort(sessionProperties.getProperty("defaultPort"));
		}
	   else {
			p_pshr = new CPSHttpRequest(request, m_bJRUN, (String[])sessionProperties.get("customHeaders"));
			p_pshr.setWebServerName(sessionProperties.getProperty("psWebServerName"));
			p_pshr.setServerPort(sessionProperties.getProperty("defaultPort"));
		}
		CPSHttpResponse p_pshres = new CPSHttpResponse(response);
		// Set up logout URL and HELP URL
		p_pshp.setLogoutUrl(sessionProperties.getProperty("servletFullLoc") + "?cmd=logout");
		p_pshp.setHelpUrl(sessionProperties.getProperty("helpURL"));
		p_pshp.setNoExitHelp(sessionProperties.getProperty("noExitHelp").equalsIgnoreCase("true"));
		p_pshp.setEnableNewWindow(sessionProperties.getProperty("enableNewWindow").equalsIgnoreCase("true"));
		p_pshp.setSSLRequired(sessionProperties.getProperty("sslrequiredPage").equalsIgnoreCase("true"));
		
		//******************URL REWRITING CHANGES******************//
		//**
		//** Set up cache directories.
		String relativeURL = sessionProperties.getProperty("relativeURL");
		String basePhysicalPath = sessionProperties.getProperty("basePhysicalPath");
		String baseFullPath = sessionProperties.getProperty("baseFullPath");
		String imagefilesys = sessionProperties.getProperty("imagefilesys");
		String imageURL = sessionProperties.getProperty("imageURL");
		String cssfilesys = sessionProperties.getProperty("cssfilesys");
		String cssURL = sessionProperties.getProperty("cssURL");
		String jsfilesys = sessionProperties.getProperty("jsfilesys");
		String jsURL = sessionProperties.getProperty("jsURL");
		
		String servletLocWCS   = "";
		String servletLocWCS1  = "";

		//**
		//** Create the location of the servlet.
		if(relativeURL.equalsIgnoreCase("true"))
		{
			// In relative mode the servlet location is built without a host, as "/servlets/cs"
			// followed by the current psHome string.
			servletLocWCS1 = "/servlets/cs" + currPsHome;
			servletLocWCS  = servletLocWCS1;
		}
		else
		{
			// In absolute mode the location is prefixed with baseFullPath, and servletLocWCS
			// appends currPsHome a second time.
			servletLocWCS1 = baseFullPath + "/servlets/cs" + currPsHome;
			servletLocWCS  = servletLocWCS1 + currPsHome;
		}
		
        
        //**
        //** Now set the contents directory.
		if(relativeURL.equalsIgnoreCase("true"))
		{
			// Physical directories are always basePhysicalPath plus the configured path; in
			// relative mode the image URL is prefixed with servletLocWCS1 and the CSS and script
			// URLs with servletLocWCS.
			p_pshp.setContentDir(basePhysicalPath + imagefilesys,
                            servletLocWCS1 + imageURL, 
                            basePhysicalPath + cssfilesys,
                            servletLocWCS  + cssURL,
                            basePhysicalPath + jsfilesys,
                            servletLocWCS  + jsURL,
                            relativeURL.equalsIgnoreCase("true"));
		}
		else
		{
			// In absolute mode all three content URLs are prefixed with baseFullPath directly.
			p_pshp.setContentDir(basePhysicalPath + imagefilesys,
                             baseFullPath     + imageURL, 
                             basePhysicalPath + cssfilesys,
                             baseFullPath     + cssURL,
                             basePhysicalPath + jsfilesys,
                             baseFullPath     + jsURL,
                             relativeURL.equalsIgnoreCase("true"));
		}



		// Set up max state Blob stored
		p_pshp.setMaxStateSaved(sessionProperties.getProperty("maxSavedState"));

		// Set Session Timeout values
		String strSessionTimeout = sessionProperties.getProperty("sessionTimeout");
		// The session timeout and warning display time are parsed as ints on the next line; a
		// missing or non-numeric value throws NumberFormatException, which is caught and
		// redirected by service.
		String strWarningDisplayTime = sessionProperties.getProperty("saveConfirmDisplayTime");

			p_pshp.setSessionTimeout(Integer.valueOf(strSessionTimeout).intValue(), Integer.valueOf(strWarningDisplayTime).intValue());

		p_pshp.setContentNames(sessionProperties.getProperty("expirePage_ContentName"), 
				sessionProperties.getProperty("startPageScript"),
				sessionProperties.getProperty("breadCrumbScript"));

		// Check if standalone window or running in Portal
		p_pshp.setHostInPSPortal(sessionProperties.getProperty("hostInPSPortal").equalsIgnoreCase("true"));
      // The cast matches the wrapper built above; options is parsed back from its decimal string,
      // and RunningInPortal must already be set by onLogin, or the unboxing throws.
      ICRequestInfo icRequest = p_pshp.SetRequestInfo(fromAttach ? (CPSHttpRequestFilter)p_pshr : (CPSHttpRequest)p_pshr, 
        p_pshres, urlLoc, sessionProperties.getProperty("browserType"), 
        sessionProperties.getProperty("browserVersion"), sessionProperties.getProperty("browserPlatform"), 
        Integer.valueOf(sessionProperties.getProperty("options")).intValue(), 
        PSAuthenticator.getAuthTokenDomain(sessionProperties),((Boolean)sessionProperties.get("RunningInPortal")).booleanValue());

		//Check if it is a resubmit Page
        byte[] HTMLResBin = CheckResubmit(request, sessionProperties, icRequest, p_pshp);
        // A non-null result means the request repeated the last saved state, and the stored page
        // bytes are written back without calling processRequest.
        if(HTMLResBin != null)  { // saved page returned for a resubmit

            String compressFlag = (String)sessionProperties.get("compressResponse");
            // Compressed output gets no Content-Length, because the compressed size is not known
            // in advance; uncompressed output sets it to the exact byte count.
            if (compressFlag != null && compressFlag.equals("true"))
               p_pshp.writeHtmlRespBin(psHttpUtil.getOutputStream(request, response, sessionProperties, request.getContentType()), HTMLResBin);
            else {
               response.setContentLength(HTMLResBin.length);
               p_pshp.writeHtmlRespBin(response.getOutputStream(), HTMLResBin);
            }
        } else {
      	        try {
                    JBResult jbResult = new JBResult();
                    // After processing, the page's saved state number is recorded so that
                    // CheckResubmit can recognize a later request that repeats it.
                    ICService icService = p_pshp.processRequest(icRequest,jbResult);
    		        String noCache = sessionProperties.getProperty("noCache");

					// Remember the saved page state number
					sessionProperties.setProperty("savedPageStateNum", String.valueOf(icService.getSavedPageStateNum()));

					// Set "no-cache"
		            if(!icService.isCachingHeaderSet() || (noCache != null && noCache.equalsIgnoreCase("true")))
			    		authenticator.setExpiration(sessionProperties, response);

					// An empty redirect URL means no redirect; otherwise the bridge's target
					// replaces any page output.
					if (icService.getRedirectURL().length() > 0)
			         response.sendRedirect(icService.getRedirectURL());
					else if (icService.getCharSet().equalsIgnoreCase("UTF-8")) {
						String compressFlag = (String)sessionProperties.get("compressResponse");
            HTMLResBin = icService.getHTMLResponseBin();
						OutputStream outputStream;
			if (compressFlag != null && compressFlag.equals("true"))
			    outputStream = psHttpUtil.getOutputStream(request, response, sessionProperties, icService.getContentType() ); 
						else
				outputStream = response.getOutputStream();
						// Content-Length is set only when the stream is not a
						// DeflaterOutputStream, so the header never disagrees with the compressed
						// body.
						if (!(outputStream instanceof DeflaterOutputStream))
						   response.setContentLength(HTMLResBin.length);
						p_pshp.writeHtmlRespBin(outputStream, HTMLResBin);
					} else
        	        response.getOutputStream().print(icService.getHTMLResponse());
			} catch (Exception ex) {
				// Rethrown so that service's catch blocks produce the error redirect or message.
				throw ex;
			}
		}
		// Remember the element number
        if (request.getParameter("ICElementNum") != null)
	   	   ElementNum = request.getParameter("ICElementNum");
        // The element number from the current request overrides the one passed in, and the result
        // is stored for later requests.
        sessionProperties.put("ICElementNum", ElementNum);
		// Set query string
		String qrselement = request.getQueryString();
		// The query string is remembered for every action except login requests.
		if(qrselement != null && qrselement.indexOf("cmd=login") == -1) sessionProperties.put("QueryString", qrselement);
		// After a self-service user maintenance page, pwdExpired is refreshed from the bridge, so
		// changing the password lifts the expired-password gate above.
		if (request.getParameter("PanelGroupName") != null && request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF")) {
			if (p_pshp.isPwdExpired()) sessionProperties.put("pwdExpired","true");
			else sessionProperties.put("pwdExpired","false");
		}
		//--------------- Single Sign On ---------------------
        // check to see if oprid and oprpswd are different from userid & pwd
        String userId = sessionProperties.getProperty("USERID");
		String disableSingleSignon = sessionProperties.getProperty("disableSingleSignon");
		try {
          // A NullPointerException here is swallowed; this covers a bridge session that has
          // already been disconnected.
          if(!userId.equals(p_pshp.getSession().getOprId())) {
            sessionProperties.put("USERID", p_pshp.getSession().getOprId());
            sessionProperties.put("PWD", p_pshp.getSession().getOprPswd());
			if (!disableSingleSignon.equalsIgnoreCase("true")) 
				authenticator.SetCookie(response, p_pshp.getAuthToken());
 		  }
		} catch (NullPointerException e) {  // When disconnect before

        }
		// disconnect=y marks the session as disconnected and hands cleanup to the authenticator
		// after the response is produced.
		if (request.getParameter("disconnect") != null && request.getParameter("disconnect").equalsIgnoreCase("y")) {
			sessionProperties.put("disconnect","true");
			authenticator.CleanUp(request, response, "");
		}
	}

	/**
	 * Performs attachment upload
	 * @param request Servlet request object
	 * @param p_resp Servlet response object
	 * @param queryString Query string from request
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request,HttpServletResponse p_resp, String queryString, String ElementNum) throws IOException, ServletException, Exception {
        // FileAttach parses the multipart body; from then on, parameters such as ICAction, cmd and
        // maxfilesize are read from it rather than from the request.
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		boolean failed = false;
	    FileAttach objFileAttach= new FileAttach(request, session, sessionProperties);
		
		String sICAction = objFileAttach.getParameter("ICAction");
		String savedcmd = objFileAttach.getParameter("cmd");
		
		String tmpfilesys = objFileAttach.getSaveDirectory();
		File tempfile = objFileAttach.getFileAttachment();
		String origfilename = null;
		Enumeration  files = objFileAttach.getFileNames();
		// Any listed upload field that has no filesystem name marks the upload as failed.
		while (files.hasMoreElements()) {
			String name = (String)files.nextElement();
			String filesystemName = objFileAttach.getFilesystemName(name);
			if (filesystemName == null) {
				// file was not received
				failed = true;
			}
		}
		origfilename = objFileAttach.getFilesystemName("#ICOrigFileName");
		//-----------------------------
		
		// Cancelled, not an attach command, or a file was not received:
		// clean up the temporary files and report the error
		if (sICAction.compareTo("#ICCancel") == 0 || (savedcmd.compareTo("attach") != 0) || failed) {
			// When the action is #ICCancel, the command is not "attach", or a file was missing,
			// the temporary file and its directory are deleted and onAction runs with return code
			// "2"; File.delete removes a directory only when it is empty.
			if (origfilename != null) {
				File file_rem = new File(tmpfilesys,origfilename);
				if (file_rem.exists()) {
					file_rem.delete();
				}
			}
			File dir_rem = new File(tmpfilesys);
			dir_rem.delete();
			this.onAction(authenticator, request, p_resp, queryString, ElementNum, true, "2", "", objFileAttach);
			return;
		}

		// Always true here, because the branch above has already returned for any other command.
		if(savedcmd.compareTo("attach") == 0) {
			//start block A
			String maxFileSize = objFileAttach.getParameter("maxfilesize");
			// maxfilesize is given in kilobytes, e.g. "100" allows 102400 bytes; zero or a
			// negative value disables the check, and a non-numeric value throws
			// NumberFormatException.
			if (maxFileSize!=null) {
				Integer maxSize = new Integer(maxFileSize);
				if (maxSize.intValue()>0) {
					maxSize = new Integer(maxSize.intValue() * 1024);
					Integer realSize = new Integer(objFileAttach.getFilesize());
					if (realSize.intValue() > maxSize.intValue()) {
						if (origfilename != null) {
							File file_rem = new File(tmpfilesys,origfilename);
							if (file_rem.exists()) {
								file_rem.delete();
							}
						}
						File dir_rem = new File(tmpfilesys);
						dir_rem.delete();
						// An oversized file is deleted together with its directory, and the action
						// is reported with return code "6".
						this.onAction(authenticator, request, p_resp, queryString, ElementNum, true, "6", "", objFileAttach);
						return;
					}
				}
			}
		
			origfilename = objFileAttach.getFilesystemName("#ICOrigFileName");
			int filesize = objFileAttach.getFilesize();
		   	// The filter wrapper lets the bridge read form fields from the parsed multipart data.
		   	CPSHttpRequest p_pshr = new CPSHttpRequestFilter(request, objFileAttach, m_bJRUN, (String[])sessionProperties.get("customHeaders"));
			if (sessionProperties != null) {
				p_pshr.setWebServerName(sessionProperties.getProperty("psWebServerName"));
				p_pshr.setServerPort(sessionProperties.getProperty("defaultPort"));
			}
			CPSHttpResponse p_pshres = new CPSHttpResponse(p_resp);
			String urlLoc = request.getRequestURI ();
			JBEntry p_pshp = null;
  			ICRequestInfo icRequest = null;


			// Without a bridge the expire page is shown, and the uploaded file is left in place.
			p_pshp = (JBEntry)sessionProperties.get("JBridge");
			if (p_pshp == null) {
	              psHttpUtil.readFile(sessionProperties,request,p_resp,sessionProperties.getProperty("expirePage"));
	  	      return;
			}
                  icRequest = p_pshp.SetRequestInfo(p_pshr, p_pshres, urlLoc, sessionProperties.getProperty("browserType"), 
                        sessionProperties.getProperty("browserVersion"), sessionProperties.getProperty("browserPlatform"), 
                        Integer.valueOf(sessionProperties.getProperty("options")).intValue(), 
                        PSAuthenticator.getAuthTokenDomain(sessionProperties), ((Boolean)sessionProperties.get("RunningInPortal")).booleanValue());
	
			// A successful upload passes return code "0" and the bridge's attachment directory to
			// onAction; a failure passes the text of the first error item as the return code.
			JBResult jbResult = p_pshp.fileUpload(tempfile,filesize,origfilename, tmpfilesys);
			if (jbResult.getSucceeded())
				this.onAction(authenticator, request, p_resp,queryString, ElementNum, true, "0", new String(p_pshp.getAttachDir()), objFileAttach);
			else {
                ErrorItem[] errItemAry = jbResult.getErrorItems();
                this.onAction(authenticator, request, p_resp, queryString, ElementNum,true, errItemAry[0].getText(), "",objFileAttach);
			}
			//------------------------------------
		}// end block A
    }

	/**
	 * Performs attachment view
	 * @param request Servlet request object
	 * @param p_resp Servlet response object
	 * @exception ServletException Unable to handle request 
	 * @exception IOException Unable to write client information
     */
    private void onViewAttach(PSHttpServletRequest request,HttpServletResponse p_resp) throws IOException, ServletException, Exception {
		// Fetches an attachment through the bridge into the directory given by the request's
		// translated path, then answers with an HTML page that redirects the browser to the file's
		// URL under baseFullPath.
		String localURL = "";
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry p_pshp = null;

		CPSHttpRequest p_pshr = null;
		String sdirname = request.getParameter("sdirname");
		String filename = null;
		// Without sdirname an error page is written using message "117" from PSHttpUtil.getError,
		// and no bridge call is made.
		if (sdirname == null) {
        	String strLoadError = new String(PSHttpUtil.getError(sessionProperties,session,"117"));
      	  p_resp.setContentType("text/html");
        	PrintWriter writer = p_resp.getWriter();
    	    writer.println("<HTML>");
	        writer.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
        	writer.println("<BODY>");
    	    writer.println("<H1>");
	        writer.println(strLoadError);
        	writer.println("</H1><BR>");
    	    writer.println("</BODY></HTML>");
            return;
		}
		filename = request.getParameter("userfile");


	    p_pshr = new CPSHttpRequest(request, m_bJRUN, (String[])sessionProperties.get("customHeaders"));
		if (sessionProperties != null) {
			p_pshr.setWebServerName(sessionProperties.getProperty("psWebServerName"));
			p_pshr.setServerPort(sessionProperties.getProperty("defaultPort"));
		}
		CPSHttpResponse p_pshres = new CPSHttpResponse(p_resp);
		String urlLoc = request.getRequestURI ();

		p_pshp = (JBEntry)sessionProperties.get("JBridge");
		if (p_pshp == null) {
   	    psHttpUtil.readFile(sessionProperties,request,p_resp,sessionProperties.getProperty("expirePage"));
            return;
		}

      // Request info is built the same way as in onAction, so the bridge sees the same browser,
      // options and portal settings.
      ICRequestInfo icRequest = p_pshp.SetRequestInfo(p_pshr, p_pshres, urlLoc, sessionProperties.getProperty("browserType"), 
           sessionProperties.getProperty("browserVersion"), sessionProperties.getProperty("browserPlatform"), 
           Integer.valueOf(sessionProperties.getProperty("options")).intValue(), 
           PSAuthenticator.getAuthTokenDomain(sessionProperties),((Boolean)sessionProperties.get("RunningInPortal")).booleanValue());
		
		// psHome is an instance field, so the first view request that has path info sets it for
		// every later request on this servlet.
		if (psHome == null) {
			if(request.getPathInfo() != null) 
		    	psHome = PSHttpUtil.getCurrpsHome(request);
		}
		
		String tmpfilesys = request.getPathTranslated();
      // A failed fileView writes each error text as its own line and stops; a null result is
      // treated as success.
      JBResult jbResult = p_pshp.fileView(icRequest, sdirname, filename, tmpfilesys);
		if(jbResult != null && jbResult.getSucceeded() == false){
			// Exception from JB
            ErrorItem[] errItemAry = jbResult.getErrorItems();
            int i;
			int len = errItemAry.length;
      	  p_resp.setContentType("text/html");
			for(i=0; i<len; i++){
            	p_resp.getOutputStream().println(errItemAry[i].getText());
			}
        	return;
		}
		
		// The file is expected under the translated path plus the bridge's attachment directory.
		String dirname = tmpfilesys + p_pshp.getAttachDir();
		File tmpfile = new File(dirname, filename);	

		// A missing file, or a name whose canonical path falls outside that directory (for example
		// "../other"), raises an IOException carrying message "116".
		if (tmpfile.exists() == false || !isInsideDirectory(new File(dirname), tmpfile)) {
        	String strLoadError = new String(PSHttpUtil.getError(sessionProperties,session,"116"));
			throw new IOException(strLoadError);
		}
		String bFullPath = sessionProperties.getProperty("baseFullPath");
		localURL = bFullPath + p_pshp.getAttachDir() + "/" + filename;
		localURL.trim();
        // Backslashes become forward slashes, so a Windows-style attachment directory still forms
        // a valid URL path.
        localURL = localURL.replace('\\','/');
		int idx = -1;
		// Each space is replaced with "%20" by copying the text between spaces, e.g. "/att/my
		// file.txt" becomes "/att/my%20file.txt"; the text after the last space is appended after
		// the loop.
		if ((idx = localURL.indexOf(' ')) != -1) {
			String tmpString = new String();
			int currIdx = 0;
			while (idx != -1) {
				tmpString = tmpString + localURL.substring(currIdx,idx) +	"%20";
				currIdx = idx+1;
				if (currIdx < localURL.length())
					idx = localURL.indexOf(' ',currIdx);
				else
					idx = -1;
			}
			tmpString = tmpString + localURL.substring(currIdx,localURL.length());
			localURL = tmpString;
		}
		
		// Entry "140" of the loaded text table is the message shown on the redirect page; a
		// missing table or missing entry leaves it empty.
		textProp = psHttpUtil.loadTextProp(sessionProperties,session);
		String strLoadError = new String("140");
		if (textProp != null)
			if (textProp.getProperty(strLoadError) != null)
      	    strLoadError = new String(textProp.getProperty(strLoadError));
			else
        		strLoadError = new String("");
		else
        	strLoadError = new String("");
        p_resp.setContentType("text/html");
        PrintWriter writer = p_resp.getWriter();
        writer.println("<HTML>");
		// A zero-second meta refresh sends the browser to the file's URL, which is escaped so
		// quotes and angle brackets cannot end the single-quoted attribute.
		writer.println("<META HTTP-EQUIV='REFRESH' ");
        writer.println("CONTENT='0;url=");
        // escape for the HTML attribute
        writer.println(localURL.replace("&", "&amp;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;"));
		writer.println("'");
		writer.println(">");
        writer.println("<HEAD></HEAD>");
        writer.println("<BODY>");
        writer.println("<H1>");
        writer.println(strLoadError);
        writer.println("</H1>");
        writer.println("<BR></BODY></HTML>");

		//Remove the original file.
	    FileRemover fRemove = new FileRemover(dirname, filename);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
     * stops a sibling such as "/a/bc/file" from matching the base "/a/b".
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) base = base + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Writes the header page, then the exit-help page when noExitHelp is "false", then the main
     * page, all into the same response; without a bridge only the expire page is written.
     */
    private void onMain(PSHttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry p_pshp = null;

		p_pshp = (JBEntry)sessionProperties.get("JBridge");
		if (p_pshp == null) {
             psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("expirePage"));
    	     return;
		}

        psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("headerPage"));
        if (sessionProperties.getProperty("noExitHelp").equalsIgnoreCase("false")) {
            // The help URL has its LANG_CD bind replaced with ENG and its CONTEXT_ID bind with
            // MAIN, and is stored as curHelpURL for the exit-help page to read.
            String HELPURL = p_pshp.replaceNamedBindString(sessionProperties.getProperty("helpURL"),"LANG_CD","ENG");
            HELPURL = p_pshp.replaceNamedBindString(HELPURL,"CONTEXT_ID","MAIN");
            sessionProperties.put("curHelpURL",HELPURL);
            psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("exitHelp_page"));
        }
        psHttpUtil.readFile(sessionProperties,request,response,sessionProperties.getProperty("main_page"));
        
    }

    /**
     * Returns true only after rendering the resubmit-error page itself. Without ICStateNum, for a
     * target frame of "empty", or when the requested state is still held, it resets
     * savedPageStateNum to "-1" and returns false.
     */
    private boolean IsResubmitErrorPage(PSHttpServletRequest request,HttpServletResponse response, ICRequestInfo ir_request, JBEntry p_pshp) throws IOException, ServletException, Exception {
        HttpSession session = request.getSession(false);
        Properties sessionProperties = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        String savedStateNum = sessionProperties.getProperty("savedPageStateNum");
        String ElementNum = request.getParameter("ICElementNum");
        String queryString = request.getQueryString();
        JBStatusBlock icStatusBlock = null;
        String targetFrame = null;

        String StateNum = request.getParameter("ICStateNum");
        if (StateNum == null) {
            // No ICStateNum in the request, so no saved state to check
            sessionProperties.setProperty("savedPageStateNum", "-1");
            return false;
        }

        icStatusBlock = p_pshp.getRequestedStatusBlock(ir_request);
        targetFrame = icStatusBlock.getTarget();

        if (targetFrame.equalsIgnoreCase("empty")) {	// Check if ps page
            sessionProperties.setProperty("savedPageStateNum", "-1");
            return false;
        }
        // A non-null blob means the requested state is still held by the bridge, so the request is
        // processed normally rather than treated as a resubmit.
        JBStateBlob stateBlob = icStatusBlock.getStateBlob(Integer.valueOf(StateNum));
        if (stateBlob != null) {
            // Make sure bookmark is not outdated
            sessionProperties.setProperty("savedPageStateNum", "-1");
            return false;
        }

        stateBlob = icStatusBlock.getCurrStateBlob();
        if (savedStateNum != null && savedStateNum.equalsIgnoreCase(StateNum)) {
            // The resume link is the current query plus element and current state numbers, e.g.
            // query "a=1", element "0" and state 7 give "a=1&ICElementNum=0&ICStateNum=7".
            sessionProperties.setProperty("resumeLink", queryString + "&ICElementNum=" + ElementNum + "&ICStateNum=" + stateBlob.getstateNum());
            psHttpUtil.readFile(sessionProperties, request, response, sessionProperties.getProperty("resubmiterror_page"));
            return true;
        }

        return false;
    }

    /**
     * Returns the bytes of the current saved page when the request's ICStateNum equals the last
     * recorded savedPageStateNum and the bridge has since moved to a different state. Example:
     * saved "3", request "3", current state 4 returns state 4's page; if the current state is
     * still 3, it returns null and the request is processed normally.
     */
    private byte[] CheckResubmit(PSHttpServletRequest request,Properties sessionProperties, ICRequestInfo ir_request, JBEntry p_pshp) {
        String savedStateNum = null;
        JBStateBlob stateBlob = null;

        // Check for ICStateNum
        String StateNum = request.getParameter("ICStateNum");
        if (StateNum == null) {
            // No ICStateNum in the request, so none to check
            sessionProperties.remove("savedPageStateNum");
            return null;
        }

	    // Check if resubmit page
	    savedStateNum = sessionProperties.getProperty("savedPageStateNum");
        if (savedStateNum != null && StateNum.equalsIgnoreCase(savedStateNum)) {
           JBStatusBlock sb = p_pshp.getRequestedStatusBlock(ir_request);
		   JBStateBlob sb2 = sb.getCurrStateBlob();

		   // ICStateNum must be numeric here; a non-numeric value throws NumberFormatException,
		   // which service turns into the error redirect.
		   if(sb2 != null && sb2.getstateNum() != Integer.valueOf(StateNum).intValue() )
		      	return sb2.getHTMLResponseBin();
        }
		return null;
    }
}

/*
 * Routes each HTTP request, by its cmd parameter, to a handler: login, start, user profile, main
 * page, attachment upload and view, or a general page action sent to a JBEntry back end.
 * Per-session settings live in a Properties object stored in the HttpSession under a name from
 * PSHttpUtil.getSessionPropName. onLogin and setConfiguration fill that object, and every handler
 * reads it. Multipart posts always go to onAttach before any cmd check. onAction is the main path:
 * it ensures a login, checks password expiry and psHome changes, configures the JBEntry from the
 * session, then either replays a saved page from CheckResubmit or calls processRequest and writes
 * the result, optionally compressed. Handlers that touch login state synchronize on the interned
 * session id.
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

/**
 * One instance serves all requests, so fields such as cmd, port, options, customHeaders and psHome
 * are shared by every request, while per-user state is kept in the session Properties.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {

	/**
	 * Values accepted for the cmd parameter, compared case-insensitively in service; APACHE and
	 * JRUN are also stored as webServerType by onLogin.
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
	 * Guards init so a repeated call returns at once; init is synchronized, so the check and the
	 * set happen together.
	 */
	private boolean init = false;

	private String appServer = null;
	private String expirePage = null;
	private String exceptionPage = null;
	/**
	 * headerPage, startPage, restartPage and the image, css and js fields are overwritten by
	 * setConfiguration at every login and copied into the session Properties, which is where the
	 * handlers read them.
	 */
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
	/**
	 * Filled from the semicolon-separated customHeaders config entry only when m_bJRUN is true,
	 * and passed to every request adapter; otherwise it keeps its earlier value, initially null.
	 */
	private String [] customHeaders = null;
	/**
	 * Holds the cmd parameter of the latest request; service writes it, and onLogin and the
	 * lastAccess update read it.
	 */
	private String cmd = "";
	/**
	 * Replaced in onViewAttach by the session's text properties, from which the entry under key
	 * "140" is shown.
	 */
	Properties textProp = new Properties();
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	/**
	 * Bit flags OR-ed into options by setConfiguration; each uses its own bit, so debug_flags=2
	 * plus debug_inlinejavascript=true gives 0x0002|0x0008 = 10.
	 */
	static final int HTMLOPT_SHOWLAYOUT = 0x0002;
	static final int HTMLOPT_INLINESTYLESHEET = 0x0004;
	static final int HTMLOPT_INLINEJAVASCRIPT = 0x0008;
	static final int HTMLOPT_TESTING = 0x0010;
	static final int HTMLOPT_DEBUGOVERLAP = 0x0020;
	static final int HTMLOPT_SHOWCONNECTINFO = 0x0040;
    static final int HTMLOPT_SAVEFILE = 0x0080;

	/**
	 * Built by setConfiguration and stored as a decimal string under "options", which onAction,
	 * onAttach and onViewAttach parse back with Integer.valueOf.
	 */
	private int options;
	/**
	 * Set to ":" plus the port when the request is not on port 80, e.g. ":8080"; it is only ever
	 * assigned, never reset to empty.
	 */
	private String port="";
	// JRun specific flag
	private boolean m_bJRUN = false;
    /**
     * Server info captured in init; onLogin passes it to authenticate and derives webServerType
     * from it.
     */
    private String serverinfo = "";

	/**
	 * Base name handed to PSHttpUtil.getSessionPropName to find the session attribute that holds
	 * the per-session Properties.
	 */
	public static final String SESSIONPROPS = "icSessionProp";

	/**
	 * When isReady, its SS_1 and SS_2 strings are wrapped around every HTML response written by
	 * onAction.
	 */
	private ScriptGenerator m_script =  new ScriptGenerator();

	/**
	* init()	initializes servlet
	*
	* Parameters:
	*	ServletConfig config
	*
	*/
	public synchronized void init(ServletConfig config) throws ServletException {
		if(init == true) {
			return;
		}
		init = true;

		super.init(config);

		ServletContext servletContext = config.getServletContext();
		if(config != null) {
		   // The lowercased server info decides m_bJRUN; the raw string is kept for onLogin.
		   m_bJRUN = servletContext.getServerInfo().toLowerCase().startsWith("jrun");
           serverinfo = servletContext.getServerInfo();
		}
	}

	/**
	* service(): dispatches the request to the handler selected by the cmd parameter
	*
	* Parameters:
	*	HttpServletRequest request
	*	HttpServletResponse response
	*
	* Returns:
	*
	* Throws:
	*	ServletException
	*	IOException
	*/

	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
		{
                
		// Wraps the request once; all handlers receive psRequest, and their getSession(false)
		// calls rely on the getSession(true) below having created a session.
		PSHttpServletRequest psRequest = new PSHttpServletRequest(request);
		String queryString;
		HttpSession session = psRequest.getSession(true);
		Properties sessionProp = null;
		String elementNum;
		iclientservlet servlet = this;
		// Attribute name for the session Properties; every handler recomputes the same name from
		// the request, so they all see this object.
		java.lang.String prop = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		boolean logoutInProcess = false;
		boolean singleThread = false;

		// retrieve properties object from the session
		sessionProp = (Properties)session.getValue(prop);

		// First request of a session: an empty Properties is stored so later steps can read and
		// write keys on it directly.
		if (sessionProp == null) {
			sessionProp = new Properties();
			session.putValue(prop, sessionProp);
		}

		if (session.isNew()){
			sessionProp.put("sessionId", session.getId());
		}

		// Authenticator built per request; setClientDN records the client DN into sessionProp
		// before any command runs.
		PSAuthenticator oAuth = new PSAuthenticator(true, prop);
		oAuth.setClientDN(psRequest, sessionProp);
			// call appropriate function
		try {
			  // Stored in the shared cmd field, which is read again after dispatch to decide
			  // whether to record lastAccess.
			  cmd = psRequest.getParameter("cmd");
			  elementNum = psRequest.getParameter("ICElementNum");
			  queryString = psRequest.getQueryString();

			  if (psRequest.getServerPort() != 80)
			      port = ":" + Integer.toString(psRequest.getServerPort());

			  String type = psRequest.getContentType();
			  // Multipart uploads skip the configuration check and the cmd dispatch, because
			  // onAttach reads cmd from the multipart data itself; the early return also skips the
			  // lastAccess update.
			  if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			      onAttach(oAuth, psRequest, response, queryString, elementNum);
				  return;
			  }

 			  // Configuration is loaded only when the authenticator reports the session is not
 			  // configured; later steps read keys such as servletFullLoc and defaultContentType
 			  // from sessionProp.
 			  if (! oAuth.isConfigured(sessionProp, psRequest))
				  oAuth.setConfiguration(psRequest, response);

			  // Single Thread Netscape
			  if (sessionProp.getProperty("browserType") != null &&
			      sessionProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE") &&
			      sessionProp.getProperty("singleThreadNS").equalsIgnoreCase("true")) {
			      // Single-thread mode: when browserType matches the literal checked here and
			      // singleThreadNS is true, the action path sleeps threadDelay milliseconds while
			      // still holding the session lock.
			      singleThread = true;
			  }

			  String contentType = sessionProp.getProperty("defaultContentType");
			  if (contentType != null) {
			      // The default content type is set early so handlers that only echo a file still
			      // send it with the request charset, e.g. text/html; charset=UTF-8.
			      response.setContentType(contentType + "; charset=" + psRequest.getCharset());
			  }

			  // Login, error, start, expire and logout requests get expiration headers from
			  // setExpiration before dispatch; other commands leave caching to their handlers.
			  if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd) ||
			      START.equalsIgnoreCase(cmd) || EXPIRE.equalsIgnoreCase(cmd) ||
			      LOGOUT.equalsIgnoreCase(cmd)) {
			      oAuth.setExpiration(sessionProp, response);
			  }

  			  // Any cmd not listed, including a missing one, falls through to onAction, the
  			  // page-processing path.
  			  if (LOGIN.equalsIgnoreCase(cmd))
			      onLogin(oAuth, psRequest, response, queryString, elementNum, false, true);
			  else if (LOGOUT.equalsIgnoreCase(cmd)) {
			      // serialize with other requests of this session
				  synchronized(session.getId().intern())
				  {
			      // Logout takes the same interned session-id lock as onAction, so it cannot run
			      // in the middle of a page request from the same session.
			      oAuth.onLogout(psRequest, response);
   			      }
  			  } else if (ERROR.equalsIgnoreCase(cmd))
			      oAuth.handleException(psRequest, response);
			  else if (START.equalsIgnoreCase(cmd))
			      onStart(oAuth, psRequest, response, queryString, elementNum);
			  else if (USERPROFILE.equalsIgnoreCase(cmd))
			      onUserProfile(oAuth, psRequest, response, queryString, elementNum);
			  else if (EXPIRE.equalsIgnoreCase(cmd))
			      oAuth.onExpire(psRequest, response);
			  else if (MAIN.equalsIgnoreCase(cmd))
			      onMain(psRequest, response);
			  else if (MENU.equalsIgnoreCase(cmd))
			      psHttpUtil.echoFile(sessionProp, psRequest, response, "menu_page");
			  else if (STATUS.equalsIgnoreCase(cmd))
			      psHttpUtil.echoFile(sessionProp, psRequest, response, "status.html");
			  else if (ATTACH.equalsIgnoreCase(cmd))
			      onAttach(oAuth, psRequest, response, queryString, elementNum);
			  else if (VIEWATTACH.equalsIgnoreCase(cmd))
			      onViewAttach(oAuth, psRequest, response);
			  else {
				  // intern() maps equal session ids to one String object, so all requests of one
				  // session serialize here while other sessions run in parallel.
				  synchronized(session.getId().intern())
				  {
			      onAction(oAuth, psRequest, response, queryString, elementNum, false, null, null, null);
				  if (singleThread) {
				      try {
				          // threadDelay must parse as an integer; a missing value makes
				          // Integer.valueOf throw, and the general catch below turns that into an
				          // error redirect.
				          Thread.sleep(Integer.valueOf(sessionProp.getProperty("threadDelay")).intValue());
				      }
				      catch (InterruptedException ie) {}
				  }
				  }
			     } /* endif */
			}
		catch (JoltException joltEx) {
		    // Jolt failures redirect to cmd=error on servletFullLoc, which dispatch sends to
		    // oAuth.handleException.
		    queryString = sessionProp.getProperty("servletFullLoc")
							    + "?cmd=error";
		    response.sendRedirect(queryString);
		    return;
		}
		catch (Exception ex) {
		    // If the failing request was itself cmd=error, the exception text is printed into the
		    // response instead of redirecting, which keeps the error page from redirecting to
		    // itself.
		    if (request != null && request.getQueryString() != null && request.getQueryString().indexOf("cmd=error") != -1) {
			ServletOutputStream out = response.getOutputStream();
			out.print("[" + new Date() + "] " + ex.toString());
		    }
		    else {
    			System.err.println("[" + new Date() + "] " +
							   ex.toString());
			    ex.printStackTrace();
    			queryString = sessionProp.getProperty("servletFullLoc")
								    + "?cmd=error";
			    response.sendRedirect(queryString);
		    }
		    return;
		}
		//
		// record the last access time of the session
		//
		try {
		    // lastAccess is stored only after a dispatch that did not throw, since both catch
		    // blocks return first.
		    queryString = psRequest.getQueryString();
			String tmScript = null;
			if(sessionProp != null)
				tmScript = sessionProp.getProperty("timeoutWarningScript");
			// A missing or empty timeoutWarningScript falls back to the marker TIMEOUTWARNING,
			// searched for in the query string.
			if(tmScript == null || tmScript.length() == 0)
				tmScript = "TIMEOUTWARNING";
			// On a time warning pop up, do not update last access time.
			if ((queryString == null || queryString.indexOf(tmScript) == -1) && (cmd == null || !cmd.equals(EXPIRE))) {
			    // The session's last accessed time in milliseconds is converted to a Date and kept
			    // under lastAccess.
			    java.util.Date date = new java.util.Date(session.getLastAccessedTime());
			    sessionProp.put("lastAccess", date);
			}
		}
		catch (Exception ex) {
			// A failure here is only logged, because the response has already been produced.
			System.err.println("skipping update of lastAccess, caught " + ex.toString() );
		}
	}

	/**
	* onLogin(): onLogin() processes user username and password
	*	information as well as process language code and lan value
	*
	* Parameters:
	*	PSHttpServlertRequest psRequest
	*	HttpServletResponse response
	*	String queryString
	*	String elementNum
	*	boolean forceLogin - whether to bypass Single Signon
	*	boolean promptUser - whether to prompt user with password screen
	* Returns:
	*	boolean return true if login is successful, false otherwise.
	* Throws:
	*	ServletException
	*	IOException
	*/
	private boolean onLogin(PSAuthenticator oAuth, PSHttpServletRequest psRequest, HttpServletResponse response, String queryString, String elementNum, boolean forceLogin, boolean promptUser)
		throws ServletException, IOException {
	    // sessionProp is fetched before authentication so the query string can be saved as
	    // AfterLoginQS when authentication fails.
	    HttpSession session = psRequest.getSession(false);
	    iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
	    Properties sessionProp = (Properties)session.getValue(sSessionProp);

	    // authenticate the user and set the JBridge object
	    if (! oAuth.authenticate(psRequest, response, serverinfo, forceLogin, promptUser)) {
		  // A failed authentication with no cmd stores the original query string as AfterLoginQS;
		  // the next successful login replays it instead of the start page.
		  if (session != null && queryString != null && sessionProp != null && cmd == null)
		      sessionProp.put("AfterLoginQS", queryString);
		  return false;
	    }

	    // blank out "used" if set by Singlesignon
	    sessionProp.put("used", "");
	    // Clears the query string that onAction saved before this login.
	    sessionProp.put("QueryString", "");

	    // refresh the session
	    session = psRequest.getSession(false);
	    // AfterLoginQS is used once: it becomes queryString and is blanked. A blank value then
	    // fails the length check below and leads to cmd=start.
	    String afterLoginQS = sessionProp.getProperty("AfterLoginQS");

	    if (afterLoginQS != null) {
		queryString = afterLoginQS;
		sessionProp.put("AfterLoginQS", "");
	    }

	    session = psRequest.getSession(false);

	    // in the rare case of a concurrent logout
	    if (session == null) {
		return false;
	    }

	    // Set which webServerType
		if (serverinfo.toLowerCase().startsWith("apachejserv")) {
	        sessionProp.put("webServerType", APACHE);
	    } else if (serverinfo.toLowerCase().startsWith("jrun")) {
	        sessionProp.put("webServerType", JRUN);
	    } else {
	        sessionProp.put("webServerType", serverinfo.toLowerCase());
	    }

	    // iClient is only logged in after authenticate
	    sessionProp.put("iclientloggedin","true");

	    // Copies page names, directories and option bits from the config Properties into
	    // sessionProp; it must run before the password checks and the start page read, which use
	    // those keys.
	    setConfiguration(psRequest, response);

		// check if pwd is expired
	    // No need to check password expiration somewhere else when running in Portal
	    if (! oAuth.runningInPortal(psRequest)) {
	        // Outside the portal, pwdExpired and pwdDaysLeft must be present, because they are
	        // dereferenced and parsed without null checks.
	        String passwordExpired = sessionProp.getProperty("passwordexpired_page");
		    String passwordWarning = sessionProp.getProperty("passwordwarning_page");

		    if (sessionProp.getProperty("pwdExpired").equalsIgnoreCase("true")) {
		      sessionProp.put("userprofilelink", sessionProp.getProperty("servletLoc") + "?cmd=userprofile");
		      psHttpUtil.readFile(sessionProp, psRequest, response, passwordExpired);
		      return false;
		    } else {
		      // Any positive day count, e.g. pwdDaysLeft=3, shows the warning page with
		      // userprofile and start links and ends the login flow by returning false; 0 or less
		      // continues.
		      int daysToExp = Integer.valueOf(sessionProp.getProperty("pwdDaysLeft")).intValue();
		      if (daysToExp > 0) {
		        sessionProp.put("userprofilelink", sessionProp.getProperty("servletLoc") + "?cmd=userprofile");
			    sessionProp.put("homelink", sessionProp.getProperty("servletLoc") + "?cmd=start");
		        psHttpUtil.readFile(sessionProp, psRequest, response, passwordWarning);
		        return false;
		      }
	    	}
	    }
	    String ret = sessionProp.getProperty("servletLoc") + "?";

	    // if the request URL has a userid and password, do an
	    // automatic login to the main page: else present the
	    // login screen.
	    // also, if there is no QueryString, redirect to startPage.

	    String qstring = queryString;
	    // Example: queryString "ICAction=X" becomes servletFullLoc + "?ICAction=X&sessionId=" +
	    // the session id. A null or empty query string, or one containing cmd=login, becomes
	    // servletFullLoc + "?cmd=start".
	    if (qstring != null) {
		if ((qstring.length() > 0) && (qstring.indexOf("cmd=login") == -1)) {
		    ret = qstring + "&sessionId=" + session.getId();
		}
		else
		    ret = "cmd=start";
	    }
	    else
		ret = "cmd=start";

	    ret =  sessionProp.getProperty("servletFullLoc") + "?" + ret;
	    // Signon is skipped when the query string has both userid= and pwd=, or when byPassSignOn
	    // is true. && binds tighter than ||, so byPassSignOn alone is enough, and it must not be
	    // null.
	    boolean showSignon = true;

	    // do we want to bypass the signon procedure?
	    if ((qstring != null) && (qstring.indexOf("userid=") != -1) &&
		(qstring.indexOf("pwd=") != -1) || sessionProp.getProperty("byPassSignOn").equalsIgnoreCase("true"))
		showSignon = false;

	    String contentType = sessionProp.getProperty("defaultContentType");

	    // With signon shown and HTML output, the browser is redirected to ret plus "&", and false
	    // tells callers to stop because the response is committed.
	    if (showSignon && (contentType == null || contentType.equalsIgnoreCase("text/html"))) {

		response.sendRedirect(ret + "&");

		return false;
	    }

	    // Reached only when signon is bypassed or the content type is not HTML. The start page is
	    // written for cmd=login or an empty query string, and true lets callers such as onAction
	    // continue with the request.
	    if (LOGIN.equalsIgnoreCase(psRequest.getParameter("cmd")) || (qstring == null) || (qstring.length() == 0)) {
		psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("startPage"));
	    }

	    return true;
	}

	/**
	* setConfiguration()	generates the configuration information
	*
	* Parameters:
	*	HttpServletRequest request
	*	HttpServletResponse response
	*
	* Returns:
	*
	* Throws:
	*
	*/
	private void setConfiguration(PSHttpServletRequest psRequest, HttpServletResponse response)
	    throws ServletException, IOException{

		// Reads the config Properties stored under "config"; without it nothing changes, and the
		// session keeps its earlier values.
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);
		String temp;
		String bsTemp;
		Properties config = (Properties)sessionProp.get("config");

		if (config == null) return;

		// Every setting follows one pattern: the config value or a default, trimmed, then stored
		// in sessionProp.
		headerPage = config.getProperty("header_page");
		if (headerPage == null)
			headerPage = "header.html";
		sessionProp.put("headerPage", headerPage.trim());

		startPage = config.getProperty("start_page");
		if (startPage == null)
			startPage = "start.html";
		sessionProp.put("startPage", startPage.trim());

		restartPage = config.getProperty("restart_page");
		if (restartPage == null)
			restartPage = "restart.html";
		sessionProp.put("restartPage", restartPage.trim());

		imagefilesys = config.getProperty("imagedirphys");
		if (imagefilesys == null)
			imagefilesys = "../cache/images";
		// Physical directories get '/' replaced by the platform separator, so on a backslash
		// platform ../cache/images becomes ..\cache\images; the web URLs keep '/'.
		imagefilesys = imagefilesys.replace('/',File.separatorChar);
		sessionProp.put("imagefilesys", imagefilesys.trim());

		imageURL = config.getProperty("imagedirweb");
		if (imageURL == null)
			imageURL = "../cache/images";
		sessionProp.put("imageURL", imageURL.trim());


		cssfilesys = config.getProperty("cssdirphys");
		if (cssfilesys == null)
			cssfilesys = "../cache/CSS";
		cssfilesys = cssfilesys.replace('/',File.separatorChar);
		sessionProp.put("cssfilesys", cssfilesys.trim());

		cssURL = config.getProperty("cssdirweb");
		if (cssURL == null)
			cssURL = "../cache/css";
		sessionProp.put("cssURL", cssURL.trim());

		jsfilesys = config.getProperty("jsdirphys");
		if (jsfilesys == null)
			jsfilesys = "../cache/js";
		jsfilesys = jsfilesys.replace('/',File.separatorChar);
		sessionProp.put("jsfilesys", jsfilesys.trim());

		jsURL = config.getProperty("jsdirweb");
		if (jsURL == null)
			jsURL = "../cache/js";
		sessionProp.put("jsURL", jsURL.trim());

		// relativeURL is stored untrimmed; onAction compares it with equalsIgnoreCase("true"), so
		// surrounding spaces make it count as false.
		bsTemp = config.getProperty("relativeURL");
		if (bsTemp == null)
			bsTemp = "false";
		sessionProp.put("relativeURL", bsTemp);

		// options is rebuilt from zero: debug_flags gives the base value, and non-numeric text
		// gives 0. Each debug setting that is true then ORs in its bit, e.g. debug_flags=16 with
		// debug_overlap=true gives 16|32 = 48.
		options = 0;
		temp = config.getProperty("debug_flags");
		if (temp != null) {
		    try {
			options = Integer.parseInt(temp);
		    }
		    catch (NumberFormatException e) {
			options = 0;
		    }
		}

		temp = config.getProperty("debug_showlayout");
		if (temp != null && temp.equalsIgnoreCase("true")) {
			options |= HTMLOPT_SHOWLAYOUT;
		}
		temp = config.getProperty("debug_inlinestylesheet");
		if (temp != null && temp.equalsIgnoreCase("true")) {
			options |= HTMLOPT_INLINESTYLESHEET;
		}
		temp = config.getProperty("debug_inlinejavascript");
		if (temp != null && temp.equalsIgnoreCase("true"))
			options |= HTMLOPT_INLINEJAVASCRIPT;

		temp = config.getProperty("testing");
		if (temp != null && temp.equalsIgnoreCase("true"))
			options |= HTMLOPT_TESTING;

		temp = config.getProperty("debug_overlap");
		if (temp != null && temp.equalsIgnoreCase("true"))
			options |= HTMLOPT_DEBUGOVERLAP;

		temp = config.getProperty("connectionInformation");
		if (temp != null && temp.equalsIgnoreCase("true"))
			options |= HTMLOPT_SHOWCONNECTINFO;

        temp = config.getProperty("debug_savefile");
		if (temp != null && temp.equalsIgnoreCase("true"))
		    options |= HTMLOPT_SAVEFILE;

		sessionProp.put("options", String.valueOf(options).trim());

		// maxSavedState defaults to "5" and is passed to JBEntry.setMaxStateSaved as a string in
		// onAction.
		if(config.getProperty("maxSavedState") != null)
			sessionProp.put("maxSavedState", config.getProperty("maxSavedState").trim());
		else
			sessionProp.put("maxSavedState", "5");

		// The config key noProcessingWait feeds the session key noExitHelp, which onAction and
		// onMain read.
		if(config.getProperty("noProcessingWait") != null)
			sessionProp.put("noExitHelp", config.getProperty("noProcessingWait").trim());
		else
			sessionProp.put("noExitHelp", "false");

		// compressResponse=true makes onAction write through psHttpUtil.getOutputStream instead of
		// the plain response stream.
		if(config.getProperty("compressResponse") != null)
			sessionProp.put("compressResponse", config.getProperty("compressResponse").trim());
		else
			sessionProp.put("compressResponse", "false");

		if(config.getProperty("exitHelp_page") != null)
			sessionProp.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
		else
			sessionProp.put("exitHelp_page", "exithelp.html");

		if(config.getProperty("main_page") != null)
			sessionProp.put("main_page", config.getProperty("main_page").trim());
		else
			sessionProp.put("main_page", "main.html");

		if(config.getProperty("menu_page") != null)
			sessionProp.put("menu_page", config.getProperty("menu_page").trim());
		else
			sessionProp.put("menu_page", "menu.html");

		if(config.getProperty("expirePage_ContentName") != null)
			sessionProp.put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
		else
			sessionProp.put("expirePage_ContentName", "");

		if(config.getProperty("startPageScript") != null)
			sessionProp.put("startPageScript", config.getProperty("startPageScript").trim());
		else
			sessionProp.put("startPageScript", "");

		// Parsed only when m_bJRUN is true: "A;B" yields {"A","B"}. countTokens sizes the array
		// exactly, so the loop fills every slot.
		if(config.getProperty("customHeaders") != null && m_bJRUN) {
		    // Only for JRUN
		    String custHeaderStr = config.getProperty("customHeaders");
		    StringTokenizer l_tokens = new StringTokenizer( custHeaderStr, ";" );
		    customHeaders = new String[l_tokens.countTokens()];
		    int i = 0;
		    String myToken;
		    while (l_tokens.hasMoreTokens()) {
			myToken = l_tokens.nextToken();
			customHeaders[i++] = myToken;
		    }
		}
	}

	/**
	 * Disconnects the back-end JBEntry and drops the session Properties; onAction calls it when
	 * the request's psHome differs from the session's psHome.
	 */
	private void clearSession(PSHttpServletRequest psRequest, HttpServletResponse response)
	    throws ServletException, IOException{

		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		if (session == null || session.isNew()) {
		    String errPage = psHome + "/" + logoutPage;
		    response.sendRedirect(errPage);
		} else {
		    // disconnect from tuxedo
		    JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");
			// The JBEntry is disconnected and removed before the whole Properties attribute is
			// dropped, so the next lookup under that name finds nothing.
			if (jbEntry != null) {
			    jbEntry.disconnect();
			    sessionProp.remove("JBridge");
			}
		    session.removeValue(sSessionProp);
		}
	}

	/**
	* onStart()	handles user onStart action
	*
	* Parameters: none
	*
	* Returns:
	*
	* Throws:
	*
	*/
	private void onStart(PSAuthenticator oAuth, PSHttpServletRequest psRequest,
			HttpServletResponse response, String queryString, String elementNum)
		throws ServletException, IOException {

		// Start flow: without a JBEntry the expire page is shown, and an expired session goes to
		// onExpire. A new or not-yet-logged-in session is logged in with forceLogin true and
		// promptUser false before the start page is read.
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);
		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

		if (jbEntry == null) {
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("expirePage"));
			return;
		}

		// check if expired
		if (oAuth.isSessionExpired(sessionProp, session)) {
		    oAuth.onExpire(psRequest, response);
		    return;
		}

		// Login runs under the session lock, so two parallel start requests of one session cannot
		// both run it.
		synchronized(session.getId().intern()) {
		    if (session.isNew() || sessionProp.getProperty("iclientloggedin") == null) {

			// turn off language for login prompt
			sessionProp.put("lan","");
			sessionProp.put("lanDir","");

			if (!onLogin(oAuth, psRequest, response, queryString, elementNum, true, false))
			    return;
		    }
		}
		// The start page name comes from setConfiguration and defaults to start.html.
		psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("startPage"));

	}

	/**
	* onUserProfile()	handles user change password action
	*
	* Parameters: none
	*
	* Returns:
	*
	* Throws:
	*
	*/
	private void onUserProfile(PSAuthenticator oAuth, PSHttpServletRequest psRequest, HttpServletResponse response, String queryString, String elementNum)
		throws ServletException, IOException {

		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		// expire_page and userprofile_page are keys that setConfiguration never writes; onStart
		// and onMain read expirePage instead.
		String expirePage = sessionProp.getProperty("expire_page");
		String profilePage = sessionProp.getProperty("userprofile_page");
		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

		if (jbEntry == null) {
			psHttpUtil.readFile(sessionProp, psRequest, response, expirePage);
			return;
		}

		// Same login guard as onStart, but no expiry check comes first here.
		synchronized(session.getId().intern()) {
		    if (session.isNew() || sessionProp.getProperty("iclientloggedin") == null) {

			// turn off language for login prompt
			sessionProp.put("lan","");
			sessionProp.put("lanDir","");

			if (!onLogin(oAuth, psRequest, response, queryString, elementNum, true, false))
			    return;
		    }
		}
		psHttpUtil.readFile(sessionProp, psRequest, response, profilePage);
	}

	/**
	* onAction(): onAction() processes cookie data as well as
	*	Jolt communication and request
	*
	* Parameters:
	*	PSHttpServletRequest psRequest	psRequest to be processed
	*	HttpServletResponse response	response sent back
	*	String queryString	 			url for signon error page
	*
	* Returns:
	*
	* Throws:
	*	Exception
	*	ServletException
	*	IOException
	*/
	private void onAction(PSAuthenticator oAuth, PSHttpServletRequest psRequest, HttpServletResponse response, String queryString, String elementNum, boolean bAttach, String sREturnCode, String sAttachDir, FileAttach psAttach)
		throws Exception, ServletException, IOException {

		String cookieData = "";

		// A local that shadows the urlLoc field; it is passed to SetRequestInfo.
		String urlLoc = psRequest.getRequestURI();

		// for attachments
		CPSHttpRequestFilter filterAdapter = null;
		CPSHttpRequest adapter = null;

		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		// check if expired
		if (oAuth.isSessionExpired(sessionProp, session) && !session.isNew()) {
		    oAuth.onExpire(psRequest, response);
		    return;
		}
		JBEntry jbEntry = null;
		// Inside the session lock, a login is forced when the session is new, not marked
		// iclientloggedin, or lacks a JBEntry. The JBEntry is read again afterwards because
		// authentication stores it in sessionProp.
		synchronized(session.getId().intern()) {
		    if (session.isNew() || sessionProp.getProperty("iclientloggedin") == null) {

			// turn off language for login prompt
			sessionProp.put("lan","");
			sessionProp.put("lanDir","");

			if (!onLogin(oAuth, psRequest, response, queryString, elementNum, true, false))
			    return;
		    }
			jbEntry = (JBEntry)sessionProp.get("JBridge");
			if (jbEntry == null) {
			    if (! onLogin(oAuth, psRequest, response, queryString, elementNum, true, false))
			        return;
			    jbEntry = (JBEntry)sessionProp.get("JBridge");
			}
		}

		String passwordExpired = sessionProp.getProperty("passwordexpired_page");

		// PanelGroupName and ICScriptProgramName default to empty, so the equalsIgnoreCase checks
		// below never see null.
		String sPGname = psRequest.getParameter("PanelGroupName");
		if (sPGname == null)
		    sPGname = "";
		String sSPName = psRequest.getParameter("ICScriptProgramName");
		if (sSPName == null)
		    sSPName = "";

		// An expired password blocks every request outside the portal except the USERMAINT_SELF
		// page group and the named menu header IScript. The expired page is sent with expiration
		// and no-cache headers.
		if (sessionProp.getProperty("pwdExpired").equalsIgnoreCase("true") &&
		   (! oAuth.runningInPortal(psRequest)) && (! sPGname.equalsIgnoreCase("USERMAINT_SELF")) &&
		   (! sSPName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))) {
		      oAuth.setExpiration(sessionProp, response);
		      oAuth.setExpirationNoCache(sessionProp, response);
		      psHttpUtil.readFile(sessionProp, psRequest, response, passwordExpired);
		      return;
		}

		// A missing ICElementNum becomes "0", which is stored as ICElementNum at the end of this
		// method.
		if (elementNum == null)
		    elementNum = "0";

		String psHomeInSession = null;
		String psHomeInRequest = null;

		// get psHome from session
		boolean isCurrPsHome = false;
		// isCurrPsHome is true when psHome is a parameter; for uploads it is read through psAttach
		// rather than psRequest.
		if (bAttach) {
	    	    if (psAttach.getParameter("psHome") != null)
			isCurrPsHome = true;
		} else if (psRequest.getParameter("psHome") != null) {
		    isCurrPsHome = true;
		}

        if (isCurrPsHome) {
		    psHomeInSession = sessionProp.getProperty("psHome");
		    if (bAttach)
		    	    psHomeInRequest = psAttach.getParameter("psHome");
		    else
		    	    psHomeInRequest = psRequest.getParameter("psHome");
		}

		// otherwise take psHome from the path info
		if (psHomeInSession == null || psHomeInRequest == null) {
		    // Without a psHome parameter the request value comes from the path info via
		    // PSHttpUtil.getCurrpsHome. With neither, both stay null and no comparison is made.
		    if (psRequest.getPathInfo() != null) {
			psHomeInSession = sessionProp.getProperty("psHome");
			psHomeInRequest = PSHttpUtil.getCurrpsHome(psRequest);
		    }
		}

		// A psHome that differs from the session's (ignoring case) drops the session state and
		// logs in again. sessionProp and jbEntry are then reloaded because clearSession removed
		// the old Properties.
		if (psHomeInSession != null && psHomeInRequest != null && (! psHomeInRequest.equalsIgnoreCase(psHomeInSession))) {
		    clearSession(psRequest, response);
			// need to re-login
			if (! onLogin(oAuth, psRequest, response, queryString, elementNum, true, false))
			    return;
			sessionProp = (Properties)psRequest.getSession(false).getValue(sSessionProp);
			jbEntry = (JBEntry)sessionProp.get("JBridge");
		}

		// instantiate an instance of CPSHttpRequest
		if (bAttach) {
		    // Uploads use the filter adapter carrying the return code and attach directory from
		    // onAttach; other requests use a plain CPSHttpRequest. Both take the web server name
		    // and port from the session.
		    filterAdapter = new CPSHttpRequestFilter(psRequest, (FileAttach)psAttach, m_bJRUN, customHeaders);
		    filterAdapter.setReturnCode(sREturnCode);
		    filterAdapter.setAttachDir(sAttachDir);
		    filterAdapter.setWebServerName(sessionProp.getProperty("psWebServerName"));
		    filterAdapter.setServerPort(sessionProp.getProperty("defaultPort"));
		}
		else {
		    adapter = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
		    adapter.setWebServerName(sessionProp.getProperty("psWebServerName"));
		    adapter.setServerPort(sessionProp.getProperty("defaultPort"));
		}

		CPSHttpResponse psResponse = new CPSHttpResponse(response);
		String rawResp = "";


		// save state of disable help
		jbEntry.setLogoutUrl(sessionProp.getProperty("servletFullLoc") + "?cmd=" + LOGOUT);
		// The logout and help URLs are pushed into the JBEntry before each request.
		jbEntry.setHelpUrl(sessionProp.getProperty("helpURL"));

		String sNoHelp = sessionProp.getProperty("noExitHelp");
		jbEntry.setNoExitHelp(sNoHelp.equalsIgnoreCase("true") ? true : false);

		// noExitHelp, enableNewWindow, sslrequiredPage and hostInPSPortal are dereferenced without
		// null checks, so they must be present; any value other than true (ignoring case) turns
		// the option off.
		String enableNewWin = sessionProp.getProperty("enableNewWindow");
        jbEntry.setEnableNewWindow(enableNewWin.equalsIgnoreCase("true")?true:false);

        String sSSLReq = sessionProp.getProperty("sslrequiredPage");
        jbEntry.setSSLRequired(sSSLReq.equalsIgnoreCase("true")? true:false);

        String relativeURL = sessionProp.getProperty("relativeURL");
        String basePhysicalPath = sessionProp.getProperty("basePhysicalPath");
        String baseFullPath = sessionProp.getProperty("baseFullPath");

        String imageFileSys = sessionProp.getProperty("imagefilesys");
        String imageUrl     = sessionProp.getProperty("imageURL");

        String cssFileSys = sessionProp.getProperty("cssfilesys");
        String cssUrl     = sessionProp.getProperty("cssURL");
		String jsFileSys = sessionProp.getProperty("jsfilesys");
		String jsUrl = sessionProp.getProperty("jsURL");
		String rootURL = "";



        // In relative mode rootURL is /servlets/cs followed by psHomeInRequest.
        if (relativeURL.equalsIgnoreCase("true")) {
              rootURL = "/servlets/cs";
              rootURL += psHomeInRequest;
        }
        else {
	      rootURL = baseFullPath + "/servlets/cs" + psHomeInRequest;
	      rootURL += psHomeInRequest;
	}
		// Physical paths are always basePhysicalPath plus the configured directory; web paths
		// start with rootURL in relative mode and with baseFullPath otherwise.
		if (relativeURL.equalsIgnoreCase("true")) {

			jbEntry.setContentDir(basePhysicalPath + imageFileSys, rootURL + imageUrl,
				      		  basePhysicalPath+cssFileSys, rootURL + cssUrl,
						  basePhysicalPath + jsFileSys,rootURL+jsUrl, relativeURL.equalsIgnoreCase("true"));
		}
		else {
			jbEntry.setContentDir(basePhysicalPath + imageFileSys, baseFullPath + imageUrl,
					      basePhysicalPath + cssFileSys, baseFullPath + cssUrl,
					      basePhysicalPath + jsFileSys,baseFullPath+jsUrl, relativeURL.equalsIgnoreCase("true"));
		}

		String maxStateSaved = sessionProp.getProperty("maxSavedState");
		jbEntry.setMaxStateSaved(maxStateSaved);

		// sessionTimeout and saveConfirmDisplayTime must be integer strings; Integer.valueOf
		// throws NumberFormatException on null or text, and service turns that into an error
		// redirect.
		String sessionTimeout = sessionProp.getProperty("sessionTimeout");
		String saveConfirmTime = sessionProp.getProperty("saveConfirmDisplayTime");
		jbEntry.setSessionTimeout(Integer.valueOf(sessionTimeout),Integer.valueOf(saveConfirmTime));
		String scriptExpirePage = sessionProp.getProperty("expirePage_ContentName");
		String scriptStartPage = sessionProp.getProperty("startPageScript");
		String scriptBreadCrumb = sessionProp.getProperty("breadCrumbScript");
		jbEntry.setContentNames(scriptExpirePage, scriptStartPage, scriptBreadCrumb);
		String hostInPSPortalProp = sessionProp.getProperty("hostInPSPortal");
        jbEntry.setHostInPSPortal(hostInPSPortalProp.equalsIgnoreCase("true") ? true : false);

		//Start Resubmit

	    ICRequestInfo reqInfo = jbEntry.SetRequestInfo((bAttach ? (CPSHttpRequest)filterAdapter : (CPSHttpRequest)adapter),
						       (CPSHttpResponse)psResponse,
						       urlLoc,
						       sessionProp.getProperty("browserType"),
						       sessionProp.getProperty("browserVersion"),
						       sessionProp.getProperty("browserPlatform"),
						       Integer.valueOf(sessionProp.getProperty("options")).intValue(),
                               PSAuthenticator.getAuthTokenDomain(sessionProp),
                               oAuth.runningInPortal(psRequest));
		// CheckResubmit returns the saved HTML of the current state when ICStateNum equals
		// savedPageStateNum and differs from the current state number; that page is then written
		// again and processRequest is skipped. A null result sends the request to the back end.
		byte [] respBin = CheckResubmit(psRequest, sessionProp, reqInfo, jbEntry);
      if (respBin != null)  {
			// When the script generator is ready the page is wrapped between SS_1 and SS_2; the
			// String round trip uses the platform default charset.
			if(m_script.isReady()) {
				String startTag = m_script.getScriptStr(ScriptGenerator.SS_1);
				String endTag = m_script.getScriptStr(ScriptGenerator.SS_2);

				String tmpStr = new String(respBin);
				tmpStr = new String(startTag + tmpStr + endTag);
				respBin = tmpStr.getBytes();
			}
			// When PSConverter.IsValidUTF8 rejects the request charset, the bytes are converted
			// from UTF-8 with the request's converter. A failed conversion is printed and the
			// original bytes are sent.
			if ( ! PSConverter.IsValidUTF8(psRequest.getCharset())) {
		    try {
				respBin = psRequest.getConverter().fromUTF8Bytes(respBin);
			} catch (Exception e) {
				e.printStackTrace();
			}
                    }

			String contentType = sessionProp.getProperty("defaultContentType");
			if (contentType == null) {
			    contentType = "text/html";
			}
			response.setContentType(contentType + "; charset=" + psRequest.getCharset());
			OutputStream out = null;
			// The compressed branch does not set Content-Length, because the compressed byte count
			// differs from respBin.length; the plain branch sets it.
			String zipFile = (String)sessionProp.get("compressResponse");
		if (zipFile != null && zipFile.equals("true")) {
			out = psHttpUtil.getOutputStream(psRequest, response, sessionProp, psRequest.getContentType());
			jbEntry.writeHtmlRespBin(out,respBin);
		} else {
			response.setContentLength(respBin.length);
			out = response.getOutputStream();
			jbEntry.writeHtmlRespBin(out, respBin);
		}
		} else {

          JBResult jbResult = new  JBResult(); // this result throws away result
		ICService icService = jbEntry.processRequest(reqInfo, jbResult);

		String noCaching = sessionProp.getProperty("noCache");
		// The savedPageStateNum recorded here is what CheckResubmit compares the next ICStateNum
		// against.
		sessionProp.setProperty("savedPageStateNum", String.valueOf(icService.getSavedPageStateNum()));
				// Expiration headers are added when the service set no caching header or noCache
				// is true.
				if (!icService.isCachingHeaderSet() || (noCaching!= null && noCaching.equalsIgnoreCase("true")))
					oAuth.setExpiration(sessionProp, response);
				// A non-empty redirect URL from the service replaces any page output.
				if (icService.getRedirectURL().length() > 0)
						response.sendRedirect(icService.getRedirectURL());
				else {

			// The content type falls back from the service's type to defaultContentType, then to
			// text/html.
			String contentType = icService.getContentType();
			String servercontentType = sessionProp.getProperty("defaultContentType");

			if (contentType == null)
				contentType = servercontentType;
			if (contentType == null)
				contentType = "text/html";

			// Byte path, used when the service charset passes IsValidUTF8. Conversion happens only
			// for a non-UTF-8 request charset and a content type starting with defaultContentType.
			// Example: service type text/html, default text/html and request charset ISO-8859-1
			// give text/html; charset=ISO-8859-1.
			if ( PSConverter.IsValidUTF8(icService.getCharSet())) {
				respBin = icService.getHTMLResponseBin();
				if (m_script.isReady()) {
					String startTag = m_script.getScriptStr(ScriptGenerator.SS_1);
					String endTag = m_script.getScriptStr(ScriptGenerator.SS_2);

					String tmpStr = new String(respBin);
					tmpStr = new String(startTag + tmpStr + endTag);
					respBin = tmpStr.getBytes();
				}
				if (! PSConverter.IsValidUTF8(psRequest.getCharset()) &&
				    servercontentType != null && contentType.toLowerCase().startsWith(servercontentType)) {
					try {
						respBin = psRequest.getConverter().fromUTF8Bytes(respBin);
						contentType = contentType + "; charset=" + psRequest.getCharset();
					} catch (Exception e) {
						e.printStackTrace();
						contentType = contentType + "; charset=" + icService.getCharSet();
					}
				}
				else
					contentType = contentType + "; charset=" + icService.getCharSet();

				response.setContentType(contentType);
					OutputStream out = null;
				String zipFile = (String)sessionProp.get("compressResponse");
			if (zipFile != null && zipFile.equals("true")) {
				out = psHttpUtil.getOutputStream(psRequest, response, sessionProp, icService.getContentType());
	    	    		} else {
					out = response.getOutputStream();
				}
	    		// Content-Length is set only when the stream is not a DeflaterOutputStream,
	    		// because compression changes the length.
	    		if (! (out instanceof DeflaterOutputStream))
			    response.setContentLength(respBin.length);
				jbEntry.writeHtmlRespBin(out, respBin);
			} else {
		    // Other charsets use the string response and the servlet writer; setContentType runs
		    // before getWriter, so the writer encodes with the service charset.
		    String tmpStr = icService.getHTMLResponse();
			if (m_script.isReady()) {
					String startTag = m_script.getScriptStr(ScriptGenerator.SS_1);
					String endTag = m_script.getScriptStr(ScriptGenerator.SS_2);

					tmpStr = new String(startTag + tmpStr + endTag);
				}
				response.setContentType(contentType + "; charset=" + icService.getCharSet());
				response.getWriter().print(tmpStr);

			}
		}
	    } /* END CHECK RESUBMIT */

		 // The stored element number is the request's ICElementNum when present, otherwise the
		 // default from above.
		 if (psRequest.getParameter("ICElementNum") != null) {
		    elementNum = psRequest.getParameter("ICElementNum");
		}

		sessionProp.put("ICElementNum", elementNum);

		// save the last query string
		String getRequest = psRequest.getQueryString();
		// Every query string except a login one is saved as QueryString; onLogin clears it at the
		// next login.
		if (getRequest != null) {
		    if (getRequest.indexOf("cmd=" + LOGIN) == -1) {
			sessionProp.put("QueryString", getRequest);
		    }
		}

		if (psRequest.getParameter("PanelGroupName") != null)
		    if (psRequest.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
			    if (jbEntry.isPwdExpired())
				sessionProp.put("pwdExpired", "true");
			else
				sessionProp.put("pwdExpired", "false");

		// When the back-end session's operator id differs from USERID, the new id and password are
		// copied into sessionProp. Unless disableSingleSignon is true, a fresh auth token cookie
		// is also set.
		String username = sessionProp.getProperty("USERID");
		String disableSSO = sessionProp.getProperty("disableSingleSignon");
		try {

		    if (!username.equals(jbEntry.getSession().getOprId())) {
			sessionProp.put("USERID", jbEntry.getSession().getOprId());
			sessionProp.put("PWD", jbEntry.getSession().getOprPswd());

			if (!disableSSO.equalsIgnoreCase("true"))
			    oAuth.SetCookie(response, jbEntry.getAuthToken());
		    }
		} catch (NullPointerException ne) {   // the session or the stored values may be missing

		}

		// disconnect=y (ignoring case) marks the session and runs oAuth.CleanUp after the page has
		// been written.
		if (psRequest.getParameter("disconnect")!= null && psRequest.getParameter("disconnect").equalsIgnoreCase("y") ) {
		    sessionProp.put("disconnect", "true");

		    oAuth.CleanUp(psRequest, response,"");
		}

	}

	/**
	* onAttach()	processes an uploaded file attachment
	*
	* Parameters:
	*	PSHttpServletRequest psRequest
	*	HttpServletResponse response
	*	String queryString
	*	String elementNum
	* Returns:
	*
	* Throws:
	*	Exception
	*	ServletException
	*	IOException
	*/
	private void onAttach(PSAuthenticator oAuth, PSHttpServletRequest psRequest, HttpServletResponse response, String queryString, String elementNum)
		throws Exception, ServletException, IOException {


		// Upload flow: cancel, a wrong cmd, a missing saved file or an oversize file deletes what
		// was saved. Otherwise the file goes to jbEntry.fileUpload. Every path ends in onAction
		// with bAttach true and a return code, so the page is drawn again.
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		// Parameters are read from psAttach, not psRequest, because they come in the multipart
		// body.
		FileAttach psAttach = new FileAttach(psRequest, session, sessionProp);
		String action = psAttach.getParameter("ICAction");
		// A local cmd that shadows the field of the same name.
		String cmd = psAttach.getParameter("cmd");

		Enumeration e = psAttach.getFileNames();

		File uploadFile = psAttach.getFileAttachment();

		String currDir = psAttach.getSaveDirectory();

		boolean isException = false;

		// Any uploaded field whose getFilesystemName is null marks the upload as failed.
		while (e.hasMoreElements()) {
		    String filenameStr = (String) e.nextElement();

		    String type = psAttach.getFilesystemName(filenameStr);
		    if (type == null)
			isException = true;
		}


		// The saved file under the #ICOrigFileName field is the one deleted on the reject paths
		// and passed to fileUpload.
		String filenameStr1 = psAttach.getFilesystemName("#ICOrigFileName");

		// for cancel- delete attachment

		if (action.compareTo("#ICCancel") == 0 ||
		    cmd.compareTo(ATTACH) != 0 ||
		    isException) {

		    // Reject path with return code "2": the saved file, if present, and then the save
		    // directory are deleted. File.delete removes a directory only when it is empty.
		    if (filenameStr1 != null) {
			File file1 = new File(currDir, filenameStr1);
			if (file1.exists())
			    file1.delete();
		    }

			File file3 = new File(currDir);
			file3.delete();

			onAction(oAuth, psRequest, response, queryString, elementNum, true, "2", "", psAttach);
			return;
		}

		// maxfilesize is in kilobytes: 100 allows 100 * 1024 = 102400 bytes, compared with
		// getFilesize. Zero or negative disables the limit, and non-numeric text throws
		// NumberFormatException.
		String sizeLimit = psAttach.getParameter("maxfilesize");
		if (sizeLimit != null) {
		    Integer sizeLimitValue = new Integer(sizeLimit);
		    if (sizeLimitValue.intValue() > 0) {
			Integer maxSizeValue = new Integer(sizeLimitValue.intValue()  * 1024);
			Integer compareValue = new Integer(psAttach.getFilesize());
			if (compareValue.intValue() > maxSizeValue.intValue()) {
			    //delete the attachment
			    if (filenameStr1 != null) {
				File file1 = new File(currDir, filenameStr1);
				if (file1.exists())
				    file1.delete();
			    }

				File file3 = new File(currDir);
				file3.delete();
			    // Oversize uploads are reported with return code "6" after the same deletion as
			    // the cancel path.
			    onAction(oAuth, psRequest, response, queryString, elementNum, true, "6", "", psAttach);
			    return;
			}
		    }
		}

		String origFilename = psAttach.getFilesystemName("#ICOrigFileName");

		int compressedSize = psAttach.getFilesize();



		// instantiate an instance of CPSHttpRequestFilter
		// and set the necessary headers.
		CPSHttpRequestFilter adapter = new CPSHttpRequestFilter(psRequest, (FileAttach)psAttach, m_bJRUN, customHeaders);

		// The adapter gets the web server name and port only when sessionProp exists, but the
		// JBEntry lookup below reads sessionProp regardless.
		if (sessionProp != null) {
		    adapter.setWebServerName(sessionProp.getProperty("psWebServerName"));
		    adapter.setServerPort(sessionProp.getProperty("defaultPort"));
		}

		CPSHttpResponse psResponse = new CPSHttpResponse(response);
		String urlLoc = psRequest.getRequestURI();


		// get the JBridge entry from the session
		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");
		if (jbEntry == null) {
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("expirePage"));
			return;
		}

		// SetRequestInfo must come before fileUpload so the back end sees this request's adapter
		// and response.
		jbEntry.SetRequestInfo(adapter, psResponse, urlLoc, sessionProp.getProperty("browserType"), sessionProp.getProperty("browserVersion"), sessionProp.getProperty("browserPlatform"), Integer.valueOf(sessionProp.getProperty("options")).intValue(), PSAuthenticator.getAuthTokenDomain(sessionProp), oAuth.runningInPortal(psRequest));
		JBResult r = jbEntry.fileUpload(uploadFile, compressedSize, origFilename, currDir);

		// Success passes "0" and the JBEntry's attach directory to onAction. Failure passes the
		// first error item's text as the return code, so at least one error item is expected.
		if (r.getSucceeded()) {
	String strAttachDir = new String(jbEntry.getAttachDir());
	onAction(oAuth, psRequest, response, queryString, elementNum, true, "0", strAttachDir, psAttach);
		} else {
		    // display error from tuxedo
		    ErrorItem[] ei = r.getErrorItems();
	    onAction(oAuth, psRequest, response, queryString, elementNum, true, ei[0].getText(), "", psAttach);
		}
	}

	/**
	* onViewAttach()	allows user view attached file
	*
	* Parameters:
	*	PSHttpServletRequest psRequest
	*	HttpServletResponse resposne
	*
	* Returns:
	*
	* Throws:
	*	Exception
	*	ServletException
	*	IOException
	*/
	private void onViewAttach(PSAuthenticator oAuth, PSHttpServletRequest psRequest, HttpServletResponse response)
		throws Exception, ServletException, IOException {

		// Viewing flow: the back end places the file with fileView, the file is checked to lie
		// inside the attach directory, and an HTML page is written that refreshes to the file's
		// web URL. A FileRemover is then created for the file.
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		String dirName = (String) psRequest.getParameter("sdirname");
		// Without sdirname, an HTML error page is written with the message that
		// PSHttpUtil.getError returns for "117".
		if (dirName == null) {
			String errorStr = new String(PSHttpUtil.getError(sessionProp, session, "117"));
			String contentType = "text/html";
			response.setContentType(contentType);

			PrintWriter out = response.getWriter();
			out.println("<HTML>");
	    		out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println("<H1>");
			out.println(errorStr);
			out.println("</H1><BR>");
			out.println("</BODY></HTML>");
			return;
		}
	    String userFile = (String) psRequest.getParameter("userfile");


		// instantiate an instance of CPSHttpRequest
		CPSHttpRequest adapter = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);

		if (sessionProp != null) {
	    adapter.setWebServerName(sessionProp.getProperty("psWebServerName"));
	    adapter.setServerPort(sessionProp.getProperty("defaultPort"));
		}

		CPSHttpResponse psResponse = new CPSHttpResponse(response);
		// Assigns the urlLoc field, unlike onAction, which uses a local.
		urlLoc = psRequest.getRequestURI();

		// get the JBridge entry from the session
		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");
		if (jbEntry == null) {
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("expirePage"));
			return;
		}

	    ICRequestInfo reqInfo = jbEntry.SetRequestInfo(adapter, psResponse, urlLoc, sessionProp.getProperty("browserType"), sessionProp.getProperty("browserVersion"), sessionProp.getProperty("browserPlatform"), Integer.valueOf(sessionProp.getProperty("options")).intValue(), PSAuthenticator.getAuthTokenDomain(sessionProp), oAuth.runningInPortal(psRequest));
		// The psHome field is set from the path info on first use and kept for all later requests.
		if (psHome == null) {
		    if (psRequest.getPathInfo() != null) {
			psHome = PSHttpUtil.getCurrpsHome(psRequest);
		    }
		}
		// getPathTranslated maps the path info to a file system path and is null without path
		// info; the back end's attach directory is appended below.
		String attachdir = (String) psRequest.getPathTranslated();

		JBResult r = jbEntry.fileView(reqInfo, dirName, userFile, attachdir);

		// A failed result writes every error text to the output stream; a null result is treated
		// as success.
		if (r != null && !r.getSucceeded()) {
		    // display error from tuxedo
		    ErrorItem[] ei = r.getErrorItems();
		    int errorCount = ei.length;
			response.setContentType("text/html");
		    for (int i = 0; i < errorCount; i++) {
			  response.getOutputStream().println(ei[i].getText());
		    }
		    return;
		}

		// Change the Dir Name to the attachdirectory
		attachdir = attachdir + jbEntry.getAttachDir();
		// isInsideDirectory compares canonical paths, so a userfile such as ../x that resolves
		// outside attachdir is rejected like a missing file. The "116" message is thrown as an
		// IOException, which service turns into an error redirect.
		File fileAttach = new File(attachdir, userFile);

		if (!isInsideDirectory(new File(attachdir), fileAttach) || !fileAttach.exists()) {
	    		String errorStr = new String(PSHttpUtil.getError(sessionProp, session, "116"));
            throw new IOException(errorStr);
    	}

		// we want to use  full http path (not relative);
		// reformat /temp/filename
		String  baseFullPath = sessionProp.getProperty("baseFullPath");
        // Web path = baseFullPath + attach directory + "/" + userfile; backslashes become forward
        // slashes next.
        baseFullPath = baseFullPath+jbEntry.getAttachDir() + "/" +userFile;

		baseFullPath.trim();
		// replace backslashes with forward slashes
		baseFullPath = baseFullPath.replace('\\', '/');
		// manage spaces within anchor by replacing spaces with %20
		int offsetC= baseFullPath.indexOf(' ');
		// Each space becomes %20 by copying the text between spaces, so "a b c" turns into
		// "a%20b%20c". offCur marks the start of the next segment not yet copied, and the tail
		// after the last space is appended after the loop.
		if (offsetC != -1) {
		    String temp1 = new String();
		    int offCur = 0;
		    String temp2;
		    while ( offsetC != -1 ) {
			temp2 = baseFullPath.substring(offCur,offsetC);
			temp1 = temp1 + temp2;
			temp1 = temp1 + "%20";

			offsetC++;
			offCur = offsetC;

			// A space at the very end leaves offsetC equal to the length, so the loop stops and
			// the appended tail is empty.
			if ( offsetC < baseFullPath.length() )
			    offsetC = baseFullPath.indexOf(' ',offCur);
			else
			    offsetC = -1;
		    }
		    temp2 = baseFullPath.substring(offCur,baseFullPath.length());
		    temp1 = temp1 + temp2;
		    baseFullPath = temp1;
		}

		// The text under key "140" is shown on the page; a missing text file or key gives an empty
		// heading.
		textProp = psHttpUtil.loadTextProp(sessionProp, session);
		String txtStr = new String("140");
		String outputStr;
		if (textProp != null) {
		    if (textProp.getProperty(txtStr) != null) {
			outputStr = new String(textProp.getProperty(txtStr));
		    } else {
			outputStr = new String("");
		    }
		} else {
		    outputStr = new String("");
		}

		String contentType = "text/html";
		response.setContentType(contentType);

		PrintWriter out = response.getWriter();
		// The META refresh with 0 seconds sends the browser to baseFullPath at once.
		out.println("<HTML>");
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		out.println(baseFullPath);
		out.println("'");
		out.println(">");

		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(outputStr);
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");
		// FileRemover gets the attach directory and file name only after the page has been
		// written.
		new FileRemover(attachdir,userFile);

	}

	/**
	* onMain()	displays header and the main page.
	*
	* Parameters:
	*	PSHttpServletRequest psRequest	psRequest to be processed
	*	HttpServletResponse response	response sent back
	*
	* Returns:
	*
	* Throws:
	*
	*/
	private void onMain(PSHttpServletRequest psRequest, HttpServletResponse response)
		throws ServletException, IOException {

		// Writes the header page, then the exit-help page when noExitHelp is false, then the main
		// page, all into one response; without a JBEntry only the expire page is written.
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");
		if (jbEntry == null) {
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("expirePage"));
			return;
		}

		psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("headerPage"));

		String noExitHelp = sessionProp.getProperty("noExitHelp");
		if (noExitHelp.equalsIgnoreCase("false")){
			String defaultLang;

		    // The help language is always ENG here. The LANG_CD and CONTEXT_ID bind names in
		    // helpURL are replaced, the latter with MAIN, and the result is stored as curHelpURL
		    // before the exit-help page is read.
		    defaultLang = "ENG";

			String sURL = jbEntry.replaceNamedBindString(sessionProp.getProperty("helpURL"), "LANG_CD", defaultLang);
			sURL = jbEntry.replaceNamedBindString(sURL, "CONTEXT_ID", "MAIN");
			sessionProp.put("curHelpURL", sURL);
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("exitHelp_page"));
		}
		psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("main_page"));
	}

	/**
	 * Returns true after writing the resubmit error page when ICStateNum equals savedPageStateNum
	 * and the requested block has no state blob for that number. A missing ICStateNum, an "empty"
	 * target or a found blob reset savedPageStateNum to -1 and return false.
	 */
	private boolean IsResubmitErrorPage(PSHttpServletRequest psRequest, HttpServletResponse response, ICRequestInfo reqInfo, JBEntry m_jbEntry)
	throws Exception, ServletException, IOException {
		HttpSession session = psRequest.getSession(false);
		iclientservlet servlet = this;
	    String sSessionProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties sessionProp = (Properties)session.getValue(sSessionProp);

	       	String tempString = "";

	        String stateNumString = sessionProp.getProperty("savedPageStateNum");
	       	String elementNumString = psRequest.getParameter("ICElementNum");
	       	String queryString = psRequest.getQueryString();

	       	tempString =  psRequest.getParameter("ICStateNum");
	       	if (tempString == null) {
	       		sessionProp.setProperty("savedPageStateNum","-1");
	       		return false;
	       	}

       		JBStatusBlock currBlock = m_jbEntry.getRequestedStatusBlock(reqInfo);

       		 if (currBlock.getTarget().equalsIgnoreCase("empty")) {
       		 	sessionProp.setProperty("savedPageStateNum","-1");
       		 	return false;
       		 }
		 JBStateBlob currStateBlob = currBlock.getStateBlob(Integer.valueOf(tempString));
       		 if (currStateBlob != null) {
       		 	sessionProp.setProperty("savedPageStateNum","-1");
       		 	return false;
       		 }

       		 currStateBlob = currBlock.getCurrStateBlob();

		if (stateNumString != null && stateNumString.equalsIgnoreCase(tempString)) {
			// Example: query a=1, element 3 and current state 7 give the resumeLink
			// "a=1&ICElementNum=3&ICStateNum=7".
			String getString = queryString + "&ICElementNum=" + elementNumString + "&ICStateNum=" + currStateBlob.getstateNum();
			sessionProp.setProperty("resumeLink", getString);
			psHttpUtil.readFile(sessionProp, psRequest, response, sessionProp.getProperty("resubmiterror_page"));
			return true;
		}

		return false;
	}

	// returns the saved page of the current state when a request repeats the saved state number
	private byte[] CheckResubmit(PSHttpServletRequest psRequest, Properties sessionProp, ICRequestInfo reqInfo, JBEntry m_jbEntry) {

 	       	// A request without ICStateNum removes savedPageStateNum, so it cannot match until
 	       	// onAction records it again.
 	       	String tempString =  psRequest.getParameter("ICStateNum");
	       	if (tempString == null) {
	       	    	sessionProp.remove("savedPageStateNum");
	       		return null;
	       	}
	       	String stateNumString = sessionProp.getProperty("savedPageStateNum");

		// The status block is fetched only when the sent number equals the saved one. With sent 4,
		// saved 4 and current 5, state 5's HTML is returned; with current 4 the result is null and
		// the request is processed normally.
		if (stateNumString != null && tempString.equalsIgnoreCase(stateNumString)) {
       		 	JBStatusBlock currBlock = m_jbEntry.getRequestedStatusBlock(reqInfo);
			JBStateBlob currStateBlob = currBlock.getCurrStateBlob();
			if (currStateBlob != null && currStateBlob.getstateNum() != Integer.valueOf(tempString).intValue())
			    return currStateBlob.getHTMLResponseBin();

			return null;
		}
		return null;
	}

	// true when file resolves to a location below dir
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// Appending the separator keeps a sibling such as /data/attach2 from matching the base
		// /data/attach; canonical paths resolve .. and symbolic links before the prefix test.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

}

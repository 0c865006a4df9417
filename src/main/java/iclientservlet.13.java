/*
 * Routes every browser request through one service method that picks a handler from the cmd
 * parameter, or treats a multipart post as a file upload. Per-session settings live in a
 * Properties object stored in the HttpSession under a name built from SESSIONPROPS. Login fills it
 * through the authenticator and setConfiguration, and later handlers read page names, paths and
 * flags from it. Page actions go through onAction, which wraps the request for the session's
 * JBEntry (stored under JBridge) and writes back the returned HTML, a redirect, or a saved copy of
 * an earlier page. Handlers that touch login state lock on the interned session id, so concurrent
 * requests from one browser run one at a time.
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
import psft.pt8.util.PSConverter;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;

/**
 * One instance serves every session, so the instance fields written by setConfiguration, service
 * and onViewAttach (page names, paths, options, customHeaders, port, psHome, urlLoc) are shared by
 * all users and threads; per-user values belong in the session Properties.
 */
public class iclientservlet extends HttpServlet
implements BuildConstants, JBConstants
{
    /**
     * Values of the cmd request parameter, matched case-insensitively in service; APACHE and JRUN
     * are instead values stored under webServerType by onLogin.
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
     * Set by the first init call so that a repeated init on the same instance returns at once;
     * init is synchronized, so two threads cannot both pass the check.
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
    /**
     * Filled lazily by onViewAttach from the request path and then kept for every later request on
     * this instance; clearSession builds its logout redirect from it.
     */
    private String psHome = null;
    /**
     * Overwritten by setConfiguration on each login; onAction reads the copies stored in the
     * session rather than these fields.
     */
    private String imagefilesys = null;
    private String imageURL = null;
    private String cssfilesys = null;
    private String cssURL = null;
    private String jsfilesys = null;
    private String jsURL = null;
	/**
	 * Request URI of the latest view-attachment request, overwritten on each call.
	 */
	private String urlLoc;
	private String browserType = "Others";
	private String browserVersion = "0";
	private String defaultLanguageCode = null;
	private String servletLoc = "";
	/**
	 * Header names parsed from the semicolon-separated customHeaders setting, filled only on
	 * servers detected as jrun; passed to every request wrapper and left null otherwise.
	 */
	private String[] customHeaders = null;
	/**
	 * The service method declares its own local cmd, so this field is not the value it dispatches
	 * on.
	 */
	private String cmd = "";

	/**
	 * Replaced in onViewAttach by the messages loaded for the session; key 140 there supplies the
	 * text shown on the redirect page.
	 */
	Properties textProp = new Properties();

	/**
	 * One helper serves all requests for echoing and reading page files and for building the
	 * response stream.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

    //Need these bit definitions for the options property
    static final int HTMLOPT_SHOWLAYOUT         = 0x02;
    /**
     * Each flag is ORed into options by setConfiguration when its matching setting is true; e.g.
     * debug_showlayout and debug_savefile both true with no debug_flags gives 0x02 | 0x80 = 130.
     */
    static final int HTMLOPT_INLINESTYLESHEET   = 0x04;
    static final int HTMLOPT_INLINEJAVASCRIPT   = 0x08;
	static final int HTMLOPT_TESTING			= 0x10;
	static final int HTMLOPT_DEBUGOVERLAP		= 0x20;
	static final int HTMLOPT_SHOWCONNECTINFO	= 0x40;
	static final int HTMLOPT_SAVEFILE			= 0x80;

	/**
	 * Rebuilt from zero on each setConfiguration call, then stored in the session as a decimal
	 * string that onAction and the attachment handlers parse back with Integer.valueOf.
	 */
	private int options;
	/**
	 * Set to a colon plus the port only when the request's port is not 80; on port 80 it keeps
	 * whatever an earlier request stored, e.g. ":8080" from a request on that port.
	 */
	private String port = "";

	/**
	 * True when the server info starts with jrun; gates customHeaders parsing and is passed to
	 * every request wrapper.
	 */
	private boolean m_bJRUN = false;
	private String serverinfo = "";

	/**
	 * Base name handed to PSHttpUtil.getSessionPropName to build the session attribute that holds
	 * the per-session Properties; every handler looks the object up with the same call.
	 */
	public static final String SESSIONPROPS = "icSessionProp";

	public synchronized void init(ServletConfig config)
		throws ServletException {

		if (init) {
			return;
		}
		init = true;

		// super.init must run so that getServletConfig and the servlet context work for later
		// calls.
		super.init(config);

		ServletContext context = config.getServletContext();

		if (config != null)
        {
            // The server info string is kept for onLogin, which derives webServerType from it.
            m_bJRUN = context.getServerInfo().toLowerCase().startsWith(JRUN);
            serverinfo = context.getServerInfo();
        }
	}

	/**
	 * Every request enters here: it finds or creates the session Properties, lets the
	 * authenticator record client details, then dispatches on cmd. A JoltException or any other
	 * failure redirects to ?cmd=error, and a final step records the last access time used for
	 * timeout checks.
	 */
	public void service(HttpServletRequest httpReq,
                        HttpServletResponse response)
		throws IOException, ServletException
	{
		// The wrapper supplies getCharset and getConverter, which the handlers use to set the
		// response charset and to convert UTF-8 output.
		PSHttpServletRequest request = new PSHttpServletRequest(httpReq);

		// Creating the session here is what lets every handler below call getSession(false) and
		// still get a session.
		HttpSession session = request.getSession(true);
		Properties config = null;

		String masterSessionPropName = 
			PSHttpUtil.getSessionPropName(request, iclientservlet.SESSIONPROPS);

		int isNotGotProperties = 0;
		// Becomes 1 only in single-threaded Netscape mode, which makes the default action path
		// sleep for threadDelay milliseconds.
		int singleThread = 0;
		// A missing Properties object means this is the first request on the session; an empty one
		// is stored at once so later steps write into the same object the session holds.
		config = (Properties)session.getValue(masterSessionPropName);
		if (config == null) {
			isNotGotProperties = 1;
			config = new Properties();
			session.putValue(masterSessionPropName, config);
		}

		if (session.isNew()) {
			config.put("sessionId", session.getId());
		}

        // The authenticator is built per request with the session property name, so it reads and
        // writes the same Properties object as the handlers.
        PSAuthenticator auth =
            new PSAuthenticator(true, masterSessionPropName);

		auth.setClientDN (request, config);
		String cmd = null;

        try {
            cmd = request.getParameter("cmd");
            String ICElementNum = request.getParameter("ICElementNum");
            String queryString = request.getQueryString();

			if (request.getServerPort() != 80)
			{
				port = ":" + Integer.toString(request.getServerPort());
			}

			// Multipart posts are file uploads and go straight to onAttach before the
			// configuration and cmd checks, because their fields can only be read through
			// FileAttach; e.g. "multipart/form-data; boundary=x" matches after lowercasing.
			String contentType = request.getContentType();
			if ((contentType != null) &&
				contentType.toLowerCase().startsWith("multipart/form-data"))
			{
				onAttach(auth, request, response, queryString, ICElementNum);
				return;
			}

			// The authenticator's configuration step runs only when isConfigured reports that this
			// session has not had it yet.
			if (!auth.isConfigured(config, request)) {
                auth.setConfiguration(request, response);
			}

			// singleThreadNS is read without a null check once browserType is NETSCAPE, so that
			// setting must be present whenever the browser is detected as Netscape.
			if ((config.getProperty("browserType") != null)
				&& (config.getProperty("browserType").equalsIgnoreCase("NETSCAPE"))
				&& (config.getProperty("singleThreadNS").equalsIgnoreCase("true")))
			{
				singleThread = 1;
			}

			//Set the Content-Type for the response
			if (config.getProperty("defaultContentType") != null)
			{
				// The request's charset is appended, e.g. "text/html; charset=UTF-8"; handlers may
				// set the content type again later.
				response.setContentType(
					config.getProperty("defaultContentType") +
					"; charset=" + request.getCharset());
			}

			// These five commands always get the authenticator's expiration headers before their
			// handler runs.
			if (LOGIN.equalsIgnoreCase(cmd) ||
				ERROR.equalsIgnoreCase(cmd) ||
				START.equalsIgnoreCase(cmd) ||
				EXPIRE.equalsIgnoreCase(cmd) ||
				LOGOUT.equalsIgnoreCase(cmd))
			{
				//If session has been invalidated, then set the expiration
				auth.setExpiration(config, response);
			}

			if (LOGIN.equalsIgnoreCase(cmd)) {
				onLogin(auth, request, response, queryString,
					ICElementNum, false, true);
			} else if (LOGOUT.equalsIgnoreCase(cmd)) {
				// Logout takes the same interned-session-id lock as onStart, onUserProfile and
				// onAction, so it cannot overlap a page action on the same session.
				synchronized(session.getId().intern()) {
					auth.onLogout(request, response);
				}
			} else if (ERROR.equalsIgnoreCase(cmd)) {
				auth.handleException(request, response);
			} else if (START.equalsIgnoreCase(cmd)) {
				onStart(auth, request, response, queryString, ICElementNum);
			} else if (USERPROFILE.equalsIgnoreCase(cmd)) {
				onUserProfile(auth, request, response, queryString, ICElementNum);
			} else if (EXPIRE.equalsIgnoreCase(cmd)) {
				auth.onExpire(request, response);
			} else if (MAIN.equalsIgnoreCase(cmd)) {
				onMain(request, response);
			} else if (MENU.equalsIgnoreCase(cmd)) {
				psHttpUtil.echoFile(config, request, response,
					"menu_page");
			} else if (STATUS.equalsIgnoreCase(cmd)) {
				psHttpUtil.echoFile(config, request, response,
					"status.html");
			} else if (ATTACH.equalsIgnoreCase(cmd)) {
				onAttach(auth, request, response, queryString, ICElementNum);
			} else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
				onViewAttach(auth, request, response);
			} else {
				// Any other or missing cmd is a page action; the optional sleep happens inside the
				// lock, so the next request from the same session also waits for it.
				synchronized(session.getId().intern()) {
					onAction(auth, request, response, queryString,
						ICElementNum, false, null, null, null);

					if (singleThread > 0 ) {
						try {
							// threadDelay must be a numeric string; a bad value throws
							// NumberFormatException and ends in the error redirect below.
							Thread.sleep(Integer.valueOf(
								config.getProperty("threadDelay")).intValue());
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} catch (JoltException e) {
			// servletFullLoc comes from the session Properties; the error command is then served
			// by the authenticator's handleException.
			response.sendRedirect(config.getProperty("servletFullLoc") +
				"?cmd=error");
            return;
		} catch (Exception e) {
			// When the failing request was itself ?cmd=error, the exception text is written into
			// the response instead, since redirecting there again would repeat the same failing
			// command.
			if ((request != null) && (request.getQueryString() != null) &&
				(request.getQueryString().indexOf("cmd=error") != -1)) {
				response.getOutputStream().print("[" + new Date() + "] " +
					e.toString());
			} else {
                System.err.println("[" + new Date() + "] " + e.toString());
				e.printStackTrace();
				response.sendRedirect(config.getProperty("servletFullLoc") +
					"?cmd=error");
			}
			return;
        }

		// Runs after a successful dispatch only, since both catch blocks return; its own failures
		// are logged and never reach the client.
		try {
			String queryString = request.getQueryString();
			String scriptFrameName = null;

			if (config != null) {
				scriptFrameName = config.getProperty("timeoutWarningScript");
			}

			if ((scriptFrameName == null) || (scriptFrameName.length() == 0)) {
				scriptFrameName = "TIMEOUTWARNING";
			}

			// lastAccess is not refreshed by requests whose query string contains the timeout
			// warning frame name (TIMEOUTWARNING unless timeoutWarningScript says otherwise) or by
			// cmd=expire, so those requests do not count as activity for the timeout.
			if (((queryString == null) ||
				(queryString.indexOf(scriptFrameName) == -1)) && 
                ((cmd == null) || !cmd.equals("expire"))) {
				config.put("lastAccess", new Date(session.getLastAccessedTime()));
			}
		} catch (Exception e) {
			System.err.println("skipping update of lastAccess, caught " + e.toString());
		}
	}

    /**
     * Returns true only when the user is authenticated and the caller may go on to serve the
     * request; false means a response (login form, password page or redirect) has already been
     * written or no session exists, and the caller must write nothing more.
     */
    private boolean onLogin(PSAuthenticator auth,
							PSHttpServletRequest request,
							HttpServletResponse response,
							String queryString,
							String ICElementNum,
							boolean bThroughServlet,
							boolean bForward)
        throws IOException, ServletException
	{
		String query = null;

		HttpSession session = request.getSession(false);
		Properties config = 
			(Properties)session.getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

        if (!auth.authenticate(request, response, serverinfo, bThroughServlet, bForward))
        {
			// A non-login request that arrives unauthenticated keeps its query string so the user
			// lands on the same page after signing in.
			if ((session != null) &&
				(queryString != null) && (config != null) && (request.getParameter("cmd") == null)) {
				//Other Non-login user action command sent so 
				//save queryString to continue on after session 
				//established
				config.put("AfterLoginQS", queryString);
			}
            return false;
        }
		// Clear these to make sure the servlet does not
		//redirect again
		config.put("used", "");	
		config.put("QueryString", "");

		session = request.getSession(false);

		// Because AfterLoginQS is reset to an empty string rather than removed, a later login
		// finds "" here, which replaces the query string with "" and so leads to cmd=start below.
		String afterLoginQS = config.getProperty("AfterLoginQS");
		if (afterLoginQS != null) {
			//Use queryString from request before
			queryString = (String)afterLoginQS;
			config.put("AfterLoginQS", "");
		}

		HttpSession jsession = request.getSession(false);
		if (jsession == null) {
			return false;
		}

		// webServerType is apache or jrun when the server info starts with apachejserv or jrun,
		// otherwise the lowercased server info itself.
		if (this.serverinfo.toLowerCase().startsWith("apachejserv")) {
			config.put("webServerType", iclientservlet.APACHE);
		} else if (serverinfo.toLowerCase().startsWith(iclientservlet.JRUN)) {
			config.put("webServerType", iclientservlet.JRUN);
		} else {
			config.put("webServerType", serverinfo.toLowerCase());
		}

		config.put("iclientloggedin","true");

		//Have to do the following because have cookie servlet
		//now and have servlet run then redirect to here causes
		//the setconfiguration to be skipped in the main servlet
		//since checks if config does setconfiguration already ran
		setConfiguration(request, response);

		// Outside the portal the password state decides the page: pwdExpired and pwdDaysLeft are
		// read without null checks, so both must be set by the authenticator.
		if (!auth.runningInPortal(request)) {
			String userProfilePageName = config.getProperty("passwordexpired_page");
			String warningPageName = config.getProperty("passwordwarning_page");
			// An expired password shows passwordexpired_page; otherwise a pwdDaysLeft of 3 shows
			// passwordwarning_page, and 0 or less falls through; pwdDaysLeft must be numeric.
			if (config.getProperty("pwdExpired").equalsIgnoreCase("true")) {
			//Check if need to jump out to user maint component now for users to
			//change their password
				config.put("userprofilelink", config.getProperty("servletLoc") + "?cmd=userprofile");
				psHttpUtil.readFile(config, request, response, userProfilePageName);
				return false;
			} else if (Integer.valueOf(config.getProperty("pwdDaysLeft")).intValue() > 0) {
			//Display a warning page
				config.put("userprofilelink", config.getProperty("servletLoc") + "?cmd=userprofile");
				config.put("homelink", config.getProperty("servletLoc") + "?cmd=start");
				psHttpUtil.readFile(config, request, response, warningPageName);
				return false;
			}
		}

		String appendedString = config.getProperty("servletLoc") + "?";
		// A non-empty query string that is not a login command is replayed with sessionId
		// appended, e.g. "Menu=X" becomes "Menu=X&sessionId=<id>"; null, "" or anything containing
		// cmd=login becomes cmd=start.
		String newQS = queryString;
		if (newQS != null) {
			if ((newQS.length() > 0) &&
				(newQS.indexOf("cmd=" + LOGIN) == -1)) {
				// Append the session id.
				query = newQS + "&sessionId=" + jsession.getId();
			}  else {
				query = "cmd=" + START;
			}
		} else {
			query = "cmd=" + START;
		}

		String startLink = config.getProperty("servletFullLoc") +
			"?" + query;

		// No redirect is needed when the query carries both userid= and pwd= or when byPassSignOn
		// is true; byPassSignOn is read without a null check.
		boolean isNotLogged = true;
		if (((newQS != null) && (newQS.indexOf("userid=") != -1) 
			&& (newQS.indexOf("pwd=") != -1)) 
			|| (config.getProperty("byPassSignOn").equalsIgnoreCase("true"))) {
			// Credentials in the query or a bypassed sign-on need no redirect
			isNotLogged = false;
		}

		// The redirect to the start link happens only for HTML responses (no defaultContentType or
		// text/html); other content types continue without it.
		String contentType = config.getProperty("defaultContentType");

		//Check if wasn't logged on then redirect to the start link
		//if the content type is text/html
		if (isNotLogged && ((contentType == null) ||
			contentType.equalsIgnoreCase("text/html"))) {
        	response.sendRedirect(startLink + "&");
			return false;
		} else if (LOGIN.equalsIgnoreCase(request.getParameter(
			"cmd")) || ((newQS == null) || 
			(newQS.length() == 0))) {
			//The Login command was passed in or there is no query
			//so go to the start page automatically
			psHttpUtil.readFile(config, request, response, 
				config.getProperty("startPage"));
		}
		// Reached after the start page was written or when the caller is to serve the request
		// itself.
		return true;
	}

    /**
     * Copies the web settings held under the session's "config" entry into flat session keys,
     * trimming each and filling defaults; returns with nothing changed when that entry is absent.
     * It also overwrites the shared instance fields of the same names.
     */
    private void setConfiguration(PSHttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        HttpSession session = request.getSession(false);
        Properties config = (Properties)session.getValue(
			PSHttpUtil.getSessionPropName(request,
				iclientservlet.SESSIONPROPS));
		// The nested Properties under "config" is the source of all settings below; the outer
		// config is the target.
		Properties newConfig = (Properties)config.get("config");

		if (newConfig == null)
			return;

		headerPage  = newConfig.getProperty("header_page");
		if (headerPage == null) {
			headerPage = "header.html";
		}
		config.put("headerPage", headerPage.trim());

		startPage  = newConfig.getProperty("start_page");
		if (startPage == null) {
			startPage = "start.html";
		}
		config.put("startPage", startPage.trim());

		restartPage  = newConfig.getProperty("restart_page");
		if (restartPage == null) {
			restartPage = "restart.html";
		}
		config.put("restartPage", restartPage.trim());

		imagefilesys  = newConfig.getProperty("imagedirphys");
		if (imagefilesys == null) {
				imagefilesys = "../cache/images";//appserver local
		}
			// Only physical directories get the platform separator; URL values keep forward
			// slashes, e.g. on Windows "../cache/images" becomes "..\cache\images" for the file
			// path only.
			imagefilesys = imagefilesys.replace('/', File.separatorChar);
		config.put("imagefilesys", imagefilesys.trim());
		imageURL  = newConfig.getProperty("imagedirweb");
		if (imageURL == null) {
				imageURL = "../cache/images";
		}
		config.put("imageURL", imageURL.trim());
		cssfilesys  = newConfig.getProperty("cssdirphys");
		if (cssfilesys == null) {
				cssfilesys = "../cache/CSS";//appserver local
		}
		cssfilesys = cssfilesys.replace('/', File.separatorChar);
		config.put("cssfilesys", cssfilesys.trim());
		cssURL  = newConfig.getProperty("cssdirweb");
		if (cssURL == null) {
				cssURL = "../cache/css";
		}
		config.put("cssURL", cssURL.trim());
		jsfilesys  = newConfig.getProperty("jsdirphys");
		if (jsfilesys == null) {
				jsfilesys = "../cache/js";//appserver local
		}
		jsfilesys = jsfilesys.replace('/', File.separatorChar);
		config.put("jsfilesys", jsfilesys.trim());
		jsURL  = newConfig.getProperty("jsdirweb");
		if (jsURL == null) {
				jsURL = "../cache/js";
		}
		config.put("jsURL", jsURL.trim());
		config.put("relativeURL", newConfig.getProperty("relativeURL", "false"));
		// debug_flags, when numeric, seeds the bit set and the individual true/false settings are
		// ORed on top; a non-numeric value counts as 0.
		options = 0;
		String opts = newConfig.getProperty("debug_flags");
		if (opts != null)
		{
			try
			{
				options = Integer.parseInt(opts);
			}
			catch (NumberFormatException x)
			{
				options = 0;
			}
		}
		opts = newConfig.getProperty("debug_showlayout");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_SHOWLAYOUT;
		opts = newConfig.getProperty("debug_inlinestylesheet");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_INLINESTYLESHEET;
		opts = newConfig.getProperty("debug_inlinejavascript");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_INLINEJAVASCRIPT;
		opts = newConfig.getProperty("testing");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_TESTING;
		opts = newConfig.getProperty("debug_overlap");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_DEBUGOVERLAP;
		opts = newConfig.getProperty("connectionInformation");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_SHOWCONNECTINFO;
		opts = newConfig.getProperty("debug_savefile");
		if ((opts != null) &&
			(opts.equalsIgnoreCase("true")))
			options |= HTMLOPT_SAVEFILE;
		config.put("options", String.valueOf(options).trim());

		// Save the max state configuration 
		if (newConfig.getProperty("maxSavedState") != null) {
			config.put("maxSavedState", 
			newConfig.getProperty("maxSavedState").trim());
		} else {
			config.put("maxSavedState", "5");
		}
		// The noProcessingWait setting is stored under the key noExitHelp, which onAction passes
		// to setNoExitHelp and onMain checks before writing the exit help page.
		if (newConfig.getProperty("noProcessingWait") != null) {
			config.put("noExitHelp",
			newConfig.getProperty("noProcessingWait").trim());
		} else {
			config.put("noExitHelp",
			"false");
		}
		// compressResponse equal to "true" makes onAction write through the helper's output stream
		// rather than the plain response stream.
		if (newConfig.getProperty("compressResponse") != null) {
			config.put("compressResponse",
			newConfig.getProperty("compressResponse").trim());
		} else {
			config.put("compressResponse",
			"false");
		}

		if (newConfig.getProperty("exitHelp_page") != null) {
			config.put("exitHelp_page",
			newConfig.getProperty("exitHelp_page").trim());
		} else {
			config.put("exitHelp_page",
			"exithelp.html");
		}

		if (newConfig.getProperty("main_page") != null) {
			config.put("main_page",
			newConfig.getProperty("main_page").trim());
		} else {
			config.put("main_page",
			"main.html");
		}

		if (newConfig.getProperty("menu_page") != null) {
			config.put("menu_page",
			newConfig.getProperty("menu_page").trim());
		} else {
			config.put("menu_page",
			"menu.html");
		}

		if (newConfig.getProperty("expirePage_ContentName") != null) {
			config.put("expirePage_ContentName",
			newConfig.getProperty("expirePage_ContentName").trim());
		} else {
			config.put("expirePage_ContentName", "");
		}

		if (newConfig.getProperty("startPageScript") != null) {
			config.put("startPageScript",
			newConfig.getProperty("startPageScript").trim());
		} else {
			config.put("startPageScript", "");
		}

		// Parsed only on jrun; e.g. "X-A;X-B" gives two entries, and since StringTokenizer skips
		// empty tokens, "X-A;;X-B" also gives two, matching countTokens.
		if (newConfig.getProperty("customHeaders") != null && m_bJRUN) {
			String headers = newConfig.getProperty("customHeaders");
			StringTokenizer tok = new StringTokenizer( headers, ";" );
			int n = tok.countTokens();
			customHeaders = new String[n];
			int i = 0;
			while (tok.hasMoreTokens()) {
				customHeaders[i++] = tok.nextToken();
			}
		}
    }

	/**
	 * Disconnects and forgets the session's bridge and removes the whole Properties attribute, so
	 * the onLogin that follows in onAction starts without the old settings; a new session is sent
	 * to the logout page instead.
	 */
	private void clearSession(PSHttpServletRequest request,
                                 HttpServletResponse response)
		throws IOException, ServletException
	{
        HttpSession session = request.getSession(false);
		String masterSessionPropName = 
			PSHttpUtil.getSessionPropName(request, 
				iclientservlet.SESSIONPROPS);
        Hashtable config = (Properties)session.getValue(masterSessionPropName);

        if ((session == null) || session.isNew())
        {
            response.sendRedirect(psHome + "/" + logoutPage);
            return;
        }

		JBEntry jbridge = (JBEntry)config.get("JBridge");
        if (jbridge != null)
        {
            jbridge.disconnect();
			config.remove("JBridge");
        }
        // Removing the attribute drops every stored setting, including page names and the password
        // state.
        session.removeValue(masterSessionPropName);
    }

	/**
	 * Serves the start page for a session that has a bridge and is not expired, logging in first
	 * when the session is new or not yet marked iclientloggedin.
	 */
	private void onStart(PSAuthenticator auth,
						 PSHttpServletRequest request,
						 HttpServletResponse response,
						 String queryString,
						 String ICElementNum)
		throws IOException, ServletException
	{
		HttpSession session = request.getSession(false);
		Properties config = 
			(Properties)session.getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

		// No bridge means no established connection, so the expire page is shown instead.
		JBEntry jbridge = (JBEntry)config.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(config, request, response,
				config.getProperty("expirePage"));
			return;
		}

		if (auth.isSessionExpired(config, session)) {
			auth.onExpire(request, response);
			return;
		}

		// The login check and nested login run under the session lock; readFile runs after it is
		// released.
		synchronized(session.getId().intern()) {
			if (session.isNew() || (config.getProperty("iclientloggedin") == null)) {
				// needs to login, if there has been a delay
				//When a delay occurs after create the session and before calls a command
				//then potential exists for it calls invalidate() for the old session
				//then generates the error cmd=error
				config.put("lan","");
				config.put("lanDir","");
				// A false result means onLogin already wrote a response, so nothing more may be
				// written here.
				boolean bLogin = onLogin(auth, request, response, queryString, ICElementNum, true, false);
				if (bLogin == false) {
					return;
				}
			}
		}
		psHttpUtil.readFile(config, request, response, config.getProperty("startPage"));
	}

	/**
	 * Same login-then-serve flow as onStart but without the expiry check; it serves
	 * userprofile_page and falls back to expire_page, a different key from expirePage, when no
	 * bridge exists.
	 */
	private void onUserProfile(PSAuthenticator auth,
							   PSHttpServletRequest request,
							   HttpServletResponse response,
							   String queryString,
							   String ICElementNum)
		throws IOException, ServletException
	{
		HttpSession session = request.getSession(false);
		Properties config = 
			(Properties)session.getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

		String expireCurPage = config.getProperty("expire_page");
		String userProfilePage = config.getProperty("userprofile_page");

		JBEntry jbridge = (JBEntry)config.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(config, request, response, expireCurPage);
			return;
		}

		synchronized(session.getId().intern()) {
			if (session.isNew() || (config.getProperty("iclientloggedin") == null)) {
				// needs to login, if there has been a delay
				//When a delay occurs after create the session and before calls a command
				//then potential exists for it calls invalidate() for the old session
				//then generates the error cmd=error
				config.put("lan","");
				config.put("lanDir","");
				boolean bLogin = onLogin(auth, request, response, queryString, ICElementNum, true, false);
				if (bLogin == false) {
					return;
				}
			}
		}
		psHttpUtil.readFile(config, request, response, userProfilePage);
	}

	/**
	 * Serves one page action through the session's bridge. It checks expiry and login, forces the
	 * password page when needed, reconnects when psHome changes, wraps the request
	 * (CPSHttpRequestFilter for uploads), configures the bridge from session settings, then either
	 * replays a saved page or processes the request and writes the response. Afterwards it records
	 * ICElementNum, QueryString, pwdExpired and user changes.
	 */
	private void onAction(PSAuthenticator auth,
						  PSHttpServletRequest request,
						  HttpServletResponse response,
						  String queryString,
						  String ICElementNum,
						  boolean attach,
						  String attachRC,
						  String attachDir,
						  FileAttach attachment)
		throws IOException, ServletException, Exception
	{
		String languageCode = "";
		String requestURI = request.getRequestURI();
		CPSHttpRequestFilter fileReq = null;
		CPSHttpRequest req = null;

		HttpSession session = request.getSession(false);
		Properties config = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

		boolean isExpired =
			auth.isSessionExpired(config, session);

		// An expired session that was just created is not sent to the expire page but falls
		// through to a fresh login below.
		if (isExpired && !session.isNew()) {
			auth.onExpire(request, response);
			return;
		}

		JBEntry jbridge;
		synchronized(session.getId().intern()) {
			if (session.isNew() || (config.getProperty("iclientloggedin") == null)) {
				// needs to login, if there has been a delay
				//When a delay occurs after create the session and before calls a command
				//then potential exists for it calls invalidate() for the old session
				//then generates the error cmd=error
				config.put("lan","");
				config.put("lanDir","");
				boolean bLogin = onLogin(auth, request, response, queryString, ICElementNum, true, false);
				if (bLogin == false) {
					return;
				}
			}

			// A logged-in session without a bridge logs in again and rereads JBridge from the
			// session afterwards.
			jbridge = (JBEntry)config.get("JBridge");
			if (jbridge == null) {
				boolean bLogin = onLogin(auth, request, response, queryString, ICElementNum, true, false);
				if (bLogin == false) {
					return;
				}
				jbridge = (JBEntry)config.get("JBridge");
			}
		}

		String passwordChangePageName   = config.getProperty("passwordexpired_page");
		String curPanelId      = request.getParameter("PanelGroupName");
		if (curPanelId == null)
			curPanelId = "";
		String curScriptId      = request.getParameter("ICScriptProgramName");
		if (curScriptId == null)
			curScriptId = "";
		// With an expired password outside the portal, every page except USERMAINT_SELF and the
		// menu-header IScript is replaced by the password page, so the user can still reach the
		// component that changes it.
		if (config.getProperty("pwdExpired").equalsIgnoreCase("true") &&
			// If running in Portal,  no need to check here for expire status,
			!auth.runningInPortal(request) &&
			!curPanelId.equalsIgnoreCase("USERMAINT_SELF") &&
			!curScriptId.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
			auth.setExpiration(config, response);
			auth.setExpirationNoCache(config, response);
			psHttpUtil.readFile(config, request, response,
				passwordChangePageName);
			return;
		}

		// Defaults to "0" so a value is always stored under ICElementNum at the end.
		if (ICElementNum == null) {
			ICElementNum = "0";
		}

        String queryPSHPN = null;
        String currentPSHPN = null;

        // For uploads the psHome field must come from the FileAttach parser, since multipart
        // fields are not readable as ordinary request parameters.
        if (attach)
        {
			if (attachment.getParameter("psHome") != null) {
				currentPSHPN = config.getProperty("psHome");
 				queryPSHPN =  attachment.getParameter("psHome");
			}
        }
        else
        {
			if (request.getParameter("psHome") != null) {
				currentPSHPN = config.getProperty("psHome");
 				queryPSHPN =  request.getParameter("psHome");
			}
        }

		// no usable PSHPN in the query string, take it from the path
		if (((currentPSHPN == null) || (queryPSHPN == null)) &&
			(request.getPathInfo() != null)) {
			currentPSHPN = config.getProperty("psHome");
			queryPSHPN = PSHttpUtil.getCurrpsHome(request);
		}

		// A psHome different from the recorded one, compared ignoring case, means the browser
		// moved to another site: the old bridge and properties are discarded, a fresh login builds
		// new ones, and session, config and jbridge are reread.
		if ((queryPSHPN != null) &&
			(currentPSHPN != null) &&
			!queryPSHPN.equalsIgnoreCase(currentPSHPN)
		   ) {
			clearSession(request, response);
			boolean bLogin = onLogin(auth, request, response, queryString, ICElementNum, true, false);
			if (bLogin == false) {
				return;
			}
			session = request.getSession(false);
			config = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));
			jbridge = (JBEntry)config.get("JBridge");
		}

        if (attach)
        {
			// The upload wrapper carries the return code and attach directory set by onAttach,
			// e.g. "0" with the directory after success, "2" after cancel.
			fileReq = new CPSHttpRequestFilter(request, attachment, m_bJRUN, customHeaders);
			fileReq.setReturnCode(attachRC);
			fileReq.setAttachDir(attachDir);

			fileReq.setWebServerName(config.getProperty("psWebServerName"));
			fileReq.setServerPort(config.getProperty("defaultPort"));
        }
        else
        {
			// construct the raw request
			req = new CPSHttpRequest(request, m_bJRUN, customHeaders);

			req.setWebServerName(config.getProperty("psWebServerName"));
			req.setServerPort(config.getProperty("defaultPort"));
        }

        CPSHttpResponse resp = new CPSHttpResponse(response);

        String helpURL = "";

		// Every setting read below with equalsIgnoreCase (noExitHelp, enableNewWindow,
		// sslrequiredPage, hostInPSPortal) must be present, or the call throws and service
		// redirects to the error page.
		jbridge.setLogoutUrl(config.getProperty("servletFullLoc") + "?cmd=logout");

		helpURL = config.getProperty("helpURL");
		jbridge.setHelpUrl(helpURL);
		jbridge.setNoExitHelp(config.getProperty("noExitHelp").equalsIgnoreCase("true"));
		jbridge.setEnableNewWindow(config.getProperty("enableNewWindow").equalsIgnoreCase("true"));

		//Determine whether need to make sure a secured page or not
		jbridge.setSSLRequired(
			config.getProperty("sslrequiredPage").equalsIgnoreCase("true"));

		// Determine whether to rewrite relative path or not
		String relativeURL = config.getProperty("relativeURL");

		//Determine how passing the content for the images,
		//cascading style sheets, and javascript files
		String basePhysicalPath = config.getProperty("basePhysicalPath");
		String baseFullPath = config.getProperty("baseFullPath");
		String imagefilesys = config.getProperty("imagefilesys");
		String imageURL = config.getProperty("imageURL");
		String cssfilesys = config.getProperty("cssfilesys");
		String cssURL = config.getProperty("cssURL");
		String jsfilesys = config.getProperty("jsfilesys");
		String jsURL = config.getProperty("jsURL");
		String curUIPath = "";
		String curServer = "";

		// relativeURL is always set by setConfiguration, defaulting to "false", so it is non-null
		// here.
		if (relativeURL.equalsIgnoreCase("true")) {
			curUIPath = "/servlets/cs" + queryPSHPN;
			curServer = curUIPath;
		} else {
			curServer = baseFullPath + "/servlets/cs" + queryPSHPN;
			curUIPath = curServer + queryPSHPN;
			curServer = curUIPath;
		}

		// With relativeURL true, URLs are prefixed by /servlets/cs and queryPSHPN, e.g. psHome
		// "/ps" and imageURL "/cache/images" give "/servlets/cs/ps/cache/images"; otherwise
		// baseFullPath alone is the prefix and curServer and curUIPath go unused.
		if (relativeURL.equalsIgnoreCase("true")) {
			jbridge.setContentDir(basePhysicalPath + imagefilesys,
										curServer + imageURL,
										basePhysicalPath + cssfilesys,
										curUIPath + cssURL,
										basePhysicalPath + jsfilesys,
										curUIPath + jsURL,
										(relativeURL.equalsIgnoreCase("true")));
		} else {
			jbridge.setContentDir(basePhysicalPath + imagefilesys,
										baseFullPath + imageURL,
										basePhysicalPath + cssfilesys,
										baseFullPath + cssURL,
										basePhysicalPath + jsfilesys,
										baseFullPath + jsURL,
										(relativeURL.equalsIgnoreCase("true")));
		}

		jbridge.setMaxStateSaved(config.getProperty("maxSavedState"));
		String sessionTime = config.getProperty("sessionTimeout");
		String displayTime = config.getProperty("saveConfirmDisplayTime");
		// sessionTimeout and saveConfirmDisplayTime must be numeric strings; a bad value throws
		// NumberFormatException and ends in the error redirect.
		jbridge.setSessionTimeout(Integer.valueOf(sessionTime), Integer.valueOf(displayTime));

		jbridge.setContentNames(config.getProperty("expirePage_ContentName"),
			config.getProperty("startPageScript"),
			config.getProperty("breadCrumbScript"));

		jbridge.setHostInPSPortal(config.getProperty("hostInPSPortal").equalsIgnoreCase("true"));

		// Pass the fileRequest to jbridge if it is a file attach operation
        ICRequestInfo requestInfo = jbridge.SetRequestInfo(attach ? fileReq : req, resp, requestURI,
        	config.getProperty("browserType"),
			config.getProperty("browserVersion"),
			config.getProperty("browserPlatform"),
			Integer.valueOf(config.getProperty("options")),
			PSAuthenticator.getAuthTokenDomain(config),
			auth.runningInPortal(request));

		//Check if responded with a resubmit the request the message
		//and send a copy of the page saved for the last state submitted
		byte[] savedData = CheckResubmit(request, config, requestInfo, jbridge);
		// A non-null result is the saved HTML of the current state, sent in place of processing
		// the request again.
		if (savedData != null) {
			// Saved bytes are UTF-8; they are converted to the client charset only when that
			// charset is not UTF-8, and a failed conversion sends the original bytes.
			if (!PSConverter.IsValidUTF8(request.getCharset())) {
				try {
					savedData = request.getConverter().fromUTF8Bytes(savedData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			String defaultContentType = null;
			if (config.getProperty("defaultContentType") != null) {
				defaultContentType = config.getProperty("defaultContentType");
			} else {
				defaultContentType = "text/html";
			}
			//Set the Content-Type for the response
			response.setContentType(defaultContentType + "; charset=" + request.getCharset());
			// Content length is set only on the uncompressed path, where it equals the byte count
			// sent.
			String jOption = (String)config.get("compressResponse");
			if (jOption != null && jOption.equals("true")) {
				jbridge.writeHtmlRespBin(psHttpUtil.getOutputStream(request, response, config, request.getContentType()),
				savedData);
			} else {
				response.setContentLength(savedData.length);
				jbridge.writeHtmlRespBin(response.getOutputStream(),
				savedData);
			}
		} else {
			JBResult res = new JBResult();
	        // The bridge does the real work; its ICService result carries either a redirect URL or
	        // the page content and charset.
	        ICService icService = jbridge.processRequest(requestInfo, res);

			//Have to retreive the setting of the noCache in case the
			//start or expire page was set with this setting
			String noCacheSetting = config.getProperty("noCache");

			//Save the state number saved for the page
			config.setProperty("savedPageStateNum", String.valueOf(icService.getSavedPageStateNum()));

	        // Expiration headers are added when the bridge set no caching header or when the
	        // session forces noCache.
	        if (!icService.isCachingHeaderSet() || ((noCacheSetting != null) &&
				noCacheSetting.equalsIgnoreCase("true")))
	        {
				auth.setExpiration(config, response);
	        }

	        if (icService.getRedirectURL().length() > 0) {
	            response.sendRedirect(icService.getRedirectURL());
	        } else {
	            // The content type falls back from the service's value to defaultContentType to
	            // text/html.
	            String contentType = icService.getContentType();
	            String defaultContentType = config.getProperty("defaultContentType");
	            if (contentType == null) {
	                contentType = defaultContentType;
	            }

	            if (contentType == null) {
	                contentType = "text/html";
	            }

				//If the CharSet returned from Portal Server is UTF-8 then 
				//convert it to the character set used by the client's browser
				if (PSConverter.IsValidUTF8(icService.getCharSet())) {
					byte []pb = icService.getHTMLResponseBin();
					if (!PSConverter.IsValidUTF8(request.getCharset()) &&
						contentType.toLowerCase().startsWith(defaultContentType != null ? defaultContentType : "text/html")) {
						try {
							pb = request.getConverter().fromUTF8Bytes(pb);
							contentType = contentType + "; charset=" + request.getCharset();
						} catch (Exception e) {
							e.printStackTrace();
							//Output using UTF-8 cause cannot convert text to the
							//client's local character set
							contentType = contentType + "; charset=" + icService.getCharSet();
						}
					} else {
						contentType = contentType + "; charset=" + icService.getCharSet();
					}
					//Set the Content-Type for the response
					response.setContentType(contentType);
					String jOption = (String)config.get("compressResponse");
					OutputStream theStream = null;
					if (jOption != null && jOption.equals("true")) {
						theStream = psHttpUtil.getOutputStream(request, response, config, icService.getContentType());
					} else {
						theStream = response.getOutputStream();
					}
					// A compressing stream changes the byte count, so pb.length is sent as
					// Content-Length only for an uncompressed stream.
					if (!(theStream instanceof DeflaterOutputStream)) {
						response.setContentLength(pb.length);
					}

					jbridge.writeHtmlRespBin(theStream, pb);
					pb = null;
				} else {
					//Set the Content-Type for the response
					response.setContentType(contentType +
						"; charset=" + icService.getCharSet());
					// Non-UTF-8 output goes through the character writer with the service's
					// charset in the header.
					response.getWriter().print(icService.getHTMLResponse());
				}
			}
		}
		
		//Save the setting to force cache the ICElementNum for the next request
		if (request.getParameter("ICElementNum") != null) {
			ICElementNum = request.getParameter("ICElementNum");
		}
		config.put("ICElementNum", ICElementNum);

		//Save the query string so can drop it after successfully 
		//logging into another session if do not save that state
		String curQS = request.getQueryString();
		// A query string containing cmd=login is not stored, so a later relogin does not replay
		// it.
		if ((curQS != null) && (curQS.indexOf("cmd=" + LOGIN) == -1)) {
			//Do not set QS across different sessions if it relogin
			config.put("QueryString", curQS);
		}

		// pwdExpired is refreshed from the bridge only on the USERMAINT_SELF component, which is
		// where the password is changed.
		if (request.getParameter("PanelGroupName") != null) {
			if (request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF")) {
				if (jbridge.isPwdExpired()) {
					config.put("pwdExpired", "true");
				} else {
					config.put("pwdExpired", "false");
				}
			}
		}

		//If the signed-on user changed, store the new userid & password
		//and reset the cookie
		String newUserID = config.getProperty("USERID");
		String dontSetCookie = config.getProperty("disableSingleSignon");

		// When the bridge reports another operator id, the stored USERID and PWD follow it and a
		// new auth cookie is set unless disableSingleSignon is true; a NullPointerException from a
		// missing value is swallowed and the step skipped.
		try {
			if (!newUserID.equals(jbridge.getSession().getOprId())) {
				config.put("USERID", jbridge.getSession().getOprId());
				config.put("PWD", jbridge.getSession().getOprPswd());
				if (!dontSetCookie.equalsIgnoreCase("true"))
					auth.SetCookie(response, jbridge.getAuthToken());
			}
		} catch (NullPointerException npe) {
		}

		//Clean up when a disconnect was requested
		if ((request.getParameter("disconnect") != null) && 
			(request.getParameter("disconnect").equalsIgnoreCase("y"))) {
			config.put("disconnect", "true");
			auth.CleanUp(request, response, "");
		}
    }

	/**
	 * Handles a multipart upload through FileAttach, which has already stored the uploaded files
	 * under its save directory. On cancel, a non-attach cmd or a missing file it deletes the saved
	 * copy and reports code 2 through onAction; an oversized file gives code 6. Otherwise it
	 * passes the file to the bridge and reports 0 with the attach directory, or the first error
	 * text.
	 */
	private void onAttach(PSAuthenticator auth, PSHttpServletRequest request,
		HttpServletResponse response, String queryString, String ICElementNum)
		throws IOException, ServletException, Exception {

		HttpSession session = request.getSession(false);
		Properties config = 
			(Properties)session.getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

		FileAttach fileAtt = new FileAttach(request, session, config);

		String trigger="";
		String cmd="";
		int fileSize = 0;
		boolean filesNotAttached = false;
		String orFilename = "";
		String saveDir = "";

		// Check for Cancel, if found goto onAction()
		trigger = fileAtt.getParameter("ICAction");
		cmd = fileAtt.getParameter("cmd");

		Enumeration en  = fileAtt.getFileNames();
		File file = fileAtt.getFileAttachment();
		saveDir = fileAtt.getSaveDirectory();
		// One file field with no stored name is enough to treat the whole upload as not attached.
		while (en.hasMoreElements()) {
			String f = (String)en.nextElement();
			String r = fileAtt.getFilesystemName(f);
			if (r == null) {
				filesNotAttached = true;
			}
		}

        orFilename = fileAtt.getFilesystemName("#ICOrigFileName");

		if ((trigger.compareTo("#ICCancel") ==0)
			||(cmd.compareTo("attach")!=0) 
			|| (filesNotAttached == true)) {

			if (orFilename != null) {
                File orthogFile  = new File(saveDir, orFilename);
				if (orthogFile.exists()) {
					orthogFile.delete();
				}
            }
            // File.delete removes a directory only when it is empty, so other files left in it
            // keep it in place.
            File dirObj = new File(saveDir);
            dirObj.delete();
			onAction(auth, request, response, queryString, ICElementNum,
				true, "2", "", fileAtt);
			return;
        }

		// maxfilesize is in kilobytes: 100 allows up to 102400 bytes and 102401 triggers code 6;
		// zero or a negative value disables the limit, and a non-numeric value throws.
		String tileFileSize = fileAtt.getParameter("maxfilesize");
		if (tileFileSize != null) {
			Integer maxFileSize = new Integer(tileFileSize);
			if (maxFileSize.intValue() > 0) {
				if (new Integer(fileAtt.getFilesize()).intValue() > (new Integer(maxFileSize.intValue() * 1024)).intValue()) {
					if (orFilename != null)  {
						File orthogFile  = new File(saveDir, orFilename);
						if (orthogFile.exists()) {
							orthogFile.delete();
						}
				    }
					File dirObj = new File(saveDir);
					dirObj.delete();
					onAction(auth, request, response, queryString, ICElementNum,
						true, "6", "", fileAtt);
					return;
				}
			}
		}
		String oFilename = fileAtt.getFilesystemName("#ICOrigFileName");
		fileSize = (fileAtt.getFilesize());

		CPSHttpRequest fileReq = new CPSHttpRequestFilter(request, fileAtt, m_bJRUN, customHeaders);

		if (config != null) {
			fileReq.setWebServerName(config.getProperty("psWebServerName"));
			fileReq.setServerPort(config.getProperty("defaultPort"));
		}

		CPSHttpResponse resp = new CPSHttpResponse(response);

		String requestURI = request.getRequestURI();

		// Without a bridge the expire page is shown and the stored file is left where FileAttach
		// saved it.
		JBEntry jbridge = (JBEntry)config.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(config, request, response, config.getProperty("expirePage"));
			return;
		}

		jbridge.SetRequestInfo(fileReq, resp, requestURI,
			config.getProperty("browserType"),
			config.getProperty("browserVersion"),
			config.getProperty("browserPlatform"),
			Integer.valueOf(config.getProperty("options")),
			PSAuthenticator.getAuthTokenDomain(config),
			auth.runningInPortal(request));

		// The bridge's upload result decides the return code that onAction hands back to the page.
		JBResult result = jbridge.fileUpload(file, fileSize, oFilename, saveDir);

		if( result.getSucceeded() ) {
			onAction(auth, request, response, queryString, ICElementNum, true,
				"0", new String( jbridge.getAttachDir()), fileAtt);
		} else {
			// On failure the first error item's text is passed as the return code in place of a
			// numeric code.
			onAction(auth, request, response, queryString, ICElementNum,
				true, result.getErrorItems()[0].getText(), "", fileAtt);
		}

    }

	/**
	 * Shows an attachment: asks the bridge to fetch the file named by userfile from sdirname into
	 * a folder below pathTranslated, checks it landed inside that folder, and answers with a page
	 * that refreshes at once to the file's URL. Missing sdirname gives error 117; a missing or
	 * escaping file gives error 116.
	 */
	private void onViewAttach(PSAuthenticator auth, PSHttpServletRequest request,
		HttpServletResponse response) throws IOException, ServletException, Exception {

		HttpSession session = request.getSession(false);
		Properties config = 
			(Properties)session.getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

        String dirname = null;
		String errMessage = null;
        // Without sdirname an error page is written with message 117 from the session's messages.
        dirname = request.getParameter("sdirname");
        if(dirname == null)
        {
			errMessage = new String(PSHttpUtil.getError(config, session,
				"117"));
                    response.setContentType("text/html");

                    PrintWriter out = response.getWriter();
                    out.println("<HTML>");
                    out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
                    out.println("<BODY>");
                    out.println("<H1>");
                    out.println(errMessage);
                    out.println("</H1><BR>");
                    out.println("</BODY></HTML>");
			return;

        }

        String filename = request.getParameter("userfile");

		CPSHttpRequest req = new CPSHttpRequest(request, m_bJRUN, customHeaders);
		if (config != null) {
			req.setWebServerName(config.getProperty("psWebServerName"));
			req.setServerPort(config.getProperty("defaultPort"));
		}

		CPSHttpResponse resp = new CPSHttpResponse(response);

		urlLoc = request.getRequestURI();

		JBEntry jbridge = (JBEntry)config.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(config, request, response, config.getProperty("expirePage"));
			return;
		}

		ICRequestInfo requestInfo = jbridge.SetRequestInfo(req, resp, urlLoc,
			config.getProperty("browserType"),
			config.getProperty("browserVersion"),
			config.getProperty("browserPlatform"),
			Integer.valueOf(config.getProperty("options")),
			PSAuthenticator.getAuthTokenDomain(config),
			auth.runningInPortal(request));

		// psHome is set once from the first request with path info and then kept for all later
		// requests on this instance.
		if (psHome == null) {
			if (request.getPathInfo() != null) {
				psHome = (String)PSHttpUtil.getCurrpsHome(request);
			}
		}

		String pathTranslated = request.getPathTranslated();
		JBResult res = jbridge.fileView(requestInfo, dirname, filename,
			pathTranslated);
		// A null result is treated as success and the file check below still runs.
		if (res != null) {
			if (!res.getSucceeded()) {
				ErrorItem[]  errItems = res.getErrorItems();
				int len = errItems.length;
				response.setContentType("text/html");
				for (int i = 0; i < len; i++) {
					response.getOutputStream().println(errItems[i].getText());
				}
				return;
			}
		}
        File newFile = null;
        // The bridge's attach directory is appended to the translated path; that folder is where
        // the fetched file must now exist.
        String newPathTranslated = pathTranslated + jbridge.getAttachDir();
        newFile = new File(newPathTranslated, filename);
        // The file must resolve inside newPathTranslated; a name like ../x resolves outside it and
        // falls to the error 116 branch, as does a file that does not exist.
        if (isInsideDirectory(new File(newPathTranslated), newFile) && newFile.exists()){

			String baseFullPath = (String)config.getProperty("baseFullPath");
			String attachURL = baseFullPath + jbridge.getAttachDir() + "/"
					+ filename;

            //Replace all '\' '\\' with slash so HTTP can recognize this url
            attachURL = attachURL.replace('\\', '/');
            // Each space becomes %20, e.g. "a b" becomes "a%20b"; a trailing space ends the loop
            // with startOfSubstr at the length, so "ab " becomes "ab%20".
            int oldCharLoc = 0;
            if ((oldCharLoc = attachURL.indexOf(' ')) != -1) {
                String newAttachURL = new String();
                int startOfSubstr = 0;

                while (oldCharLoc != -1) {
                    newAttachURL += attachURL.substring(startOfSubstr, oldCharLoc);
                    newAttachURL += "%20";
                    startOfSubstr = oldCharLoc + 1;

                    if (startOfSubstr < attachURL.length()) {
                        oldCharLoc = attachURL.indexOf(' ', startOfSubstr);
                    } else {
                        oldCharLoc = -1;
                    }
                }

                newAttachURL += attachURL.substring(startOfSubstr, attachURL.length());
                attachURL = newAttachURL;
            }

            // Encode characters that could break out of the HTML attribute
            attachURL = attachURL.replace("'", "%27").replace("\"", "%22")
                    .replace("<", "%3C").replace(">", "%3E");

			// Message 140 is shown as the page heading; a missing message list or key gives an
			// empty heading.
			textProp = psHttpUtil.loadTextProp(config, session);
			// check if the textProp is null
			String key = new String("140");
			String message;
			if(textProp!=null){
				if(textProp.getProperty(key)!=null){
					message = new String(textProp.getProperty(key));
				}
				else{
					message ="";
				}
			}
			else{
				message ="";
			}

			response.setContentType("text/html");
			PrintWriter fileView = response.getWriter();
			fileView.println("<HTML>");
			// A zero-second refresh sends the browser straight to the attachment URL.
			fileView.println("<META HTTP-EQUIV='REFRESH' ");
			fileView.println("CONTENT='0;url=");
			fileView.println(attachURL);
			fileView.println("'");
			fileView.println(">");
			fileView.println("<HEAD></HEAD>");
			fileView.println("<BODY>");
			fileView.println("<H1>");
			fileView.println(message);
			fileView.println("</H1>");
			fileView.println("<BR></BODY></HTML>");
            // The FileRemover is constructed with the folder and file name after the page is
            // written; the object is not kept.
            FileRemover remover = new FileRemover(newPathTranslated, filename);
            return;
        }
		else {
			// Thrown as an IOException so service catches it and redirects to cmd=error.
			errMessage = new String(PSHttpUtil.getError(config, session, 
					"116"));
			throw new IOException(errMessage);
		}
	}

	/**
	 * Compares canonical paths so that ".." segments and links are resolved first; e.g. dir /a/b
	 * with file /a/b/../c/x gives /a/c/x, which does not start with /a/b/ and returns false.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops a sibling such as /a/bc/x from matching the directory /a/b.
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Writes the header page, then the exit help page when noExitHelp is "false", then the main
	 * page, all into one response; a session without a bridge gets the expire page instead.
	 */
	private void onMain(PSHttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
    {
		Properties config =
			(Properties)request.getSession(false).getValue(
				PSHttpUtil.getSessionPropName(request,
					iclientservlet.SESSIONPROPS));

        JBEntry jbridge = (JBEntry)config.get("JBridge");

		if (jbridge == null) {
			psHttpUtil.readFile(config, request, response, config.getProperty("expirePage"));
			return;
		}

		psHttpUtil.readFile(config, request, response, config.getProperty("headerPage"));
		if (config.getProperty("noExitHelp").equalsIgnoreCase("false")) {
			// The help URL gets LANG_CD bound to ENG and then CONTEXT_ID bound to MAIN, the second
			// replacement working on the result of the first.
			config.put("curHelpURL", jbridge.replaceNamedBindString(config.getProperty("helpURL"),
				"LANG_CD", "ENG"));
			config.put("curHelpURL", jbridge.replaceNamedBindString(config.getProperty("curHelpURL"),
				"CONTEXT_ID", "MAIN"));
			psHttpUtil.readFile(config, request, response, config.getProperty("exitHelp_page"));
		}
		psHttpUtil.readFile(config, request, response, config.getProperty("main_page"));
    }

	/**
	 * Returns true after writing resubmiterror_page when the request's ICStateNum equals
	 * savedPageStateNum. It sets savedPageStateNum to -1 and returns false when there is no
	 * ICStateNum, the status block's target is empty, or the requested state blob exists.
	 */
	private boolean IsResubmitErrorPage(PSHttpServletRequest request,
			HttpServletResponse response, ICRequestInfo requestInfo, JBEntry jbridge)
	throws IOException, ServletException, Exception {
		Properties config = (Properties)request.getSession(false).getValue(
			PSHttpUtil.getSessionPropName(request,
				iclientservlet.SESSIONPROPS));

		String savePageRequestNum = config.getProperty("savedPageStateNum");
		
		// Get all parameter needed and service the request normally
		String requestedStateNum = null;
		String icElementNum = request.getParameter("ICElementNum");
		String queryString = request.getQueryString();
		// See if was a request with a ICStateNum
		if ((requestedStateNum = request.getParameter("ICStateNum")) == null) {
			// if none exist then exit routine and return
			config.setProperty("savedPageStateNum", "-1");
			return false;
		}

		JBStatusBlock statusBlock = jbridge.getRequestedStatusBlock(requestInfo);

		// if was a popup window, window just open just service the result
		if (statusBlock.getTarget().equalsIgnoreCase("empty")) {
			// if none exist then exit routine and return
			config.setProperty("savedPageStateNum", "-1");
			return false;
		}

		// Get the exact page request. If none exist then exit routine and return
		JBStateBlob stateblob = statusBlock.getStateBlob(Integer.valueOf(requestedStateNum));
		if (stateblob != null) {
			config.setProperty("savedPageStateNum", "-1");
			return false;
		}

		// See if this is a possible page to resubmit the request again,
		// if the last request was for a saved page, then the user is sending
		// the request again then display a warning message
		stateblob = statusBlock.getCurrStateBlob();
		if ((savePageRequestNum != null) && savePageRequestNum.equalsIgnoreCase(requestedStateNum)) {
			// Point to the last valid page saved.
			config.setProperty("resumeLink", queryString +
				"&ICElementNum=" + icElementNum +
				"&ICStateNum=" + stateblob.getstateNum());
			psHttpUtil.readFile(config, request, response,
				config.getProperty("resubmiterror_page"));

			return true;
		}
		return false;
	}

	/**
	 * Returns the current saved page's HTML when the request repeats the state number recorded by
	 * the previous onAction call and the bridge's current state differs from it; e.g. recorded 5,
	 * request ICStateNum=5, current state 6 returns state 6's bytes, while a current state of 5 or
	 * none returns null and the request is processed normally.
	 */
	private byte[] CheckResubmit(PSHttpServletRequest request, Properties config,
		ICRequestInfo requestInfo, JBEntry jbridge) {

		// Get all parameter needed and service the request normally
		String stateNumAtIndex = null;
		// See if was a request with a ICStateNum
		if ((stateNumAtIndex = request.getParameter("ICStateNum")) == null) {
			// if none exist then exit routine and return
			config.remove("savedPageStateNum");
			return null;
		}

		String savedStateNumAtIndex = config.getProperty("savedPageStateNum");
		// See if this is a possible page to resubmit the request again,
		// if the last request was for a saved page, then service the page with
		// the saved data instead
		if ((savedStateNumAtIndex != null) && stateNumAtIndex.equalsIgnoreCase(savedStateNumAtIndex)) {
			JBStatusBlock statusBlock =
				jbridge.getRequestedStatusBlock(requestInfo);
			JBStateBlob stateBlob = statusBlock.getCurrStateBlob();
			if ((stateBlob != null) &&
				(stateBlob.getstateNum() !=
					Integer.valueOf(stateNumAtIndex).intValue())) {
				// Copy the saved content to pass back
				byte[] savedStateData = stateBlob.getHTMLResponseBin();
				return savedStateData;
			}
		}
		return null;
	}
}

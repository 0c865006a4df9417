/*
 * Acts as the front controller for browser requests: service picks a handler from the "cmd"
 * parameter (login, logout, start, userprofile, expire, attach, viewattach, resettimeout,
 * resetLog), and a request with no cmd goes to onAction. onAction hands the request to the JBEntry
 * kept in the session properties under "JBridge" and packs the page it returns into a PIAResult,
 * which doOutput then writes. All per-user state lives in one Properties object stored as a
 * session attribute; setConfiguration fills it with defaults once and marks it with
 * "icConfigured". Requests for the same session run one at a time because the handlers synchronize
 * on the interned session id string. The instance fields are shared by every request and session,
 * so the last configuration copied in is the one they hold.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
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
import psft.pt8.adapter.PSHttpServletResponse;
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
import psft.pt8.util.Randomizer;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

public class iclientservlet extends HttpServlet implements BuildConstants,
		JBConstants {
	public static final String APACHE = "apache";
	public static final String JRUN = "jrun";
	/**
	 * Set inside the synchronized init so that the body of init runs once per servlet instance,
	 * even if init is called again.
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
	private String servletLoc = "";
	/**
	 * Filled from the semicolon-separated "customHeaders" config value, and only when running
	 * under JRun. Passed to every CPSHttpRequest and CPSHttpRequestFilter built here.
	 */
	private String[] customHeaders = null;
	/**
	 * Static, so one Randomizer is shared by all instances. The first init creates it and later
	 * inits keep it.
	 */
	private static Randomizer random = null;
	/**
	 * Replaced on each attachment view by psHttpUtil.loadTextProp, which supplies the message text
	 * keyed "140".
	 */
	Properties textProp = new Properties();

	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	/**
	 * Single-bit flags. setConfiguration ORs them into options, and the result reaches
	 * JBEntry.SetRequestInfo as an Integer taken from the "options" session property.
	 */
	static final int HTMLOPT_SHOWLAYOUT = 0x2;
	static final int HTMLOPT_INLINESTYLESHEET = 0x4;
	static final int HTMLOPT_INLINEJAVASCRIPT = 0x8;
	static final int HTMLOPT_TESTING = 0x10;
	static final int HTMLOPT_DEBUGOVERLAP = 0x20;
	static final int HTMLOPT_SHOWCONNECTINFO = 0x40;
	static final int HTMLOPT_SAVEFILE = 0x80;
	/**
	 * Built from scratch on each setConfiguration call, then copied into session props as a
	 * string. Example: debug_flags "16" plus debug_showlayout "true" gives 16 | 2 = 18, stored as
	 * "18".
	 */
	private int options;
	/**
	 * Set to ":" plus the port when a request arrives on a port other than 80, e.g. ":8080".
	 * Otherwise it keeps whatever an earlier request set, because the field is shared.
	 */
	private String port = "";
	/**
	 * True when the container's server-info string starts with "jrun", compared
	 * case-insensitively. Passed to every request wrapper and used to decide whether customHeaders
	 * is read.
	 */
	private boolean m_bJRUN = false;
	private String serverinfo = "";
	Logger log = null;
	/**
	 * Base name of the session attribute holding this servlet's Properties.
	 * PSHttpUtil.getSessionPropName derives the real attribute name from the request and this
	 * base.
	 */
	public static final String SESSIONPROPS = "icSessionProp";
	public static final String SESSIONPROPPORTALNAME = "portalSessionProps";
	/**
	 * Marker that setConfiguration sets last. While it is absent, service and reloadConfig copy
	 * the configuration into session props again.
	 */
	public static final String ICCONFIGURED = "icConfigured";
	/**
	 * When isReady() is true, its two script strings are inserted into every page this servlet
	 * produces, whether the page is replayed, binary or string.
	 */
	private ScriptGenerator m_script = new ScriptGenerator();

	public synchronized void init(ServletConfig servletconfig)
			throws ServletException {
		// Container calls to init are normally single, but the flag plus synchronized keeps a
		// repeated call from re-running super.init.
		if (init)
			return;
		init = true;
		super.init(servletconfig);
		ServletContext context = servletconfig.getServletContext();
		if (servletconfig != null) {
			// The server-info string is lower-cased before the prefix test, so "JRun 4" and "jrun"
			// both match.
			m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
			serverinfo = context.getServerInfo();
		}
		log = Logger.getSingleton();
		if (random == null) {
			random = new Randomizer();
		}
	}

	/**
	 * Handles every HTTP method. PUT is rejected first, before any session is created. Then the
	 * session properties are located or created, the command is dispatched, and lastAccess is
	 * updated. A session counter is raised on entry and lowered in the finally block on every exit
	 * path.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		PSHttpServletRequest request = new PSHttpServletRequest(req);
		PSHttpServletResponse response = new PSHttpServletResponse(res);
		
		// Answers PUT with 405 and an Allow header listing GET and POST, without touching the
		// session.
		if(request.getMethod().equalsIgnoreCase("PUT")){
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED );
			response.setHeader("Allow","GET,POST");
			return;
		}
		
		// Starts the B1 performance timer as early as possible. It is cleared again below unless
		// this request is a performance-test page.
		request.set_B1Timer(new Date());
		HttpSession session = request.getSession(true);
		Properties props = null; 
		String sessionPropName = PSHttpUtil.getSessionPropName(request, this.SESSIONPROPS);
		boolean fcsPortal = false;
		// Lookup order: this servlet's own session properties first, then the portal's session
		// properties, and a new empty Properties only if neither exists.
		props = (Properties) session.getValue(sessionPropName);
		if (props == null) {
			String rPortalPropName = PSHttpUtil.getSessionPropName(request, this.SESSIONPROPPORTALNAME);
			//Get session property for standalone mode or for FCS portal
			props = (Properties) session.getValue(rPortalPropName);
			if (props != null) {
				// Props found under the portal name are marked as running in the portal and
				// already logged in. sessionPropName switches to the portal name so the
				// authenticator below reads the same object.
				props.put ("RunningInPortal", new Boolean(true));
				props.put ("iclientloggedin", "true");
				sessionPropName = rPortalPropName;
			}
		}
		//If it is not existing, initialize new session properties
		if (props == null) {
			props = new Properties();
			fcsPortal = true;
			// Stored in the session before any other work so that later getSessionPropName lookups
			// in the handlers find this same object.
			session.putValue(sessionPropName, props);
		}
	
		// Paired with the call passing false in the finally block. Any early return below still
		// reaches that call.
		PSHttpUtil.updateSessionCounter(props, request, true);
        
        long startTime = 0; 
        // Captured once so the entry and exit log lines are either both written or both skipped,
        // even if logging is toggled mid-request.
        boolean logEnabled = log.isEnabled(); 
        if (logEnabled) {
            startTime = System.currentTimeMillis(); 
            
    	    log.log(">>>> psc.service, remote=" +  req.getRemoteAddr() + ", qs=" + req.getQueryString());
        }
        
        String cmd = request.getParameter("cmd");
		
		try {
			
			boolean singleThreadNS = false;
			if (session.isNew()) {
				props.put("sessionId", session.getId());
			}
			// A new authenticator per request, built with the attribute name chosen above. Every
			// handler takes its session-props name from it.
			PSAuthenticator psauthenticator = new PSAuthenticator(true, sessionPropName);
			
			psauthenticator.setClientDN(request, props);
			
			String testKey = props.getProperty("PTPERF_TEST");
			String qs = request.getQueryString();
			request.set_B2Timer(null);
			// The test key must appear after the first character of the query string, because
			// indexOf must be > 0. With key K, "a=1&K" matches but "K&a=1" does not.
			if (testKey != null && qs != null && qs.indexOf(testKey) > 0) {
				request.set_PerfTestPage(true);
			}
			else
			{
				request.set_PerfTestPage(false);
				request.set_B1Timer(null);
			}
			try {
				String elementNum = request.getParameter("ICElementNum");
				String queryString = request.getQueryString();
				if (request.getServerPort() != 80)
					port = ":" + Integer.toString(request.getServerPort());
				String ctype = request.getContentType();
				// Multipart bodies go to onAttach whatever cmd is, and before the configuration
				// check, because their parameters are only readable through FileAttach.
				if (ctype != null && ctype.toLowerCase().startsWith("multipart/form-data")) {
					onAttach(psauthenticator, request, response, queryString, elementNum);
					return;
				}
				// When the authenticator reports the session as unconfigured, it configures it
				// first. A false result means it has already answered, so service stops. After it
				// succeeds, this servlet's own defaults are copied in. A configured session
				// missing the icConfigured marker only needs the copy.
				if (!psauthenticator.isConfigured(props, request)) {
					if (!psauthenticator.setConfiguration(request, response)) {
						return;
					}
					setConfiguration(psauthenticator, request, response);
				} else if (props.get(ICCONFIGURED) == null) {
					setConfiguration(psauthenticator, request, response);
				}
				if (props.getProperty("browserType") != null && props.getProperty("browserType").equalsIgnoreCase("NETSCAPE") && props.getProperty("singleThreadNS").equalsIgnoreCase("true")) {
					singleThreadNS=true;
				}
				
				// set the default content type with the request charset
				if (props.getProperty("defaultContentType") != null) {
					// Appends the request's charset to the configured default type, e.g.
					// "text/html; charset=UTF-8".
					response.setContentType(props.getProperty("defaultContentType") + "; charset=" + request.getCharset());
				
				}
				
				// These five commands always produce pages that carry the expiration headers set
				// by setExpiration.
				if ("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) || "start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) || "logout".equalsIgnoreCase(cmd)) {
					PSAuthenticator.setExpiration(props, response);
				} 
				
				if ("login".equalsIgnoreCase(cmd)) {
					onLogin(psauthenticator, request, response, queryString, elementNum, false, true);
				}
				else if ("logout".equalsIgnoreCase(cmd)) {
					// Waits through PSHttpUtil.waitProcess before logging out, and logout runs
					// under the session lock so it cannot interleave with an onAction for the same
					// session.
					PSHttpUtil.waitProcess(request, props);
					// String.intern returns one canonical String per distinct id, so every request
					// of a session locks the same object, while different sessions do not block
					// each other.
					synchronized (session.getId().intern()) {
						psauthenticator.onLogout(request, response);
					}
				}
				else if ("error".equalsIgnoreCase(cmd)) {
					psauthenticator.handleException(request, response);
				}
				else if ("start".equalsIgnoreCase(cmd)) {
					onStart(psauthenticator, request, response, queryString, elementNum);
				}
				else if ("userprofile".equalsIgnoreCase(cmd)) {
					onUserProfile(psauthenticator, request, response, queryString, elementNum);
				}
				else if ("expire".equalsIgnoreCase(cmd)) {
					PSHttpUtil.waitProcess(request, props);
					onExpire(psauthenticator, request, response);
				}
				else if ("attach".equalsIgnoreCase(cmd)) {
					synchronized (session.getId().intern()) {
						onAttach(psauthenticator, request, response, queryString, elementNum);
					}
				}
				else if ("viewattach".equalsIgnoreCase(cmd)) {
					synchronized (session.getId().intern()) {
						onViewAttach(psauthenticator, request, response, queryString, elementNum);
					}
				}
				else if ("resettimeout".equalsIgnoreCase(cmd)) {
					psauthenticator.onResetTimeout(request, response);
				}
				else if ("resetLog".equalsIgnoreCase(cmd) && loggedIn(psauthenticator, request)) {
				    response.setContentType("text/html; charset=" + request.getCharset());
					PrintWriter writer = response.getWriter();
					writer.write("<html><head><title>Log Output on " +  new Date().toString() + "</title></head><body>");
					// The raw query string is passed to the logger's resetLog, and the text it
					// returns is written into the HTML body as is.
					writer.write(log.resetLog(req.getQueryString())); 
					writer.write("</body></html>");
				}
				else if (cmd != null) {
					// Every unrecognised non-null cmd receives the error text keyed "124".
					response.getOutputStream().println(
							PSHttpUtil.getError(props, session, "124"));
				} else {
					// No cmd means a normal page action. Building the result is serialized per
					// session, but the optional delay and the write in doOutput happen after the
					// lock is released.
					PIAResult result = null;
					synchronized (session.getId().intern()) {
						result = onAction(psauthenticator, request, response,
								queryString, elementNum, false, null, null, null);
					}
					String sThreadDelay = null;
					if ((singleThreadNS) && (props != null)) {
						// threadDelay is in milliseconds and applies only when singleThreadNS is
						// set. A non-numeric value or an interrupt skips the delay silently.
						if ((sThreadDelay = props.getProperty("threadDelay")) != null) {
							try {
								Thread.sleep(Integer.parseInt(sThreadDelay));
							} catch (InterruptedException ex) {
							} catch (NumberFormatException nfe) {
							} 
						}
					}
					doOutput(result, psauthenticator, request, response);
				}
			} catch (JoltException je) {
				// Jolt failures send the browser to this servlet's error command at the configured
				// servletFullLoc.
				String location = props.getProperty("servletFullLoc")
						+ "?cmd=error";
				response.sendRedirect(location);
				return;
			} catch (Exception e) {
				// When the failing request was already a cmd=error request, the exception text is
				// printed instead of redirecting. Redirecting to the error command again would
				// loop.
				if (req == null
						|| req.getQueryString() == null
						|| req.getQueryString().indexOf("cmd=error") == -1) {

					System.err.println("[" + (new Date()) + "] " + e.toString());
					e.printStackTrace();
					String location = props.getProperty("servletFullLoc")
							+ "?cmd=error";
					response.sendRedirect(location);

				} else {
					response.getOutputStream().print(
							"[" + (new java.util.Date()) + "] " + e.toString());
				}
				return;
			}
			try {
				String queryString = request.getQueryString();
				String tWarningCheck = null;
				if (props != null) {
					tWarningCheck = props.getProperty("timeoutWarningScript");
				}
				// The default marker is "TIMEOUTWARNING" when timeoutWarningScript is unset or
				// empty.
				if (tWarningCheck == null || tWarningCheck.length() == 0) {
					tWarningCheck = "TIMEOUTWARNING";
				}
				// Requests whose query string contains the timeout-warning marker, and logout or
				// expire commands, leave lastAccess unchanged, so they do not count as user
				// activity.
				if ((queryString == null)
						|| (queryString.indexOf(tWarningCheck) == -1)) {
					if (!"logout".equalsIgnoreCase(cmd) && !"expire".equalsIgnoreCase(cmd)) {
						Date lastAccess = new Date();
						props.put("lastAccess", lastAccess);
					}
				}
			} catch (Exception e) {
				System.err.println("skipping update of lastAccess, caught "
						+ e.toString());
			}
		} finally {
            if (logEnabled) {
                log.log ("<<<< psc.service, remote=" +  req.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - startTime) + ", qs=" + req.getQueryString());
            }
			PSHttpUtil.updateSessionCounter(props, request, false);
		}
	}

	/**
	 * Recreates the session and its configuration through reloadConfig when the container no
	 * longer has one, then lets the authenticator produce the expiry response. It always returns
	 * true.
	 */
	private boolean onExpire(PSAuthenticator psauthenticator, PSHttpServletRequest request, PSHttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = request.getSession(false);

		if (session == null) {
			reloadConfig(request, response, psauthenticator);
			session = request.getSession(false);
		}

		psauthenticator.onExpire(request, response);

		return true;
	}

	/**
	 * Returns false whenever it has already answered the browser or sign-on failed, and callers
	 * then stop. It returns true only after it wrote the start page or decided no redirect was
	 * needed. Branches that do not return early leave iclientloggedin set to "true".
	 */
	private boolean onLogin( PSAuthenticator psauthenticator, PSHttpServletRequest request,
			PSHttpServletResponse response, String queryString,
			String elementNum, boolean needRedirect, boolean isInitialLogin) throws ServletException, IOException {

		HttpSession session = request.getSession(false);
		if (session == null) {
			reloadConfig(request, response, psauthenticator);
			session = request.getSession(false);
		}
		
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		// sync with property
		if (psHttpUtil != null) {
			// Refreshes the utility's text properties before authentication, so the messages on
			// any page written below are current.
			psHttpUtil.setTextPros();
		}
		if (!psauthenticator.authenticate(request, response, serverinfo, needRedirect, isInitialLogin)) { 
			// On failure, needRedirect survives only when enableDirectLink is "true". The original
			// query string is then saved as AfterLoginQS for a later successful sign-on, but only
			// when there is no cmd parameter.
			if (!(props.getProperty("enableDirectLink") != null && props
					.getProperty("enableDirectLink").equalsIgnoreCase("true")))
				needRedirect = false;
			String cmd = request.getParameter("cmd");

			if (session != null && needRedirect && queryString != null
					&& props != null && cmd == null) {
					props.put("AfterLoginQS", queryString);
			}

			return false;
		} else {
			props.put("used", "");
			props.put("QueryString", "");

		}
		session = request.getSession(false);

		// A saved AfterLoginQS replaces the incoming query string and is reset to "". Because ""
		// is not null, the next login sets queryString to "" and the redirect below falls back to
		// "cmd=start".
		String AfterLoginQS = props.getProperty("AfterLoginQS");
		if (AfterLoginQS != null) {
			queryString = AfterLoginQS;
			props.put("AfterLoginQS", "");
		}

		session = request.getSession(false);
		if (session == null)
			return false;

		if (serverinfo.toLowerCase().startsWith("apachejserv")) {
			props.put("webServerType", APACHE);
		} else if (serverinfo.toLowerCase().startsWith("jrun")) {
			props.put("webServerType", JRUN);
		} else {
			props.put("webServerType", serverinfo.toLowerCase());
		}

		props.put("iclientloggedin", "true");

		
		// Outside the portal, the pages are checked in this order: a non-empty resultDoc shows the
		// sign-on result page, an expired password shows the expired page, and a positive
		// pwdDaysLeft shows the warning page. Each writes the response and returns false.
		// pwdDaysLeft must be numeric or Integer.valueOf throws.
		if (!psauthenticator.runningInPortal(request)) {
			String signOnResultPage = props.getProperty("singonresultdoc_page");
			String passwordExpiredPage = props.getProperty("passwordexpired_page");
			String passwordWarningPage = props.getProperty("passwordwarning_page");
			props.put("userprofilelink", props.getProperty("servletLoc")
					+ "?cmd=userprofile");
			props.put("homelink", props.getProperty("servletLoc") + "?cmd=start");
			String resultDoc = props.getProperty("resultDoc");
			int pwdDaysLeft = Integer
					.valueOf(props.getProperty("pwdDaysLeft")).intValue();
			if (resultDoc.length() > 0) {
					psHttpUtil.readFile(props, request, response, signOnResultPage);
					return false;
			}
			if (props.getProperty("pwdExpired").equalsIgnoreCase("true")) {
					psHttpUtil.readFile(props, request, response, passwordExpiredPage);
					return false;
			}
			if (pwdDaysLeft > 0) {
					psHttpUtil.readFile(props, request, response, passwordWarningPage);
					return false;
			}
		}
		String sURL = props.getProperty("servletLoc") + "?";
		String redirect_url = queryString;
		// Example: queryString "ICAction=X" gives servletFullLoc + "?ICAction=X". Null, empty, or
		// anything containing "cmd=login" gives servletFullLoc + "?cmd=start", so a login URL
		// never redirects back to itself.
		if (redirect_url != null) {
			if (redirect_url.length() > 0
					&& redirect_url.indexOf("cmd=login") == -1)
				sURL = redirect_url;
			else
				sURL = "cmd=start";
		} else {
			sURL = "cmd=start";
		}
		sURL = props.getProperty("servletFullLoc") + "?" + sURL;
		boolean res = true;

		String icType = request.getParameter("ICType");
		// No redirect happens in three cases: credentials or disconnect=y in the query, sign-on
		// bypass when PSHttpUtil.checkGetPost is false, or an ICType with no query string to
		// return to.
		if (redirect_url != null
				&& (redirect_url.indexOf("userid=") != -1
						&& redirect_url.indexOf("pwd=") != -1 || redirect_url
						.indexOf("disconnect=y") != -1)) {
			res = false;
		} 
		else if (props.getProperty("byPassSignOn").equalsIgnoreCase("true") && !PSHttpUtil.checkGetPost(request)) {
			res = false;
		}
		else if (icType != null && icType.length() > 0
				&& (redirect_url == null || redirect_url.length() == 0)) {
			res = false;
		}
		
		String defaultContentType = props.getProperty ("defaultContentType");
		// The redirect carries a trailing "&", and it is issued only for HTML output, meaning a
		// default type that is absent or "text/html". It returns false so the caller writes
		// nothing more.
		if (res && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html"))) {
			response.sendRedirect(sURL + "&");
			return false;
		}
		// && binds tighter than ||, so the start page is written when cmd is login, or
		// needRedirect is false, or both the query string and ICType are empty.
		if ("login".equalsIgnoreCase(request.getParameter("cmd"))
				|| !needRedirect
				|| (redirect_url == null || redirect_url.length() == 0)
				&& (icType == null || icType.length() == 0)) {
			psHttpUtil.readFile(props, request, response,
					props.getProperty("startPage"));
		}

		return true;
	}

	/**
	 * Copies page names, content directories, debug flags and other settings from the "config"
	 * Properties in the session into session props, filling defaults for anything missing, and
	 * marks the session with icConfigured. Some values also land in the shared instance fields.
	 */
	private void setConfiguration(PSAuthenticator psauthenticator, PSHttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		
		Properties cen = null;
		// Without a "config" entry it returns before setting icConfigured, so the next request
		// tries the copy again.
		if ((cen = (Properties) props.get("config")) == null) 
			return;

		headerPage = cen.getProperty("header_page");
		if (headerPage == null)
			headerPage = "header.html";
		props.put("headerPage", headerPage.trim());

		startPage = cen.getProperty("start_page");
		if (startPage == null)
			startPage = "start.html";
		props.put("startPage", startPage.trim());

		restartPage = cen.getProperty("restart_page");
		if (restartPage == null)
			restartPage = "restart.html";
		props.put("restartPage", restartPage.trim());

		imagefilesys = cen.getProperty("imagedirphys");
		if (imagefilesys == null)
			imagefilesys = "../cache/images";
		// Physical directory paths get the platform separator, e.g. "../cache/images" becomes
		// "..\cache\images" on Windows. The matching URL values keep '/'.
		imagefilesys = imagefilesys.replace('/', File.separatorChar);

		props.put("imagefilesys", imagefilesys.trim());

		imageURL = cen.getProperty("imagedirweb");
		if (imageURL == null)
			imageURL = "../cache/images";
		props.put("imageURL", imageURL.trim());

		cssfilesys = cen.getProperty("cssdirphys");
		if (cssfilesys == null)
			cssfilesys = "../cache/CSS";
		cssfilesys = cssfilesys.replace('/', File.separatorChar);
		props.put("cssfilesys", cssfilesys.trim());

		cssURL = cen.getProperty("cssdirweb");
		if (cssURL == null)
			cssURL = "../cache/css";
		props.put("cssURL", cssURL.trim());

		jsfilesys = cen.getProperty("jsdirphys");
		if (jsfilesys == null)
			jsfilesys = "../cache/js";
		jsfilesys = jsfilesys.replace('/', File.separatorChar);
		props.put("jsfilesys", jsfilesys.trim());

		jsURL = cen.getProperty("jsdirweb");
		if (jsURL == null)
			jsURL = "../cache/js";
		props.put("jsURL", jsURL.trim());

		props.put("relativeURL", cen.getProperty("relativeURL", "false"));
		// Reset first so flags from an earlier configuration do not leak in. A non-numeric
		// debug_flags counts as 0 before the boolean flags are ORed on.
		options = 0;
		String value = cen.getProperty("debug_flags");

		if (value != null) {
			try {
				options = Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				// then its not the right format.
				options = 0;
			}
		}

		// Set debugging options from config vars.
		value = cen.getProperty("debug_showlayout");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_SHOWLAYOUT;
		}

		value = cen.getProperty("debug_inlinestylesheet");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_INLINESTYLESHEET;
		}

		value = cen.getProperty("debug_inlinejavascript");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_INLINEJAVASCRIPT;
		}

		value = cen.getProperty("testing");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_TESTING;
		}

		value = cen.getProperty("debug_overlap");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_DEBUGOVERLAP;
		}

		value = cen.getProperty("connectionInformation");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_SHOWCONNECTINFO;
		}

		value = cen.getProperty("debug_savefile");
		if (value != null && value.equalsIgnoreCase("true")) {
			options |= HTMLOPT_SAVEFILE;
		}

		props.put("options", String.valueOf(options).trim());

		if (cen.getProperty("maxSavedState") != null)
			props.put("maxSavedState", cen.getProperty("maxSavedState").trim());
		else
			props.put("maxSavedState", "5");

		// The config key noProcessingWait is stored under the session key noExitHelp, which
		// onAction passes to JBEntry.setNoExitHelp.
		if (cen.getProperty("noProcessingWait") != null)
			props.put("noExitHelp", cen.getProperty("noProcessingWait").trim());
		else
			props.put("noExitHelp", "false");

		if (cen.getProperty("compressResponse") != null)
			props.put("compressResponse", cen.getProperty("compressResponse").trim());
		else
			props.put("compressResponse", "false");

		if (cen.getProperty("compressQuery") != null)
			props.put("compressQuery", cen.getProperty("compressQuery").trim());
		else
			props.put("compressQuery", "true");

		if (cen.getProperty("exitHelp_page") != null)
			props.put("exitHelp_page", cen.getProperty("exitHelp_page").trim());
		else
			props.put("exitHelp_page", "exithelp.html");

		if (cen.getProperty("main_page") != null)
			props.put("main_page", cen.getProperty("main_page").trim());
		else
			props.put("main_page", "main.html");

		if (cen.getProperty("menu_page") != null)
			props.put("menu_page", cen.getProperty("menu_page").trim());
		else
			props.put("menu_page", "menu.html");

		if (cen.getProperty("expirePage_ContentName") != null)
			props.put("expirePage_ContentName", cen
					.getProperty("expirePage_ContentName").trim());
		else
			props.put("expirePage_ContentName", "");

		if (cen.getProperty("startPageScript") != null)
			props.put("startPageScript", cen.getProperty("startPageScript")
					.trim());
		else
			props.put("startPageScript", "");

		// Example: "X-A: 1;X-B: 2" becomes the two entries "X-A: 1" and "X-B: 2". The array is
		// replaced only when the value exists and the server is JRun.
		if (cen.getProperty("customHeaders") != null
				&& m_bJRUN) {
			String tmpStr;
			String listStr = cen.getProperty("customHeaders");
			StringTokenizer tempT = new StringTokenizer(listStr, ";");
			customHeaders = new String[tempT.countTokens()];
			int idx = 0;
			while (tempT.hasMoreTokens()) {
				tmpStr = tempT.nextToken();
				customHeaders[idx++] = tmpStr;
			}
		}
		
		if (cen.getProperty("enableDirectLink") == null)
			props.put("enableDirectLink", "false");
		else
			props.put("enableDirectLink", cen.getProperty("enableDirectLink")
					.trim());
		// Set last, so a configuration that failed partway is attempted again on the next request.
		props.put(ICCONFIGURED, "true");
	}

	/**
	 * Disconnects and drops the session's JBEntry, then removes the whole props object from the
	 * session. The next lookup under that name then yields null.
	 */
	private void clearSession(PSAuthenticator psauthenticator, PSHttpServletRequest request,
			PSHttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);

		JBEntry JB;
		if (session == null || session.isNew()) {
			// psHome and logoutPage are instance fields, so the redirect target comes from
			// whatever values they hold at that moment.
			response.sendRedirect(psHome + "/" + logoutPage);
			return;
		}
		if ((JB = (JBEntry) props.get("JBridge")) != null) {
			JB.disconnect();
			props.remove("JBridge");
		}

		session.removeValue(sessionPropName);
	}

	private void onStart(PSAuthenticator psauthenticator, 
						 PSHttpServletRequest request,
						 PSHttpServletResponse response, 
						 String queryString, 
						 String elementNum)
			throws ServletException, IOException {
		JBEntry JB;
		String sessionPropName;
		Properties props;
		HttpSession session = null;

		session = request.getSession(false);
		sessionPropName = psauthenticator.getSessionPropName();
		props = (Properties) session.getValue(sessionPropName);

		// With no JBEntry or a brand-new session, the expire page is shown unless byPassSignOn is
		// "true". byPassSignOn must be present, or equalsIgnoreCase is called on null.
		if (((JB = (JBEntry) props.get("JBridge")) == null || (session
				.isNew()) == true)
				&& !props.getProperty("byPassSignOn").equalsIgnoreCase("true")) {
			// If reached here, read file expire script
			psHttpUtil.readFile(props, request, response,
					props.getProperty("expirePage"));
			return;
		}
		//Check if session is not really expired
		if (psauthenticator.isSessionExpired(props, session)) {
			psauthenticator.onExpire(request, response);
			return;
		}
		
		boolean needRedirect = false;
		if (props.getProperty("enableDirectLink") != null
				&& props.getProperty("enableDirectLink").equalsIgnoreCase(
						"true"))
			needRedirect = true;
		// The login check and onLogin run under the session lock. The lan and lanDir hints are
		// blanked before a fresh sign-on.
		synchronized (session.getId().intern()) {
			// if not logged in, then zap any hint about auth info
			if (session.isNew() || !loggedIn(psauthenticator, request)) {
				props.put("lan", "");
				props.put("lanDir", "");
				if (!onLogin(psauthenticator, request, response, queryString, elementNum,
						needRedirect, false))
					return;
			}
		}
		psHttpUtil.readFile(props, request, response,
				props.getProperty("startPage"));
	}

	/**
	 * Shows userprofile_page to a signed-in user. When the session has no JBEntry it shows the
	 * page named by expire_page instead.
	 */
	private void onUserProfile(PSAuthenticator psauthenticator, 
							   PSHttpServletRequest request,
							   PSHttpServletResponse response, 
							   String queryString,
							   String elementNum) 
			throws ServletException, IOException {
		String sessionPropName;
		Properties props;
		HttpSession session = null;

		session = request.getSession(false);
		sessionPropName = psauthenticator.getSessionPropName();
		props = (Properties) session.getValue(sessionPropName);

		String sPSComponentName = props.getProperty("expire_page");

		String sPSComponentName1 = props.getProperty("userprofile_page");

		JBEntry JB = (JBEntry) props.get("JBridge");

		// If JB state object null read expire script
		if (JB == null) {
			psHttpUtil.readFile(props, request, response, sPSComponentName);
			return;
		}

		boolean needRedirect = false;
		if (props.getProperty("enableDirectLink") != null
				&& props.getProperty("enableDirectLink").equalsIgnoreCase(
						"true"))
			needRedirect = true;
		synchronized (session.getId().intern()) {
			// if not logged in, then zap any hint about auth info
			if (session.isNew() || !loggedIn(psauthenticator, request)) {
				props.put("lan", "");
				props.put("lanDir", "");
				if (!onLogin(psauthenticator, request, response, queryString, elementNum,
						needRedirect, false))
					return;
			}
		}
		// Refreshes the authentication-expiry cookie before the profile page is written.
		psauthenticator.SetAuthExpireCookie(request, response, false); 
		psHttpUtil.readFile(props, request, response, sPSComponentName1);
	}

	/**
	 * Runs one page action through the session's JBEntry and returns the page as a PIAResult. It
	 * returns null when it has already answered the browser, with a login, expiry or password
	 * page. For uploads, fileAttach is true, iciattach supplies the parameters, and errorCode and
	 * saveDir are passed to the request filter.
	 */
	private PIAResult onAction(PSAuthenticator psauthenticator, 
							   PSHttpServletRequest request,
							   PSHttpServletResponse response,
							   String queryString, 
							   String elementNum, 
							   boolean fileAttach,
							   String errorCode, 
							   String saveDir, 
							   FileAttach iciattach) 
			throws Exception, ServletException, IOException {
		PIAResult result = new PIAResult();
		String output = "";
		String uriPath = request.getRequestURI();
		CPSHttpRequestFilter icRequest = null;
		CPSHttpRequest icRequestN = null;
		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		
		JBEntry JB = null;
		// Under the session lock, the user must be logged in and a JBEntry must exist. Either gap
		// triggers onLogin with needRedirect true, and a false result ends the action.
		synchronized (session.getId().intern()) {
			// if not logged in, then zap any hint about auth info and sign on again
			if (session.isNew() || !loggedIn(psauthenticator, request)) {
				props.put("lan", "");
				props.put("lanDir", "");
				if (!onLogin(psauthenticator, request, response, queryString, elementNum,
						true, false))
					return null;
			}

			JB = (JBEntry) props.get("JBridge");
			if (JB == null) {
				if (!onLogin(psauthenticator, request, response, queryString, elementNum,
						true, false))
				return null;
			}
		}
		// Expiry is tested only for sessions that are not new, and verifySession checks the
		// JBEntry's own session. Either check can end the action after writing its own response.
		if (psauthenticator.isSessionExpired(props, session) && !session.isNew()) {
			psauthenticator.onExpire(request, response);
			return null;
		}
		// See if session has timed out. If so, need to go back and validate
		if (!psauthenticator.verifySession(request, response,
				JB.getSession()))
			return null;
		psauthenticator.SetAuthExpireCookie(request, response, false); 
		String sPSComponentName1 = props.getProperty("passwordexpired_page");
		String panelGroupName1 = request.getParameter("PanelGroupName");
		if (panelGroupName1 == null)
			panelGroupName1 = "";

		String icscript = request.getParameter("ICScriptProgramName");
		if (icscript == null)
			icscript = "";

		// If reached here, signon has been successful, let's check if user has
		// passwordexpired
		//Checking ICScripts to make sure it doesn't check password on Menu ICScripts
		if (props.getProperty("pwdExpired") != null
				&& props.getProperty("pwdExpired").equalsIgnoreCase("true")
				&& !psauthenticator.runningInPortal(request)
				&& !panelGroupName1.equalsIgnoreCase("USERMAINT_SELF") 
				&& !icscript.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
			psauthenticator.setExpiration(props, response);
			
			psauthenticator.setExpirationNoCache(props, response );

			psHttpUtil.readFile(props, request, response, sPSComponentName1);
			return null;
		}

		if (elementNum == null)
			elementNum = "0";

		boolean psSessionExpired = false;
		String psUrlHome = null;
		String currpsHome = null;

		// The psHome sent by the browser is taken from the multipart parameters or the query, or
		// failing that from the path info. It is compared case-insensitively with the stored one.
		// A mismatch clears the session and signs on again.
		if ((fileAttach ? iciattach.getParameter("psHome") != null
				: request.getParameter("psHome") != null)) {
			psUrlHome = props.getProperty("psHome");
			currpsHome = fileAttach ? iciattach.getParameter("psHome")
					: request.getParameter("psHome");
		}

		if ((psUrlHome == null || currpsHome == null)
				&& request.getPathInfo() != null) {
			psUrlHome = props.getProperty("psHome");
			currpsHome = PSHttpUtil.getCurrpsHome(request);
		}

		if (psUrlHome != null && currpsHome != null) {
			if (!currpsHome.equalsIgnoreCase(psUrlHome)) {
				psSessionExpired = true;
			}
		}

		if (psSessionExpired) {
			clearSession(psauthenticator, request, response);
			if (!onLogin(psauthenticator, request, response, queryString, elementNum,
					true, false))
				return null;
		}

		// Uploads use the filter wrapper, which also carries the return code and save directory.
		// Other requests use the plain wrapper. Both get the configured web server name and port.
		if (fileAttach)
			icRequest = new CPSHttpRequestFilter(request, iciattach, m_bJRUN,
					customHeaders);
		else
			icRequestN = new CPSHttpRequest(request, m_bJRUN, customHeaders);

		if (fileAttach) {
			((CPSHttpRequestFilter) icRequest).setReturnCode(errorCode);
			((CPSHttpRequestFilter) icRequest).setAttachDir(saveDir);
			((CPSHttpRequest) icRequest).setWebServerName(props
					.getProperty("psWebServerName"));
			((CPSHttpRequest) icRequest).setServerPort(props
					.getProperty("defaultPort"));
		} else {
			icRequestN.setWebServerName(props.getProperty("psWebServerName"));
			icRequestN.setServerPort(props.getProperty("defaultPort"));
		}

		CPSHttpResponse icResponse = new CPSHttpResponse(response);
		String secDir1 = "";
		JB.setHelpUrl(props.getProperty("helpURL"));
		String PGNoProcessingWait = props.getProperty("noExitHelp");
		JB.setNoExitHelp(PGNoProcessingWait.equalsIgnoreCase("true"));
		String enableNewWindow = props.getProperty("enableNewWindow");
		JB.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
		String enableSSLRequired = props.getProperty("sslrequiredPage");
		JB.setSSLRequired(enableSSLRequired.equalsIgnoreCase("true"));
		String relativeURL = props.getProperty("relativeURL");
		String basePhysicalPath = props.getProperty("basePhysicalPath");
		String baseFullPath = props.getProperty("baseFullPath");

		String imageFileSys = props.getProperty("imagefilesys");
		String imageURL = props.getProperty("imageURL");
		String cssFileSys = props.getProperty("cssfilesys");
		String cssURL = props.getProperty("cssURL");
		String jsFileSys = props.getProperty("jsfilesys");
		String jsURL = props.getProperty("jsURL");
		String localCSSURL = "";
		String localJSURL = "";
		// The servlet path must contain "/iclientservlet", or substring receives -1 and throws.
		// Example: "/app/iclientservlet" gives "/app", and the CSS/JS base becomes "/app/cs" plus
		// currpsHome.
		String urlLoc = request.getServletPath();
		if (relativeURL.equalsIgnoreCase("true")) {
			urlLoc = urlLoc.substring(0, urlLoc.indexOf("/iclientservlet"));
			localCSSURL = urlLoc + "/cs";
			localCSSURL = localCSSURL + currpsHome;
			localJSURL = localCSSURL;
		} else {
			urlLoc = urlLoc.substring(0, urlLoc.indexOf("/iclientservlet"));
			localCSSURL = baseFullPath;
			localCSSURL += urlLoc + "/cs" + currpsHome;
			localJSURL = localCSSURL;
		}
		// For relative URLs, image, CSS and JS URLs are prefixed with the local "/…/cs<psHome>"
		// base. Otherwise they are prefixed with baseFullPath only. Physical paths always get
		// basePhysicalPath.
		if (relativeURL.equalsIgnoreCase("true")) {
			JB.setContentDir(basePhysicalPath + imageFileSys, localCSSURL
					+ imageURL, basePhysicalPath + cssFileSys, localCSSURL
					+ cssURL, basePhysicalPath + jsFileSys, localJSURL + jsURL,
					relativeURL.equalsIgnoreCase("true"));
		} else {
			JB.setContentDir(basePhysicalPath + imageFileSys, baseFullPath
					+ imageURL, basePhysicalPath + cssFileSys, baseFullPath
					+ cssURL, basePhysicalPath + jsFileSys, baseFullPath
					+ jsURL, relativeURL.equalsIgnoreCase("true"));
		}

		JB.setMaxStateSaved(props.getProperty("maxSavedState"));
		String defaultTimeOut = props.getProperty("sessionTimeout");
		String warningTimeOut = props.getProperty("warningTimeout");
		String msg_confirm = props.getProperty("saveConfirmDisplayTime");
		// sessionTimeout, warningTimeout and saveConfirmDisplayTime must all be numeric strings,
		// or Integer.valueOf throws and service redirects to the error command.
		JB.setSessionTimeout(Integer.valueOf(defaultTimeOut), Integer
				.valueOf(warningTimeOut), Integer.valueOf(msg_confirm));
		JB.setContentNames(props.getProperty("expirePage_ContentName"), props
				.getProperty("startPageScript"), props
				.getProperty("breadCrumbScript"), props
				.getProperty("timeoutWarningScript"));

		String sHostInPSPortal = props.getProperty("hostInPSPortal");
		JB.setHostInPSPortal(sHostInPSPortal.equalsIgnoreCase("true"));

		String psFinTok = psauthenticator.getAuthTokenDomain(props);
		ICRequestInfo info = JB.SetRequestInfo(
				(fileAttach ? (CPSHttpRequest) icRequest : icRequestN),
				icResponse, uriPath, props.getProperty("browserType"), props
						.getProperty("browserVersion"), props
						.getProperty("browserPlatform"), Integer.valueOf(props
						.getProperty("options")), psFinTok, psauthenticator.runningInPortal(request));
		
		//Checking if needs to skip processing
		byte[] savedState = null;
		// A non-null result is the bytes of an earlier page that can be replayed for a repeated
		// state number, so the server is not asked to redo the action.
		savedState = CheckResubmit(request, props, info, JB);

		if (savedState != null) {
			String scSubLine1 = "";
			String scSubLine2 = "";
			if (m_script.isReady()) {
				scSubLine1 = m_script.getScriptStr(m_script.SS_1);
				scSubLine2 = m_script.getScriptStr(m_script.SS_2);
				// new String and getBytes use the platform default charset. Script insertion
				// therefore round-trips the bytes through that charset before any UTF-8
				// conversion.
				String te = new String(savedState);
				String pagep = m_script.insertScriptIntoPage(te, scSubLine1, scSubLine2);
				savedState = pagep.getBytes();
			}
			//Convert from utf-8 when the request charset is not utf-8
			if (!PSConverter.IsValidUTF8(request.getCharset())) {
				try {
					savedState = request.getConverter().fromUTF8Bytes(savedState);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
			// use default content type if it does not exist
			String contentType = props.getProperty ("defaultContentType");
			if (contentType == null) {
				contentType = "text/html"; 
			}
			contentType += "; charset=" + request.getCharset();
			response.setContentType(contentType);
			String compressResponse = (String) props.get("compressResponse");
			if (compressResponse != null && compressResponse.equals("true")) {
				// Content length is set from the compressed size when compressResponse is "true",
				// and from the raw size otherwise.
				byte[] compressSS = psHttpUtil.GetHtmlRespBinZip(
						savedState, request, response);
				response.setContentLength(compressSS.length);
				result.setHTMLResponseBin(compressSS);
			} else {
				response.setContentLength(savedState.length);
				result.setHTMLResponseBin(savedState);
			}
		} else {
			JBResult serverResult = new JBResult();

			ICService service = JB.processRequest(info, serverResult,
					request.isPerfTestPage());
			
			if (request.isPerfTestPage())
			{
				request.set_StrC1Timer(service.getPtp_C1TimerStr());
				request.set_StrC2Timer(service.getPtp_C2TimerStr());
			}
			
			String noCache = props.getProperty("noCache");
			// Remembers the state number the server reports, so a later request carrying the same
			// ICStateNum is caught by CheckResubmit.
			props.setProperty("savedPageStateNum", String.valueOf(service
					.getSavedPageStateNum()));

			// Expiration headers are added when the service set no caching headers, or when
			// noCache is "true".
			if (!service.isCachingHeaderSet()
					|| (noCache != null && noCache.equalsIgnoreCase("true"))) {
				psauthenticator.setExpiration(props, response);
			}

			if (service.getRedirectURL().length() > 0) {
				result.setRedirectURL(service.getRedirectURL());
			} else {
                // Content type falls back from the service's type, to defaultContentType, to
                // "text/html".
                String contentType = service.getContentType();
				String defContentType = props.getProperty("defaultContentType");
                if (contentType == null ) {
                    contentType = defContentType;
                }

				if (contentType == null) {
					contentType = "text/html";
				}

				if (service.isbinEncoded()) {
					byte[] binArray = service.getHTMLResponseBin();
					String scSubLine1 = "";
					String scSubLine2 = "";
					if (m_script.isReady()) {
						scSubLine1 = m_script.getScriptStr(m_script.SS_1);
						scSubLine2 = m_script.getScriptStr(m_script.SS_2);
						String te = new String(binArray);
						String pagep = m_script.insertScriptIntoPage(te, scSubLine1, scSubLine2);
						binArray = pagep.getBytes();
					}
                    
                    if (!PSConverter.IsValidUTF8(request.getCharset())) {
						// Conversion from UTF-8 happens only when the request charset is not UTF-8
						// and the type starts with the default type. Example: default "text/html"
						// with a service type of "text/html" is converted and labelled with the
						// request charset. "application/pdf" keeps its bytes and the service
						// charset.
						if (defContentType != null && contentType.toLowerCase().startsWith(defContentType)) {
							try {
								binArray = request.getConverter().fromUTF8Bytes(binArray); 
							    contentType += "; charset=" + request.getCharset();
							} catch (Exception e) {
								e.printStackTrace();
                                contentType += "; charset=" + service.getCharSet();
							}
						} else {
                            contentType += "; charset=" + service.getCharSet();
		    			}
                    } else {
                        contentType += "; charset=" + service.getCharSet();
					}

					// Performance-test pages get four timestamps written into their bytes. Each is
					// formatted with the 23-character pattern, and subsituteTimestamp only writes
					// a value of exactly that length. B2 is taken after the C stamps are placed.
					if (request.isPerfTestPage())
					{
						String datePatern = "yyyy-MM-dd-HH.mm.ss.SSS";
						int dateLength = datePatern.length();
	
						SimpleDateFormat sdf = new SimpleDateFormat(datePatern);
						
						String sb1 = new String(sdf.format(request.get_B1Timer()));							
						String qb1 = new String("ID='DERIVED_PTP_PTP_TIME_B1'");
						
						subsituteTimestamp(binArray, dateLength, qb1, sb1);
								
						String qc1 = new String("ID='DERIVED_PTP_PTP_TIME_C1'");
						String sc1 = request.get_StrC1Timer();					
						subsituteTimestamp(binArray, dateLength, qc1, sc1);
						
						String qc2 = new String("ID='DERIVED_PTP_PTP_TIME_C2'");
						String sc2 = request.get_StrC2Timer();					
						subsituteTimestamp(binArray, dateLength, qc2, sc2);
						
						request.set_B2Timer(new Date());
						
						String sb2 = new String(sdf.format(request.get_B2Timer()));
						String qb2 = new String("ID='DERIVED_PTP_PTP_TIME_B2'");
						
						subsituteTimestamp(binArray, dateLength, qb2, sb2);
					}

					response.setContentType(contentType);
                    String compressResponse = (String) props.get("compressResponse");
                    String compressQuery = (String) props.get("compressQuery");

					// Sent uncompressed when compressResponse is not "true", or for an IE request
					// whose query starts with "ICType=Query" while compressQuery is "false". Every
					// other case is compressed with GetHtmlRespBinZip.
					if (compressResponse == null || !compressResponse.equals("true")
							|| (compressResponse.equals("true") && queryString != null
							&& queryString.startsWith("ICType=Query") && ((String) props.get("compressQuery")).equals("false") &&props.getProperty("browserType").equalsIgnoreCase("IE"))) {

						ServletOutputStream output1 = response.getOutputStream();
						response.setContentLength(binArray.length);
						result.setHTMLResponseBin(binArray);
					} else {
						byte[] compressPg = psHttpUtil.GetHtmlRespBinZip(
								binArray, request, response);
						response.setContentLength(compressPg.length);
						result.setHTMLResponseBin(compressPg);
					}
				} else {

					// String pages get the script insertion and the service's charset. No byte
					// conversion is done here, because the writer in doOutput encodes them.
					String pageOut = service.getHTMLResponse();
					String scSubLine1 = "";
					String scSubLine2 = "";
					if (m_script.isReady()) {
						scSubLine1 = m_script.getScriptStr(m_script.SS_1);
						scSubLine2 = m_script.getScriptStr(m_script.SS_2);
						pageOut = m_script.insertScriptIntoPage(pageOut, scSubLine1, scSubLine2);
					}

					response.setContentType(contentType
							+ "; charset=" + service.getCharSet());
					
					result.setHTMLResponse(pageOut);
				}
			}
		}

		// The last element number and query string are kept in session props. Login query strings
		// are not kept, so QueryString never points back at a login.
		if (request.getParameter("ICElementNum") != null)
			elementNum = request.getParameter("ICElementNum");
		props.put("ICElementNum", elementNum);

		String QS = request.getQueryString();
		if (QS != null && QS.indexOf("cmd=login") == -1)
			props.put("QueryString", QS);

		if (request.getParameter("PanelGroupName") != null
				&& request.getParameter("PanelGroupName").equalsIgnoreCase(
						"USERMAINT_SELF")) {
			// After a USERMAINT_SELF action, pwdExpired is refreshed from JBEntry.isPwdExpired,
			// which releases the password-expired page gate above.
			if (JB.isPwdExpired())
				props.put("pwdExpired", "true");
			else
				props.put("pwdExpired", "false");
		}

		// If the user id has changed, then set the cookie with the fresh token
		// for single signon
		String lastUsrId = props.getProperty("USERID");
		String disableSingleSignon = props.getProperty("disableSingleSignon");

		// When the operator id differs from the stored USERID, the id and password are stored and
		// a fresh auth-token cookie is set unless disableSingleSignon is "true". A missing USERID
		// or disableSingleSignon ends in the caught NullPointerException, leaving the rest
		// untouched.
		try {
			if (!lastUsrId.equals(JB.getSession().getOprId())) {
				props.put("USERID", JB.getSession().getOprId());
				props.put("PWD", JB.getSession().getOprPswd());
				if (!disableSingleSignon.equalsIgnoreCase("true")) {
					psauthenticator.SetCookie(response, JB.getAuthToken());

				}
			}
		} catch (NullPointerException e) {
			// do nothing here
		}
		return result;
	}

	/**
	 * Handles multipart uploads. It checks the session and login, parses the body with FileAttach,
	 * then either reports an oversize or cancelled upload through onAction, or hands the file to
	 * JBEntry.fileUpload and reports the outcome the same way.
	 */
	private void onAttach(PSAuthenticator psauthenticator, 
						  PSHttpServletRequest request,
						  PSHttpServletResponse response,
						  String queryString,
						  String elementNum) 
			throws Exception, ServletException, IOException {

		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);

		JBEntry JB;

		JB = (JBEntry) props.get("JBridge");

		// expirePage is the instance field, not a session property, so the page shown is the one
		// that field holds.
		if (JB == null) {
			// If reached here, read file expire script
			psHttpUtil.readFile(props, request, response, expirePage);
			return;
		}

		boolean needRedirect = false;
		if (props.getProperty("enableDirectLink") != null
				&& props.getProperty("enableDirectLink").equalsIgnoreCase(
						"true"))
			needRedirect = true;
		synchronized (session.getId().intern()) {
			// if not logged in, then zap any hint about auth info
			if (session.isNew() || !loggedIn( psauthenticator, request)) {
				props.put("lan", "");
				props.put("lanDir", "");
				if (!onLogin(psauthenticator, request, response, queryString, elementNum,
						needRedirect, false))
					return;
			}
		}
		psauthenticator.SetAuthExpireCookie(request, response, false);

 
		FileAttach iciattach = new FileAttach(request, session, props);
		File file1 = null;
		file1 = iciattach.getFileAttachment();
		// When FileAttach yields no file, the method returns without writing a response.
		if (file1 == null)
			return;
		
		// Oversized bodies skip the upload and go straight to onAction with return code "6" and an
		// empty save directory.
		if (iciattach.bTooBig) {
			PIAResult res = onAction(psauthenticator, request, response,
					queryString, elementNum, true, "6", "", iciattach);
			doOutput(res, psauthenticator, request, response);
			return;

		}

		String icaction = iciattach.getParameter("ICAction");
		String action = iciattach.getParameter("cmd");

		// No file uploaded check
		Enumeration fileNames = iciattach.getFileNames();
		String saveDir = iciattach.getSaveDirectory();
		String fileName;
		String fileSysName;
		boolean bFileUploaded = true;
		// bFileUploaded becomes false if any form file lacks a file-system name. Example: two file
		// fields with one left empty cancel the whole upload.
		while( fileNames.hasMoreElements() ) {
			fileName = (String)fileNames.nextElement();
			fileSysName = iciattach.getFilesystemName( fileName );
	 		if (fileSysName == null)
				bFileUploaded = false;
		}

		String fileSysOrigName = null;
		String fileSysNewName = null;

		// In case of cancel or error, delete all file(s) uploaded
		// before call onAction()
		if ((icaction.compareTo("#ICCancel")) == 0 || action.compareTo("attach") != 0 || (!bFileUploaded)) {
			fileSysOrigName = iciattach.getFileorigName("#ICOrigFileName");
			File file2 = null;
			if (fileSysOrigName != null) {
				file2 = new File(saveDir, fileSysOrigName);
				if (file2.exists()) { 
					file2.delete();
				}				
			}

			File file3 = new File(saveDir); 
			file3.delete(); 

			PIAResult r = onAction(psauthenticator, request, response, queryString,
					elementNum, true, "2", "", iciattach);
			doOutput(r, psauthenticator, request, response);
			return;
		}

		fileSysOrigName = iciattach.getFileorigName("#ICOrigFileName");
		fileSysNewName = iciattach.getFilesystemName("#ICOrigFileName");
  		
		// Always true here, because every other case returned in the branch above.
		if ((action.compareTo("attach")) == 0 && bFileUploaded) {
			fileSysOrigName = iciattach.getFileorigName("#ICOrigFileName");
			int fileSize = iciattach.getFilesize();
			CPSHttpRequestFilter rec = new CPSHttpRequestFilter(request,
					iciattach, m_bJRUN, customHeaders);
			if (props != null) {
				((CPSHttpRequest) rec).setWebServerName(props.getProperty("psWebServerName"));
				((CPSHttpRequest) rec).setServerPort(props.getProperty("defaultPort"));
			}	

			CPSHttpResponse icResponse = new CPSHttpResponse(response);
			String uriPath = request.getRequestURI();
			String psFinTok = psauthenticator.getAuthTokenDomain(props);

			ICRequestInfo info = JB.SetRequestInfo(rec, icResponse,
					uriPath, props.getProperty("browserType"), props
					.getProperty("browserVersion"), props
					.getProperty("browserPlatform"), Integer.valueOf(props
					.getProperty("options")), psFinTok, psauthenticator.runningInPortal(request));

			// The check number from FileAttach is passed to fileUpload as the new file name.
			String newFileName = iciattach.getCheckNum();
			JBResult jbresult = JB.fileUpload(file1, fileSize, fileSysOrigName,
					fileSysNewName, saveDir, newFileName);

			// On success, onAction receives "0" and the JBEntry's attach directory. On failure,
			// the first error item's text is passed as the return code.
			if (jbresult.getSucceeded()) {
				String newSaveDir = new String(JB.getAttachDir());
				PIAResult r = onAction(psauthenticator, request, response,
						queryString, elementNum, true, "0", newSaveDir,
						iciattach); 
				doOutput(r, psauthenticator, request, response);				
			} else {  
				//Some thing goes wrong
				ErrorItem[] errorItems = jbresult.getErrorItems();
				PIAResult res = onAction(psauthenticator, request, response, queryString, 
					elementNum, true, errorItems[0].getText(), "", iciattach);
				doOutput(res, psauthenticator, request, response);
			}
		}
	}

	/**
	 * Lets a signed-in user open an attachment. JBEntry.fileView prepares the file under the
	 * request's translated path, and the response is an HTML page that refreshes immediately to
	 * the file's URL.
	 */
	private void onViewAttach(PSAuthenticator psauthenticator, 
							  PSHttpServletRequest request,
							  PSHttpServletResponse response,
							  String queryString,
							  String elementNum) 
			throws Exception, ServletException, IOException {

		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);

		JBEntry JB;

		JB = (JBEntry) props.get("JBridge");

		if (JB == null) {
			psHttpUtil.readFile(props, request, response, expirePage);
			return;
		}

		boolean needRedirect = false;
		if (props.getProperty("enableDirectLink") != null
				&& props.getProperty("enableDirectLink").equalsIgnoreCase(
						"true"))
			needRedirect = true;
		synchronized (session.getId().intern()) {
			// if not logged in, then zap any hint about auth info
			if (session.isNew() || !loggedIn(psauthenticator, request)) {
				props.put("lan", "");
				props.put("lanDir", "");
				if (!onLogin( psauthenticator, request, response, queryString, elementNum,
						needRedirect, false))
					return;
			}
		}
		psauthenticator.SetAuthExpireCookie(request, response, false);

		String sdirName = request.getParameter("sdirname");
		// A missing sdirname produces an HTML page with the error text keyed "116"… the text keyed
		// "117" in an H1, and nothing else.
		if (sdirName == null) {
			String errorMsg = new String(PSHttpUtil.getError(props,
					session, "117"));
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println("<H1>");
			out.println(errorMsg);
			out.println("</H1><BR>");
			out.println("</BODY></HTML>");
			return;
		}
		String fNameID = request.getParameter("userfile");
		CPSHttpRequest rec = new CPSHttpRequest(request, m_bJRUN,
				customHeaders);
		if (props != null) {
			rec.setWebServerName(props.getProperty("psWebServerName"));
			rec.setServerPort(props.getProperty("defaultPort"));
		}
		CPSHttpResponse icresp = new CPSHttpResponse(response);
		urlLoc = request.getRequestURI();
		ICRequestInfo info = JB.SetRequestInfo(rec, icresp, urlLoc, props
				.getProperty("browserType"), props
				.getProperty("browserVersion"), props
				.getProperty("browserPlatform"),
				Integer.valueOf(props.getProperty("options")), psauthenticator.getAuthTokenDomain(props), psauthenticator.runningInPortal(request));
		// psHome is the shared instance field and is filled from the path info only once, on the
		// first view that needs it.
		if (psHome == null && request.getPathInfo() != null) {
			psHome = PSHttpUtil.getCurrpsHome(request);
		}
		String rootDir = request.getPathTranslated();

		JBResult jbresult = JB.fileView(info, sdirName, fNameID, rootDir);
		// Every error item's text is printed on its own line and the method stops.
		if (jbresult != null && !jbresult.getSucceeded()) {
			ErrorItem[] errorItems = jbresult.getErrorItems();
			int errorNum = errorItems.length;
			response.setContentType("text/html");

			for (int i=0; i<errorNum; i++) {
				response.getOutputStream().println(errorItems[i].getText());
			}
			return;
		}

		rootDir += JB.getAttachDir();
		fNameID = JB.getAttachFile();

		File file2 = new File(rootDir, fNameID);
		// A missing file raises an IOException carrying the text keyed "116". service catches it
		// and redirects to the error command.
		if (!file2.exists()) {
			String errorMsg = new String(PSHttpUtil.getError(props,
					session, "116"));
			throw new IOException(errorMsg);
		}

		String attURL = props.getProperty("baseFullPath");
		attURL += JB.getAttachDir() + "/" + fNameID; 
		attURL.trim();
		// Backslashes become '/', and each space becomes "%20". Example: ".../my file v2.doc"
		// becomes ".../my%20file%20v2.doc".
		attURL = attURL.replace('\\', '/');
		int stp = 0;
		if ((stp = attURL.indexOf(' ')) != -1) {
			String TempURL2 = new String();
			int stp1 = 0;
			while (stp != -1) {
				TempURL2 += attURL.substring(stp1, stp);
				TempURL2 += "%20";
				stp1 = stp + 1;
				if (stp1 < attURL.length())
					stp = attURL.indexOf(' ', stp1);
				else
					stp = -1;
			}
			TempURL2 += attURL.substring(stp1, attURL.length());
			attURL = TempURL2;
		}
		String errorMsg = null;
		textProp = psHttpUtil.loadTextProp(props, session);
		String errorNum = new String("140");
		// Message "140" is shown beneath the refresh. When the text properties or the key are
		// missing, it falls back to "".
		if (textProp != null) {
			if (textProp.getProperty(errorNum) != null)
				errorMsg = new String(textProp.getProperty(errorNum));
			else
				errorMsg = new String("");
		}
		else errorMsg = new String("");
		
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<HTML>");
		// A zero-second meta refresh sends the browser to the attachment URL right away.
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		out.println(attURL);
		out.println("'");
		out.println(">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(errorMsg);
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");

		// Built with the directory, the file name and the viewFileTTL setting. The reference is
		// not kept after construction.
		FileRemover fr = new FileRemover(rootDir, fNameID, props
				.getProperty("viewFileTTL"));
	}

	/**
	 * Returns true only after writing resubmiterror_page for a repeated state number. Every false
	 * path except the last sets savedPageStateNum to "-1".
	 */
	private boolean IsResubmitErrorPage(PSAuthenticator psauthenticator, 
									    PSHttpServletRequest request,
									    PSHttpServletResponse response,
									    ICRequestInfo iri,
									    JBEntry JB) 
			throws Exception, ServletException, IOException {
		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		JBStateBlob sb = null;
		String savedPageStateNum = props.getProperty("savedPageStateNum");
		String elementNum = request.getParameter("ICElementNum");
		String queryString = request.getQueryString();
		String stateNum = request.getParameter("ICStateNum");
		String resumeLink = null;
		if (stateNum == null) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		// See if this is the first time the user is going through this page
		JBStatusBlock sc = JB.getRequestedStatusBlock(iri);
		// A status block with target "empty" means no state has been recorded yet, so there is
		// nothing to resubmit.
		if (sc.getTarget().equalsIgnoreCase("empty")) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		// ICStateNum must be numeric. If a state blob still exists for the requested number, the
		// request is treated as fresh.
		sb = sc.getStateBlob(Integer.valueOf(stateNum));
		if (sb != null) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		sb = sc.getCurrStateBlob();
		if (savedPageStateNum != null
				&& savedPageStateNum.equalsIgnoreCase(stateNum)) {

			// The resume link is the current query plus the element number and the current state
			// number, and is stored for the error page to use.
			resumeLink = queryString + "&ICElementNum="
					+ elementNum + "&ICStateNum=" + sb.getstateNum();

			props.setProperty("resumeLink", resumeLink);

			// show the resubmit error page
			psHttpUtil.readFile(props, request, response,
					props.getProperty("resubmiterror_page"));
			return true;
		}

		return false;
	}

	/**
	 * Returns the current saved page bytes when ICStateNum repeats the last state number the
	 * server reported but the current state blob has moved on. Example: stored "7", request 7,
	 * current blob 8 replays the page; a current blob of 7 returns null and the request is
	 * processed normally.
	 */
	private byte[] CheckResubmit(PSHttpServletRequest request, 
								 Properties props,
								 ICRequestInfo iri, 
								 JBEntry JB) {
		// catches the F5 and back/forward
		String stateNum = request.getParameter("ICStateNum");
		if (stateNum == null) {
			// Requests without ICStateNum clear the remembered number, so an unnumbered request is
			// never treated as a resubmit.
			props.remove("savedPageStateNum");
			return null;
		}

		String tmp = props.getProperty("savedPageStateNum");

		if (tmp != null && stateNum.equalsIgnoreCase(tmp)) {
			JBStatusBlock sc = JB.getRequestedStatusBlock(iri);
			JBStateBlob sb = sc.getCurrStateBlob();

			if (sb != null && (sb.getstateNum() != Integer.valueOf(stateNum).intValue()))
				return sb.getHTMLResponseBin(); // only use a back-fwd when the
												// state-numbers dont jibe
			else
				return null;
		}

		return null;
	}

	/**
	 * Logged in means the session exists and its props contain iclientloggedin with any value,
	 * even "".
	 */
	private boolean loggedIn(PSAuthenticator psauthenticator, PSHttpServletRequest request) {
		// Check if user logged in
		boolean ruturnValue = false;
		HttpSession session = request.getSession(false);
		if (session == null)
			return ruturnValue;
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		if (session != null) {
			if ((props.getProperty("iclientloggedin")) != null) {
				ruturnValue = true;
			}
		}
		return ruturnValue;
	}

	/**
	 * Creates the session if needed, plus an empty props object when none is stored, then runs the
	 * same two-step configuration as service.
	 */
	private void reloadConfig( PSHttpServletRequest request,
			PSHttpServletResponse response, PSAuthenticator psauthenticator ) throws ServletException,
			IOException {
		HttpSession session = request.getSession(true);
		
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);

		// create new properties if none exist yet
		if (props == null) {
			props = new Properties();
			session.putValue(sessionPropName, props);
		}

		if (!psauthenticator.isConfigured(props, request)) {
			if (!psauthenticator.setConfiguration(request, response))
				return;
			setConfiguration(psauthenticator, request, response);
		} else if (props.get(ICCONFIGURED ) == null) {
			setConfiguration(psauthenticator, request, response);
		}
	}

    private void subsituteTimestamp ( byte [] binArray, int length, String ident, String s)
	{
		if ( s != null && length == s.length() ) {
		 
		
			try
			{
				byte[] Quote = ident.getBytes("UTF-8");
				String root = new String ("VALUE=\"");
				byte[] Temp = root.getBytes("UTF-8");
				int i = 0;
				i = byteIndexOf(binArray, Quote, 0);
				// A match at index 0 is treated as not found, like -1.
				if ( 0 < i ) {
					int j = 0;
					j = byteIndexOf(binArray, Temp, i);
					if ( 0 <  j ) {
						String str = "\"";
						byte[] quote = str.getBytes("UTF-8");
						
						// An empty VALUE="" is left alone, because its first byte is the closing
						// quote.
						if ( binArray[ j + Temp.length ] != quote[0]) {
							byte[] temp2 = s.getBytes("UTF-8");
							for ( int k = 0; k  < temp2.length; k++)
								binArray[ j + k + Temp.length] = temp2[k];
						}
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
				System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
			}
		}
	}
    
	/**
	 * Linear scan from off that returns the first index where dest occurs in src, or -1. Each
	 * candidate is found by its first byte, and matchRest confirms the remaining bytes.
	 */
	private int byteIndexOf ( byte[] src, byte[] dest, int off)
	{
		for (int i = off; i <src.length; i++)
		{
			if (src[i] == dest[0])
			{
				if ( matchRest(i, src, dest) )
					return i;
			}
		}
		return -1;
	}

	private boolean matchRest( int index, byte[] src, byte[] dest)
	{
		// Starts at 1 because byteIndexOf has already compared dest[0].
		for (int i = 1; i < dest.length; i++)
		{
			if ( src[index + i] != dest[i] )
				return false;
		}
		return true;
	}
	
    /**
     * Writes a PIAResult. A null result means a handler already answered, and a redirect URL is
     * sent instead of any body. Bytes go through the output stream via JBEntry.writeHtmlRespBin
     * and strings through the writer, because a servlet response cannot use both.
     */
    private void doOutput(PIAResult result, 
                          PSAuthenticator psauthenticator, 
                          PSHttpServletRequest request,
                          PSHttpServletResponse response) 
            throws Exception, ServletException, IOException {   	
		// nothing to write, or a redirect
		if (result == null) {
			return;
		} else if (result.getRedirectURL() != null) {
			response.sendRedirect(result.getRedirectURL());
			return;
		}
	
		HttpSession session = request.getSession(false);
		String sessionPropName = psauthenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		
		JBEntry JB = (JBEntry) props.get("JBridge");

		if (JB == null) {
			return;
		}

		byte[] binArray = result.getHTMLResponseBin();
		if (binArray != null) {
			ServletOutputStream output = response.getOutputStream();
			JB.writeHtmlRespBin(output,result.getHTMLResponseBin());
		} else {
			PrintWriter output = response.getWriter();
			output.print(result.getHTMLResponse());
		}
		
		// disconnect=y is handled only after the page is written. It marks the props and runs
		// CleanUp with an empty auth token under the session lock.
		if (request.getParameter("disconnect") != null
				&& request.getParameter("disconnect").equalsIgnoreCase("y")) {
			synchronized (session.getId().intern()) {
				props.put("disconnect", "true");
				psauthenticator.CleanUp(request, response, "");	// empty auth token
			}
		}
   }
}

/*
 * Serves an HTTP front end that signs users on, keeps per-session settings in a Properties object
 * stored in the HttpSession, and forwards page actions to a per-session JBEntry bridge stored in
 * those properties under the key JBridge. service wraps each request, finds or creates the session
 * properties, configures a PSAuthenticator and dispatches on the cmd parameter. Requests without a
 * known cmd go through onAction, which calls onActionGen to check sign-on, configure the bridge
 * and run the request, and then writes the page. Multipart posts go to onAttach and viewattach to
 * onViewAttach. onActionDirect takes a full URL string and returns a PIAResult instead of writing
 * the response. Most handlers call loggedIn and then onLogin, and onLogin returns true only when
 * the caller should go on with the request itself.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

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
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetUtils;
import psft.pt8.util.DirRemover;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSPathUtil;
import psft.pt8.util.PSSessionProp;
import psft.pt8.util.RPSSettings;
import psft.pt8.util.Refresher;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * The container calls service on one instance from many threads at once, so per-request data is
 * kept in locals and in the session Properties, and any field written during service is seen by
 * every concurrent request.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants {

	/**
	 * Command names are matched case-insensitively against the cmd request parameter in service;
	 * each selects one handler, and a missing or unknown cmd falls through to onAction and the
	 * bridge.
	 */
	public static final String LOGIN = "login";

	public static final String LOGOUT = "logout";

	public static final String START = "start";

	public static final String EXPIRE = "expire";

	public static final String CHANGEPWD = "changepwd";

	public static final String ATTACH = "attach";

	public static final String VIEWCONFIG = "viewconfig";

	public static final String VIEWSPROP = "viewsprop";

	public static final String VIEWATTACH = "viewattach";

	public static final String ERROR = "error";

	public static final String USERPROFILE = "userprofile";

	public static final String RELOADCONFIG = "reloadconfig";

	public static final String RESETTIMEOUT = "resettimeout";

	public static final String APACHE = "apache";

	public static final String JRUN = "jrun";

	/**
	 * Set by the first init call, so a repeated call returns at once without running the setup
	 * again.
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

	private String chartfilesys = null;

	private String chartURL = null;

	private String urlLoc;

	private String browserType = "Others";

	private String browserVersion = "0";

	private String defaultLanguageCode = null;

	private String servletLoc = "";

	/**
	 * Handed unchanged to each CPSHttpRequest and CPSHttpRequestFilter built for the bridge in
	 * onActionGen, onAttach and onViewAttach.
	 */
	private String customHeaders[] = null;

	private String cmd = "";

	Properties textProp = new Properties();

	/**
	 * One helper instance shared by all requests for streaming pages, looking up content IDs and
	 * content types, and deciding browser compression.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	/**
	 * Holds a colon plus the port of the latest request served on a port other than 80; a request
	 * on port 80 leaves the previous value in place.
	 */
	private String port = "";

	/**
	 * True when the container's server info starts with jrun, compared case-insensitively; passed
	 * to every request wrapper built for the bridge.
	 */
	private boolean m_bJRUN = false;

	/**
	 * Container server info captured in init and passed to authenticate during sign-on.
	 */
	private String serverinfo = "";

	/**
	 * Value of the configDir init parameter; when present it triggers authenticator configuration,
	 * and it is the directory shown by the viewconfig command.
	 */
	private String configDir;

	/**
	 * Kept so the reloadconfig command can hand the servlet configuration back to the
	 * authenticator.
	 */
	private ServletConfig config;

	ServletContext context = null;

	/**
	 * Base name from which PSHttpUtil.getSessionPropName derives the session attribute holding
	 * this servlet's Properties; each handler derives it again whenever the authenticator reports
	 * no name.
	 */
	public static final String SESSIONPROPS = "icSessionProp";

	/**
	 * Base name of the portal's session Properties, which service adopts when this servlet has
	 * none stored yet.
	 */
	public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	 * When ready, its two script strings are inserted into every page that onAction writes, both
	 * the byte and the string form.
	 */
	private ScriptGenerator m_script = new ScriptGenerator();

	/**
	 * Initialize global variables
	 * 
	 * @param config
	 *            the configuration parameters. The following parameters are
	 *            read:
	 *            <ul>
	 *            <li><code>configDir</code> - the authenticator
	 *            configuration directory
	 *            <li><code>joltPooling</code> - enables Jolt connection
	 *            pooling
	 *            <li><code>maxPoolSize</code> - the maximum pool size
	 *            </ul>
	 * @exception ServletException
	 *                - general servlet exception
	 */
	public void init(ServletConfig config) throws ServletException {
		if (init == true) {
			return;
		}

		// PIAContext is initialised before the init flag is set and before super.init, so an
		// exception here leaves init false and a later call tries the whole setup again.
		PIAContext.getPIAContext().init0(config);
		init = true;
		super.init(config);

		context = config.getServletContext();

		// The server info test is a case-insensitive prefix match; for example a value of JRun
		// Server sets m_bJRUN to true.
		if (config != null) {
			m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
			serverinfo = context.getServerInfo();
		}

		// this is for authenticator.
		configDir = config.getInitParameter("configDir");
		// Without configDir the authenticator configuration is not loaded here, and viewconfig
		// later receives a null directory.
		if (configDir != null) {
			PSAuthenticator.initConfiguration(config);
		}

		this.config = config;

		// Jolt pooling is always given a value, the string false when the parameter is absent.
		String joltPooling = config.getInitParameter("joltPooling");
		if (joltPooling != null)
			LoginInfo.setJoltPooling(joltPooling);
		else
			LoginInfo.setJoltPooling("false");

		// maxPoolSize is applied only when present; a non-numeric value makes Integer.valueOf
		// throw NumberFormatException, which propagates out of init.
		String maxPoolSize = config.getInitParameter("maxPoolSize");
		if (maxPoolSize != null)
			LoginInfo.setMaxPoolSize(Integer.valueOf(maxPoolSize));

	}

	/**
	 * @param request,
	 *            request.
	 * @param response,
	 *            response.
	 * @exception IOException,
	 *                I/O exception.
	 * @exception ServletException,
	 *                general servlet exception.
	 */
	public void service(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {

		// Every handler receives this wrapper rather than the raw request; PUT is refused before
		// any session exists, with status 405 and an Allow header naming GET and POST.
		PSHttpServletRequest psRequest = new PSHttpServletRequest(request);

		// reject PUT requests
		if (psRequest.getMethod().equalsIgnoreCase("PUT")) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			response.setHeader("Allow", "GET,POST");
			return;
		}

		// getSession(true) creates the session when missing, so the handlers below, which call
		// getSession(false), find a session for this request.
		HttpSession session = psRequest.getSession(true);

		Properties sessionProp = null;
		String sessionPropName = PSHttpUtil.getSessionPropName(psRequest,
				SESSIONPROPS);
		int delay = 0;
		String threadDelay = null;
		// The attribute name is derived per request, so two requests on different paths can use
		// different Properties in the same session.
		sessionProp = (Properties) session.getValue(sessionPropName);

		// If no session properties exist, fall back to the ones used by the
		// portal.
		if (sessionProp == null) {
			String portalPropName = PSHttpUtil.getSessionPropName(psRequest,
					SESSIONPROPPORTALNAME);
			sessionProp = (Properties) session.getValue(portalPropName);
			if (sessionProp != null) {
				// Adopting the portal's properties marks them as in-portal and logged in, which
				// lets loggedIn accept the request without a separate sign-on, and the portal
				// attribute name is used for the rest of this request.
				sessionProp.put("RunningInPortal", new Boolean(true));
				sessionProp.put("iclientloggedin", "true");
				sessionPropName = portalPropName;
			}
		}
		// When neither set exists, a fresh object is stored under this servlet's name and filled
		// in by the authenticator steps that follow.
		if (sessionProp == null) {

			if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") != null
					&& !PSHttpUtil.getFieldValue(sessionProp, "serverInfo")
							.toLowerCase().startsWith("apachejserv")) {
				sessionProp = new PSSessionProp();
			} else {
				sessionProp = new Properties();
			}

			session.putValue(sessionPropName, sessionProp);
		}

		/**
		 * Add session ID to sessionProp hashmap.
		 */
		if (session.isNew())
			sessionProp.put("sessionId", session.getId());

		// Get authenticator object to get authentication info.
		PSAuthenticator authenticator = new PSAuthenticator(true,
				sessionPropName);

		authenticator.setClientDN(psRequest, sessionProp);

		// if psHome not set in session properties yet, set it now.
		if (sessionProp.getProperty("psHome") == null) {
			authenticator.setPSHome(sessionProp, psRequest);
		}

		RPSSettings rpsSettings = (RPSSettings) PSHttpUtil.get(sessionProp,
				"RPSSettings");

		// A RuntimeException while binding the request to the session settings is reported as an
		// unknown site name, and nothing else runs for this request.
		try {
			psRequest.init(sessionProp, rpsSettings);
		}

		catch (RuntimeException e) {
			response.getOutputStream().println(
					"<b>This is not a valid site. The site name is case sensitive.");
			return;
		}

		// When the session has no configuration yet, setSessionConfig loads it; a false result
		// stops service without writing anything further here.
		if (!authenticator.isConfigured(sessionProp, psRequest)) {
			if (!authenticator.setSessionConfig(psRequest, response)) {
				return;
			}
		}

		// Check for portal.
		if (psRequest.getParameter("PortalRegistryName") != null
				|| psRequest.getHeader("PortalRegistryName") != null) {
			sessionProp.put("RunningInPortal", new Boolean(true));
		}

		String defaultContentType = null;
		defaultContentType = PSHttpUtil.getFieldValue(sessionProp,
				"defaultContentType");

		// threadDelay is read as a string and parsed only if the Netscape delay below applies.
		threadDelay = PSHttpUtil.getFieldValue(sessionProp, "threadDelay");
		PSHttpUtil.getServletFullLoc(psRequest, sessionProp);
		String singleThreadNS = PSHttpUtil.getFieldValue(sessionProp,
				"singleThreadNS");

		String cmd = null;
		try {

			cmd = psRequest.getParameter("cmd");

			String ICElementNum = psRequest.getParameter("ICElementNum");
			String queryStr = psRequest.getQueryString();
			// Any port other than 80 is stored in the shared port field with a leading colon, for
			// example :8080.
			if (psRequest.getServerPort() != 80)
				port = new StringBuffer()
						.append(":")
						.append(Integer.toString(psRequest.getServerPort()))
						.toString();

			// check to see if this is a file attachment
			String contType = psRequest.getContentType();
			// Any multipart/form-data post is treated as an upload whatever its cmd, and returns
			// before the dispatch below.
			if ((contType != null)
					&& contType.toLowerCase().startsWith(
							"multipart/form-data")) {
				onAttach(authenticator, psRequest, response, queryStr,
						ICElementNum);
				return;
			}

			// delay becomes 1 only for a NETSCAPE browser with singleThreadNS true; the default
			// branch then sleeps threadDelay milliseconds while still holding the session lock, so
			// the next request of that session waits.
			if (sessionProp.getProperty("browserType") != null
					&& sessionProp.getProperty("browserType").equalsIgnoreCase(
							"NETSCAPE")
					&& singleThreadNS.equalsIgnoreCase("true"))
				delay = 1;

			// The nested tests reduce to one case: only the viewsprop command gets the default
			// content type set here.
			if (defaultContentType != null) {
				if (!LOGIN.equalsIgnoreCase(cmd)
						&& !VIEWCONFIG.equalsIgnoreCase(cmd)) {
					if (VIEWSPROP.equalsIgnoreCase(cmd))
						response.setContentType(defaultContentType);
				}
			}

			psRequest.setDefaultContentType(defaultContentType);

			if (authenticator.runningInPortal(psRequest)) {
				sessionProp.put("framebreak",
						"if (top != self) top.location = location");
			}

			// These eight commands get expiration headers before dispatch; reloadconfig,
			// resettimeout, attach, viewattach and the default path do not, and for the default
			// path onActionGen decides.
			if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd)
					|| START.equalsIgnoreCase(cmd)
					|| EXPIRE.equalsIgnoreCase(cmd)
					|| VIEWCONFIG.equalsIgnoreCase(cmd)
					|| VIEWSPROP.equalsIgnoreCase(cmd)
					|| USERPROFILE.equalsIgnoreCase(cmd)
					|| LOGOUT.equalsIgnoreCase(cmd))
				authenticator.setExpiration(sessionProp, response);

			// The result of onLogin is not used here because onLogin writes the redirect or page
			// itself.
			if (LOGIN.equalsIgnoreCase(cmd)) {
				onLogin(authenticator, psRequest, response, queryStr,
						ICElementNum, false, true);
			}

			else if (LOGOUT.equalsIgnoreCase(cmd)) {
				// Logout takes the session lock so it cannot run at the same time as an action
				// request of the same session, which locks the same object.
				synchronized (session) {
					authenticator.onLogout(psRequest, response);
				}
			}

			else if (ERROR.equalsIgnoreCase(cmd)) {
				authenticator.handleException(psRequest, response);
			}

			else if (RELOADCONFIG.equalsIgnoreCase(cmd)) {
				authenticator.onReloadConfig(psRequest, response, config);
			}

			else if (RESETTIMEOUT.equalsIgnoreCase(cmd)) {
				authenticator.onResetTimeout(psRequest, response);
			}

			else if (VIEWCONFIG.equalsIgnoreCase(cmd)) {
				authenticator.onViewConfig(psRequest, response, configDir);
			}

			else if (VIEWSPROP.equalsIgnoreCase(cmd)) {
				authenticator.onViewSessionProp(psRequest, response);
			}

			else if (START.equalsIgnoreCase(cmd)) {
				onStart(authenticator, psRequest, response, queryStr,
						ICElementNum);
			}

			else if (USERPROFILE.equalsIgnoreCase(cmd)) {
				onUserProfile(authenticator, psRequest, response, queryStr,
						ICElementNum);
			}

			else if (EXPIRE.equalsIgnoreCase(cmd)) {
				authenticator.onExpire(psRequest, response);
			}

			else if (ATTACH.equalsIgnoreCase(cmd)) {
				onAttach(authenticator, psRequest, response, queryStr,
						ICElementNum);
			}

			else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
				onViewAttach(authenticator, psRequest, response, queryStr,
						ICElementNum);
			}

			else {
				// We have to synchronize requests.
				synchronized (session) {
					onAction(authenticator, psRequest, response, false, null,
							null, null);

					if (delay != 0) {
						try {
							Thread.sleep(Integer.valueOf(threadDelay)
									.intValue());
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}

		catch (JoltException e) {

			// The crash text joins the server name and port with NetUtils.authorizedTimeOutMsg,
			// which is then cleared so the message is shown once; for example it begins Web Server
			// last connected host:8080<br>.
			String vardata = new String(
					"Web Server last connected "
							+ request.getServerName()
							+ ":"
							+ request.getServerPort()
							+ "<br>"
							+ NetUtils.authorizedTimeOutMsg);

			NetUtils.authorizedTimeOutMsg = null;

			sessionProp.put("crashServerInfo", vardata);
			// inside the portal, redirect to the error command
			if (authenticator.runningInPortal(psRequest)) {
				response.sendRedirect(PSHttpUtil.getServletFullLoc(psRequest,
						sessionProp)
						+ "?cmd=error&crashServerInfo=" + vardata);
			}
			else
			authenticator.handleException(psRequest, response);
			
			return;

		}

		catch (SocketException e) {
			return;
		}

		catch (Exception e) {

			String vardatap1 = new String(
					"Web Server last connected "
							+ request.getServerName()
							+ ":"
							+ request.getServerPort()
							+ "<br>");
			String vardatap2 = new String(e.toString());
			String vardata = vardatap1 + vardatap2;
			authenticator.handleException(psRequest, response);
		
			return;

		}

		// Runs only when the dispatch ended without an exception; its own failures are swallowed
		// so they never reach the client.
		try {
			String queryStr = psRequest.getQueryString();

			String timeOut = null;

			if (sessionProp != null)
				timeOut = (String) sessionProp.getProperty("timeoutWarningScript");

			// The timeout warning script name defaults to TIMEOUTWARNING; a query containing it,
			// or the expire command, leaves lastAccess unchanged, so timeout-warning requests are
			// not recorded as activity.
			if (timeOut == null || timeOut.length() == 0)
				timeOut = "TIMEOUTWARNING";

			if ((queryStr == null || queryStr.indexOf(timeOut) == -1)
					&& (cmd == null || !cmd.equals(EXPIRE))) {
				Date date = new Date(session.getLastAccessedTime());
				sessionProp.put("lastAccess", date);
			}
			if (sessionProp.getProperty("psHome") == null) {
				authenticator.setPSHome(sessionProp, psRequest);
			}

			// When clustering is configured the same object is stored again, because a container
			// only notices attribute changes made through putValue or setAttribute, not changes
			// inside an object already stored.
			String isClusterConfigured = PSHttpUtil.getFieldValue(sessionProp,
					"isClusteringConfigured");
			if (isClusterConfigured.equalsIgnoreCase("true")) {
	
				session.putValue(sessionPropName, sessionProp);
			}
		}

		catch (Exception e) {
		}
	}

	/***************************************************************************
	 * This method does login into PIA Java Server.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString. if this is null, it will be set inside this
	 *            method.
	 * @param ICElementNum
	 *            element number.
	 * @param sessionExpired
	 *            boolean flag for session expired.
	 * @param checkPasswordExpired,
	 *            if true, add check for password expired.
	 * 
	 **************************************************************************/
	private boolean onLogin(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr, String ICElementNum, boolean sessionExpired,
			boolean checkPasswordExpired) throws java.io.IOException,
			ServletException {

		// The session and its properties are looked up again by name, so the caller's copies need
		// not be passed in.
		HttpSession session = request.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);

		// save afterLoginQuery String to pass it along between
		// the other requests.
		String portalAndNodePI = request.getPathInfo();
		String currpsHome = PSHttpUtil.getCurrpsHome(request);

		if (portalAndNodePI != null && !portalAndNodePI.equalsIgnoreCase(currpsHome)) {

			String searchStr = "/";

			// take out the portal and node
			if (portalAndNodePI.indexOf(currpsHome) != -1) {
				portalAndNodePI = portalAndNodePI
						.substring(
								portalAndNodePI.indexOf(currpsHome)
										+ searchStr.length()
										+ currpsHome.length(),
								portalAndNodePI.length());
			}

		} else {
			portalAndNodePI = null;
		}


		// On a failed authentication, a request without a cmd saves its query and path so a later
		// successful sign-on can resume them, the logged-in flag is dropped and the caller is told
		// to stop.
		if (!authenticator.authenticate(request, response, serverinfo,
				sessionExpired, checkPasswordExpired)) {

			if (queryStr != null && session != null && sessionProp != null
					&& request.getParameter("cmd") == null) {

				sessionProp.put("AfterLoginQS", queryStr);

			}

			if (portalAndNodePI != null && portalAndNodePI.length() > 1
					&& session != null && sessionProp != null
					&& request.getParameter("cmd") == null) {

				sessionProp.put("AfterLoginPI", portalAndNodePI);

			}

			if (sessionProp.getProperty("iclientloggedin") != null) {
				sessionProp.remove("iclientloggedin");
			}

			return false;
		}

		else {
			// QueryString is emptied once authentication succeeds.
			sessionProp.put("QueryString", "");
		}

		// check whether the request comes from the portal
		boolean portal = false;
		if (request.getParameter("PortalRegistryName") != null) {
			portal = true;
		} else if (request.getHeader("PortalRegistryName") != null) {
			portal = true;
		}
		sessionProp.put("RunningInPortal", new Boolean(portal));

		String indexFileName = null;

		session = request.getSession(false);

		// Saved values from an earlier failed attempt replace this request's own query and path,
		// and are blanked rather than removed; a later sign-on then reads empty strings, which
		// replace the query and path and lead to the cmd=start target below.
		String afterQS = sessionProp.getProperty("AfterLoginQS");

		String afterPI = sessionProp.getProperty("AfterLoginPI");

		if (afterPI != null) {

			portalAndNodePI = afterPI;

			sessionProp.put("AfterLoginPI", "");
		}

		if (afterQS != null) {

			queryStr = afterQS;

			sessionProp.put("AfterLoginQS", "");
		}

		// getSession(false) gives null when no valid session remains after authenticate, and then
		// there is nothing to mark as logged in.
		boolean isSessionValid = true;
		if (request.getSession(false) == null)
			isSessionValid = false;

		if (!isSessionValid) {
			return false;
		}

		else

		{

			sessionProp.put("iclientloggedin", "true");
			// Outside a portal, an expired password shows the expired page with a link to the
			// userprofile command, and a positive pwdDaysLeft shows the warning page with links to
			// the userprofile and start commands; both stop the caller. pwdDaysLeft must parse as
			// an integer.
			if (!authenticator.runningInPortal(request)) {
				String passwordExpiredPage = PSHttpUtil.getFieldValue(
						sessionProp, "passwordexpired_page");
				String passwordWarningPage = PSHttpUtil.getFieldValue(
						sessionProp, "passwordwarning_page");
				if (sessionProp.getProperty("pwdExpired")
						.equalsIgnoreCase("true")) {
					sessionProp
							.put("userprofilelink",
									sessionProp.getProperty("servletLoc")
											+ "?cmd=userprofile");
					psHttpUtil.readFile(sessionProp, request, response,
							passwordExpiredPage);
					return false;
				} else if (Integer.valueOf(
						sessionProp.getProperty("pwdDaysLeft"))
						.intValue() > 0) {
					sessionProp
							.put("userprofilelink",
									sessionProp.getProperty("servletLoc")
											+ "?cmd=userprofile");
					sessionProp.put("homelink",
							sessionProp.getProperty("servletLoc") + "?cmd=start");
					psHttpUtil.readFile(sessionProp, request, response,
							passwordWarningPage);
					return false;
				}
			}

		}

		String servletLoc, defaultContentType;
		servletLoc = PSHttpUtil.getServletFullLoc(request, sessionProp);
		defaultContentType = PSHttpUtil.getFieldValue(sessionProp,
				"defaultContentType");
		String startPage = PSHttpUtil.getFieldValue(sessionProp, "start_page");
		String doHomePage = "";
		// if query string is login query
		if ((queryStr != null) && (queryStr.length() > 1)) {
			if (queryStr.indexOf("cmd=login") == -1) {
				if (request.getParameter("sessionId") == null) {
					if (queryStr.length() > 0) {
						// append ampersand for additional paramters
						doHomePage = queryStr + "&";
					}
				} else
					doHomePage = queryStr;
			} else
				doHomePage = "cmd=start";
		}
		else
			doHomePage = "cmd=start";

		// With a path to return to, the target is servletLoc plus that path; its query is dropped
		// only when the path names known content and the query is the plain cmd=start default.
		// With servletLoc /psc/ps/, path EMPL/c/X and query a=1 the target is
		// /psc/ps/EMPL/c/X?a=1&.
		if ((portalAndNodePI != null) && (portalAndNodePI.length() > 0)) {
			String urlPath = currpsHome + "/" + portalAndNodePI;
			String temp = psHttpUtil.getContentID(urlPath);
			// dont append start page if file is found
			if (!((temp != null) && (doHomePage.equalsIgnoreCase("cmd=start")))) {
				indexFileName = servletLoc + portalAndNodePI + "?" + doHomePage;
			}
			else {
				indexFileName = servletLoc + portalAndNodePI;
			}
		}
		 else {
			indexFileName = servletLoc + "?" + doHomePage;
		}

		// doredirect stays 1 unless PIADirect is true, the request came from the portal, or a
		// non-login query carries both userid= and pwd=, sign-on is bypassed, or disconnect=y is
		// present.
		int doredirect = 1;

		// user can add PIADirect in properties file
		String pia = sessionProp.getProperty("PIADirect");
		if (pia != null && pia.equalsIgnoreCase("true")) {
			doredirect = 0;
		}

		if (portal == true)
			doredirect = 0;

		String byPassSignOn = PSHttpUtil.getFieldValue(sessionProp,
				"byPassSignOn");

		// no redirection is needed when only disconnecting the app server
		boolean disconnect = queryStr != null
				&& queryStr.indexOf("disconnect=y") != -1;

		// Unless this is a login query, do not redirect if USERID and PWD
		// are in the query, sign on is bypassed or a disconnect is requested.
		if (queryStr == null || queryStr.indexOf("cmd=login") == -1) {
			if ((queryStr != null && queryStr.indexOf("userid=") != -1
					&& queryStr.indexOf("pwd=") != -1)
					|| byPassSignOn.equalsIgnoreCase("true") || disconnect)
				doredirect = 0;
		}

		// A redirect is sent only for an HTML or unset default content type; a question mark or
		// ampersand is always appended, so /psc/ps/EMPL/c/X?a=1& becomes /psc/ps/EMPL/c/X?a=1&&
		// and a target without a query ends in a question mark.
		if (doredirect != 0
				&& (defaultContentType == null
						|| defaultContentType.equalsIgnoreCase("text/html")  )) {
			if (indexFileName.indexOf("?") == -1) {
				response.sendRedirect(indexFileName + "?");

			} else {
				response.sendRedirect(indexFileName + "&");
			}

			return false;
		}

		else // otherwise show the start page for a login request

		if (LOGIN.equalsIgnoreCase(request.getParameter("cmd"))
				&& psHttpUtil.getContentType(request.getPathInfo()) == null) {
			psHttpUtil.readFile(sessionProp, request, response, startPage);
			return false;
		}
		return true;

	} // onLogin

	/***************************************************************************
	 * This method cleans the session properties.
	 * 
	 * @param authenticator
	 *            authenticater object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * 
	 **************************************************************************/
	private void clearSession(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {

		// The session properties are read before the session is checked, so this method needs an
		// existing session.
		HttpSession session = request.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);
		String logoutPage = PSHttpUtil.getFieldValue(sessionProp, "logout_page");

		// A new session is sent to the logout page under the psHome field; otherwise the bridge is
		// disconnected before the properties are removed, so no open connection stays in a
		// discarded object.
		if (session == null || session.isNew() == true) {
			response.sendRedirect(psHome + "/" + logoutPage);
		} else {
			// disconnect JBridge if it is still connected.
			JBEntry jb = (JBEntry) sessionProp.get("JBridge");
			if (jb != null) {
				jb.disconnect();
				sessionProp.remove("JBridge");
			}

			session.removeValue(sessionPropName);
		}

	} // clearSession

	/***************************************************************************
	 * This method processes start command.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString. if this is null, it will be set inside this
	 *            method.
	 * @param ICElementNum
	 *            element number.
	 * 
	 **************************************************************************/
	private void onStart(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr, String ICElementNum) throws java.io.IOException,
			ServletException {

		HttpSession session = request.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);
		String expirePage = PSHttpUtil.getFieldValue(sessionProp, "expire_page");
		String startPage = PSHttpUtil.getFieldValue(sessionProp, "start_page");

		// A missing JBridge entry is treated as an expired session, and the expire page is shown
		// instead of the start page.
		JBEntry jb = (JBEntry) sessionProp.get("JBridge");
		if (jb == null) {
			psHttpUtil.readFile(sessionProp, request, response, expirePage);
			return;
		}

		// Re-sign-on runs under the session lock with lan and lanDir blanked first, and onLogin is
		// told the session expired and to skip the password-expiry check.
		synchronized (session) {
			if (session.isNew() == true || loggedIn(authenticator, request) != true) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, request, response, queryStr,
						ICElementNum, true, false) != true)
					return;
			}
		}

		// Even a signed-on session is sent to the expire handling when the authenticator reports
		// it expired.
		if (authenticator.isSessionExpired(sessionProp, session) == true) {
			authenticator.onExpire(request, response);
			return;
		}

		psHttpUtil.readFile(sessionProp, request, response, startPage);
	} // onStart

	/***************************************************************************
	 * This method processes userprofile command.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString. if this is null, it will be set inside this
	 *            method.
	 * @param ICElementNum
	 *            element number.
	 * 
	 **************************************************************************/
	private void onUserProfile(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr, String ICElementNum) throws java.io.IOException,
			ServletException {

		HttpSession session = request.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);
		String expirePage = PSHttpUtil.getFieldValue(sessionProp, "expire_page");
		String userProfilePage = PSHttpUtil.getFieldValue(sessionProp,
				"userprofile_page");

		JBEntry jb = (JBEntry) sessionProp.get("JBridge");
		if (jb == null) {
			psHttpUtil.readFile(sessionProp, request, response, expirePage);
			return;
		}

		synchronized (session) {
			if (session.isNew() == true || loggedIn(authenticator, request) != true) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, request, response, queryStr,
						ICElementNum, true, false) != true)
					return;
			}
		}
		// The auth expire cookie is set only after the sign-on check passes, then the user profile
		// page is streamed.
		authenticator.SetAuthExpireCookie(request, response, false);
		psHttpUtil.readFile(sessionProp, request, response, userProfilePage);
	} // onUserProfile

	/***************************************************************************
	 * This method passes js call to PIA Java Server and displays the result.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param isAttach
	 *            Handle file attachment.
	 * @param returnCode
	 *            File Upload Return Code.
	 * @param attachDir
	 *            Attachment Directory.
	 * @param attach
	 *            FileAttach Object.
	 * 
	 **************************************************************************/
	private void onAction(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			boolean isAttach, String returnCode, String attachDir,
			FileAttach attach) throws java.io.IOException, ServletException,
			Exception {

		// A null result means onActionGen stopped early, after onLogin or the password-expired
		// page had handled the request, so nothing more is written here.
		PIAResult retObj = onActionGen(authenticator, request, response, null,
				isAttach, returnCode, attachDir, attach);

		if (retObj == null) {
			return;
		}

		// A bridge redirect is sent as an HTTP redirect and no page body is written.
		if (retObj.getRedirectURL() != null) {
			response.sendRedirect(retObj.getRedirectURL());
			return;
		}

		HttpSession session = request.getSession(false);
		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);

		// Byte pages are decoded as UTF-8, get the script strings inserted and are encoded again;
		// when m_script is not ready the bytes pass through unchanged.
		byte[] resByte = retObj.getHTMLResponseBin();

		if (m_script.isReady() && resByte != null) {
			String str1 = m_script.getScriptStr(ScriptGenerator.SS_1);
			String str2 = m_script.getScriptStr(ScriptGenerator.SS_2);
			String src = new String(resByte, "UTF-8");
			String newStr = m_script.insertScriptIntoPage(src, str1, str2);

			resByte = newStr.getBytes("UTF-8");

		}

		// Byte pages go through writeResponseBin with the content type set on the bridge response;
		// otherwise the string page is printed straight to the output stream.
		if (resByte != null) {
			PSHttpUtil.writeResponseBin(request, response, sessionProp,
					resByte, retObj.getResponse().getContentType());
		} else {

			String strBuf = retObj.getHTMLResponse();

			if (m_script.isReady()) {
				String str1 = m_script.getScriptStr(ScriptGenerator.SS_1);
				String str2 = m_script.getScriptStr(ScriptGenerator.SS_2);

				strBuf = m_script.insertScriptIntoPage(strBuf, str1, str2);
			}

			response.getOutputStream().print(strBuf);
		}

		// disconnect=y records the disconnect flag and calls CleanUp only after the page has been
		// written, so the current page still reaches the browser.
		String disconnect = request.getParameter("disconnect");

		if (disconnect != null) {
			if (disconnect.equalsIgnoreCase("y")) {
				sessionProp.put("disconnect", "true");
				authenticator.CleanUp(request, response, "");
			}
		}

	} // onAction

	/***************************************************************************
	 * This method passes js call directly to PIA Java Server and retuns
	 * PIAResult object.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString.
	 * @return PIAResult object.
	 **************************************************************************/
	public PIAResult onActionDirect(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr) throws java.io.IOException, ServletException,
			Exception {

		// A null authenticator selects the mode where this method builds its own authenticator and
		// session properties below.
		boolean useAuthenticator = true;
		if (authenticator == null) {
			useAuthenticator = false;
		}
		
		// make sure querystring is added to request object
		request = new PSHttpServletRequest(request);

		HttpServletResponse csResponse = response;

		PIAResult retVal = null;
		HttpSession session = request.getSession(false);

		// Without an existing session nothing is processed and null is returned; this path never
		// creates a session.
		if (session == null) {
			return null;
		}

		// We have to synchronize requests.
		synchronized (session) {
			Properties sessionProp = null;

			// extract queryString and set it to request
			int index = queryStr.indexOf("?");
			if (index == -1) index = queryStr.length();
			String qs = index < queryStr.length() ? queryStr.substring(index + 1, queryStr.length()) : "";
			request.setQueryString(qs);

			// get pathInfo
			String pathInfo = "";

			// Path info is taken after iclientservlet, which is 14 characters long, or else from
			// the last slash of /psc/; in the URL above /psc/ starts at 8, so pathInfo is
			// /ps/EMPL/c/X.GBL. Either match must lie before the query.
			int index1 = queryStr.indexOf("iclientservlet");

			if (index1 != -1 && index1 < index) {
				pathInfo = queryStr.substring(index1 + 14, index);
			}

			else {

				index1 = queryStr.indexOf("/psc/");
				if (index1 != -1 && index1 < index)
					pathInfo = queryStr.substring(index1 + 4, index);
			}

			if (pathInfo.length() != 0) {

				// Everything before the first slash of the extracted text is dropped before it
				// becomes the wrapper's path info.
				request.setPathInfo(pathInfo.substring(pathInfo.indexOf("/"),
						pathInfo.length()));

			}

			// separate the request URI for authentication cookies; a URL with no path has "/"
			int start = 0;
			for (int pos = 0; pos++ < 3 && start >= 0; start = queryStr
					.indexOf("/", start + 1))
				;
			request.setRequestURI((start == -1 || start > index) ? "/" : queryStr.substring(start, index));

			// if authenticator is not null, portal must have registered
			// for IScript. Otherwise, ignore authentication.
			if (useAuthenticator == false) {
				String sessionPropName = PSHttpUtil.getSessionPropName(request,
						SESSIONPROPS);

				// The session properties are created if missing in the same way as in service, and
				// in this mode they are always marked as running in the portal.
				sessionProp = (Properties) session.getValue(sessionPropName);

				if (sessionProp == null) {
					if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") != null
							&& !PSHttpUtil.getFieldValue(sessionProp,
									"serverInfo").toLowerCase().startsWith(
									"apachejserv")) {
						sessionProp = new PSSessionProp();
					} else {
						sessionProp = new Properties();
					}

					session.putValue(sessionPropName, sessionProp);

				}

				authenticator = new PSAuthenticator(true, sessionPropName);

				authenticator.setClientDN(request, sessionProp);

				// if psHome not set in session properties yet, set it
				// now.
				if (sessionProp.getProperty("psHome") == null) {
					authenticator.setPSHome(sessionProp, request);
				}

				if (!authenticator.isConfigured(sessionProp, request)) {
					authenticator.setSessionConfig(request, response);
				}

				sessionProp.put("RunningInPortal", new Boolean(true));
			}

			else {
				// With a caller-supplied authenticator the properties stored under its name are
				// used as they are and marked logged in, so the loggedIn check in onActionGen
				// passes.
				sessionProp = (Properties) session.getValue(authenticator
						.getSessionPropName());

				sessionProp.put("iclientloggedin", "true");

			} // else

			String cmd = request.getParameter("cmd");
			// A logout cleans up and returns the logout page as bytes in a new PIAResult, without
			// writing to the response.
			if (cmd != null && LOGOUT.equalsIgnoreCase(cmd)) {
				authenticator.CleanUp(request, response, "");
				String logoutPage = PSHttpUtil.getFieldValue(sessionProp,
						"logout_page");

				byte[] resByte = psHttpUtil.readFileRetBin(sessionProp,
						request, logoutPage);
				retVal = new PIAResult(request, new CPSHttpResponse(response));
				retVal.setHTMLResponseBin(resByte);
				return retVal;
			}

			String redirectedStr = sessionProp.getProperty("bRedirected");
			// bRedirected records that the previous call ended in a redirect; the follow-up call
			// is forced to GET with the same query string.
			if (redirectedStr != null && redirectedStr.equalsIgnoreCase("true")) {
				// for continuation
				request.setMethod("GET"); // change method type to GET
				request.setQueryString(qs);
			}

			try {
				// Passing qs, which is never null here, tells onActionGen this is a direct call,
				// so it marks the session as PIADirect and in the portal.
				retVal = onActionGen(authenticator, request, csResponse,
						qs, false, null, null, null);
				// Path info is cleared after processing so the wrapper does not keep this call's
				// path.
				request.setPathInfo(null);

				// The bridge response's Location header carries the redirect target or is blanked,
				// and bRedirected is updated for the next call.
				if (retVal.getRedirectURL() != null) {
					sessionProp.put("bRedirected", "true"); // for
					// continuation
					retVal.getResponse().setHeader("Location",
							retVal.getRedirectURL());
				} else {
					sessionProp.put("bRedirected", "false");
					retVal.getResponse().setHeader("Location", ""); // clear
					// it
				}
				return retVal;
			} catch (JoltException e) {

				String vardatap1 = new String(
						"Web Server last connected "
								+ request.getServerName()
								+ ":"
								+ request.getServerPort()
								+ "<br>"
								+ NetUtils.authorizedTimeOutMsg);

				NetUtils.authorizedTimeOutMsg = null;

				sessionProp.put("crashServerInfo", vardatap1);

				retVal = new PIAResult(request, new CPSHttpResponse(response));
				if (useAuthenticator) {
					authenticator.handleException(request, response);
				} else {
					retVal.setHTMLResponseBin(authenticator.handleExceptionBin(
							request, response));
				}
				return retVal;

			} catch (SocketException e) {
				// A socket failure returns a result with no page content.
				retVal = new PIAResult(request, new CPSHttpResponse(response));
				return retVal;
			} catch (Exception e) {
				String vardatap1 = new String(
						"Web Server last connected "
								+ request.getServerName()
								+ ":"
								+ request.getServerPort()
								+ "<br>");
				String vardatap2 = new String(e.toString());

				retVal = new PIAResult(request, new CPSHttpResponse(response));
				if (useAuthenticator) {
					authenticator.handleException(request, response);
				} else {
					retVal.setHTMLResponseBin(authenticator.handleExceptionBin(
							request, response));
				}
			} // catch
		}
		return retVal;
	}

	/***************************************************************************
	 * This method passes js call to PIA Java Server and returns the result.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param csResponse
	 *            response.
	 * @param queryStr
	 *            queryString.
	 * @param isAttach
	 *            Handle file attachment.
	 * @param returnCode
	 *            File Upload Return Code.
	 * @param attachDir
	 *            Attachment Directory
	 * @param attach
	 *            FileAttach Object.
	 * @return PIAResult object.
	 **************************************************************************/
	private PIAResult onActionGen(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse csResponse,
			String queryStr, boolean isAttach, String returnCode,
			String attachDir, FileAttach attach) throws java.io.IOException,
			ServletException, Exception {

		String emptyStr = "";
		JBEntry jb = null;
		CPSHttpRequestFilter jRequest = null;
		CPSHttpRequest pRequest = null;
		CPSHttpResponse pResponse = new CPSHttpResponse(csResponse);
		HttpSession session = request.getSession(false);
		Properties sessionProp;

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		sessionProp = (Properties) session.getValue(sessionPropName);

		String ICElementNum = request.getParameter("ICElementNum");
		// isPortal is set by a PortalRegistryName header, either a real one or one added to the
		// wrapper as an extra header.
		int isPortal = 0;
		String vardataname = request.getHeader("PortalRegistryName");
		if (vardataname != null || request.getExtraHeader("PortalRegistryName") != null)
			isPortal = 1;

		// A null queryStr marks a servlet request from onAction; a non-null one comes from
		// onActionDirect and switches the bridge response to PIADirect mode.
		if (queryStr == null) {

			queryStr = request.getQueryString();
			sessionProp.put("PIADirect", "");
		}

		else {
			sessionProp.put("RunningInPortal", new Boolean(true));
			sessionProp.put("PIADirect", "true");
			pResponse.setPIADirect(true);
		}

		// All settings are read from the session properties on each call, so any value stored
		// there is applied to the next action.
		String psHome = PSHttpUtil.getFieldValue(sessionProp, "psHome");
		String psCtxPath = PSHttpUtil.getFieldValue(sessionProp, "psCtxPath");
		String webServerName = request.getServerName();
		PSHttpUtil.getServletFullLoc(request, sessionProp);
		String helpURL = PSHttpUtil.getFieldValue(sessionProp, "helpURL");
		String noExitHelp = PSHttpUtil.getFieldValue(sessionProp, "noExitHelp");
		String enableNewWindow = PSHttpUtil.getFieldValue(sessionProp,
				"enableNewWindow");
		String SSLRequired = PSHttpUtil.getFieldValue(sessionProp, "SSLRequired");

		String byPassSignOn = PSHttpUtil.getFieldValue(sessionProp,
				"byPassSignOn");

		String basePhysicalPath = PSHttpUtil.getBasePhysicalPath(request,
				psHome);

		String imageFileSys = PSHttpUtil.getFieldValue(sessionProp, "imagefilesys");
		String baseFullPath = PSHttpUtil.getFieldValue(sessionProp, "baseFullPath");
		String imageUrl = PSHttpUtil.getFieldValue(sessionProp, "imageURL");
		String cssFileSys = PSHttpUtil.getFieldValue(sessionProp, "cssfilesys");
		String cssUrl = PSHttpUtil.getFieldValue(sessionProp, "cssURL");
		String jsFileSys = PSHttpUtil.getFieldValue(sessionProp, "jsfilesys");
		String jsUrl = PSHttpUtil.getFieldValue(sessionProp, "jsURL");
		String chartFileSys = PSHttpUtil.getFieldValue(sessionProp,
				"chartfilesys");
		String chartUrl = PSHttpUtil.getFieldValue(sessionProp, "chartURL");
		String maxSavedState = PSHttpUtil.getFieldValue(sessionProp,
				"maxSavedState");
		String sessionTimeout = PSHttpUtil.getFieldValue2(sessionProp,
				"sessionTimeout");
		String warningTimeout = PSHttpUtil.getFieldValue2(sessionProp,
				"warningTimeout");
		String saveConfirmDisplayTime = PSHttpUtil.getFieldValue2(sessionProp,
				"saveConfirmDisplayTime");
		String expirePage_ContentName = PSHttpUtil.getFieldValueByType(
				sessionProp, "expirePage_ContentName");
		String startPageScript = PSHttpUtil.getFieldValue(sessionProp,
				"startPageScript");
		String timeoutWarningScript = PSHttpUtil.getFieldValue(sessionProp,
				"timeoutWarningScript");
		String options = PSHttpUtil.getFieldValue2(sessionProp, "options");
		PSHttpUtil.getFieldValue(sessionProp, "compressResponse");
		String disableSingleSignon = PSHttpUtil.getFieldValue(sessionProp,
				"disableSingleSignon");
		PSHttpUtil.getFieldValue(sessionProp, "enableBrowserCache");

		String enableNoVersion = PSHttpUtil.getFieldValue(sessionProp,
				"enableNoVersion");
		String relativeURL = PSHttpUtil.getFieldValue(sessionProp, "relativeURL");
		// Portal requests always get absolute content URLs, whatever relativeURL says.
		if (isPortal != 0)
			relativeURL = "false";

		String urlLoc = getURLLoc(request, sessionProp);

		// Both sign-on checks run under the session lock: first the logged-in flag, then the
		// bridge itself, because a session can be marked logged in, as service does for portal
		// properties, before any JBridge entry exists.
		synchronized (session) {

			if (session.isNew() == true || loggedIn(authenticator, request) != true) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, request, csResponse, queryStr,
						ICElementNum, true, false) != true)
					return null;
			}
			jb = (JBEntry) sessionProp.get("JBridge");

			if (jb == null) {
				if (onLogin(authenticator, request, csResponse, queryStr,
						ICElementNum, true, false) != true)
					return null;

				jb = (JBEntry) sessionProp.get("JBridge");
			}
		}

		// The auth expire cookie is refreshed on each action that passes sign-on.
		authenticator.SetAuthExpireCookie(request, csResponse, false);

		String passwordExpiredPage = PSHttpUtil.getFieldValue(sessionProp,
				"passwordexpired_page");
		// While the password is expired outside a portal, only content whose ID contains
		// CHANGE_PASSWORD, or the menu header script, gets through; anything else gets the expired
		// page with expiration and no-cache headers.
		if (sessionProp.getProperty("pwdExpired").equalsIgnoreCase(
				"true")
				&& !authenticator.runningInPortal(request)) {
			String path = request.getPathInfo();
			String temp = psHttpUtil.getContentID(path);
			if (temp == null)
				temp = emptyStr;

			if (temp.indexOf("CHANGE_PASSWORD") == -1
					&& !temp
							.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
				authenticator.setExpiration(sessionProp, csResponse);
				authenticator.setExpirationNoCache(sessionProp, csResponse);
				psHttpUtil.readFile(sessionProp, request, csResponse,
						passwordExpiredPage);
				return null;
			}
		}

		boolean dbExists = false;
		if (ICElementNum == null)
			ICElementNum = "0";

		// Uploads carry form fields inside the FileAttach object, so psHome is read from there
		// instead of from the request.
		if (isAttach == true)
			dbExists = attach.getParameter("psHome") != null;
		else
			dbExists = request.getParameter("psHome") != null;

		// psHome prefix used in the content URLs
		String reqPSHome = null;
		if (dbExists) {
			if (isAttach == true)
				reqPSHome = attach.getParameter("psHome");
			else
				reqPSHome = request.getParameter("psHome");
		}

		// The prefix is recomputed from the current psHome in the path whenever the parameter or
		// the session's psHome is missing and path info exists.
		if (psHome == null || reqPSHome == null) {
			if (request.getPathInfo() != null) {
				reqPSHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil
						.getCurrpsHome(request));
			}
		}

		// Uploads use the filter wrapper carrying the FileAttach fields plus the return code and
		// attachment directory; other requests use the plain wrapper.
		if (isAttach == true) {
			jRequest = new CPSHttpRequestFilter(request, attach, m_bJRUN,
					customHeaders);
			jRequest.setReturnCode(returnCode);
			jRequest.setAttachDir(attachDir);
			jRequest.setWebServerName(webServerName);
			jRequest.setServerPort(String.valueOf(request.getServerPort()));
		} else {

			pRequest = new CPSHttpRequest(request, m_bJRUN, customHeaders);
			pRequest.setWebServerName(webServerName);
			pRequest.setServerPort(String.valueOf(request.getServerPort()));
		}

		String contentRefText = new String("");

		// Help, new-window, SSL and bypass flags are applied on every action, so the bridge always
		// reflects the current session settings.
		jb.setHelpUrl(helpURL);
		if (noExitHelp.equalsIgnoreCase("true")) {
			boolean disableExit = true;
			jb.setNoExitHelp(disableExit);
		} else
			jb.setNoExitHelp(false);

		if (enableNewWindow.equalsIgnoreCase("true")) {
			boolean enable = true;
			jb.setEnableNewWindow(enable);
		} else
			jb.setEnableNewWindow(false);

		if (SSLRequired.equalsIgnoreCase("true")) {
			boolean ssl = true;

			jb.setSSLRequired(ssl);

		} else
			jb.setSSLRequired(false);

		if (byPassSignOn.equalsIgnoreCase("true")) {
			boolean byPass = true;

			jb.setByPassSignOn(byPass);
		} else
			jb.setByPassSignOn(false);

		String servletFullLoc, contentURL;
		servletFullLoc = contentURL = "";

		// Content URLs are context-relative or absolute: for example psCtxPath /ctx with prefix
		// /ps gives /ctx/cs/ps, to which the image, css, js and chart URLs are appended, while the
		// file system paths start at basePhysicalPath.
		if (relativeURL.equalsIgnoreCase("true")) {
			servletFullLoc = psCtxPath + "/cs" + reqPSHome;
			contentURL = servletFullLoc;
		} else {
			servletFullLoc = baseFullPath + "/cs" + reqPSHome;
			contentURL = servletFullLoc;
		}

		jb.setContentDir(basePhysicalPath + imageFileSys, contentURL + imageUrl,
				basePhysicalPath + cssFileSys, servletFullLoc + cssUrl,
				basePhysicalPath + jsFileSys, servletFullLoc + jsUrl,
				basePhysicalPath + chartFileSys, contentURL + chartUrl,
				enableNoVersion.equalsIgnoreCase("true"), relativeURL
						.equalsIgnoreCase("true"));

		jb.setMaxStateSaved(maxSavedState);

		// sessionTimeout, warningTimeout, saveConfirmDisplayTime and options must hold integers;
		// otherwise Integer.valueOf throws and the failure reaches the caller's exception
		// handling.
		jb.setSessionTimeout(Integer.valueOf(sessionTimeout), Integer
				.valueOf(warningTimeout), Integer.valueOf(
				saveConfirmDisplayTime));

		jb.setContentNames(expirePage_ContentName, startPageScript,
				timeoutWarningScript);

		// The returned request info holds the bridge's response object, which every PIAResult
		// built below wraps.
		ICRequestInfo request1 = jb.SetRequestInfo(isAttach == true ? jRequest
				: pRequest, pResponse, urlLoc, sessionProp
				.getProperty("browserType"), sessionProp
				.getProperty("browserVersion"), sessionProp
				.getProperty("browserPlatform"), psHttpUtil
				.getBrowserCompression(request, sessionProp), Integer
				.valueOf(options), PSAuthenticator
				.getAuthTokenDomain(sessionProp), authenticator
				.runningInPortal(request), sessionProp.getProperty("USERID"),
				request.getHeader("accept-language"));
		JBResult jbresult = new JBResult();

		// _newwin anywhere in the path info skips processing: the result only carries a redirect
		// to a new-window URL built from the bridge's next element number.
		if (request.getPathInfo().indexOf("_newwin") != -1) {
			PIAResult p1 = new PIAResult(request, request1.getResponseObj());
			p1.setRedirectURL(PSHttpUtil.getNewWinUrlLoc(jb.getNextElementNum(),
					sessionProp, request));
			return p1;
		}

		// A resubmitted save gets the stored page from CheckSaveResumbit; only when that returns
		// null does the bridge process the request.
		PIAResult result = CheckSaveResumbit(request, sessionProp, request1, jb);

		if (result == null) {
			result = new PIAResult(request, request1.getResponseObj());

			ICService retIC = jb.processRequest(request1, jbresult);
			// Expiration headers are added only when the bridge set no caching header, and
			// UsesPortalRelativeURL is added when the bridge did not mark portal-relative URLs.
			if (!retIC.isCachingHeaderSet()) {
				authenticator.setExpiration(sessionProp, csResponse);
			}
			if (!retIC.isPortalRelativeURLSet())
				pResponse.setHeader("UsesPortalRelativeURL", "true");

			// A non-empty redirect takes precedence; otherwise a UTF-8 page is kept as bytes and
			// any other charset as a string, which is why onAction handles both forms.
			if (retIC.getRedirectURL().length() > 0)
				result.setRedirectURL(retIC.getRedirectURL());
			else
				if (retIC.getCharSet().equalsIgnoreCase("UTF-8")) {
				result.setHTMLResponseBin(retIC.getHTMLResponseBin());
			} else
				result.setHTMLResponse(retIC.getHTMLResponse());
		}

		String currLoadingElementNum = "0";

		if (request.getParameter("ICElementNum") != null)
			currLoadingElementNum = request
					.getParameter("ICElementNum");
		// The latest non-login query string is kept in the session properties.
		String qs = request.getQueryString();
		if (qs != null && qs.indexOf("cmd=login") == -1) {
			sessionProp.put("QueryString", qs);
		}

		String temp = psHttpUtil.getContentID(request.getPathInfo());
		if (temp == null)
			temp = emptyStr;
		// When the content ID contains the chgPwdOnExpire value, pwdExpired is refreshed from the
		// bridge, so a completed password change lifts the expired-password gate above on the next
		// request.
		String pwdInfo = PSHttpUtil.getFieldValue(sessionProp, "chgPwdOnExpire");

		if (temp != null && temp.indexOf(pwdInfo) != -1) {
			if (jb.isPwdExpired())
				sessionProp.put("pwdExpired", "true");
			else
				sessionProp.put("pwdExpired", "false");
		}
		// A change of operator ID on the bridge replaces USERID; unless single sign-on is disabled
		// a new auth cookie is issued and a refresh-all-tabs cookie is set and then reset. A null
		// USERID or bridge session raises NullPointerException, which ends this step silently.
		String previousId = sessionProp.getProperty("USERID");
		String newId = null;
		try {
			newId = jb.getSession().getOprId();
			if (!previousId.equals(newId)) {
				sessionProp.put("USERID", jb.getSession().getOprId());

				if (!disableSingleSignon.equalsIgnoreCase("true")) {
					// reissue the authentication cookie for the new user
					// and refresh all tabs
					authenticator.SetCookie(sessionProp, request.getScheme(),
							csResponse, jb.getAuthToken());

					StringBuffer refreshUrl = new StringBuffer();
					getSimpleURLStart(sessionProp, request, refreshUrl);
					Refresher refresher = new Refresher(request, csResponse,
							sessionProp, refreshUrl.toString());
					String content = "";
					boolean refresh_all = true;

					content = "?tab=refresh_all_tabs";
					refresher.setRefreshCookie(content, refresh_all);
					refresher.resetRefreshCookie();
				}
			}

		} catch (NullPointerException e) {
		}

		return (result);

	} // onActionGen

	/***************************************************************************
	 * This method processes file attachment.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString. if this is null, it will be set inside this
	 *            method.
	 * @param ICElementNum
	 *            element number.
	 * 
	 **************************************************************************/
	private void onAttach(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr, String ICElementNum) throws java.io.IOException,
			ServletException, Exception {

		HttpSession session = request.getSession(false);
		JBEntry jb = null;
		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);
		jb = (JBEntry) sessionProp.get("JBridge");

		// Without a bridge the upload is answered with the expire page and the uploaded body is
		// not read.
		if (jb == null) {
			psHttpUtil.readFile(sessionProp, request, response,
					PSHttpUtil.getFieldValue(sessionProp, "expire_page"));
			return;
		}

		// We have to synchronize requests.
		synchronized (session.getId().intern()) {

			if (session.isNew() == true || loggedIn(authenticator, request) != true) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, request, response, queryStr,
						ICElementNum, true, false) != true)
					return;
			}
		}

		authenticator.SetAuthExpireCookie(request, response, false);

		String pathname = null;
		String webServerName = null;
		Enumeration e = null;
		String options = null;

		if (request == null)
			return;

		pathname = (String) new String(request.getPathTranslated());

		String psftDir = (String) pathname + "\\psft";

		// clean up the working directory
		new DirRemover(psftDir);

		webServerName = request.getServerName();

		PSHttpUtil.getFieldValue(sessionProp, "expire_page");

		options = PSHttpUtil.getFieldValue2(sessionProp, "options");

		// create the file attachment object
		FileAttach attachment = new FileAttach(request, session, sessionProp);
		String ICAction = (String) attachment.getParameter("ICAction");

		String attachCmd = (String) attachment.getParameter("cmd");

		boolean bEmptyFile = false;
		e = attachment.getFileNames();
		File filesystem = attachment.getFileAttachment();
		String cwd = attachment.getSaveDirectory();

		// bEmptyFile becomes true as soon as any file field has no stored file, for example an
		// empty file input.
		while (e.hasMoreElements()) {
			String formparmname = (String) e.nextElement();
			String filesystemName = attachment.getFilesystemName(formparmname);

			if (filesystemName == null)
				bEmptyFile = true;
		}

		String filename = attachment.getFilesystemName("#ICOrigFileName");

		// A stored original file of zero bytes is deleted together with the attachment and
		// answered with the error text under key 117, and nothing reaches the bridge.
		if (bEmptyFile == false) {

			File file = new File(filesystem, filename);

			if (file.exists() == true && file.length() == 0) {

				file.delete();
				filesystem.delete();

				String errmsg = new String(PSHttpUtil.getError(sessionProp,
						session, "117"));
				response.setContentType("text/html");
				PrintWriter out = response.getWriter();

				out.println("<HTML>");
				out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
				out.println("<BODY>");
				out.println(errmsg);
				out.println("<BR>");
				out.println("</BODY></HTML>");
				return;
			}
		}

		// either cancel is clicked or some file is skipped
		if ((ICAction.compareTo("#ICCancel")) == 0//
				|| attachCmd.compareTo("attach") != 0//
				|| bEmptyFile == true) {

			if (filesystem != null && filesystem.exists()) {// if something is
				// tried to get
				// attached
				filesystem.delete(); // delete the file.
			}

			// cancel processing
			onAction(authenticator, request, response, true, "2", "", attachment); 
			return;
		}

		String maxSize = attachment.getParameter("maxfilesize");

		Integer maxFileSize = null;

		// maxfilesize is in kilobytes: 500 allows 512000 bytes, and a larger upload is reported to
		// the bridge with return code 6; zero or a negative value means no limit.
		if (maxSize != null) {
			maxFileSize = new Integer(maxSize);

			// If size is less 0 then unlimited file size, we don't need to
			// check for that condition
			if (maxFileSize.intValue() > 0) {
				Integer maxSizeInBytes = new Integer(maxFileSize.intValue()
						* 1024);

				Integer actualSize = new Integer(attachment.getFilesize());

				if (actualSize.intValue() > maxSizeInBytes.intValue()) {
					onAction(authenticator, request, response, true, "6", "",
							attachment);
					return;
				}
			}
		}

		int sz = attachment.getFilesize();

		// create the request object and init the attach request
		CPSHttpRequest request1 = new CPSHttpRequestFilter(request, attachment,
				m_bJRUN, customHeaders);

		if (sessionProp != null) {
			request1.setWebServerName(webServerName);
			request1.setServerPort(String.valueOf(request.getServerPort()));
		}

		CPSHttpResponse csHttpResponse = new CPSHttpResponse(response);

		// The bridge gets the same request information as in onActionGen, but through a filter
		// wrapper built on the FileAttach object, before fileUpload stores the received file.
		jb.SetRequestInfo(request1, csHttpResponse,
				getURLLoc(request, sessionProp), sessionProp
						.getProperty("browserType"), sessionProp
						.getProperty("browserVersion"), sessionProp
						.getProperty("browserPlatform"), psHttpUtil
						.getBrowserCompression(request, sessionProp), Integer
						.valueOf(options), PSAuthenticator
						.getAuthTokenDomain(sessionProp), authenticator
						.runningInPortal(request), sessionProp
						.getProperty("USERID"), request
						.getHeader("accept-language"));

		JBResult jbresult = jb.fileUpload(filesystem, sz, filename, cwd);

		// if upload file operation failed
		if (jbresult.getSucceeded() != true) {

			ErrorItem[] errItemList = jbresult.getErrorItems();
			String errnum[] = { "" };

			for (ErrorItem errItem : errItemList) {
				errnum[0] = errItem.getText();
			}

			if (errnum[0].equals("1"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"123"));

			if (errnum[0].equals("3"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"124"));

			if (errnum[0].equals("4"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"119"));

			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errnum[0]);
			out.println("<BR>");
			out.println("</BODY></HTML>");

			return;
		}

		// On success the bridge receives return code 0 with its attachment directory, and onAction
		// writes the resulting page.
		onAction(authenticator, request, response, true, "0", new String(jb
				.getAttachDir()), attachment); // success

	} // onAttach

	/***************************************************************************
	 * This method processes viewattach command.
	 * 
	 * @param authenticator
	 *            authenticator object.
	 * @param request
	 *            request.
	 * @param response
	 *            response.
	 * @param queryStr
	 *            queryString. if this is null, it will be set inside this
	 *            method.
	 * @param ICElementNum
	 *            element number.
	 * 
	 **************************************************************************/
	private void onViewAttach(PSAuthenticator authenticator,
			PSHttpServletRequest request, HttpServletResponse response,
			String queryStr, String ICElementNum) throws java.io.IOException,
			ServletException, Exception {

		HttpSession session = request.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);
		JBEntry jb = (JBEntry) sessionProp.get("JBridge");

		// Without a bridge the request is answered with the page named by the expirePage field.
		if (jb == null) {
			psHttpUtil.readFile(sessionProp, request, response, expirePage);
			return;
		}

		// We have to synchronize requests.
		synchronized (session.getId().intern()) {

			if (session.isNew() == true || loggedIn(authenticator, request) != true) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, request, response, queryStr,
						ICElementNum, true, false) != true)
					return;
			}
		}

		authenticator.SetAuthExpireCookie(request, response, false);

		String webServerName = request.getServerName();

		PSHttpUtil.getFieldValue(sessionProp, "expire_page");

		String options = PSHttpUtil.getFieldValue2(sessionProp, "options");
		String baseFullPath = PSHttpUtil.getFieldValue(sessionProp, "baseFullPath");

		String sDirName = request.getParameter("sdirname");

		// sdirname may be null
		if (sDirName == null) {
			String errMsg = new String(PSHttpUtil.getError(sessionProp, session,
					"117"));

			response.setContentType("text/html");
			PrintWriter out = response.getWriter();

			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errMsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		String userFile = request.getParameter("userfile");

		CPSHttpRequest pRequest = new CPSHttpRequest(request, m_bJRUN,
				customHeaders);

		if (sessionProp != null) {
			pRequest.setWebServerName(webServerName);
			pRequest.setServerPort(String.valueOf(request.getServerPort()));
		}
		CPSHttpResponse csHttpResponse = new CPSHttpResponse(response);

		String urlLoc = getURLLoc(request, sessionProp);

		ICRequestInfo request1 = jb.SetRequestInfo(pRequest, csHttpResponse,
				urlLoc, sessionProp
						.getProperty("browserType"), sessionProp
						.getProperty("browserVersion"), sessionProp
						.getProperty("browserPlatform"), psHttpUtil
						.getBrowserCompression(request, sessionProp), Integer
						.valueOf(options), PSAuthenticator
						.getAuthTokenDomain(sessionProp), authenticator
						.runningInPortal(request), sessionProp
						.getProperty("USERID"), request
						.getHeader("accept-language"));

		// The psHome field is used only when the request has no path info.
		String psHome = this.psHome;
		if (request.getPathInfo() != null) {
			psHome = PSHttpUtil.getCurrpsHome(request);
		}

		String sBase = request.getPathTranslated();

		// fileView receives the directory name, the file name and the translated path as base; a
		// null result skips the error branch below.
		JBResult jbresult = jb.fileView(request1, sDirName, userFile, sBase);

		// Errors are reported as for uploads, with text 9 also mapped, to the text under key 117.
		if (jbresult != null && jbresult.getSucceeded() != true) {
			ErrorItem[] errItemList = jbresult.getErrorItems();
			String errnum[] = { "" };

			for (ErrorItem errItem : errItemList) {
				errnum[0] = errItem.getText();
			}

			if (errnum[0].equals("1"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"123"));

			if (errnum[0].equals("3"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"124"));

			if (errnum[0].equals("4"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"119"));

			if (errnum[0].equals("9"))
				errnum[0] = new String(PSHttpUtil.getError(sessionProp, session,
						"117"));

			response.setContentType("text/html");
			PrintWriter out = response.getWriter();

			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errnum[0]);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		// The file must resolve inside the bridge's attachment directory under sBase and must
		// exist; a name such as ../x fails isInsideDir, and both failures throw IOException with
		// the error text under key 116.
		String sdirname = sBase + jb.getAttachDir();

		File f = new File(sdirname, userFile);

		// if the user clicks in the the cancel button in the notification
		// page the file may not exist.

		if (!isInsideDir(new File(sdirname), f) || f.exists() == false) {
			String errnum = new String(PSHttpUtil.getError(sessionProp, session,
					"116"));
			throw new IOException(errnum);
		}

		// The browser URL is baseFullPath, psHome, the attachment directory and the file name,
		// with backslashes turned into forward slashes.
		String syspath = baseFullPath + psHome + jb.getAttachDir();

		syspath = syspath + "/" + userFile;

		syspath.trim();

		StringBuffer syspath1 = new StringBuffer(syspath.replace('\\', '/'));
		// Replace spaces with %20.

		int index = syspath1.toString().indexOf(' ');

		if (index != -1) {

			StringBuffer res = new StringBuffer();
			int startPos = 0;
			while (index != -1) {

				res.append(syspath1.toString().substring(startPos, index));
				res.append("%20");

				startPos = index + 1;
				if (startPos < syspath1.length())
					index = syspath1.toString().indexOf(' ', startPos);
				else
					index = -1;
			}

			res.append(syspath1.toString().substring(startPos, syspath1.length()));

			syspath1 = res;

		}

		// The text under key 140 is the page heading; a missing text file or key leaves it empty.
		String keyName = "140";
		Properties textProp = psHttpUtil.loadTextProp(sessionProp, session);
		String contentText;
		if (textProp != null) {
			if (textProp.getProperty(keyName) != null) {
				contentText = new String(textProp.getProperty(keyName));
			} else
				contentText = new String("");
		} else
			contentText = new String("");

		// A zero-second meta refresh sends the browser to the file URL, which is escaped because
		// it sits inside a single-quoted attribute.
		response.setContentType("text/html");

		PrintWriter out = response.getWriter();

		out.println("<HTML>");
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		out.println(escapeHtml(syspath1.toString()));
		out.println("'");
		out.println(">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(contentText);
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");

		// remove the viewed file from the attachment directory
		new FileRemover(sBase + jb.getAttachDir(), userFile);

		return;

	} // onViewAttach

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and appends a separator so
	 * /a/attic/f is not inside /a/att; for dir /a/att, the file /a/att/../b.txt resolves to
	 * /a/b.txt and fails the test.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies all others; for example
	 * a'b&c becomes a&#39;b&amp;c.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/***************************************************************************
	 * This method returns URLLocation.
	 * 
	 * @param request
	 *            request.
	 * @param sessionProp
	 *            SessionProperties.
	 * @return URL location.
	 **************************************************************************/
	private String getURLLoc(PSHttpServletRequest request,
			Properties sessionProp) {
		String URLLoc = null;
		String PathInfo = null;

		PathInfo = request.getRequestURI();
		String temp1 = request.getPathInfo();
		String temp2 = psHttpUtil.getPortalName(temp1);

		if (temp2 != null) {
			int len = (PathInfo.indexOf(temp2));

			if (len != -1)
				PathInfo = PathInfo.substring(0, len);

		}

		URLLoc = PathInfo;
		return URLLoc;

	} // getURLLoc

	/***************************************************************************
	 * This method checks for resubmit when save is pressed.
	 * 
	 * @param request
	 *            request.
	 * @param sessionProp
	 *            SessionProperties.
	 * @param request1
	 *            ICRequestInfo
	 * @param jb
	 *            JBEntry
	 * @return PIAResult
	 **************************************************************************/
	private PIAResult CheckSaveResumbit(PSHttpServletRequest request,
			Properties sessionProp, ICRequestInfo request1, JBEntry jb) {
		PIAResult retObj = new PIAResult(request, request1.getResponseObj());

		if (sessionProp == null)
			return null;

		JBStatusBlock jbStatus = jb.getRequestedStatusBlock(request1);

		if (jbStatus.getTarget().equalsIgnoreCase("empty")) {
			jbStatus.setSavedPageStateNum(-1, request1.getICType());
			return null;
		}
		// The saved number is read before the checks below, which may reset it.
		int savedStateNum = jbStatus.getSavedPageStateNum(request1.getICType());
		String ICElementNum = request
				.getParameter("ICElementNum");
		String qs = request.getQueryString();
		String ICStateNum = request.getParameter("ICStateNum");

		if (ICStateNum == null) {
			jbStatus.setSavedPageStateNum(-1, request1.getICType());
			return null;
		}
		JBStateBlob stb = jbStatus.getStateBlob(Integer.valueOf(ICStateNum),
				request1.getICType());
		if (stb != null) {
			jbStatus.setSavedPageStateNum(-1, request1.getICType());
			return null;
		}

		JBStateBlob currstb = jbStatus.getCurrStateBlob(request1.getICType());
		if (savedStateNum != -1) {
			if (savedStateNum == Integer.valueOf(ICStateNum).intValue()) {
				retObj.setHTMLResponse(currstb.getHTMLResponse());
				retObj.setHTMLResponseBin(currstb.getHTMLResponseBin());
				return retObj;
			}
		}
		return null;
	}

	/***************************************************************************
	 * This method checks for resubmit.
	 * 
	 * @param request
	 *            request.
	 * @param sessionProp
	 *            SessionProperties.
	 * @param request1
	 *            ICRequestInfo
	 * @param jb
	 *            JBEntry
	 * @return PIAResult
	 **************************************************************************/
	private PIAResult CheckResumbit(PSHttpServletRequest request,
			Properties sessionProp, ICRequestInfo request1, JBEntry jb) {

		PIAResult retObj = new PIAResult(request, request1.getResponseObj());
		String stateNumStr = request.getParameter("ICStateNum");

		if (stateNumStr == null) {
			sessionProp.remove("lastStateNum");
			return null;
		}

		String type = request1.getICType();

		// Script types Script, ICScript and s clear the record and are never replayed.
		if (type.equalsIgnoreCase("Script") || type.equalsIgnoreCase("ICScript")
				|| type.equalsIgnoreCase("s")) {
			// Script
			sessionProp.remove("lastStateNum");
			return null;
		}

		String lastStateNumStr = PSHttpUtil.getFieldValue(sessionProp,
				"lastStateNum");

		if (lastStateNumStr != null
				&& lastStateNumStr.equalsIgnoreCase(stateNumStr)) {
			// resubmit occurs

			JBStatusBlock jbStatusBlock = jb.getRequestedStatusBlock(request1);
			JBStateBlob currstb = jbStatusBlock.getCurrStateBlob(request1
					.getICType());
			if (currstb != null) {
				if (currstb.getstateNum() != Integer.valueOf(stateNumStr)
						.intValue()) {
					retObj.setHTMLResponse(currstb.getHTMLResponse());
					retObj.setHTMLResponseBin(currstb.getHTMLResponseBin());
					return retObj;
				}
			}
			return null;
		} else {
			sessionProp.setProperty("lastStateNum", stateNumStr);
		}

		return null;

	} // CheckResubmit

	/** Builds the servlet location followed by portal and node. */
	private void getSimpleURLStart(Properties sessionProp,
			PSHttpServletRequest request, StringBuffer refreshUrl) {
		// With servletFullLoc /psc/ps/, portal EMPL and node HRMS the result is
		// /psc/ps/EMPL/HRMS/; a missing portal or node is skipped.
		refreshUrl
				.append(PSHttpUtil.getFieldValue(sessionProp, "servletFullLoc"));
		PSPathUtil pathUtil = new PSPathUtil(request.getPathInfo());
		if (pathUtil.getPortal() != null) {
			refreshUrl.append(pathUtil.getPortal());
			refreshUrl.append("/");
		}
		if (pathUtil.getNode() != null) {
			refreshUrl.append(pathUtil.getNode());
			refreshUrl.append("/");
		}
	}

	/**
	 * True only when the session properties hold iclientloggedin, which onLogin sets after
	 * authentication, service sets on adopted portal properties, onActionDirect sets with a
	 * supplied authenticator, and a failed sign-on removes.
	 */
	private boolean loggedIn(PSAuthenticator authenticator,
			PSHttpServletRequest request) {
		boolean isLoggedIn = false;
		String sessionPropName = null;
		HttpSession session = request.getSession(false);
		sessionPropName = authenticator.getSessionPropName();

		if (sessionPropName == null) {
			sessionPropName = PSHttpUtil.getSessionPropName(request,
					SESSIONPROPS);
		}

		Properties sessionProp = (Properties) session
				.getValue(sessionPropName);

		if (session != null) {
			if (sessionProp.getProperty("iclientloggedin") != null)
				isLoggedIn = true;
		}

		return isLoggedIn;
	}
}

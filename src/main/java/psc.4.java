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
 * Servlet that handles the PIA requests and dispatches them by their
 * cmd parameter.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants {

	//global constants common to all request command
	public static final String LOGIN = "login";
	/**
	 * Every cmd value below is compared with equalsIgnoreCase in service, so "LOGOUT" and "logout"
	 * select the same branch.
	 */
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
	 * Set once the shared PIAContext has run init0; any later init call returns at the top without
	 * repeating setup.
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

	/**
	 * Instance field written by onViewAttach, so it holds whatever the most recent view-attachment
	 * request computed; the other methods use local variables of the same name.
	 */
	private String urlLoc;
	private String browserType;
	private String browserVersion;
	private String defaultLanguageCode;

	private String servletLoc;
	/**
	 * Handed to every CPSHttpRequest and CPSHttpRequestFilter constructed below; this class itself
	 * never assigns it.
	 */
	private String[] customHeaders;
	private String cmd;

	/**
	 * Replaced by onViewAttach with the result of loadTextProp, from which it reads the text for
	 * code "140".
	 */
	Properties textProp;

	private PSHttpUtil psHttpUtil;

	/**
	 * Becomes ":" plus the port number for any request whose port is not 80, e.g. ":8080".
	 */
	private String port;

	/**
	 * Computed in init from the lower-cased server info prefix and passed to each request wrapper
	 * so it can adapt to that container.
	 */
	private boolean m_bJRUN; // Running JRun?
	private String serverinfo;

	private String configDir;
	private ServletConfig config;

        ServletContext context = null;

	/**
	 * Base key given to PSHttpUtil.getSessionPropName to locate the session Properties;
	 * SESSIONPROPPORTALNAME is the second key tried when the first finds nothing.
	 */
	public static final String SESSIONPROPS = "icSessionProp";
    public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	 * One generator serves all requests; onAction asks it for two script strings and inserts them
	 * into each binary page once isReady returns true.
	 */
	private ScriptGenerator m_script;

	/**
	 * Only sets defaults; everything that depends on the container is read in init.
	 */
	public psc() {

		browserType = "Others";
		browserVersion = "0";
		defaultLanguageCode = null;
		servletLoc = "";
		cmd = "";
		textProp = new Properties();
		psHttpUtil = new PSHttpUtil();
		port = "";
		m_bJRUN = false; // Running JRun?
		serverinfo = "";

		m_script = new ScriptGenerator();
	}

	/**
	 * This method initializes servlet
	 * @param servletConfig ServletConfig
	 */
	public void init(ServletConfig servletConfig) throws ServletException {

		// Repeated init calls stop here, so pooling settings and authenticator configuration are
		// applied once.
		if (init){
			return;
		}

		// init0 does everything except the HttpServlet setup, which super.init performs right
		// after.
		PIAContext piaContext = PIAContext.getPIAContext();
		// init0 does all initialization except the super servlet initialization
		piaContext.init0(servletConfig);
		init = true;

		// Stores the config in HttpServlet so getServletConfig and the servlet context work for
		// later code.
		super.init(servletConfig);

                context = servletConfig.getServletContext();

                if (servletConfig != null) {
                        // Lower-casing before startsWith makes the prefix test case-insensitive;
                        // the raw string is kept separately in serverinfo and passed to
                        // authenticate.
                        m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
                        serverinfo = context.getServerInfo();
		}

                // configDir is also passed to onViewConfig later; authenticator configuration is
                // loaded only when the parameter is present.
                configDir = servletConfig.getInitParameter("configDir");

		if(configDir != null)
                {
                        PSAuthenticator.initConfiguration(servletConfig);
	}

                config = servletConfig;

		// LoginInfo pooling configuration
		String joltpooling = servletConfig.getInitParameter("joltPooling");
		// A missing joltPooling parameter leaves pooling switched off by passing the string
		// "false".
		if (joltpooling!=null){
			LoginInfo.setJoltPooling(joltpooling);
		}else{
			// Otherwise defaults to false
			LoginInfo.setJoltPooling("false");
		}

		String maxpoolsize = servletConfig.getInitParameter("maxPoolSize");
		if (maxpoolsize != null){
			// Integer.valueOf throws NumberFormatException on a non-numeric maxPoolSize, which
			// aborts init; without the parameter the pool size keeps LoginInfo's own default.
			LoginInfo.setMaxPoolSize(Integer.valueOf(maxpoolsize));
		}
	}

	public void service(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		// getSession(true) guarantees a session here, so every helper below can call
		// getSession(false) and receive this same session.
		PSHttpServletRequest psRequest = new PSHttpServletRequest(request);
		HttpSession session = psRequest.getSession(true);
		Properties sessionProp = null;

        // The key depends on the request, so different requests in one session can map to
        // different Properties objects.
        String sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);
		boolean singleThreadIE = false;
		// session.getValue and putValue are the older session attribute calls, equivalent to
		// getAttribute and setAttribute.
		sessionProp = (Properties) session.getValue(sessionPropName);
        // When nothing is stored under the normal key, properties stored under the portal key are
        // adopted, marked as running in the portal and logged in, and the key is switched so later
        // writes go to the portal entry.
        if (sessionProp == null) {

        	// fall back to the session properties stored under the portal name
        	String portalSessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPPORTALNAME);
        	sessionProp = (Properties) session.getValue(portalSessionPropName);
        	if (sessionProp != null) {
        		sessionProp.put("RunningInPortal", new Boolean(true));
                sessionProp.put("iclientloggedin", "true");
                sessionPropName = portalSessionPropName;
        	}
        }
        
        // A first visit gets a fresh object, either a plain Properties or a PSSessionProp
        // depending on the serverInfo field, stored at once so onLogin and the other handlers find
        // this same instance through the authenticator's key.
        if (sessionProp == null) {
			if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") == null
				|| PSHttpUtil.getFieldValue(sessionProp, "serverInfo")
					.toLowerCase()
					.startsWith("apachejserv"))
				// not in cluster mode, should use Properties
				sessionProp = new Properties();
			else
				sessionProp = new PSSessionProp();

			session.putValue(sessionPropName, sessionProp);
		}
        // A new session records its container id under "sessionId".
        if (session.isNew()) {
	        sessionProp.put("sessionId",session.getId());
	    }
		// The authenticator carries sessionPropName; every helper asks it via getSessionPropName
		// so they all read the object chosen above.
		PSAuthenticator authenticator = new PSAuthenticator(true, sessionPropName);

		authenticator.setClientDN(psRequest, sessionProp);
		// psHome is set only once per Properties object; the same check is repeated after
		// dispatch.
		if (sessionProp.getProperty("psHome") == null) {
			authenticator.setPSHome(sessionProp, psRequest);
		}
		RPSSettings rpsSettings = (RPSSettings)PSHttpUtil.get(sessionProp, "RPSSettings");
		// init fails with a RuntimeException when psHome does not name a valid site; the reply
		// then shows the site name, passed through escapeHtml so its characters appear as text,
		// and nothing is dispatched.
		try {
			psRequest.init(sessionProp, rpsSettings);
		}
		catch(RuntimeException e) {
			response.getOutputStream().println("<b>" + escapeHtml(sessionProp.getProperty("psHome")) + " is not a valid site. The site name is case sensitive.");
			return;
		}

		// Site configuration is copied into the session only the first time, or whenever
		// isConfigured reports it missing.
		if (authenticator.isConfigured(sessionProp, psRequest) == false) {
			authenticator.setSessionConfig(psRequest, response);
		}

	//If PortalRegistryName is specified by the query string or exists in the header, the visitor is in the portal
		if (((psRequest.getParameter("PortalRegistryName") != null) ||
		(psRequest.getHeader("PortalRegistryName") != null)))
		{
			// A PortalRegistryName in the query string or headers marks the session as
			// portal-hosted; onLogin later recomputes this flag.
			sessionProp.put("RunningInPortal", new Boolean(true));
		}
		String defaultContentType = PSHttpUtil.getFieldValue(sessionProp,
			"defaultContentType");
		String threadDelay =
			PSHttpUtil.getFieldValue(sessionProp, "threadDelay");
		PSHttpUtil.getServletFullLoc(psRequest, sessionProp);

		String singleThreadNS =
			PSHttpUtil.getFieldValue(sessionProp, "singleThreadNS");
		String contentType;

		try {
			String cmd = psRequest.getParameter("cmd");
			String elementNum = psRequest.getParameter("ICElementNum");
			String queryStr = psRequest.getQueryString();
			// Example: a request on port 8443 sets port to ":8443"; on port 80 the field keeps its
			// previous value.
			if (psRequest.getServerPort() != 80) {
				port = ":" + Integer.toString(psRequest.getServerPort());

			}

	//Support multipart uploads as cmd=attach
			contentType = psRequest.getContentType();
			// Content type is checked before cmd, so any multipart/form-data post, e.g.
			// "multipart/form-data; boundary=xyz", is handled as an upload.
			if ((contentType != null)
			&& contentType.toLowerCase().startsWith("multipart/form-data")) {
				onAttach(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum);
				return;
			}

			// The delay flag needs both a matching browserType stored in the session and the
			// singleThreadNS field set to "true"; it only affects the default action branch below.
			if (((String) sessionProp.getProperty("browserType")) != null
				&& ((String) sessionProp.getProperty("browserType"))
					.equalsIgnoreCase("NETSCAPE")
				&& singleThreadNS.equalsIgnoreCase("true")) {
				singleThreadIE = true;
			}

			// Because login and viewconfig are excluded and the inner test needs viewsprop, the
			// default content type is set on the response only for cmd=viewsprop.
			if (defaultContentType != null
				&& !LOGIN.equalsIgnoreCase(cmd)
				&& !VIEWCONFIG.equalsIgnoreCase(cmd)) {
				if (VIEWSPROP.equalsIgnoreCase(cmd)) {
					response.setContentType(defaultContentType);
				}
			}
			// Every request still passes the default content type to the wrapper, whatever cmd it
			// carries.
			psRequest.setDefaultContentType(defaultContentType);

			// Portal sessions get a script string under "framebreak" that makes a framed page take
			// over the top window.
			if ( ((sessionProp.get("RunningInPortal")) != null) && ((Boolean) sessionProp.get("RunningInPortal")).booleanValue() == true)
			{
			sessionProp.put("framebreak", "if (top != self) top.location = location");
			}
			// These eight page-style commands get expiration headers before their handler runs;
			// the action branch sets its own later in onActionGen.
			if (LOGIN.equalsIgnoreCase(cmd)
				|| ERROR.equalsIgnoreCase(cmd)
				|| START.equalsIgnoreCase(cmd)
				|| EXPIRE.equalsIgnoreCase(cmd)
				|| VIEWCONFIG.equalsIgnoreCase(cmd)
				|| VIEWSPROP.equalsIgnoreCase(cmd)
				|| USERPROFILE.equalsIgnoreCase(cmd)
				|| LOGOUT.equalsIgnoreCase(cmd)) {
				authenticator.setExpiration(sessionProp, response);
			}

			if (LOGIN.equalsIgnoreCase(cmd)) {
				onLogin(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum,
					false,
					true);
			} else if (LOGOUT.equalsIgnoreCase(cmd)) {
				// Logout holds the session lock so it cannot run in the middle of an action for
				// the same session.
				synchronized (session) {
					authenticator.onLogout(psRequest, response);
				}
			}
			else if (ERROR.equalsIgnoreCase(cmd)) {
				authenticator.handleException(psRequest, response);
			} else if (RELOADCONFIG.equalsIgnoreCase(cmd)) {
				authenticator.onReloadConfig(psRequest, response, config);
			} else if (RESETTIMEOUT.equalsIgnoreCase(cmd)) {
				authenticator.onResetTimeout(psRequest, response);
			} else if (VIEWCONFIG.equalsIgnoreCase(cmd)) {
				authenticator.onViewConfig(psRequest, response, configDir);
			} else if (VIEWSPROP.equalsIgnoreCase(cmd)) {
				authenticator.onViewSessionProp(psRequest, response);
			} else if (START.equalsIgnoreCase(cmd)) {
				onStart(authenticator, psRequest, response, queryStr, elementNum);
			} else if (USERPROFILE.equalsIgnoreCase(cmd)) {
				onUserProfile(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum);
			} else if (EXPIRE.equalsIgnoreCase(cmd)) {
				authenticator.onExpire(psRequest, response);
			} else if (ATTACH.equalsIgnoreCase(cmd)) {
				onAttach(authenticator, psRequest, response, queryStr, elementNum);
			} else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
				onViewAttach(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum);
			} else {
				// Any cmd not listed above, including none, is a general action; the session lock
				// serialises actions of one session.
				synchronized (session) {
					onAction(
						authenticator,
						psRequest,
						response,
						false,
						null,
						null,
						null);

					// delay single threaded Netscape sessions by the configured threadDelay
					if (singleThreadIE) {
						try {
							// threadDelay is in milliseconds, e.g. "500" pauses half a second
							// while still holding the session lock, so the next request of that
							// session waits too; an interrupt just ends the pause early.
							Thread.sleep(new Integer(threadDelay).intValue());
						} catch (InterruptedException ie) {
						}
					}
				}
			}

		} catch (JoltException joltex) {
			// Message reads "Web Server last connected host:port<br>" followed by
			// NetUtils.authorizedTimeOutMsg, which is then cleared so the same text is not reused.
			String timeoutTxt = "Web Server last connected " + request.getServerName() + ":" + request.getServerPort() + "<br>";
			timeoutTxt += NetUtils.authorizedTimeOutMsg;
			NetUtils.authorizedTimeOutMsg = null;

			sessionProp.put("crashServerInfo", timeoutTxt);
			// Portal sessions are redirected to cmd=error with the message in the query string;
			// otherwise handleException renders the error into this response.
			if (Boolean.TRUE.equals(sessionProp.get("RunningInPortal"))) {
				String urlLoc = PSHttpUtil.getServletFullLoc(psRequest, sessionProp);
				urlLoc = urlLoc + "?cmd=" + ERROR + "&crashServerInfo=" + timeoutTxt;
				response.sendRedirect(urlLoc);
			}
			else {
				authenticator.handleException(psRequest, response);
			}
			return;
		} catch( SocketException e ) {
			// A socket failure ends the request without writing anything.
			return;
		} catch (Exception e) {
			String reason = "Web Server last connected " + request.getServerName() + ":" + request.getServerPort() + "<br>";
			reason += e.toString();
			// Any other exception is rendered by handleException; the reason string built just
			// above is not passed to it.
			authenticator.handleException(psRequest, response);
			return;
		}
		// Reached only when dispatch did not throw, since every catch above returns.
		try{
			// write sessionProp back to the session when clustering is configured
			sessionProp.put("lastAccess", new Date());
			if (sessionProp.getProperty("psHome") == null) {
				authenticator.setPSHome(sessionProp, psRequest);
			}
            // When clustering is configured the object is stored again so the container registers
            // the change; any failure in this block is ignored.
            if (PSHttpUtil.getFieldValue(sessionProp, "isClusteringConfigured").equalsIgnoreCase("true"))
	                session.putValue(sessionPropName, sessionProp);
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Returns true only when the user is authenticated and the caller should go on to process the
	 * request. It returns false when authentication failed (after saving the query string and path
	 * for later) or when it has already written a reply: password expired or warning page, a
	 * redirect to the start location, or the start page. pia and print are passed straight to
	 * authenticate.
	 */
	private boolean onLogin(PSAuthenticator authenticator,
			PSHttpServletRequest psRequest,
			HttpServletResponse response,
			String queryStr,
			String elementNum,
			boolean pia, boolean print)
			throws ServletException, IOException {

		// The session already exists because service created it.
		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);

		// the requested path relative to the current psHome
		String currReq = psRequest.getPathInfo();
		String currPsHome = PSHttpUtil.getCurrpsHome(psRequest);
		if (currReq != null && !currReq.equalsIgnoreCase(currPsHome)){
			int pos = currReq.indexOf(currPsHome);
			if (pos != -1){
				currReq = currReq.substring(currReq.indexOf(currPsHome) + 1 + currPsHome.length(), currReq.length());
			}
		}else{
			currReq = null;
		}

		// On failure the target is remembered only when the request had no cmd parameter, i.e. a
		// direct link, and the path part longer than one character; the logged-in flag is also
		// removed.
		if (authenticator.authenticate(psRequest, response, serverinfo, pia, print)
							== false) {
			if (queryStr != null
				&& session != null
				&& sessionProp != null
				&& psRequest.getParameter("cmd") == null) {
				sessionProp.put("AfterLoginQS", queryStr);
			}
			if (currReq != null
				&& currReq.length() > 1
				&& session != null
				&& sessionProp != null
				&& psRequest.getParameter("cmd") == null) {
				sessionProp.put("AfterLoginPI", currReq);
			}
			if (sessionProp.getProperty("iclientloggedin") != null) {
					sessionProp.remove("iclientloggedin");
			}
			return false;
		}

		// From here the user is authenticated.
		sessionProp.put("QueryString", "");
		boolean portalwin = false;
		String portalwinparm = psRequest.getParameter("PortalRegistryName");
		if (portalwinparm != null) {
			portalwin = true;
		}
		else {
			String portalwinheader = psRequest.getHeader("PortalRegistryName");
			if (portalwinheader != null) {
				portalwin = true;
			}
		}
		// The portal flag is recomputed from this request, overriding any value set earlier.
		sessionProp.put("RunningInPortal", new Boolean(portalwin));

		session = psRequest.getSession(false);
		// Saved targets from a failed attempt replace the current ones and are blanked, so they
		// are used only once; a blank saved query string later leads to "cmd=start".
		String q = (String) sessionProp.getProperty("AfterLoginQS");
		String p = (String) sessionProp.getProperty("AfterLoginPI");
		if (p != null) {
			currReq = p;
			sessionProp.put("AfterLoginPI", "");
		}
		if (q != null) {
			queryStr = q;
			sessionProp.put("AfterLoginQS", "");
		}

		session = psRequest.getSession(false);
		if (session == null) {
			return false;
		}
		// Marked logged in before the password checks, so an expired or warning page is shown to a
		// logged-in session.
		sessionProp.put("iclientloggedin", "true");
		if(!portalwin)
		{
			String passwordexpired_page =
				PSHttpUtil.getFieldValue(
					sessionProp,
					"passwordexpired_page");
			String passwordwarning_page =
				PSHttpUtil.getFieldValue(
					sessionProp,
					"passwordwarning_page");

			// Outside the portal, an expired password shows the expired page with a link to
			// cmd=userprofile and stops processing.
			if (((String) sessionProp.getProperty("pwdExpired"))
				.equalsIgnoreCase("true")){
			sessionProp.put("userprofilelink", (String)sessionProp.getProperty("servletLoc") + "?cmd=" + USERPROFILE);
				psHttpUtil.readFile(
					sessionProp,
					psRequest,
					response,
					passwordexpired_page);
				return false;
			}else {
				// pwdDaysLeft must parse as an integer; e.g. "5" shows the warning page with
				// profile and home links, while "0" carries on to the start location.
				int daysLeft =
					Integer
						.valueOf(
							((String) sessionProp
								.getProperty("pwdDaysLeft")))
						.intValue();
				if (daysLeft > 0) {
					sessionProp.put("userprofilelink", (String)sessionProp.getProperty("servletLoc") + "?cmd=" + USERPROFILE);
					sessionProp.put("homelink", (String)sessionProp.getProperty("servletLoc") + "?cmd=" + START);
					psHttpUtil.readFile(sessionProp, psRequest, response, passwordwarning_page);

					return false;
				}
			}
		}

	String servletLoc =
				PSHttpUtil.getServletFullLoc (psRequest, sessionProp);
			String defaultContentType = PSHttpUtil.getFieldValue (sessionProp, "defaultContentType");
			String firstPage = PSHttpUtil.getFieldValue(sessionProp, "start_page");

			// Examples: null, "" or a single character gives "cmd=start"; "ICType=Panel" without a
			// sessionId parameter gives "ICType=Panel&"; the same with sessionId stays
			// "ICType=Panel"; any string containing cmd=login gives "cmd=start".
			String startLoc = "";
	//If there is no query string, or the query string is a login command, go to the start page
			if (queryStr == null || queryStr.length() <= 1)
				startLoc = "cmd=start";
			else if (queryStr.indexOf ("cmd=login") == -1) {
				if (psRequest.getParameter("sessionId") == null) {
					if (queryStr.length () > 0) {
						startLoc = queryStr + "&";
					}
				} else {
					startLoc = queryStr;
				}
			} else {
				startLoc = "cmd=start";
			}

			// With a path part, a recognised content id plus a plain start target sends the user
			// straight to servletLoc + path; otherwise the target is appended after "?". Without a
			// path part the target is servletLoc + "?" + startLoc.
			if (currReq != null && currReq.length () > 0) {
				if (psHttpUtil.getContentID (currPsHome + "/" + currReq) != null && startLoc.equalsIgnoreCase ("cmd=start"))
					startLoc = servletLoc + currReq;
				else
					startLoc = servletLoc + currReq + "?" + startLoc;
			} else {
				startLoc = servletLoc + "?" + startLoc;
			}

			// Direct-call and portal requests are not redirected; neither are non-login requests
			// carrying both userid= and pwd=, sessions with byPassSignOn, or a query with
			// disconnect=y.
			boolean redirect = true;

			// a direct PIA command or a portal request is not redirected
			String piaDirect = (String) sessionProp.getProperty("PIADirect");
			if ((piaDirect != null && piaDirect.equalsIgnoreCase("true")) || portalwin)
				redirect = false;

			String byPassSignOn = PSHttpUtil.getFieldValue (sessionProp, "byPassSignOn");
			boolean remove_jsession = false;
			if (queryStr != null)
				remove_jsession = queryStr.indexOf ("disconnect=y") != -1;

			if ((queryStr == null || queryStr.indexOf ("cmd=login") == -1)
					&& ((queryStr != null && queryStr.indexOf ("userid=") != -1 && queryStr.indexOf ("pwd=") != -1)
					   || byPassSignOn.equalsIgnoreCase ("true") || remove_jsession))
			{
				redirect = false;
			}

			// Redirect only for HTML output; a separator is appended, e.g. "X?cmd=start" becomes
			// "X?cmd=start&" and "X/c/Y" becomes "X/c/Y?".
			if (redirect) {
				if (defaultContentType == null || defaultContentType.equalsIgnoreCase ("text/html"))
				{
					if (startLoc.indexOf ("?") == -1)
						startLoc = startLoc + "?";
					else
						startLoc = startLoc + "&";
					response.sendRedirect (startLoc);

					return false;
				}
			}

			// An explicit cmd=login whose path has no recognised content type serves start_page
			// and stops.
			if ("login".equalsIgnoreCase(psRequest.getParameter("cmd"))) {
				if (psHttpUtil.getContentType(psRequest.getPathInfo())
					== null) {
					psHttpUtil.readFile(
						sessionProp,
						psRequest,
						response,
						firstPage);
					return false;
				}
			}
		return true;
	}

	/**
	 * Disconnects the session's JBEntry and removes the session Properties entry; a new session is
	 * instead redirected to the logout page under psHome.
	 */
	private void clearSession(PSAuthenticator authenticator,
			PSHttpServletRequest psRequest,
			HttpServletResponse response)
			throws ServletException, IOException {
		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);

		String logoutPage =
					PSHttpUtil.getFieldValue(sessionProp, "logout_page");

		if (session == null || session.isNew()) {
			response.sendRedirect(psHome + "/" + logoutPage);
			return;
		}
		// Disconnect happens before the entry is removed so the connection is released with the
		// object that owns it.
		JBEntry jbridge = (JBEntry)sessionProp.get("JBridge");
		if (jbridge != null) {
								jbridge.disconnect();
								sessionProp.remove("JBridge");
		}

        session.removeValue(sessionPropName);
	}

	/**
	 * Serves start_page once the session is logged in. Without a JBEntry the expire page is shown
	 * instead; otherwise a new or logged-out session goes through onLogin under the session lock,
	 * with the language values cleared first.
	 */
	private void onStart(PSAuthenticator authenticator,
			PSHttpServletRequest psRequest,
			HttpServletResponse response,
			String queryStr,
			String elementNum)
			throws ServletException, IOException {

		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);
		String expirePage =
					PSHttpUtil.getFieldValue(sessionProp, "expire_page");
		String startPage =
						PSHttpUtil.getFieldValue(sessionProp, "start_page");
		JBEntry jbridge = (JBEntry)sessionProp.get("JBridge");
		// A missing JBEntry means the back-end connection is gone, so the expire page is shown
		// without trying to log in.
		if (jbridge == null) {
			psHttpUtil.readFile(
				sessionProp,
				psRequest,
				response,
				expirePage);
			return;
		}

		synchronized (session) {
			if (session.isNew() || !loggedIn(authenticator, psRequest) ) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				// pia true and print false; a false result means onLogin already wrote the reply
				// or failed, so nothing more is sent.
				if (onLogin(authenticator, psRequest, response, queryStr, elementNum, true, false )
					== false)
					return;
			}
		}

		psHttpUtil.readFile(sessionProp, psRequest, response, startPage);
	}

	/**
	 * Same login gate as onStart, then sets the auth-expire cookie and serves userprofile_page.
	 */
	private void onUserProfile(PSAuthenticator authenticator,
			PSHttpServletRequest psRequest,
			HttpServletResponse response,
			String queryStr,
			String elementNum)
			throws ServletException, IOException {

		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);
		String expirePage =
					PSHttpUtil.getFieldValue(sessionProp, "expire_page");
			String userprofilePage =
						PSHttpUtil.getFieldValue(sessionProp, "userprofile_page");
		JBEntry jbridge = (JBEntry)sessionProp.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(
				sessionProp,
				psRequest,
				response,
				expirePage);
			return;
		}

		synchronized (session)  {
			if (session.isNew() || !loggedIn(authenticator, psRequest))  {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(authenticator, psRequest, response, queryStr, elementNum, true, false )
					== false)
					return;
			}
		}

		// The cookie is set only after the login gate has passed.
		authenticator.SetAuthExpireCookie(psRequest, response, false);
		psHttpUtil.readFile( sessionProp, psRequest, response, userprofilePage);

	}

	/**
	 * Runs onActionGen and writes its PIAResult: a redirect if one is set, otherwise the page
	 * bytes with generated scripts inserted, or the text page. A null result means onActionGen
	 * already wrote the reply. upload, userReturnCode, userAttachDir and fileattach are passed
	 * through for the upload path.
	 */
	private void onAction(PSAuthenticator authenticator,
		PSHttpServletRequest psRequest,
		HttpServletResponse response,
		boolean upload,
		String userReturnCode,
		String userAttachDir,
		FileAttach fileattach)
		throws Exception, ServletException, IOException {

		PIAResult result =
			onActionGen(
				authenticator,
				psRequest,
				response,
				null, upload, userReturnCode, userAttachDir, fileattach);

		if(result == null){
			return;
		}

		if (result.getRedirectURL( ) != null)
        {
            response.sendRedirect(result.getRedirectURL( ));
            return;
        }

		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);
		// new String(respBin) and getBytes use the platform default charset for the script
		// insertion.
		byte[] respBin = result.getHTMLResponseBin( );
		// insert the generated scripts into the page
		if (m_script.isReady() && respBin != null){
			String s1 = m_script.getScriptStr(ScriptGenerator.SS_1);
			String s2 = m_script.getScriptStr(ScriptGenerator.SS_2);
			String s = new String( respBin );
			respBin = m_script.insertScriptIntoPage( s, s1, s2 ).getBytes();
		}
		// Binary pages are written with the content type recorded on the result's response; text
		// pages are printed as they are.
		if (respBin != null) {
			PSHttpUtil.writeResponseBin(psRequest, response, sessionProp,
				respBin, result.getResponse( ).getContentType( ));
		} else {
			response.getOutputStream( ).print(result.getHTMLResponse( ));
		}
		// disconnect=y cleans up the session after the page has been written.
		if (psRequest.getParameter("disconnect") != null &&
		  psRequest.getParameter("disconnect").equalsIgnoreCase ("y"))
		{
			sessionProp.put("disconnect", "true");
			authenticator.CleanUp( psRequest, response, "");
		}
	}

	//This is used in the adaptor mode
	public PIAResult onActionDirect(PSAuthenticator authenticator,
                                    PSHttpServletRequest psRequest,
                                    HttpServletResponse response,
                                    String queryStr)
		throws Exception, ServletException, IOException {

		// Embedded mode is inferred from the caller passing an authenticator; it decides whether
		// errors are written to the response or returned as bytes.
		boolean bEmb = false;
		if( authenticator != null )
		{
			bEmb = true;
		}

        // A new wrapper is built so the query string, path info, URI and method set below do not
        // alter the caller's request object.
        PSHttpServletRequest request = new PSHttpServletRequest(psRequest);
		HttpServletResponse r = response;

        // Without an existing session there is nothing to work with and null is returned.
        HttpSession session = request.getSession(false);
        if( session == null ) {
	        //Still no session, something really bad happened!
            return null;
        }

		synchronized (session)
		{
			// the query string follows the "?"
			int queryInd = queryStr.indexOf("?");
			if (queryInd == -1) queryInd = queryStr.length ();
			String q = queryInd < queryStr.length () ? queryStr.substring (queryInd + 1, queryStr.length ()) : "";
			request.setQueryString (q);

			// the path info follows the servlet name
			int servletInd = queryStr.indexOf("iclientservlet");
			String servletPath = "";
			if (servletInd != -1 && servletInd < queryInd) {
				servletPath = queryStr.substring(servletInd + 14, queryInd);
			} else {
				int pscInd = queryStr.indexOf("/psc/");
				if (pscInd != -1 && pscInd < queryInd) {
					servletPath = queryStr.substring(pscInd + 4, queryInd);
				}
			}
			if (servletPath.length() != 0) {
				int slashInd = servletPath.indexOf("/");
				String pathInfo = servletPath.substring(slashInd, servletPath.length());
				request.setPathInfo(pathInfo);
			}

			// the request URI starts at the third "/" of the URL; a URL with no path has "/"
			int startInd = 0;
			int count = 0;
			while (count++ < 3 && startInd >= 0) {
				startInd = queryStr.indexOf("/", startInd + 1);
			}
			String requestURI = (startInd == -1 || startInd > queryInd) ? "/" : queryStr.substring (startInd, queryInd);
			request.setRequestURI (requestURI);

			Properties sessionProp = null;
			// Without a caller authenticator the session Properties and a new authenticator are
			// set up as in service, and the session is marked as portal-hosted.
			if (authenticator == null)
			{
				String sessionPropName =
					PSHttpUtil.getSessionPropName(request, this.SESSIONPROPS);
				sessionProp = (Properties) session.getValue(sessionPropName);
				if (sessionProp == null) {
					if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") == null
						|| PSHttpUtil.getFieldValue(sessionProp, "serverInfo")
							.toLowerCase()
							.startsWith("apachejserv"))
						sessionProp = new Properties();
					else
						sessionProp = new PSSessionProp();
					session.putValue(sessionPropName, sessionProp);
				}
				authenticator = new PSAuthenticator(true, sessionPropName);
				authenticator.setClientDN(request, sessionProp);
				if (sessionProp.getProperty("psHome") == null) {
					authenticator.setPSHome(sessionProp, request);
				}
				if (authenticator.isConfigured(sessionProp, request) == false) {
					authenticator.setSessionConfig(request, r);
				}
				sessionProp.put("RunningInPortal", new Boolean(true));
			}
			else
			{
				// With a caller authenticator its Properties are used as they are and the session
				// counts as logged in.
				String sessionPropName = authenticator.getSessionPropName();
				sessionProp = (Properties) session.getValue(sessionPropName);
				sessionProp.put("iclientloggedin", "true");
			}

			String cmd = request.getParameter("cmd");
			// Logout cleans up and returns the logout page as bytes instead of processing an
			// action.
			if (cmd != null && LOGOUT.equalsIgnoreCase(cmd)) {
				authenticator.CleanUp(request, response, "");
				String logoutPage = PSHttpUtil.getFieldValue(sessionProp, "logout_page");
				byte[] respbin = psHttpUtil.readFileRetBin(sessionProp, request, logoutPage);
				PIAResult piaresult = new PIAResult(request, new CPSHttpResponse(response));
				piaresult.setHTMLResponseBin(respbin);
				return piaresult;
			}
			// After a redirected call, the next call is treated as a GET with the parsed query
			// string.
			if (((String) sessionProp.getProperty("bRedirected")) != null && ((String) sessionProp.getProperty("bRedirected")).equalsIgnoreCase("true")) {
				request.setMethod("GET");
				request.setQueryString(q);
			}

			try {
				// q is never null here, so onActionGen always takes its direct-call branch and
				// sets PIADirect.
				PIAResult piaresult = onActionGen(authenticator, request, r, q, false, null, null, null);
				// Path info is cleared once processing is done.
				request.setPathInfo(null);
				// Whether this call redirected is recorded in "bRedirected" for the next call, and
				// the Location header is set to the target or "".
				if (piaresult.getRedirectURL( ) != null) {
					sessionProp.put("bRedirected", "true");
					piaresult.getResponse().setHeader("Location", piaresult.getRedirectURL());
				}
				else {
					sessionProp.put("bRedirected", "false");
					piaresult.getResponse().setHeader("Location", "");
				}
				return piaresult;
			} catch (JoltException joltex) {
				String reason = "Web Server last connected " + request.getServerName() + ":" + request.getServerPort() + "<br>";

				String timeoutTxt = reason + NetUtils.authorizedTimeOutMsg;
				NetUtils.authorizedTimeOutMsg = null;
				sessionProp.put("crashServerInfo", timeoutTxt);
				PIAResult piaresult = new PIAResult(request, new CPSHttpResponse(response));
				if (bEmb)
					authenticator.handleException(request, response);
				else{
					byte[] respbin = authenticator.handleExceptionBin(request, response);
					piaresult.setHTMLResponseBin(respbin);
				}
				return piaresult;
			} catch( SocketException se ) {

				// A socket failure returns an empty result.
				PIAResult piaresult = new PIAResult(request, new CPSHttpResponse(response));
				return piaresult;

			} catch (Exception e) {
				String reason = "Web Server last connected " + request.getServerName(
				) + ":" + request.getServerPort(
				) + "<br>";
				reason += e.toString( );
				PIAResult piaresult = new PIAResult(request, new CPSHttpResponse(response));
				if (bEmb)
					authenticator.handleException(request, response);
				else{
					byte[] respbin = authenticator.handleExceptionBin(request, response);
					piaresult.setHTMLResponseBin(respbin);
				}
				return piaresult;

			}
		}
	}

	/**
	 * Builds the PIAResult for one action request, or returns null when it has already written the
	 * reply (login pages, password-expired page). It reads the site settings from the session,
	 * logs in under the session lock when needed, configures the session's JBEntry, and either
	 * replays a saved page or calls processRequest. Afterwards it records the query string,
	 * refreshes pwdExpired for the change-password content and updates USERID and the
	 * single-signon cookie when the user changes.
	 */
	private PIAResult onActionGen(PSAuthenticator authenticator,
		PSHttpServletRequest psRequest,
		HttpServletResponse response,
		String queryStr, boolean upload,
		String userReturnCode,
		String userAttachDir,
		FileAttach fileattach)
		throws Exception, ServletException, IOException {

		JBEntry jbridge=null;
		String logonlan = "";
		CPSHttpRequestFilter crequest_filter = null;
		CPSHttpRequest crequest = null;
		// Wraps the response; the direct-call branch below marks this wrapper.
		CPSHttpResponse cresponse = new CPSHttpResponse(response);
		HttpSession session = psRequest.getSession(false);

		String sessionPropName = authenticator.getSessionPropName();
	    if (sessionPropName==null)
    	        sessionPropName =
        	        PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);
		Properties sessionProp = (Properties) session.getValue(sessionPropName);
		String elementNum = psRequest.getParameter("ICElementNum");

		// Portal requests detected by header force absolute URLs below by setting relativeURL to
		// "false".
		boolean localPortalRunningFlag = false;
		if ((psRequest.getHeader("PortalRegistryName") != null) ||
			(psRequest.getExtraHeader("PortalRegistryName") !=null))   {
			localPortalRunningFlag = true;
		}

		// A null queryStr means a normal request: the request's own query string is used and
		// PIADirect is blanked. A non-null one comes from onActionDirect and marks the session as
		// a portal direct call.
		if (queryStr == null) {
			queryStr = psRequest.getQueryString();
			sessionProp.put("PIADirect", "");
		} else {
			sessionProp.put("RunningInPortal", new Boolean(true));
			sessionProp.put("PIADirect", "true");
			cresponse.setPIADirect (true);
		}

//Get all the properties of this application
		String psHomeName = PSHttpUtil.getFieldValue (sessionProp, "psHome");
		String psCtxPath = PSHttpUtil.getFieldValue (sessionProp, "psCtxPath");
		
		String serverName = psRequest.getServerName();

		PSHttpUtil.getServletFullLoc (psRequest, sessionProp);
		String helpUrl = PSHttpUtil.getFieldValue (sessionProp, "helpURL");
		String noExitHelpStr = PSHttpUtil.getFieldValue (sessionProp, "noExitHelp");
		String enableNewWindow = PSHttpUtil.getFieldValue(sessionProp, "enableNewWindow");
		String SSLRequired = PSHttpUtil.getFieldValue (sessionProp, "SSLRequired");
		String byPassSignOn = PSHttpUtil.getFieldValue (sessionProp, "byPassSignOn");


		String basePhysicalPath = PSHttpUtil.getBasePhysicalPath (psRequest, psHomeName);
		String imageFileSys = PSHttpUtil.getFieldValue (sessionProp, "imagefilesys");
		String baseFullPath = PSHttpUtil.getFieldValue (sessionProp, "baseFullPath");
		String imageUrl = PSHttpUtil.getFieldValue (sessionProp, "imageURL");

		String cssFileSys = PSHttpUtil.getFieldValue(sessionProp, "cssfilesys");
		String cssUrl = PSHttpUtil.getFieldValue(sessionProp, "cssURL");
		String jsFileSys = PSHttpUtil.getFieldValue(sessionProp, "jsfilesys");
		String jsUrl = PSHttpUtil.getFieldValue(sessionProp, "jsURL");

		String chartFileSys = PSHttpUtil.getFieldValue(sessionProp, "chartfilesys");
		String chartUrl = PSHttpUtil.getFieldValue(sessionProp, "chartURL");

		String maxStateSaved = PSHttpUtil.getFieldValue (sessionProp, "maxSavedState");
		String sessionTimeout = PSHttpUtil.getFieldValue2 (sessionProp, "sessionTimeout");
		String warningTimeout = PSHttpUtil.getFieldValue2 (sessionProp, "warningTimeout");
		String saveConfirmDisplayTimeStr = PSHttpUtil.getFieldValue2 (sessionProp, "saveConfirmDisplayTime");
		String contentNameList = PSHttpUtil.getFieldValueByType (sessionProp, "expirePage_ContentName");
		String startpageScriptStr = PSHttpUtil.getFieldValue ( sessionProp, "startPageScript" );
		String inactivityScriptStr = PSHttpUtil.getFieldValue ( sessionProp, "timeoutWarningScript" );
		String optionString = PSHttpUtil.getFieldValue2 (sessionProp, "options");
		// This read and the enableBrowserCache read below discard their results.
		PSHttpUtil.getFieldValue (sessionProp, "compressResponse");
		String disableSSO = PSHttpUtil.getFieldValue (sessionProp, "disableSingleSignon");

		PSHttpUtil.getFieldValue(sessionProp, "enableBrowserCache");
		String enableNoVersion = PSHttpUtil.getFieldValue(sessionProp, "enableNoVersion");

		// flag to allow relative CSS, image and JS file URLs
                String relativeURL = PSHttpUtil.getFieldValue(sessionProp, "relativeURL");

		if( localPortalRunningFlag == true ){
			relativeURL = "false";
		}

		// urlLoc is the request URI cut before the portal name, passed to SetRequestInfo.
		String urlLoc = getURLLoc(psRequest, sessionProp);

		/*---------------------------------------------------------------------
		MAIN PROCESSING
		---------------------------------------------------------------------*/
		synchronized (session) {

			// Under the session lock, a new or logged-out session goes through onLogin; a session
			// still without a JBEntry goes through it once more. null tells the caller the reply
			// is already written.
			if (session.isNew() || !loggedIn(authenticator, psRequest)) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum,
					true, false)
					== false){
                                        return null;
                                }
			}
			
			jbridge = (JBEntry) sessionProp.get("JBridge");
			if( jbridge == null )
			{
				if (onLogin(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum,
					true, false)
					== false){
                                        return null;
                                }
                        // The JBEntry is read again because onLogin may have stored a new one.
                        jbridge = (JBEntry)sessionProp.get("JBridge");
			}
		}
			authenticator.SetAuthExpireCookie(psRequest, response, false);

	//Check if the password expired while the user is viewing a different page
		String passwordexpired_page =
							PSHttpUtil.getFieldValue(
								sessionProp,
								"passwordexpired_page");

		// Outside the portal, an expired password blocks every content except change-password
		// content and the menu-header IScript, which serve the expired page with expiration and
		// no-cache headers.
		if (((String) sessionProp.getProperty("pwdExpired"))
							.equalsIgnoreCase("true") && !((Boolean) sessionProp.get("RunningInPortal")).booleanValue()) {
							String contID = psHttpUtil.getContentID (psRequest.getPathInfo());
							if (contID == null)
								contID = "";
							if ((contID.indexOf ("CHANGE_PASSWORD") != -1) || contID.equalsIgnoreCase ("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")){
									//ignore the two menu behaviors that let the user change the password
								}else{
									authenticator.setExpiration(sessionProp, response);
                                                    authenticator.setExpirationNoCache(sessionProp, response);

									psHttpUtil.readFile(
										sessionProp,
										psRequest,
										response,
										passwordexpired_page);
									return null;
								}
						}

// ---------------------------------------
	// MAIN INPUT PROCESSING
	// ---------------------------------------

		if (elementNum == null)
			elementNum = "0";

	// check if psHome specified in the URL
		String URLpsHomeName = null;
		// psHome can come from the uploaded form fields or the query parameters.
		if (upload ? fileattach.getParameter ("psHome") != null : psRequest.getParameter ("psHome") != null) {
			URLpsHomeName = upload ? fileattach.getParameter ("psHome") : psRequest.getParameter ("psHome");
		}

		// Without a site name from settings or parameters, it is derived from the current psHome
		// of the request path.
		if ((psHomeName == null || URLpsHomeName == null) && psRequest.getPathInfo() != null)
			// If no additional parameter, use the psHome of the request path
			URLpsHomeName = PSHttpUtil.getPSHomePrefix (PSHttpUtil.getCurrpsHome (psRequest));

		// Uploads use a filter that wraps the FileAttach and carries the return code and
		// attachment directory; other requests use a plain CPSHttpRequest.
		if (upload) {
			crequest_filter = new CPSHttpRequestFilter(psRequest, fileattach, m_bJRUN, customHeaders);
			crequest_filter.setReturnCode(userReturnCode);
			crequest_filter.setAttachDir (userAttachDir);
			crequest_filter.setWebServerName(serverName);
			crequest_filter.setServerPort(String.valueOf(psRequest.getServerPort()));
		} else {
			crequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
			crequest.setWebServerName(serverName);
			crequest.setServerPort(String.valueOf(psRequest.getServerPort()));
		}

		// Flags are stored as strings; only a case-insensitive "true" switches each one on.
		jbridge.setHelpUrl(helpUrl);
		jbridge.setNoExitHelp(noExitHelpStr.equalsIgnoreCase("true"));
		jbridge.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
		jbridge.setSSLRequired(SSLRequired.equalsIgnoreCase("true"));
		jbridge.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

		String contentUrlBase = "";
		String imageUrlBase = "";
		// Example: relativeURL "true", psCtxPath "/p" and site "/s" give "/p/cs/s"; otherwise
		// baseFullPath is the prefix. Image and chart URLs use imageUrlBase, which is set to the
		// same value.
		if (relativeURL.equalsIgnoreCase("true")) {
			contentUrlBase = psCtxPath + "/cs" + URLpsHomeName;
			imageUrlBase = contentUrlBase;
		} else {
			contentUrlBase = baseFullPath + "/cs" + URLpsHomeName;
			imageUrlBase = contentUrlBase;
		}
		// Each physical directory is basePhysicalPath plus its filesys setting; each URL is the
		// base plus its URL setting.
		jbridge.setContentDir(basePhysicalPath + imageFileSys,
			imageUrlBase + imageUrl,
			basePhysicalPath + cssFileSys,
			contentUrlBase + cssUrl,
			basePhysicalPath + jsFileSys,
			contentUrlBase + jsUrl,
			basePhysicalPath + chartFileSys,
			imageUrlBase + chartUrl,
			enableNoVersion.equalsIgnoreCase("true"), relativeURL.equalsIgnoreCase("true"));
		jbridge.setMaxStateSaved(maxStateSaved);
		// All three timeout values must parse as integers, otherwise NumberFormatException aborts
		// the request.
		jbridge.setSessionTimeout(Integer.valueOf(sessionTimeout), Integer.valueOf(warningTimeout),
			Integer.valueOf(saveConfirmDisplayTimeStr));
		jbridge.setContentNames(contentNameList, startpageScriptStr, inactivityScriptStr);

		// The ICRequestInfo returned here is used for the replay check and processRequest; options
		// must parse as an integer.
		ICRequestInfo icrequest = jbridge.SetRequestInfo(
						   upload ? crequest_filter : crequest, cresponse,
						   urlLoc, sessionProp.getProperty("browserType"), sessionProp.getProperty("browserVersion"),
						   sessionProp.getProperty("browserPlatform"),
						   psHttpUtil.getBrowserCompression(
							   psRequest,
							   sessionProp),
						   Integer.valueOf(optionString),
						   PSAuthenticator.getAuthTokenDomain(sessionProp),
						   (Boolean) sessionProp.get("RunningInPortal"),
                           sessionProp.getProperty("USERID"),
						   psRequest.getHeader("accept-language"));

		//special case handler for new window behavior because a special page controls the size of the new window
		if(psRequest.getPathInfo() != null && psRequest.getPathInfo().indexOf("_newwin") != -1){
			// A path containing "_newwin" skips processing and redirects to a URL built from the
			// JBEntry's next element number.
			PIAResult piaResult = new PIAResult(psRequest, icrequest.getResponseObj() );
                        String location = PSHttpUtil.getNewWinUrlLoc (jbridge.getNextElementNum (), sessionProp, psRequest);
			piaResult.setRedirectURL(location);
			return (piaResult);
	        }

		 // A non-null result is a saved page replayed for a resubmitted state number; null means
		 // the request is processed normally.
		 PIAResult piaResult = CheckSaveResumbit(psRequest, sessionProp, icrequest, jbridge);
		 if (piaResult == null) {
		 piaResult = new PIAResult(psRequest, icrequest.getResponseObj()  );

		 JBResult jbResult = new JBResult();

		 ICService ICResult = jbridge.processRequest(icrequest, jbResult);

                   // Expiration headers are set only when processing did not set its own caching
                   // headers.
                   if( !ICResult.isCachingHeaderSet() )
                   {
                              authenticator.setExpiration(sessionProp, response );
                   }

                   // The header is added when isPortalRelativeURLSet returns false.
                   if( !ICResult.isPortalRelativeURLSet() )
                   {
                           cresponse.setHeader("UsesPortalRelativeURL", "true" );
                   }

            // A non-empty redirect URL wins over page content; UTF-8 pages are kept as bytes,
            // others as text.
            if (ICResult.getRedirectURL().length() > 0) {
				piaResult.setRedirectURL(
							ICResult.getRedirectURL());
            } else {
					if(ICResult.getCharSet().equalsIgnoreCase("UTF-8"))
					{
						byte[] resultBin = ICResult.getHTMLResponseBin();
						piaResult.setHTMLResponseBin(resultBin);
					}
					else
        				piaResult.setHTMLResponse(ICResult.getHTMLResponse());
            }

		 }

		if (psRequest.getParameter( "ICElementNum" ) != null )
			elementNum = psRequest.getParameter( "ICElementNum" );

	//save the query string in the session unless it is a login

		queryStr = psRequest.getQueryString();
		// The query string is saved for later use unless it is a login request.
		if (queryStr != null  && queryStr.indexOf ("cmd=login") == -1)
			sessionProp.put("QueryString", queryStr);

	 // If the content matches the chgPwdOnExpire setting, refresh the pwdExpired property
		String pathInfo = psRequest.getPathInfo();
		String contentID = psHttpUtil.getContentID(pathInfo);

		if (contentID == null)
			contentID = "";
		// When the content id contains the chgPwdOnExpire setting, pwdExpired is refreshed from
		// the JBEntry, so the flag clears after the password change completes.
		if(contentID != null && contentID.indexOf(PSHttpUtil.getFieldValue(sessionProp, "chgPwdOnExpire")) != -1 ) {
			if (jbridge.isPwdExpired()){
				sessionProp.put("pwdExpired", "true");
			} else{
				sessionProp.put("pwdExpired", "false");
			}
		}
		String lastUserId = (String) sessionProp.getProperty ("USERID");

		// When the signed-on user differs from USERID, the new id is stored and, unless single
		// signon is disabled, the auth token cookie is set and a refresh cookie for all portal
		// tabs is written; a NullPointerException, as on a first call without a stored value, is
		// ignored.
		try {
			if (!lastUserId.equals (jbridge.getSession().getOprId()))
			{
				sessionProp.put("USERID", jbridge.getSession().getOprId());
				//put the auth token in a cookie for single signon
				if (!disableSSO.equalsIgnoreCase ("true")) {
					authenticator.SetCookie (sessionProp, psRequest.getScheme( ), response, jbridge.getAuthToken());
					StringBuffer sb = new StringBuffer();
					getSimpleURLStart(sessionProp,psRequest,sb);
					//this refreshes the portal tabs
					Refresher refresher = new Refresher (psRequest,response,sessionProp,sb.toString());
					refresher.setRefreshCookie("?tab=refresh_all_tabs",true);
					refresher.resetRefreshCookie();
				}
			}
		}
		catch(NullPointerException e) { //first time
		}

		return (piaResult);
	}
// uploadfile
	private void onAttach(PSAuthenticator authenticator,
		PSHttpServletRequest psRequest,
		HttpServletResponse response,
		String queryStr,
		String elementNum)
		throws Exception, ServletException, IOException {

		// Handles a multipart upload. It checks the JBEntry and login, stores the posted file
		// through FileAttach, rejects empty or oversized files, and passes the file to fileUpload;
		// the outcome is sent through onAction with return code "0", "2" or "6", or an error page
		// is written.
		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);
		Properties sessionProp = (Properties) session.getValue(sessionPropName);

		String expirePage =
			PSHttpUtil.getFieldValue(sessionProp, "expire_page");
		JBEntry jbridge = (JBEntry)sessionProp.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(
				sessionProp,
				psRequest,
				response,
				expirePage);
			return;
		}

	// the following code ensures that multiple requests of the session are served one at a time
		synchronized (session.getId().intern()) {
			// The lock here is the interned session id string, while onStart, onUserProfile and
			// onActionGen lock the session object, so the two kinds of lock do not exclude each
			// other.
			if (session.isNew() || !loggedIn(authenticator, psRequest)) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum,
					true, false)
					== false)
					return;
			}
		}
		authenticator.SetAuthExpireCookie(psRequest, response, false);
		FileAttach attach;

		if (psRequest == null) {
			return;
		}

		// Upload directory is the translated path plus a backslash-separated "psft".
		String psUploadDir =  new String(psRequest.getPathTranslated());

		psUploadDir += "\\psft";

		DirRemover dr = new DirRemover(psUploadDir);
		String server = psRequest.getServerName( );

		String iscriptOptions = PSHttpUtil.getFieldValue2(sessionProp, "options");

		// FileAttach parses the multipart body; ICAction, cmd and maxfilesize are read from its
		// fields, not from the query string.
		attach = new FileAttach(psRequest,session,sessionProp);
		String ic_action_str = attach.getParameter("ICAction");
		String cmd_str = attach.getParameter("cmd");
		String name;
		Enumeration em = attach.getFileNames();
		boolean noValue = false;

		File attachFile = attach.getFileAttachment ();
		String serverFileName;
		String originalFileName;

		String origDirName = attach.getSaveDirectory();

		// noValue becomes true when any file field has no stored file name, e.g. an empty file
		// input.
		while(em.hasMoreElements()){
			name = (String)em.nextElement();
			serverFileName = attach.getFilesystemName(name);
			if(serverFileName == null){
				noValue = true;
			}
		}
		serverFileName = attach.getFilesystemName( "#ICOrigFileName" );
		originalFileName = serverFileName;

		// A stored file of length 0 is deleted with the attachment and message "117" is shown.
		if(!noValue){
			File myFile = new File(attachFile, serverFileName);
			boolean isExisted = myFile.exists();
			if ( isExisted ){
				long myFileLen = myFile.length();
				if (myFileLen == 0) {
					myFile.delete();
					attachFile.delete();

					String emptyFileErrorMsg = new String(psHttpUtil.getError(sessionProp, session, "117"));
					response.setContentType("text/html");
					PrintWriter out = response.getWriter();
					out.println("<HTML>");
					out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
					out.println("<BODY>");
					out.println(emptyFileErrorMsg);
					out.println("<BR>");
					out.println("</BODY></HTML>");
					return;
				}
			}
		}

		// Cancel, a cmd other than attach, or a missing file deletes the temporary file and runs
		// the action with return code "2".
		if(ic_action_str.compareTo("#ICCancel") == 0 || cmd_str.compareTo( ATTACH ) != 0 || noValue ) {
			boolean cancelled = false;
			if(attachFile != null && attachFile.exists()) {
				attachFile.delete();
			}
			cancelled = true;
			onAction( authenticator, psRequest, response, cancelled , "2", "", attach);
			return;
		}

// ---------------- Check if file size is within allowable limits ----------------

		String strMaxFileSize = attach.getParameter("maxfilesize");
		// maxfilesize is in kilobytes: "100" allows 102400 bytes, and a larger upload runs the
		// action with return code "6"; zero or negative means no limit.
		if(strMaxFileSize != null)
		{
			Integer maxFileSize = new Integer(strMaxFileSize);
			if(maxFileSize.intValue() > 0)
			{
				maxFileSize = new Integer(maxFileSize.intValue() * 1024);

				Integer currentFileSize = new Integer(attach.getFilesize());

				if(currentFileSize.intValue() > maxFileSize.intValue())
				{
					onAction( authenticator, psRequest, response, true, "6", "", attach );
					return;
				}
			}
		}

		int fileSize = attach.getFilesize();
		CPSHttpRequestFilter crequest_filter = new CPSHttpRequestFilter(psRequest, attach, m_bJRUN, customHeaders);
		if (sessionProp != null)
		{
			crequest_filter.setWebServerName(server);
			crequest_filter.setServerPort(String.valueOf(psRequest.getServerPort( )));
		}
		CPSHttpResponse cresponse = new CPSHttpResponse (response);
		String urlLoc = getURLLoc(psRequest, sessionProp);
		// The returned ICRequestInfo is not kept; the call sets the JBEntry's request state before
		// fileUpload.
		jbridge.SetRequestInfo(
						   (CPSHttpRequest)crequest_filter, cresponse,
						   urlLoc , sessionProp.getProperty("browserType"), sessionProp.getProperty("browserVersion"),
						   sessionProp.getProperty("browserPlatform"),
						   psHttpUtil.getBrowserCompression(
							   psRequest,
							   sessionProp),
						   Integer.valueOf(iscriptOptions),
						   PSAuthenticator.getAuthTokenDomain(sessionProp),
						   (Boolean) sessionProp.get("RunningInPortal"),
                           sessionProp.getProperty("USERID"),
						   psRequest.getHeader("accept-language"));

		JBResult jbResult = jbridge.fileUpload(
				attachFile, fileSize, originalFileName, origDirName);

		// On success the action runs with return code "0" and the JBEntry's attachment directory.
		if(jbResult.getSucceeded()){
			String attachDir = new String(jbridge.getAttachDir ());
			onAction( authenticator, psRequest, response, true, "0", attachDir, attach);
		}else {

			ErrorItem[] errArray = jbResult.getErrorItems();
			int errArraySize = errArray.length;


			 String errText = "";
			// Only the last error item's text is kept; "1", "3" and "4" are replaced by messages
			// "123", "124" and "119", any other text is shown as it is, and no items gives "".
			for (int i = 0; i < errArraySize; i++) {
				errText = errArray[i].getText();
			}

			if (errText.equals("1")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"123"));
			}
			if (errText.equals("3")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"124"));
			}
			if (errText.equals("4")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"119"));
			}

			response.setContentType("text/html");

			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errText);
			out.println("<BR>");
			out.println("</BODY></HTML>");
		}

	}

// this function is for view file

	private void onViewAttach(PSAuthenticator authenticator,
		PSHttpServletRequest psRequest,
		HttpServletResponse response,
		String queryStr,
		String elementNum)
		throws Exception, ServletException, IOException {

		// Lets a logged-in user open a stored attachment. After the same JBEntry and login checks
		// as onAttach, it asks fileView to place the file, checks the path, then writes a page
		// that immediately redirects the browser to the file's URL.
		HttpSession session = psRequest.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);

		Properties sessionProp = (Properties) session.getValue(sessionPropName);

		String expirePage =
			PSHttpUtil.getFieldValue(sessionProp, "expire_page");

		JBEntry jbridge = (JBEntry)sessionProp.get("JBridge");
		if (jbridge == null) {
			psHttpUtil.readFile(
				sessionProp,
				psRequest,
				response,
				expirePage);
			return;
		}

	// the following code ensures that multiple requests of the session are served one at a time
		synchronized (session.getId().intern()) {
			if (session.isNew() || !loggedIn(authenticator, psRequest)) {
				sessionProp.put("lan", "");
				sessionProp.put("lanDir", "");
				if (onLogin(
					authenticator,
					psRequest,
					response,
					queryStr,
					elementNum,
					true, false)
					== false)
					return;
			}
		}
		authenticator.SetAuthExpireCookie(psRequest, response, false);
		String server = psRequest.getServerName( );

		String iscriptOptions = PSHttpUtil.getFieldValue2(sessionProp, "options");
		String baseFullPath = PSHttpUtil.getFieldValue(sessionProp, "baseFullPath");

		// Without sdirname, message "117" is shown and nothing else is done.
		String sdirName = psRequest.getParameter("sdirname");
		if( sdirName == null)
		{
			String emptyFileErrorMsg = new String(psHttpUtil.getError(sessionProp, session, "117"));
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(emptyFileErrorMsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}
		String userfile = psRequest.getParameter("userfile");
		CPSHttpRequest crequest;
				crequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
		if (sessionProp != null)
		{
			crequest.setWebServerName(server);
			crequest.setServerPort(String.valueOf(psRequest.getServerPort()));
		}
		CPSHttpResponse cresponse = null;
		cresponse = new CPSHttpResponse(response);
		urlLoc = getURLLoc(psRequest, sessionProp);
		ICRequestInfo icrequest = jbridge.SetRequestInfo(
						   crequest, cresponse,
						   urlLoc ,
						   sessionProp.getProperty("browserType"),
						   sessionProp.getProperty("browserVersion"),
						   sessionProp.getProperty("browserPlatform"),
						   psHttpUtil.getBrowserCompression(
							   psRequest,
							   sessionProp),
						   Integer.valueOf(iscriptOptions),
						   PSAuthenticator.getAuthTokenDomain(sessionProp),
						   (Boolean) sessionProp.get("RunningInPortal"),
                                                   sessionProp.getProperty("USERID"),
						   psRequest.getHeader("accept-language"));
	
		// use only pathInfo to find the current psHome
		String psHome = "";
		if (psRequest.getPathInfo() != null) {
			psHome = PSHttpUtil.getCurrpsHome (psRequest);
		}

		String physicalDir = psRequest.getPathTranslated();

		// A null result counts as success; failures are reported below.
		JBResult jbResult = jbridge.fileView(icrequest, sdirName, userfile, physicalDir);

		if (jbResult != null && !jbResult.getSucceeded()) {
			ErrorItem[] errArray = jbResult.getErrorItems();
			int errArraySize = errArray.length;
			 String errText = "";
			// Same code mapping as onAttach, plus "9" mapped to message "117".
			for (int i = 0; i < errArraySize; i++) {
				errText = errArray[i].getText();
			}
			if (errText.equals("1")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"123"));
			}
			if (errText.equals("3")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"124"));
			}
			if (errText.equals("4")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"119"));
			}
			if (errText.equals("9")) {
				errText = new String(
					psHttpUtil.getError(
						sessionProp,
						session,
						"117"));
			}
			response.setContentType("text/html");
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errText);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		// The file must resolve below the attachment directory and exist; otherwise message "116"
		// is thrown as an IOException.
		physicalDir = physicalDir + jbridge.getAttachDir ();
		File attachFile = new File (physicalDir, userfile);
		if(!isInsideDir(new File(physicalDir), attachFile) || !attachFile.exists()){

			String emptyFileErrorMsg = new String(psHttpUtil.getError(sessionProp, session, "116"));
			throw new IOException(emptyFileErrorMsg);
		}

		// URL is baseFullPath + psHome + attachment directory + "/" + file name, with backslashes
		// turned into slashes.
		String strNewUrl =  baseFullPath;

		strNewUrl = strNewUrl + psHome;
		strNewUrl = strNewUrl + jbridge.getAttachDir ();
		strNewUrl = strNewUrl + "/";
		strNewUrl = strNewUrl + userfile;

		strNewUrl.trim();
		strNewUrl = strNewUrl.replace('\\', '/');

		// encode the spaces of the URL
		int emb;
		// Each space becomes "%20", e.g. "/a b c.txt" becomes "/a%20b%20c.txt"; the loop copies
		// the text between spaces and stops when the last space ends the string.
		if ( (emb = strNewUrl.indexOf(' ')) != -1) {
			String strProcessedUrl = new String();
			int ii = 0;
			while(emb != -1)
			{
				strProcessedUrl += strNewUrl.substring(ii, emb);
				strProcessedUrl += "%20";

				ii = emb+1;
				if (ii<strNewUrl.length())
					emb = strNewUrl.indexOf(' ', ii);
				else
					emb = -1;
			}
			strProcessedUrl += strNewUrl.substring(ii, strNewUrl.length());
			strNewUrl = strProcessedUrl;
		}


		// Heading text is message "140" from the loaded text properties, or empty when missing.
		textProp = psHttpUtil.loadTextProp(sessionProp, session);
		String code = new String("140");

		String text = "";
		if (textProp != null){
			if (textProp.getProperty(code) != null)
				text = new String(textProp.getProperty(code));
			else
				text = new String("");
		} else{
			text = new String("");
		}

		response.setContentType("text/html");

		PrintWriter out = response.getWriter();
		out.println("<HTML>");
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		// The URL is escaped because it is written inside a single-quoted attribute.
		out.println(escapeHtml(strNewUrl));
		out.println("'");
		out.println(">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(text);
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");

		// FileRemover is given the directory and file name once the page has been written.
		new FileRemover(physicalDir, userfile);
	}

	/* Returns true if file resolves to a location below dir */

	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		// Canonical paths resolve "." and ".." parts; the trailing separator keeps a sibling such
		// as "/a/bc/x" from matching dir "/a/b" (base "/a/b/").
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/* Returns the text with HTML special characters replaced by entities */

	private static String escapeHtml(String s)
	{
		// null passes through; otherwise the five characters & < > " and ' become entities, e.g.
		// "a<b" becomes "a&lt;b".
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/* Returns the request URI up to the portal name */

	private String getURLLoc(PSHttpServletRequest psRequest, Properties sessionProp)
	{
		// Example: URI "/psc/site/EMP/c/X" whose path gives portal "EMP" becomes "/psc/site/";
		// with no portal, or none found in the URI, the whole URI is returned.
		String locerURI = psRequest.getRequestURI();
		String locpathInfo= psRequest.getPathInfo();
		String portal = psHttpUtil.getPortalName(locpathInfo);
		int end = -1;
		if (portal != null) {
			end = locerURI.indexOf(portal);
			if (end != -1){
			locerURI = locerURI.substring(0,end);
			}
		}
		return locerURI;
	}

	/*----------------------------------------------------------
				  Multi Client Support
	----------------------------------------------------------*/
	private PIAResult CheckSaveResumbit(PSHttpServletRequest psRequest,
		Properties sessionProp,
		ICRequestInfo icrequest,
		JBEntry jbridge) {

		// Returns the saved page when the request's ICStateNum equals the saved edit state number
		// and no blob exists for that number; otherwise it returns null so the request is
		// processed, resetting the saved number to -1 on the reset paths below.
		PIAResult piaResult = new PIAResult(psRequest, icrequest.getResponseObj());

		if (sessionProp == null) {
			return (null);
		}

		JBStateBlob state_blob = null;

			JBStatusBlock jstatus = jbridge.getRequestedStatusBlock (icrequest);
			// A status block whose target is "empty" clears the saved number.
			if (jstatus.getTarget( ).equalsIgnoreCase("empty"))
			{
				jstatus.setSavedPageStateNum(-1, icrequest.getICType());
				return null;
			}
			int saved_edit_statenum = jstatus.getSavedPageStateNum(icrequest.getICType());
			String elementno = psRequest.getParameter("ICElementNum");
			String qstr = psRequest.getQueryString();
			String curr_statenum = psRequest.getParameter("ICStateNum");
			// A request without ICStateNum clears the saved number; ICStateNum must otherwise
			// parse as an integer.
			if (curr_statenum == null) {
				jstatus.setSavedPageStateNum(-1, icrequest.getICType());
				return (null);
			}

			state_blob = jstatus.getStateBlob(Integer.valueOf(curr_statenum), icrequest.getICType());
			// A blob stored for this state number means normal processing, and the saved number is
			// cleared.
			if (state_blob != null) {
				jstatus.setSavedPageStateNum(-1, icrequest.getICType());
				return (null);
			}
			state_blob = jstatus.getCurrStateBlob(icrequest.getICType());
			// Example: saved number 7 and ICStateNum "7" with no blob for 7 returns the current
			// blob's text and bytes without calling processRequest.
			if (saved_edit_statenum != -1
				&& saved_edit_statenum == Integer.valueOf(curr_statenum).intValue()) {
//return what is saved already

				piaResult.setHTMLResponse(
					state_blob.getHTMLResponse( ));
                 piaResult.setHTMLResponseBin(state_blob.getHTMLResponseBin( ));
				return (piaResult);
			}

		return (null);
	}

	/**
	 * Tracks the last ICStateNum in "lastStateNum". A missing number or a script request clears
	 * it; a new number is stored; the same number twice returns the current blob's page when that
	 * blob has a different state number.
	 */
	private PIAResult CheckResumbit(PSHttpServletRequest psRequest,
		Properties sessionProp,
		ICRequestInfo icrequest,
		JBEntry jbridge) {

		PIAResult piaResult = new PIAResult(psRequest, icrequest.getResponseObj());

		String curr_statenum = psRequest.getParameter("ICStateNum");
		if (curr_statenum == null) {
			sessionProp.remove("lastStateNum");
			return (null);
		}

		String icType = icrequest.getICType();
		if (icType.equalsIgnoreCase("Script") || icType.equalsIgnoreCase("ICScript") || icType.equalsIgnoreCase("s")) {
			sessionProp.remove("lastStateNum");
			return null;
		}

		String lastStatenum =
					PSHttpUtil.getFieldValue(sessionProp, "lastStateNum");

		if (lastStatenum != null && lastStatenum.equalsIgnoreCase(curr_statenum)) {
			JBStatusBlock jstatus = jbridge.getRequestedStatusBlock (icrequest);

			JBStateBlob state_blob = jstatus.getCurrStateBlob(icrequest.getICType());
			if (state_blob != null
				&& state_blob.getstateNum() != Integer.valueOf(curr_statenum).intValue()) {
				piaResult.setHTMLResponse(
					state_blob.getHTMLResponse( ));
	             piaResult.setHTMLResponseBin(state_blob.getHTMLResponseBin( ));
				return piaResult;
			}
			return null;
		} else {
			sessionProp.setProperty("lastStateNum", curr_statenum);
			return null;
		}
	}

	private void getSimpleURLStart(Properties sessionProp, PSHttpServletRequest psRequest, StringBuffer sb)
	{
		// Builds servletFullLoc + portal + "/" + node + "/", skipping any part the path does not
		// contain; used for the tab refresh cookie.
		sb.append(PSHttpUtil.getFieldValue(sessionProp, "servletFullLoc"));
		PSPathUtil path = new PSPathUtil(psRequest.getPathInfo());

		if (path.getPortal() != null)
		{
			sb.append(path.getPortal());
			sb.append("/");
		}

		if (path.getNode() != null)
		{
			sb.append(path.getNode());
			sb.append("/");
		}

		return;
	}
	/**
	 * Logged in means only that "iclientloggedin" is present in the session Properties; onLogin
	 * sets it and a failed authentication removes it.
	 */
	private boolean loggedIn(PSAuthenticator authenticator,
			PSHttpServletRequest psRequest) {
		HttpSession session = psRequest.getSession(false);
		boolean loggedIn;
		loggedIn = false;
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName==null)
            sessionPropName =
                PSHttpUtil.getSessionPropName(psRequest, this.SESSIONPROPS);
		Properties sessionProp =
			(Properties) session.getValue(sessionPropName);
		if (session != null && sessionProp.getProperty("iclientloggedin") != null)
			loggedIn = true;
		return loggedIn;
	}

}

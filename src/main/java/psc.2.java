/*
 * Accepts every HTTP request for the servlet, wraps the request and response, and finds or creates
 * the per-session Properties object. It configures a PSAuthenticator bound to that object, then
 * dispatches on the "cmd" parameter to the login, logout, start, profile, attachment and admin
 * handlers. Any other request is answered from the server page cache or run through onAction and
 * onActionGen against the JBEntry stored under "JBridge", and doOutput writes the result. The
 * session Properties object is the shared state: each handler finds it again through the
 * authenticator's session prop name, falling back to SESSIONPROPS, and handlers that change login
 * state lock on the interned session id. Multipart posts go to onAttach before any cmd dispatch,
 * and successful output may be stored in the page cache for later requests.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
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
import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheInfoImpl;
import psft.pt8.cache.CacheManager;
import psft.pt8.gen.BuildConstants;
import psft.pt8.gen.Logger;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetUtils;
import psft.pt8.util.Content;
import psft.pt8.util.DirRemover;
import psft.pt8.util.Escaper;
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
 *
 * <code>PSC</code> extends HttpServlet, which is the base class for the PIA HTTP
 * servlet. It provides some constants and variables that it uses.
 *
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants
{
	/**
	 * Command to tell the servlet to log in
	 */
	static public final String LOGIN = "login";

	/**
	 * Command to tell the servlet to logout
	 */
	static public final String LOGOUT = "logout";

	/**
	 * Command to tell the servlet to show the start page
	 */
	static public final String START = "start";

	/**
	 * Command to tell the servlet to expire a session
	 */
	static public final String EXPIRE = "expire";

	/**
	 * Command to tell the servlet to force a change password on login
	 */
	static public final String CHANGEPWD = "changepwd";

	/**
	 * Command to tell the servlet to attach a file
	 */
	static public final String ATTACH = "attach";

	/**
	 * Command to tell the servlet to view config.xml
	 */
	static public final String VIEWCONFIG = "viewconfig";

	/**
	 * Command to tell the servlet to view session Props
	 */
	static public final String VIEWSPROP = "viewsprop";

    /**
	 * Command to tell the servlet to view attachments
	 */
	static public final String VIEWATTACH = "viewattach";

	/**
	 * Command that sends the request to authenticator.handleException; it is also the cmd placed
	 * in the redirect URL built after a Jolt failure when running in a portal.
	 */
	static public final String ERROR = "error";

	/**
	 * command to tell the servlet to display change user profiles
	 */
	static public final String USERPROFILE = "userprofile";

	/**
	 * command to tell the servlet to reload config.xml
	 */
	static public final String RELOADCONFIG = "reloadconfig";

	/**
	 * command to tell the servlet to reset timeout value
	 */
	static public final String RESETTIMEOUT = "resettimeout";

    /**
     *  Command to tell the servlet reset logging level
     */
	static public final String RESETLOG = "resetLog";

	/**
	* Apache server marker
	*/
	static public final String APACHE = "apache";

	/**
	* JRun server marker
	*/
	static public final String JRUN = "jrun";

	/**
	 * Name of the cookie whose value onActionGen takes as the base of the switch-user URL that it
	 * embeds or redirects to after the app server reports a user switch.
	 */
	static public final String m_ExpirePageCookieName = "ExpirePage";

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
	 * Instance field written by onViewAttach from the current request path and then read there to
	 * build the attachment URL; being a servlet field, it holds the value from the most recent
	 * such request.
	 */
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
	 * Written by onViewAttach from getURLLoc just before it is passed to SetRequestInfo.
	 */
	private String urlLoc;

	private String servletLoc = "";

	/**
	 * Handed unchanged to every CPSHttpRequest and CPSHttpRequestFilter built here; nothing in the
	 * class assigns it after its declaration.
	 */
	private String[] customHeaders = null;

	/**
	 * Replaced in onViewAttach by psHttpUtil.loadTextProp; the entry keyed "140" supplies the
	 * heading text of the attachment redirect page, and an empty heading is used when the table or
	 * the key is absent.
	 */
	Properties textProp = new Properties();

	/**
	 * Shared helper used for reading page files, content-id and content-type lookups, browser
	 * compression and portal-name extraction.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	private String port = "";

	/**
	 * True when the container's server-info string begins with "jrun" ignoring case; passed to
	 * every CPSHttpRequest and CPSHttpRequestFilter constructor.
	 */
	private boolean m_bJRUN = false;

	/**
	 * Container server-info string captured in init and passed to authenticator.authenticate
	 * during login.
	 */
	private String serverinfo = "";

    /**
     * Init parameter read once in init; when present it triggers
     * PSAuthenticator.initConfiguration, and it is the directory handed to onViewConfig.
     */
    private String configDir;

    /**
     * Servlet's config object
     */
    private ServletConfig config;

    ServletContext context = null;

    /**
     * Logger singleton set at the end of init; service calls log.isEnabled() on every request, so
     * requests depend on init having finished.
     */
    Logger log = null;

	/**
	* SESSIONPROPS - session property key for the session properties
	*/
	public static final String SESSIONPROPS = "icSessionProp";

	/**
	 * Session attribute key checked when the servlet's own properties object does not exist yet;
	 * finding an object under it makes the request count as running in a portal and as already
	 * logged in.
	 */
	public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	 * When isReady reports true, doOutput wraps every binary page between the SS_1 and SS_2 script
	 * fragments.
	 */
	private ScriptGenerator m_script = new ScriptGenerator();


	/**
	 * Initialize this servlet.
	 * <p>
	 * Reads the init parameters of the specified ServletConfig object and records
	 * the server information.
	 *
	 * @exception ServletException Thrown when servlet throw an error during initializing
	 */
	public void init(ServletConfig config) throws ServletException
	{
		// Must run first so the GenericServlet base class holds the config before anything in this
		// class reads it.
		super.init(config);

		// The PIAContext singleton is initialised from the same config before the server info and
		// init parameters are read.
		PIAContext piaContext = PIAContext.getPIAContext();
		piaContext.init0(config);

		// Set the hook to the ServletContext object.
		context = config.getServletContext();

		if (config != null)
		{
			// A server-info string such as "JRun Servlet Engine" gives true, while any string not
			// starting with those four letters gives false.
			m_bJRUN = (context.getServerInfo().toLowerCase().startsWith("jrun")) ? true : false;
			serverinfo = context.getServerInfo();
	    }

	    configDir = config.getInitParameter("configDir");

	    // Authenticator configuration is loaded only when the configDir parameter is present.
	    if (configDir != null)
	    	PSAuthenticator.initConfiguration(config);

	    this.config = config;

	    String joltPooling = config.getInitParameter("joltPooling");

	    // Jolt pooling is switched off explicitly when the init parameter is absent, so LoginInfo
	    // always receives a value.
	    if (joltPooling != null)
	    	LoginInfo.setJoltPooling(joltPooling);
	    else
	    	LoginInfo.setJoltPooling("false");

	    String maxPoolSize = config.getInitParameter("maxPoolSize");

	    // The pool size is parsed with Integer.valueOf; a non-numeric value throws
	    // NumberFormatException and makes init fail.
	    if (maxPoolSize != null)
	    	LoginInfo.setMaxPoolSize(Integer.valueOf(maxPoolSize));

	    log = Logger.getSingleton();
	}


	/**
	 *
	 * Service HTTP requests to the PS APP server
	 *
	 */
	public void service(HttpServletRequest originalRequest, HttpServletResponse originalResponse) throws ServletException, java.io.IOException
	{
		// All later handlers receive these wrappers, whose setters for query string, path info,
		// method and perf timers are used further down.
		PSHttpServletRequest request = new PSHttpServletRequest(originalRequest);
		PSHttpServletResponse response = new PSHttpServletResponse(originalResponse);

		// PUT is answered with 405 and an Allow header listing GET and POST; no session is created
		// and nothing else runs.
		if (request.getMethod().equalsIgnoreCase("PUT"))
		{
			response.setStatus(response.SC_METHOD_NOT_ALLOWED);
			response.setHeader("Allow", "GET,POST");
		}
		else
		{
            // Start time kept for the perf test page; it is cleared again below unless the request
            // turns out to be that page.
            request.set_B1Timer(new Date());

            // Creates the session if needed, which is why every handler called from here may call
            // getSession(false) and use the result directly.
            HttpSession session = request.getSession(true);

            long timeTaken = 0l;

            // Read once so the entry and exit log lines are written as a matched pair even if
            // logging is switched on or off during the request.
            boolean profile = log.isEnabled();

            String reqquery = request.getQueryString();

		    if (profile)
		    {
		    	timeTaken = System.currentTimeMillis();

		        // Query strings go through maskPassword before they reach the log.
		        if (reqquery != null && reqquery.length() > 0)
		            log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", " + request.getMethod() + " " + request.getRequestURI() + "?" + maskPassword(reqquery));
		        else
		            log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", " + request.getMethod() + " " + request.getRequestURI());
		    }

            // Holds the ICElementNum parameter; it is passed to the handlers as their AutoSeq
            // argument.
            String cmd1 = "";

            try
            {
                String cmd = null;

                Properties sessionProp = null;

                // Use the portal session properties when no servlet properties exist yet
                String sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		        // Lookup order is the servlet's own properties first, then the portal's; when the
		        // portal object is used it is marked RunningInPortal and logged in, and sessionID
		        // switches to the portal key so every later read and write uses that object.
		        sessionProp = (Properties) session.getValue(sessionID);
				if (sessionProp == null)
				{
					String sessionID2 = PSHttpUtil.getSessionPropName(request, SESSIONPROPPORTALNAME);
					sessionProp = (Properties) session.getValue(sessionID2);
					if (sessionProp != null)
					{
						sessionProp.put("RunningInPortal", new Boolean(true));
						sessionProp.put("iclientloggedin", "true");
						sessionID = sessionID2;
					}
				}

				// Neither object exists, so a fresh one is created and stored under the servlet
				// key; the branch picks PSSessionProp or plain Properties from the serverInfo
				// field.
				if (sessionProp == null)
				{
					if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") != null &&
						!PSHttpUtil.getFieldValue(sessionProp, "serverInfo").toLowerCase().startsWith("apachejserv"))
                        sessionProp = new PSSessionProp();
					else
						sessionProp = new Properties();
					session.putValue(sessionID, sessionProp);
				}

				// A brand-new container session records its id in the properties object.
				if (session.isNew())
					((Hashtable) sessionProp).put("sessionId", session.getId());


                // Bound to the chosen key so that getSessionPropName in every handler resolves the
                // same properties object found above.
                PSAuthenticator authenticator = new PSAuthenticator(true, sessionID);

				authenticator.setClientDN(request, sessionProp);

                // psHome is set only when the properties object does not have it yet, normally on
                // the first request of a session.
                if (sessionProp.getProperty("psHome") == null)
                    authenticator.setPSHome(sessionProp, request);

				RPSSettings sets = (RPSSettings)PSHttpUtil.get(sessionProp, "RPSSettings");

				try
                {
                    // A RuntimeException from request.init is treated as an unknown site name: a
                    // message is written and the request ends without dispatch.
                    request.init(sessionProp, sets);
                }
                catch (RuntimeException e)
                {
                    response.getOutputStream().println("<b>This is not a valid site. The site name is case sensitive.");
                    return;
                }

				// If the authenticator is not configured yet, try to configure it from the request
				if (!authenticator.isConfigured(sessionProp, request) && !authenticator.setSessionConfig(request, response))
				{
					// Configuration could not be completed, so nothing more is done for this
					// request.
					return; 
				}

				// A PortalRegistryName parameter or header marks the session as running in a
				// portal.
				if ((request.getParameter("PortalRegistryName")!=null) || (request.getHeader("PortalRegistryName")!=null))
				{
					((Hashtable) sessionProp).put("RunningInPortal", new Boolean(true));
				}


				String defaultContentType = PSHttpUtil.getFieldValue(sessionProp, "defaultContentType");
		        String threadDelay = PSHttpUtil.getFieldValue(sessionProp, "threadDelay");
				PSHttpUtil.getServletFullLoc(request, sessionProp);

				String singleThreadNS = PSHttpUtil.getFieldValue(sessionProp, "singleThreadNS");
				String ptp_test_page_url = PSHttpUtil.getFieldValue(sessionProp, "ptperf_test_page_url");

                String pathInfo = request.getRequestURI();
                // B2 is cleared on every request so that doOutput sets it fresh for the perf test
                // page.
                request.set_B2Timer(null);
				// The request counts as the perf test page when the configured URL occurs in the
				// URI after its first character; for URI "/psc/s/PTPAGE" and URL "PTPAGE" the
				// index is 7, so it matches. Otherwise the start timer is dropped.
				if (pathInfo.indexOf(ptp_test_page_url) > 0)
				{
					request.set_PerfTestPage(true);
				}
				else
				{
					request.set_PerfTestPage(false);
					request.set_B1Timer(null);
				}

                try
                {
                    //to retrieve request parameters
                    cmd = request.getParameter("cmd");

                    cmd1 = request.getParameter("ICElementNum");

                    // For port 8080 this gives ":8080"; on port 80 the field keeps whatever an
                    // earlier request stored, since it is an instance field.
                    if (request.getServerPort() != 80)
                    	port = ":" + (Integer.toString(request.getServerPort()));

					String contentType = request.getContentType();
					// Multipart bodies always go to onAttach whatever cmd says; returning here
					// skips the last-access update further down.
					if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
					{
						onAttach(authenticator, request, response, reqquery, cmd1);
						return;
					}

					boolean bFlush = false;

					// Output is delayed only for a Netscape browser type when singleThreadNS is
					// "true"; the delay is threadDelay milliseconds after onAction.
					if(((Properties)sessionProp).getProperty("browserType") != null)
						if(((Properties)sessionProp).getProperty("browserType").equalsIgnoreCase("NETSCAPE"))
							 if(singleThreadNS.equalsIgnoreCase("true"))
								bFlush = true;

					// Only VIEWSPROP gets the default content type with UTF-8 here; the login and
					// viewconfig branches leave the type unset.
					if (defaultContentType != null)
					{
						if (LOGIN.equalsIgnoreCase(cmd))
							;
						else if (VIEWCONFIG.equalsIgnoreCase(cmd))
							;
						else if (VIEWSPROP.equalsIgnoreCase(cmd))
					 		response.setContentType(defaultContentType + ";charset=UTF-8");
					}
					// Stored on the request even when null, for use by later output code.
					request.setDefaultContentType(defaultContentType);
					// In portal mode a framebreak script is stored for the pages to emit.
					if(authenticator.runningInPortal(request))
						((Hashtable) sessionProp).put("framebreak", "if (top != self) top.location = location");

                    // These commands get expiration headers before their handler runs; action and
                    // cache requests set theirs later.
                    if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd) ||
                        START.equalsIgnoreCase(cmd) || EXPIRE.equalsIgnoreCase(cmd) ||
                        VIEWCONFIG.equalsIgnoreCase(cmd) ||
                        VIEWSPROP.equalsIgnoreCase(cmd) ||
                        USERPROFILE.equalsIgnoreCase(cmd) || LOGOUT.equalsIgnoreCase(cmd) ||
                        RESETLOG.equalsIgnoreCase(cmd))
						PSAuthenticator.setExpiration(sessionProp, response);

                    // Any cmd not matched below, including none at all, falls through to the cache
                    // lookup and then to onAction.
                    if (LOGIN.equalsIgnoreCase(cmd))
                        onLogin(authenticator, request, response, reqquery,
                                cmd1, false, true);
					else if (LOGOUT.equalsIgnoreCase(cmd))
					{
					    // String.intern returns one canonical String per session id, so all
					    // requests of the same session lock the same object while logging out or
					    // running an action.
					    synchronized(session.getId().intern())
					    {
					    	authenticator.onLogout(request, response);
					    }
					}
                    else if (ERROR.equalsIgnoreCase(cmd))
                        authenticator.handleException(request, response);
                    else if (RELOADCONFIG.equalsIgnoreCase(cmd))
                        authenticator.onReloadConfig(request, response, config);
                    else if (RESETTIMEOUT.equalsIgnoreCase(cmd))
                        authenticator.onResetTimeout(request, response);
                    else if (VIEWCONFIG.equalsIgnoreCase(cmd))
                        authenticator.onViewConfig(request, response, configDir);
                    else if (VIEWSPROP.equalsIgnoreCase(cmd))
                        authenticator.onViewSessionProp(request, response);
                    else if (START.equalsIgnoreCase(cmd))
                        onStart(authenticator, request, response, reqquery, cmd1);
                    else if (USERPROFILE.equalsIgnoreCase(cmd))
                        onUserProfile(authenticator, request, response, reqquery, cmd1);
                    else if (EXPIRE.equalsIgnoreCase(cmd))
                        authenticator.onExpire(request, response);
                    else if (ATTACH.equalsIgnoreCase(cmd))
                        onAttach(authenticator, request, response, reqquery, cmd1);
                    else if (VIEWATTACH.equalsIgnoreCase(cmd))
                        onViewAttach(authenticator, request, response, reqquery, cmd1);
                    else if (RESETLOG.equalsIgnoreCase(cmd))
                        authenticator.onResetlog(request, response, log);
                    else if (!isPageInCache(authenticator, request, response))
					{
						PIAResult piaResult = null;
                        synchronized(session.getId().intern())
                        {
                            // The app server call runs under the session lock; output is written
                            // after the lock is released.
                            piaResult = onAction(authenticator, request, response, false, null, null,null);
                        }
						if(bFlush)
						{
                            try{
                                 // threadDelay is parsed as milliseconds; an interruption just
                                 // ends the wait.
                                 Thread.sleep(Integer.valueOf(threadDelay).intValue());
                            }
                            catch(InterruptedException e1)
                            {

                            }
						}
						// A null result, as returned when onLogin has already answered, makes
						// doOutput write nothing.
						doOutput(piaResult, authenticator, request, response);
					}
                }
                catch (JoltException jex)
                {
                    // The message names this web server and port, followed by
                    // NetUtils.authorizedTimeOutMsg; that static message is set to null right
                    // after, so it is shown for one failure only.
                    String webServerLibCon = "Web Server last connected " + originalRequest.getServerName() +
                                             ":" + originalRequest.getServerPort() + "<br>";
					webServerLibCon += NetUtils.authorizedTimeOutMsg;
					NetUtils.authorizedTimeOutMsg = null;
					sessionProp.put("crashServerInfo", webServerLibCon);
					// In a portal the servlet redirects to its own ERROR command with the message
					// appended as crashServerInfo; otherwise the authenticator writes the error
					// page directly.
					if (authenticator.runningInPortal(request))
					{
						StringBuffer urlBuffer = new StringBuffer();
						urlBuffer.append(PSHttpUtil.getServletFullLoc(request, sessionProp));
						urlBuffer.append("?cmd=" + psc.ERROR);
						urlBuffer.append("&crashServerInfo=" + webServerLibCon);
						String tmpUrl = urlBuffer.toString();
						response.sendRedirect(tmpUrl);
					}
					else
						authenticator.handleException(request, response);
					return;
                }
                catch (SocketException se)
                {
                	// A broken client connection ends the request without writing anything.
                	return;
                }
                catch (Exception e)
                {
                    String webServerLibCon = "Web Server last connected " + originalRequest.getServerName() +
                                             ":" + originalRequest.getServerPort() + "<br>";
                    webServerLibCon += e.toString();
                    // Other failures are answered by the authenticator's error page, under the
                    // same session lock used for actions.
                    synchronized(session.getId().intern())
                    {
                        authenticator.handleException(request, response);
                    }
                    return;
                }

                try
                {
                    // Record the access time unless this is the timeout warning script or an expire request
                    String reqUri = request.getRequestURI();
                    // Last access is recorded unless the URI contains the timeout warning script
                    // name or cmd equals EXPIRE exactly; this test is case-sensitive, unlike the
                    // dispatch above, so "Expire" still updates the time.
                    String expireWarning = PSHttpUtil.getFieldValue(sessionProp, "timeoutWarningScript");
                    if ((reqUri == null ||
                        reqUri.indexOf(expireWarning) == -1) &&
                        (cmd == null || !cmd.equals(EXPIRE)))
                    {
					        Date lastTime = new Date();
                            ((Hashtable) sessionProp).put("lastAccess", lastTime);
                    }

                    //If session property for psHome has been reset
                    if (sessionProp.getProperty("psHome") == null)
                        authenticator.setPSHome(sessionProp, request);

					//if server clustering is configured
                    if (PSHttpUtil.getFieldValue(sessionProp, "isClusteringConfigured").equalsIgnoreCase("true"))
                        session.putValue(sessionID, sessionProp);
                }
                catch (Exception ne){}
		    }
		    finally {
		        // Exit line with elapsed milliseconds, written even after an early return or an
		        // exception.
		        if (profile) {
		            if (reqquery != null && reqquery.length() > 0)
		                log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - timeTaken) + ", " + request.getMethod() + " " + request.getRequestURI() + "?" + maskPassword(reqquery));
		            else
		                log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - timeTaken) + ", " + request.getMethod()  + " " + request.getRequestURI());
		        }
            }
        }
	} //service

	// Hides password values before a query string goes to the log
	private static String maskPassword(String query)
	{
		// Case-insensitive, and it replaces everything after "pwd=" up to the next "&":
		// "userid=A&PWD=x1&m=2" becomes "userid=A&PWD=****&m=2", and "newpwd=abc" also becomes
		// "newpwd=****" because the pattern has no word boundary.
		return query.replaceAll("(?i)(pwd=)[^&]*", "$1****");
	}

	/**
	 * Returns true only when the user is authenticated and the caller should go on producing the
	 * page; every false return means the caller must stop, usually because a page or redirect has
	 * already been written.
	 */
	private boolean onLogin(PSAuthenticator authenticator,
							PSHttpServletRequest request,
							HttpServletResponse response,
							String reqQS,
							String AutoSeq,
							boolean isStart,
							boolean isLogin)
							throws ServletException, IOException
	{
        Properties sessionProp = null;

		HttpSession session = request.getSession(false);

		String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		sessionProp = (Properties) session.getValue(sessionID);
		// Path info is made relative to the current psHome: it becomes null when absent or equal
		// to psHome; for "/site/EMP/c/X.GBL" with psHome "/site" the index is 0 and the substring
		// starts at 0+1+5, giving "EMP/c/X.GBL".
		String reqPathInfo = request.getPathInfo();
		String initServletLoc = PSHttpUtil.getCurrpsHome(request);
		if((reqPathInfo == null) || (reqPathInfo.equalsIgnoreCase(initServletLoc)))
			reqPathInfo = null;
		else
		{
			int idx = reqPathInfo.indexOf(initServletLoc);
			if(idx != -1)
				reqPathInfo = reqPathInfo.substring(reqPathInfo.indexOf(initServletLoc) + 1 + initServletLoc.length(),reqPathInfo.length());
		}

        // On failed authentication the query string and relative path are saved, only when there
        // is no cmd, so a later successful login can return to the page first asked for; the
        // logged-in marker is removed.
        if (!authenticator.authenticate(request, response, serverinfo, isStart, isLogin))
        {
            String cmd = request.getParameter("cmd");

			if (reqQS != null && session != null && sessionProp != null && cmd == null)
				sessionProp.put("AfterLoginQS", reqQS);

			if (reqPathInfo != null && reqPathInfo.length() > 1 && session != null && sessionProp != null && cmd == null)
				sessionProp.put("AfterLoginPI", reqPathInfo);

            if (sessionProp.getProperty("iclientloggedin") != null)
                sessionProp.remove("iclientloggedin");

            return false;
        }

        // Cleared on success; onActionGen stores it again for each later non-login request.
        sessionProp.put("QueryString", "");

		// if login successfully
		boolean isPortal = false;
		String PortalRegName = request.getParameter("PortalRegistryName");
		if (PortalRegName != null)
			isPortal = true;
		else
		{
			PortalRegName = request.getHeader("PortalRegistryName");
			if (PortalRegName != null)
				isPortal = true;
		}
		sessionProp.put("RunningInPortal", new Boolean(isPortal));

	   	session = request.getSession(false);


        // Saved values replace the current query and path once. The keys are reset to empty
        // strings rather than removed, so a later successful login also replaces reqQS with an
        // empty string, which then yields cmd=start below.
        String afterLoginQS = sessionProp.getProperty("AfterLoginQS");
		String afterLoginPI = sessionProp.getProperty("AfterLoginPI");
		if (afterLoginPI != null) {
			reqPathInfo = afterLoginPI;
			sessionProp.put("AfterLoginPI", "");
		}
        if (afterLoginQS != null){
            reqQS = afterLoginQS;
			sessionProp.put("AfterLoginQS", "");
		}

        session = request.getSession(false);
        if (session == null)
            return false;

        // This marker is what loggedIn tests on later requests.
        sessionProp.put("iclientloggedin", "true");

		// Outside a portal the pages are checked in order: a non-empty result document shows the
		// signon result page, an expired password shows the expired page, and pwdDaysLeft above
		// zero shows the warning page; each writes its page and returns false.
		if (!authenticator.runningInPortal(request))
		{
			String signonPage = PSHttpUtil.getFieldValue(sessionProp, "singonresultdoc_page");
			String expirePage = PSHttpUtil.getFieldValue(sessionProp, "passwordexpired_page");
			String warningPage = PSHttpUtil.getFieldValue(sessionProp, "passwordwarning_page");
			sessionProp.put("userprofilelink", sessionProp.getProperty("servletLoc") + "?cmd=userprofile");
			sessionProp.put("homelink", sessionProp.getProperty("servletLoc") + "?cmd=start");
			String result_doc = sessionProp.getProperty("resultDoc");
			int pwdDaysLeft = Integer.valueOf(sessionProp.getProperty("pwdDaysLeft"));

        //Check result doc for error messages, and view
			if (result_doc.length() > 0)
			{
				psHttpUtil.readFile(sessionProp, request, response, signonPage);
				return false;
			}

			if(sessionProp.getProperty("pwdExpired").equalsIgnoreCase("true"))
			{
				psHttpUtil.readFile(sessionProp, request, response, expirePage);
				return false;
			}

		//If password expiration warnings are present display warnings page
			if(pwdDaysLeft > 0)
			{
				psHttpUtil.readFile(sessionProp, request, response, warningPage);
				return false;
			}
		}

		boolean byPassSignOnVar = true;

		String rootURL = PSHttpUtil.getServletFullLoc(request, sessionProp);
		String defaultContentType = PSHttpUtil.getFieldValue(sessionProp, "defaultContentType");
		String tempstartPage = PSHttpUtil.getFieldValue(sessionProp, "start_page");

		// Builds the URL to continue to. A query "ICType=Panel&Menu=X" without a sessionId
		// parameter becomes "ICType=Panel&Menu=X&"; with sessionId it is kept as is; a query
		// containing cmd=login, or one of length 0 or 1, becomes "cmd=start".
		String rURL = "";
		String pInfo = reqQS;
		if (pInfo != null && pInfo.length() > 1)	//added the case of query string
		{
			if (pInfo.indexOf("cmd=login") == -1)
			{
				if (request.getParameter("sessionId") == null)
				{
					if (pInfo.length() > 0)
						rURL = pInfo + "&";
				}
				else
					rURL = pInfo;
			}
			else
				rURL = "cmd=start";

		}
		else
			rURL = "cmd=start";
        // With path info, the URL is rootURL plus the path, followed by "?" and the query, except
        // when the path maps to a content id and the query is just cmd=start, in which case the
        // bare path is used; without path info it is rootURL + "?" + query.
        if (reqPathInfo != null && reqPathInfo.length() > 0)
        {
			String contentPart = initServletLoc + "/" + reqPathInfo;

			String contentIDobj = psHttpUtil.getContentID(contentPart);

			if (contentIDobj != null && rURL.equalsIgnoreCase("cmd=start"))
				rURL = rootURL + reqPathInfo;
			else
			    rURL = rootURL + reqPathInfo + "?" +  rURL;
        }
        else
            rURL = rootURL + "?" +  rURL;

		{
			// The redirect after sign-on is skipped for PIA direct requests, portal requests, the
			// byPassSignOn setting, credentials given in the query string, or disconnect=y;
			// otherwise an HTML request is redirected.
			boolean byPassSignOn = true;

			String piaDirect = (String)sessionProp.getProperty("PIADirect");
			if (piaDirect != null)
			{
				if (piaDirect.equalsIgnoreCase("true"))
					byPassSignOn = false;
			}

			if (isPortal)
				byPassSignOn = false;

			byPassSignOnVar = PSHttpUtil.getFieldValue(sessionProp, "byPassSignOn").equalsIgnoreCase("true") ? true : false;

			boolean disconnect = false;

			if (reqQS != null && reqQS.indexOf("disconnect=y") != -1)
				disconnect = true;

			if ((reqQS != null && reqQS.indexOf("userid=") != -1 && reqQS.indexOf("pwd=") != -1) || byPassSignOnVar || disconnect)
				byPassSignOn = false;

			if (byPassSignOn)
				if (defaultContentType == null ||
					defaultContentType.equalsIgnoreCase("text/html"))
				{

					if (rURL.indexOf("?") == -1)
						response.sendRedirect(rURL + "?");
					else
						response.sendRedirect(rURL + "&");

					return false;
				}

		}

		String cmd = null;

		cmd = request.getParameter("cmd");
		// An explicit login whose path has no content type gets the start page file, and the
		// caller stops.
		if ("login".equalsIgnoreCase(cmd))
		{
			String contentID = psHttpUtil.getContentType(request.getPathInfo());

			if (contentID == null)
			{
				psHttpUtil.readFile(sessionProp, request, response, tempstartPage);
				return false;
			}
		}

		return true;

    } //onLogin

    private void clearSession(PSAuthenticator authenticator,
        	                  PSHttpServletRequest request,
            	              HttpServletResponse response)
                throws ServletException, IOException
    {
    	HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);
    	String logoutPage = PSHttpUtil.getFieldValue(sessionProp, "logout_page");

        if (session != null && !session.isNew())
        {
            JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

            if (jbEntry != null)
            {
                jbEntry.disconnect();
                sessionProp.remove("JBridge");
            }
            session.removeValue(sessionID); //empty our property cache hashtable
        }
        else
        {
            response.sendRedirect(psHome + "/" + logoutPage);

            return;
        }
    }

    /**
     * Requires an existing JBridge entry, otherwise the expire page is shown. A new or logged-out
     * session must pass onLogin under the session lock before the expiry check; the start page is
     * shown last.
     */
    private void onStart(PSAuthenticator authenticator,
                         PSHttpServletRequest request,
                         HttpServletResponse response,
                         String reqQS,
                         String AutoSeq)
                            throws ServletException, IOException
    {
    	HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);
    	String expirePage = PSHttpUtil.getFieldValue(sessionProp, "expire_page");
    	String startPage = PSHttpUtil.getFieldValue(sessionProp, "start_page");


		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

        if (jbEntry == null)
        {
	        psHttpUtil.readFile(sessionProp, request, response, expirePage);
            return;
        }

        synchronized(session.getId().intern())
        {
            if (session.isNew() || !loggedIn(authenticator, request))
            {
                // Language settings are cleared before login so they are chosen again for the new
                // sign-on.
                sessionProp.put("lan", "");
                sessionProp.put("lanDir", "");

                if (!onLogin(authenticator, request, response, reqQS, AutoSeq, true, false) )
                    return;
            }
        }

        //SESSION EXPIRED
        if (authenticator.isSessionExpired(sessionProp, session))
        {
            authenticator.onExpire(request, response);
            return;
        }


		psHttpUtil.readFile(sessionProp, request, response, startPage);
    }

    /**
     * Same gate as onStart: JBridge must exist and the session must be logged in; then the
     * auth-expire cookie is set and the user profile page is read out.
     */
    private void onUserProfile(PSAuthenticator authenticator,
							              PSHttpServletRequest request,
					                    HttpServletResponse response,
										String reqQS,
										String AutoSeq)
                  throws ServletException, IOException
    {
    	HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);
    	String expirePage = PSHttpUtil.getFieldValue(sessionProp, "expire_page");
    	String userProfilePage = PSHttpUtil.getFieldValue(sessionProp, "userprofile_page");

		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

        if (jbEntry == null)
        {
	        psHttpUtil.readFile(sessionProp, request, response, expirePage);
            return;
        }

        synchronized(session.getId().intern())
        {
            if (session.isNew() || !loggedIn(authenticator, request))
            {
                sessionProp.put("lan", "");
                sessionProp.put("lanDir", "");

                if (!onLogin(authenticator, request, response, reqQS, AutoSeq, true, false) )
                    return;
            }
        }
		authenticator.SetAuthExpireCookie(request, response, false);
		psHttpUtil.readFile(sessionProp, request, response, userProfilePage);
    }

	/**
	 * Writes a cached page and returns true, or returns false so the caller generates the page
	 * itself. A stale entry is invalidated first, and a missing Content or byte array also gives
	 * false.
	 */
	private boolean sendPageFromCache(String CacheKey, PSHttpServletRequest request,
							HttpServletResponse response, Cache cache, int iScope,
							CacheInfo cachesrvc)
					throws IOException
	{
		byte[] bytes = null;
		Content content = null;
		String contentType = null;


		if (cache.isStale())
		{
			CacheManager.invalidate(CacheKey, iScope, cachesrvc,
							CacheManager.getNKey());
			return false;
		}

	    content = (Content) cache.getObject();

		if (content == null)
		    return false;

		bytes = content.bytes;

		if (bytes == null)
			return false;

		contentType = content.contentType;

		if (contentType == null)
		{
			// Cached content without a type is sent as UTF-8 HTML.
			contentType = "text/html; CHARSET=UTF-8";
		}
		response.setContentType(contentType);

		String contentEncoding = content.encoding;

		if (contentEncoding != null)
		{
			// The stored bytes are sent as they were cached, so their original Content-Encoding is
			// restored with them.
			response.setHeader("Content-Encoding", contentEncoding);
		}
		response.setContentLength(bytes.length);
		response.getOutputStream().write(bytes);
		return true;
	}

    /**
     * A null query string tells onActionGen that this is an ordinary servlet request using the
     * request's own query.
     */
    private PIAResult onAction(PSAuthenticator authenticator,
                          PSHttpServletRequest request,
                          HttpServletResponse response,
                          boolean bFileAttach,
			  					  String fileReturnCode,
			  					  String attachConfigFile,
			  					  FileAttach fileAttach)
                           throws Exception, ServletException, IOException
    {
        PIAResult piaResult = onActionGen(authenticator, request, response, null, bFileAttach,
			  					  fileReturnCode, attachConfigFile, fileAttach);
        return piaResult;
    }

    /**
        Runs the request for the given URL directly, outside of service()
    */
    public PIAResult onActionDirect(PSAuthenticator authenticator,
                          PSHttpServletRequest request,
                          HttpServletResponse response,
                          String reqQueryString,
                          boolean usePIAPostParams)
                           throws Exception, ServletException, IOException
    {
    	boolean runningInPortal = false;
    	if (authenticator != null)
    		runningInPortal = true;

    	// Works on a new wrapper around the given request, since its query, path, URI and method
    	// are all set below.
    	request = new PSHttpServletRequest(request);

        HttpSession session = request.getSession(false);

        if (session == null)
            return null;

        synchronized(session.getId().intern())
        {
            int offset;
            offset = reqQueryString.indexOf("?");
            String QS = reqQueryString.substring(offset + 1,reqQueryString.length());
            request.setQueryString(QS);
             //Will re-use programmatically posted values
            if (!usePIAPostParams)
                request.clearPostParams();

             offset = reqQueryString.indexOf("iclientservlet");
        	 String localURI = "";
             if ((offset != -1) && (offset < (reqQueryString.indexOf("?"))))
             {
                 localURI = reqQueryString.substring(offset + 14, reqQueryString.indexOf("?"));
             }
             else
             {
                 offset = reqQueryString.indexOf("/psc/");
              
                 if ((offset != -1) && (offset < (reqQueryString.indexOf("?"))))
                 	localURI = reqQueryString.substring(offset + 4, reqQueryString.indexOf("?"));
             }
             
             if(localURI.length() != 0)
             {
             	int lurl = localURI.indexOf("/");
             	localURI = localURI.substring(lurl,localURI.length());
             	request.setPathInfo(localURI);
           	 
             }
             
        	offset = 0; 
        	
        	// Position of the third '/' in the URL
        	for (int i = 0; i < 3; i++)
			{                  
           		if(offset >=0)
           		offset = reqQueryString.indexOf("/",offset+1);
			}

        	localURI = reqQueryString.substring(offset,reqQueryString.indexOf("?"));
        	request.setRequestURI(localURI);

            Properties sessionProp = null;

            String sessionID = null;
            // Without an authenticator the session properties are found or created as in service,
            // configured, and marked as running in a portal.
            if (authenticator==null)
            {
                sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
                sessionProp = (Properties) session.getValue(sessionID);
				if(sessionProp == null)
				{
					if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") != null &&
						!PSHttpUtil.getFieldValue(sessionProp, "serverInfo").toLowerCase().startsWith("apachejserv"))
                        sessionProp = new PSSessionProp();
					else
						sessionProp = new Properties();
					session.putValue(sessionID, sessionProp);
				}
				authenticator = new PSAuthenticator(true, sessionID);

				authenticator.setClientDN(request, sessionProp);

                // set PSHome to session prop
				if (sessionProp.getProperty("psHome") == null)
            	   authenticator.setPSHome(sessionProp, request);

				// If authenticator is not yet configured, tries to configured it now
				if (!authenticator.isConfigured(sessionProp, request))
					authenticator.setSessionConfig(request, response);

				((Hashtable) sessionProp).put("RunningInPortal", new Boolean(true));
            }
            else
            {
                // With an authenticator its own properties object is used and marked logged in.
                sessionID = authenticator.getSessionPropName();
				sessionProp = (Properties) session.getValue(sessionID);
				((Hashtable) sessionProp).put("iclientloggedin", "true");
            }

			String cmd1 = request.getParameter("cmd");

			// A logout URL cleans up the session and returns the logout page bytes as the result
			// instead of calling the app server.
			if((cmd1 != null) && LOGOUT.equalsIgnoreCase(cmd1))
			{
				authenticator.CleanUp(request, response, "");
				String logoutrURL = PSHttpUtil.getFieldValue(sessionProp, "logout_page");
    	        byte[] result = psHttpUtil.readFileRetBin(sessionProp, request, logoutrURL);
				CPSHttpResponse cpsResponse = new CPSHttpResponse(response);
				PIAResult pia = new PIAResult(request, cpsResponse);
				pia.setHTMLResponseBin(result);
				return pia;
			}
			else
			{
				// When the previous direct call produced a redirect, this one is forced to GET
				// with the same query.
				String rURLFlag = sessionProp.getProperty("bRedirected");

				if(rURLFlag != null && rURLFlag.equalsIgnoreCase("true"))
				{
					request.setMethod("GET");
					request.setQueryString(QS);
				}

				try
				{
	           		// A non-null query string puts onActionGen in direct mode; path info is
	           		// cleared afterwards.
	           		PIAResult piaResult = onActionGen(authenticator, request, response, QS, false, null, null, null);
					request.setPathInfo(null);
					if (piaResult == null)
						return null;

					// The Location header carries the redirect target, or an empty value, and
					// bRedirected records which case happened for the next call.
					String redirURL = piaResult.getRedirectURL();
					if(redirURL != null)
					{
						sessionProp.put("bRedirected", "true");
	                    piaResult.getResponse().setHeader("Location", piaResult.getRedirectURL());
					}
					else
					{
						sessionProp.put("bRedirected", "false");
	                    piaResult.getResponse().setHeader("Location", "");
					}

	               	return piaResult;
				}
	            catch (JoltException jex){
	            		   String webServerLibCon = "Web Server last connected " + request.getServerName() +
	                                             ":" + request.getServerPort() + "<br>";
	                    webServerLibCon += NetUtils.authorizedTimeOutMsg;
	                    NetUtils.authorizedTimeOutMsg = null;

	                    sessionProp.put("crashServerInfo", webServerLibCon);

	                    PIAResult piaResult = new PIAResult(request, new CPSHttpResponse(response));
	                    if(runningInPortal)
	                    	authenticator.handleException(request, response);
	                    else{
	                    	byte[] bytes = authenticator.handleExceptionBin(request, response);
	                    	piaResult.setHTMLResponseBin(bytes);
	                    }
	                    return piaResult;
	            }
				catch(SocketException e)
	            {
	            	PIAResult piaResult = new PIAResult(request, new CPSHttpResponse(response));
					return piaResult;
	        	}
	            catch (Exception e){
	            		   String webServerLibCon = "Web Server last connected " + request.getServerName() +
	                                             ":" + request.getServerPort() + "<br>";
	                    webServerLibCon += e.toString();


	                    PIAResult piaResult = new PIAResult(request, new CPSHttpResponse(response));
	                    if(runningInPortal)
	                    	authenticator.handleException(request, response);
	                    else{
	                    	byte[] bytes = authenticator.handleExceptionBin(request, response);
	                    	piaResult.setHTMLResponseBin(bytes);
	                    }
	                    return piaResult;
	            }
			}
        }
    }

    /**
     * Core action path: reads the display and path settings, ensures login and a JBridge entry,
     * builds the request info, then either answers a resubmit from saved state or calls
     * processRequest. It also handles password expiry and user switching. Null means a response
     * has already been written or must not be.
     */
    private PIAResult onActionGen(PSAuthenticator authenticator,
                          PSHttpServletRequest request,
                          HttpServletResponse response,
                          String reqQueryString,
                          boolean bFileAttach,
			  					  String fileReturnCode,
			  					  String attachConfigFile,
			  					  FileAttach fileAttach)
                          throws Exception, ServletException, IOException
    {
		PIAResult piaResult = null;

		CPSHttpRequest cpsRequest = null;

		CPSHttpRequestFilter cpsRequestFilter = null;

		CPSHttpResponse cpsResponse = new CPSHttpResponse(response);

        HttpSession session = request.getSession(false);

    	//Looks up user property cache for session
    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
    	Properties sessionProp = (Properties) session.getValue(sessionID);

		String cmd1 = request.getParameter("ICElementNum");

		boolean isPortal = false;

		// Portal detection here uses the header or the extra header; in portal mode relative URLs
		// are always turned off.
		if ((request.getHeader("PortalRegistryName")!=null) || (request.getExtraHeader("PortalRegistryName")!= null))
			 isPortal = true;


        //to retrieve request parameters
		if (reqQueryString == null)
		{
			reqQueryString = request.getQueryString();
			sessionProp.put("PIADirect", "");
		}
		else
		{
			sessionProp.put("RunningInPortal", new Boolean(true));
			sessionProp.put("PIADirect", "true");
			cpsResponse.setPIADirect(true);
		}

        String psHome = PSHttpUtil.getFieldValue(sessionProp, "psHome");

		String psCtxPath = PSHttpUtil.getFieldValue(sessionProp, "psCtxPath");


		String serverName = request.getServerName();

		PSHttpUtil.getServletFullLoc(request, sessionProp);

        String helpURL = PSHttpUtil.getFieldValue(sessionProp, "helpURL");

        String noExitHelp = PSHttpUtil.getFieldValue(sessionProp, "noExitHelp");

        String enableNewWindow = PSHttpUtil.getFieldValue(sessionProp, "enableNewWindow");

        String sslRequired = PSHttpUtil.getFieldValue(sessionProp, "SSLRequired");

		String byPassSignOn = PSHttpUtil.getFieldValue(sessionProp, "byPassSignOn");

        String basePhysicalPath = PSHttpUtil.getBasePhysicalPath(request, psHome);

        String imagefilesys = PSHttpUtil.getFieldValue(sessionProp, "imagefilesys");

		String baseFullPath = PSHttpUtil.getFieldValue(sessionProp, "baseFullPath");

        String imageURL = PSHttpUtil.getFieldValue(sessionProp, "imageURL");                        

        String cssfilesys = PSHttpUtil.getFieldValue(sessionProp, "cssfilesys");

        String cssURL = PSHttpUtil.getFieldValue(sessionProp, "cssURL");

		String jsfilesys = PSHttpUtil.getFieldValue(sessionProp, "jsfilesys");

        String jsURL = PSHttpUtil.getFieldValue(sessionProp, "jsURL");
        
        String chartfilesys = PSHttpUtil.getFieldValue(sessionProp, "chartfilesys");

		String chartURL = PSHttpUtil.getFieldValue(sessionProp, "chartURL");

		String maxSavedState = PSHttpUtil.getFieldValue(sessionProp, "maxSavedState");

		// Values read with getFieldValue2 are parsed as integers further down.
		String sessionTimeout = PSHttpUtil.getFieldValue2(sessionProp, "sessionTimeout");

		String warningTimeout = PSHttpUtil.getFieldValue2(sessionProp, "warningTimeout");

        String displayTime = PSHttpUtil.getFieldValue2(sessionProp, "saveConfirmDisplayTime");

		String statusTimeout = PSHttpUtil.getFieldValue2(sessionProp, "statusBlockTimeout");

        String expirePageContentName = PSHttpUtil.getFieldValueByType(sessionProp, "expirePage_ContentName");

        String startPageScript = PSHttpUtil.getFieldValue(sessionProp, "startPageScript");

        String timeoutWarningScript = PSHttpUtil.getFieldValue(sessionProp, "timeoutWarningScript");

		String options = PSHttpUtil.getFieldValue2(sessionProp, "options");

		PSHttpUtil.getFieldValue(sessionProp, "compressResponse");

		String disableSingleSignon = PSHttpUtil.getFieldValue(sessionProp, "disableSingleSignon");

		PSHttpUtil.getFieldValue(sessionProp, "enableBrowserCache");

        String enableNoVersion = PSHttpUtil.getFieldValue(sessionProp, "enableNoVersion");

        String relativeURL = PSHttpUtil.getFieldValue(sessionProp, "relativeURL");

		if (isPortal)
            relativeURL = "false";

		String urlServlet = getURLLoc(request,sessionProp);

		JBEntry jbEntry = null;

        // Login runs under the session lock, and runs again when the session is logged in but has
        // no JBridge entry, since onLogin is what creates it.
        synchronized(session.getId().intern())
        {
            //If session is new or not logged in
            if (session.isNew() || !loggedIn(authenticator, request))
            {
                sessionProp.put("lan", "");
                sessionProp.put("lanDir", "");

                if (!onLogin(authenticator, request, response, reqQueryString, cmd1, true, false))
				{
					piaResult = null;
                    return piaResult;
				}
            }

			jbEntry = (JBEntry)sessionProp.get("JBridge");

			if (jbEntry == null)
			{
				if (!onLogin(authenticator, request, response, reqQueryString, cmd1, true, false) )
				{
					piaResult = null;
					return piaResult;
				}
				jbEntry = (JBEntry)sessionProp.get("JBridge");
			}

        } //synch


        // A session the authenticator rejects gets no result.
        if (!authenticator.verifySession(request, response, jbEntry.getSession()))
            return null;

		authenticator.SetAuthExpireCookie(request, response, false);
		String pwdExpirePageURL = PSHttpUtil.getFieldValue(sessionProp, "passwordexpired_page");

		// Outside a portal, an expired password allows only content ids containing CHANGE_PASSWORD
		// or the menu-header iScript; everything else gets the expired page with no-cache headers.
		if (sessionProp.getProperty("pwdExpired").equalsIgnoreCase("true") && !authenticator.runningInPortal(request))
		{
			String contentID = psHttpUtil.getContentID(request.getPathInfo());
			if (contentID == null)
				contentID = "";

			//if we are here in WEBLIB_MENU for just getting a Menu header or not
			//from change password page then we goto expired page.
			//Otherwise we need to check if this page is for
			//change password page generation.
			if ((contentID.indexOf("CHANGE_PASSWORD") == -1) && (!contentID.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")))
			{
				PSAuthenticator.setExpiration(sessionProp, response);
				PSAuthenticator.setExpirationNoCache(sessionProp, response);
				psHttpUtil.readFile(sessionProp, request, response, pwdExpirePageURL);
				piaResult = null;
				return piaResult;
			}
		}


        if (cmd1 == null)
            cmd1 = "0";


        String psHome1 = null;

        // psHome1 comes from the psHome parameter, read from the multipart data for attachments;
        // when it or the session psHome is missing and path info exists, it is derived from the
        // current path.
        if ((bFileAttach ? fileAttach.getParameter("psHome") != null : request.getParameter("psHome") != null))
            psHome1 = bFileAttach ? fileAttach.getParameter("psHome") : request.getParameter("psHome");

        if ((psHome == null || psHome1 == null) && request.getPathInfo() != null)
        {
            psHome1 = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(request));
        }

		// Attachment calls use a filter carrying the return code and attachment directory; other
		// calls use a plain request wrapper. Both carry the server name and port.
		if (bFileAttach)
		{
			cpsRequestFilter = new CPSHttpRequestFilter(request,fileAttach, m_bJRUN, customHeaders);
			cpsRequestFilter.setReturnCode(fileReturnCode);
			cpsRequestFilter.setAttachDir(attachConfigFile);
			cpsRequestFilter.setWebServerName(serverName);
			cpsRequestFilter.setServerPort(String.valueOf(request.getServerPort()));
		}
		else
		{
			cpsRequest = new CPSHttpRequest(request, m_bJRUN, customHeaders);
			cpsRequest.setWebServerName(serverName);
			cpsRequest.setServerPort(String.valueOf(request.getServerPort()));
		}

        jbEntry.setHelpUrl(helpURL);

        // These settings are "true" or anything else, compared ignoring case.
        jbEntry.setNoExitHelp(noExitHelp.equalsIgnoreCase("true") ? true : false);

        jbEntry.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true") ? true : false);

        jbEntry.setSSLRequired(sslRequired.equalsIgnoreCase("true") ? true : false);

		jbEntry.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true") ? true : false);

		String contentURL = "";
		String chartURL1 =  "";

		// URL bases: relative mode uses psCtxPath + "/cs" + psHome1, for example "/app" and "/s"
		// give "/app/cs/s"; otherwise baseFullPath replaces psCtxPath. File-system paths come from
		// basePhysicalPath plus each filesys setting.
		if (relativeURL.equalsIgnoreCase("true"))
		{
			contentURL = "/cs";
			contentURL = psCtxPath+ contentURL + psHome1;
			chartURL1 = contentURL;

		}
		else
		{
			contentURL = baseFullPath;
			contentURL = contentURL + "/cs" + psHome1;
			chartURL1 = contentURL;
		}

		jbEntry.setContentDir(basePhysicalPath + imagefilesys,
						      chartURL1 + imageURL,
						      basePhysicalPath + cssfilesys,
						      contentURL + cssURL,
                              basePhysicalPath + jsfilesys,
						      contentURL + jsURL,
                              basePhysicalPath + chartfilesys,
						      chartURL1 + chartURL,
						      enableNoVersion.equalsIgnoreCase("true") ? true : false,
						      relativeURL.equalsIgnoreCase("true") ? true : false);

		jbEntry.setMaxStateSaved(maxSavedState);

		// Each timeout is parsed with Integer.valueOf; a non-numeric setting throws, which service
		// answers with the error page.
		jbEntry.setSessionTimeout(Integer.valueOf(sessionTimeout),
                                  Integer.valueOf(warningTimeout),
						          Integer.valueOf(displayTime),
                                  Integer.valueOf(statusTimeout));

        jbEntry.setContentNames(expirePageContentName,
                                  startPageScript, timeoutWarningScript);

        ICRequestInfo icRequestObj = jbEntry.SetRequestInfo(bFileAttach ? cpsRequestFilter : cpsRequest,
										   			cpsResponse, urlServlet,
										   			sessionProp.getProperty("browserType"),
										   			sessionProp.getProperty("browserVersion"),
										   			sessionProp.getProperty("browserPlatform"),
										   			psHttpUtil.getBrowserCompression(request,sessionProp),
													Integer.valueOf(options),
													PSAuthenticator.getAuthTokenDomain(sessionProp),
													authenticator.runningInPortal(request),
													sessionProp.getProperty("USERID"),
													request.getHeader("accept-language"));
													

		// A "_newwin" path is not sent to the app server; the result just redirects to a
		// new-window URL built from the next element number.
		if (request.getPathInfo().indexOf("_newwin") != -1)
        {
        	piaResult = new PIAResult(request, icRequestObj.getResponseObj());
			String newWinURL = PSHttpUtil.getNewWinUrlLoc(jbEntry.getNextElementNum(), sessionProp, request);
			piaResult.setRedirectURL(newWinURL);
            return piaResult;
        }

       	// A non-null result here is a resubmitted page taken from saved state, so processRequest
       	// is skipped.
       	piaResult = CheckResubmit(request,
                                         sessionProp,
                                         icRequestObj,
                                         jbEntry);

		JBResult resultObj;

		ICService icService = null;

        if (piaResult == null)
        {
			piaResult = new PIAResult(request, icRequestObj.getResponseObj());
			resultObj = new JBResult();

			icService = jbEntry.processRequest(icRequestObj, resultObj, request.isPerfTestPage());
		    
			// The app server's C1 and C2 timer strings are kept for doOutput to stamp into the
			// perf test page.
			if (request.isPerfTestPage())
			{
				request.set_StrC1Timer(icService.getPtp_C1TimerStr());
				request.set_StrC2Timer(icService.getPtp_C2TimerStr());
			}			
			
			// Default expiration headers are set only when the page did not set its own caching
			// header.
			if (!icService.isCachingHeaderSet())
                PSAuthenticator.setExpiration(sessionProp, response);

            if (!icService.isPortalRelativeURLSet())
            	cpsResponse.setHeader("UsesPortalRelativeURL","true");

			// Refreshes Home Page of running in Portal for the clearStateOnSubmit
			if (icService.isClearState() && authenticator.runningInPortal(request))
				refreshHomePage(request, response, sessionProp);


			// A non-empty redirect URL wins over the page body.
			if(icService.getRedirectURL().length() > 0)
			{
				piaResult.setRedirectURL(icService.getRedirectURL());
			}
			else
			{
				// we don't know the encoding, thus we cannot always trust
				// the charsetname offered by the content-type header.
				byte[] bytes = icService.getHTMLResponseBin();
				piaResult.setHTMLResponseBin(bytes);
			}
        }

		String AutoSeq = "0";
		if(request.getParameter("ICElementNum") != null)
			 AutoSeq = request.getParameter("ICElementNum");

        String queryStr = request.getQueryString();
        // The query of every non-login request is saved as the latest QueryString.
        if(queryStr != null && queryStr.indexOf("cmd=login") == -1)
            sessionProp.put("QueryString", queryStr);

        String contentid = psHttpUtil.getContentID(request.getPathInfo());
		if (contentid == null)
			contentid = "";
        if(contentid != null)
        {
		    // Pages whose content id contains the chgPwdOnExpire value update pwdExpired from the
		    // JBEntry, which is how a user leaves the expired-password gate above.
		    if(contentid.indexOf(PSHttpUtil.getFieldValue(sessionProp, "chgPwdOnExpire")) != -1)
		    {
				if (jbEntry.isPwdExpired())
					sessionProp.put("pwdExpired", "true");
				else
					sessionProp.put("pwdExpired", "false");

            }
        }

		sessionProp.getProperty("USERID");

		try{
			if (jbEntry.getSession().UserSwitched())
			{
				sessionProp.put("USERID", jbEntry.getSession().getOprId());
				if (!disableSingleSignon.equalsIgnoreCase("true"))
				{
					Cookie[] cks = request.getCookies();
					String redirUrl = "";
					if (cks != null)
					{
						for (int i=0; i< cks.length; i++)
						{
							if (cks[i].getName().equalsIgnoreCase(m_ExpirePageCookieName))
							{
								redirUrl = cks[i].getValue();
								break;
							}
						}
					}


					String aToken = PSAuthenticator.getAuthTokenFromRequest(icRequestObj);
					jbEntry.getSession().getLoginInfo().setAuthToken(aToken);
					redirUrl += "?cmd=switchuser&";
					redirUrl += jbEntry.getSession().getSwitchInfo();

					refreshHomePage(request, response, sessionProp);

					jbEntry.getSession().SetSwitchUser(false);

					String rdURL = null;
					String contentTypeQ = null;

                    if (icService != null){
                        rdURL = icService.getRedirectURL();
                        contentTypeQ = icService.getContentType();
                    }
					// If the page redirects or is not HTML, the switch URL gets an ruri parameter
					// (the escaped redirect, or this servlet's path plus path info) and the
					// browser is sent there; null tells service and doOutput to write nothing
					// more.
					if ((rdURL != null && !"".equals(rdURL)) || contentTypeQ == null ||
						contentTypeQ.toLowerCase().indexOf("text/html") == -1)
					{
						redirUrl +=  "&ruri=";
						if (rdURL != null && !"".equals(rdURL))
						{
							// escape the url, URL
							Escaper m_escaper = new Escaper( Escaper.URL);
							redirUrl += m_escaper.escape(rdURL);
						}
						else
						{
							redirUrl += request.getURIServerPath("psc");
							redirUrl += request.getPathInfo();
						}
						response.sendRedirect(redirUrl);
						return null;
					}
					// For HTML pages the switch URL is loaded by a hidden image placed before the
					// closing body tag, so the page still shows; if no body tag is found the page
					// is left unchanged.
					byte[] bytes = icService.getHTMLResponseBin();
					String s = refreshByHiddenImage(redirUrl, true,
													"</body>",
												    new String(bytes));
					if (s != null)
					{
						bytes = s.getBytes();
						piaResult.setHTMLResponseBin(bytes);
					}
				}
			}
        } catch (NullPointerException npe)
        {
		}
		return piaResult;

     }


    /**
         If the tag is not found, returns null.
    */
    private String refreshByHiddenImage(String redirUrl, boolean before,
                                        String tag, String result)
    {
        // The tag is searched case-sensitively first, then ignoring case. For "<BODY>x</BODY>" and
        // "</body>" the second search finds it; head and tail come from the original string, so
        // "</BODY>" keeps its case, with the image placed before or after it.
        if (redirUrl == null || tag == null || result == null)
            return null;

        int idx = result.indexOf(tag);
        if (idx == -1)
            idx = result.toLowerCase().indexOf(tag.toLowerCase());

        if (idx == -1)
            return null;

        String head = result.substring(0, idx);
        String tail = result.substring(idx + tag.length());

        StringBuffer sb = getHiddenImage(redirUrl);

        if (before)
            return (head + sb + tag + tail);
        else
            return (head + tag + sb + tail);
    }

    private StringBuffer getHiddenImage(String redirUrl)
    {
        // A null URL gives an image with an empty src; the zero height and width keep it
        // invisible.
        if (redirUrl == null)
            redirUrl = "";

        StringBuffer sb = new StringBuffer();

        sb.append("<img src=\"");
        sb.append(redirUrl);
        sb.append("\" ");
        sb.append("height=\"0\" ");
        sb.append("width=\"0\" ");
        sb.append("/>");

        return sb;
    }

    private String getJavaScriptRedirectHTML(String redirUrl, String body)
    {
        StringBuffer sb = new StringBuffer();

        sb.append("<HTML>");
        sb.append("<BODY>" + "\n");

        sb.append(body + "\n");

        sb.append("<script language=\"Javascript\">" + "\n");
        sb.append("document.location.replace('");
        sb.append(redirUrl);
        sb.append("');\n");
        sb.append("</script>" + "\n");

        sb.append("</BODY>");
        sb.append("</HTML>");

        return sb.toString();
    }

    private void sendJavaScriptRedirect(String redirUrl, HttpServletResponse response, String bodyHtml)
            throws ServletException
    {
        if (bodyHtml == null)
            bodyHtml = "";

        if (redirUrl == null || response == null)
            return;

        String html = getJavaScriptRedirectHTML(redirUrl, bodyHtml);
        byte[] resultBytes = html.getBytes();

        if (response.isCommitted())
            return;

        try
        {
            response.setContentLength(resultBytes.length);
            response.getOutputStream().write(resultBytes);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Multipart upload handler: the same JBridge and login gate as onStart, then FileAttach parses
     * the body and the file is either uploaded through the JBEntry, with onAction told the result,
     * or discarded, with onAction told of the cancel.
     */
    private void onAttach(PSAuthenticator authenticator,
									   PSHttpServletRequest request,
									   HttpServletResponse response,
									   String reqQS,
									   String AutoSeq)
							throws Exception, ServletException, IOException
	{
    	HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);
    	JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

        if (jbEntry == null)
        {
	        psHttpUtil.readFile(sessionProp, request, response, PSHttpUtil.getFieldValue(sessionProp, "expire_page"));
            return;
        }

        synchronized(session.getId().intern())
        {
            if (session.isNew() || !loggedIn(authenticator, request))
            {
                sessionProp.put("lan", "");
                sessionProp.put("lanDir", "");

                if (!onLogin(authenticator, request, response, reqQS, AutoSeq, true, false) )
                    return;
            }
        }
	    authenticator.SetAuthExpireCookie(request, response, false);

		FileAttach fileAttach = null ;

		if (request == null)
			return;
		String tmpDirName = request.getPathTranslated();
		// A trailing separator is removed so getPSHomePrefix sees a path without it.
		if (tmpDirName.endsWith(File.separator))
		{
			int endDirIdx = tmpDirName.lastIndexOf(File.separator);
			tmpDirName = tmpDirName.substring(0, endDirIdx);
		}

		String initPsHome = PSHttpUtil.getPSHomePrefix(tmpDirName);
		initPsHome += "\\psft";
		// A DirRemover is constructed on the PS home prefix with "\psft" appended.
		new DirRemover(initPsHome);


        String serverName = request.getServerName();

        PSHttpUtil.getFieldValue(sessionProp, "expire_page");

		String options = PSHttpUtil.getFieldValue2(sessionProp, "options");

		fileAttach = new FileAttach(request, session, sessionProp);
		// An oversized upload gets a 413 with text looked up as error "126", and nothing else
		// runs.
		if(fileAttach.bTooBig == true)
		{
			String msg = PSHttpUtil.getError(sessionProp, session, "126");
			response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, msg);
			return;
		}

        String ICAction;
        String cmd;

		ICAction = fileAttach.getParameter("ICAction");
		cmd = fileAttach.getParameter("cmd");
		Enumeration fileEnum = fileAttach.getFileNames();
		java.io.File file = fileAttach.getFileAttachment();
		String configFile = fileAttach.getSaveDirectory();

		boolean bOk = true;
		// The upload goes ahead only when every file field got a file-system name.
		while (fileEnum.hasMoreElements())
		{
			String parameter = (String) fileEnum.nextElement();
			String fileName = fileAttach.getFilesystemName(parameter);

			if (fileName == null)
				bOk = false;
		}

		String odnfilename = fileAttach.getFileorigName("#ICOrigFileName");
		String odnsystemfilename = fileAttach.getFilesystemName("#ICOrigFileName");

		// Upload runs only when the action is not #ICCancel and cmd is exactly "attach"; success
		// calls onAction with return code "0" and the JBEntry's attachment directory.
		if (ICAction.compareTo("#ICCancel") != 0 && 
			cmd.compareTo("attach") == 0 && bOk)
		{
			odnfilename = fileAttach.getFileorigName("#ICOrigFileName");
			int fileSize = fileAttach.getFilesize();

            CPSHttpRequestFilter cpsRequestFilter = new CPSHttpRequestFilter(request, fileAttach,
                    						m_bJRUN, customHeaders);
			if (sessionProp != null)
			{
				cpsRequestFilter.setWebServerName(serverName);
				cpsRequestFilter.setServerPort(String.valueOf(request.getServerPort()));
			}
            CPSHttpResponse cpsResp = new CPSHttpResponse(response);
			String urlLoc = getURLLoc(request, sessionProp);

			jbEntry.SetRequestInfo(cpsRequestFilter,
									   						cpsResp, urlLoc,
									   						sessionProp.getProperty("browserType"),
									   						sessionProp.getProperty("browserVersion"),
															sessionProp.getProperty("browserPlatform"),
									   						psHttpUtil.getBrowserCompression(request,sessionProp),
                                                            Integer.valueOf(options),
															PSAuthenticator.getAuthTokenDomain(sessionProp),
															authenticator.runningInPortal(request),
														    sessionProp.getProperty("USERID"),
														    request.getHeader("accept-language"));


			JBResult jbResult = jbEntry.fileUpload(file, fileSize, odnfilename, odnsystemfilename, configFile);
			if (jbResult.getSucceeded())
			{
				String sConfig = new String(jbEntry.getAttachDir());
				PIAResult piaResult = onAction(authenticator, request, response, true, "0", sConfig, fileAttach);
				doOutput(piaResult, authenticator, request, response);
			}
	        else
	        {
	            ErrorItem [] errItems;
	            String sErrMsg = "";
	            int iErrors, iErr;

	            errItems = jbResult.getErrorItems();
	            iErrors = errItems.length;
	            // Only the last error item's text is kept; codes "1", "3" and "4" map to messages
	            // "123", "124" and "119", and any other text is shown as is.
	            for (iErr = 0; iErr < iErrors; iErr++) {
	                sErrMsg = errItems[iErr].getText();
	            }
				if(sErrMsg.equals("1"))
					sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "123"));

				if(sErrMsg.equals("3"))
					sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "124"));

				if(sErrMsg.equals("4"))
					sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "119"));

				response.setContentType("text/html; charset=UTF-8");
				PrintWriter printWrite = null;
				printWrite = response.getWriter();
				printWrite.println("<HTML>");
				printWrite.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
				printWrite.println("<BODY>");
				printWrite.println(sErrMsg);
				printWrite.println("<BR>");
				printWrite.println("</BODY></HTML>");
	        }
		}
		else
		{
			// Cancel or a missing file: the temporary file is deleted and onAction gets return
			// code "2" with no directory.
			if(file != null && file.exists())
				file.delete();

			PIAResult piaResult = onAction(authenticator, request, response, true, "2", "", fileAttach);
			doOutput(piaResult, authenticator, request, response);
		}
		return;
	}

/**
 * Shows an uploaded attachment: after the same login gate, fileView copies the file under the
 * attachment directory and the browser is sent there by a meta refresh page. Errors are shown as a
 * simple HTML page.
 */
private void onViewAttach(PSAuthenticator authenticator,
									   PSHttpServletRequest request,
									   HttpServletResponse response,
									   String reqQS,
									   String AutoSeq)
							throws Exception, ServletException, IOException
	{

    	HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
    	Properties sessionProp = (Properties) session.getValue(sessionID);
    	JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");


        if (jbEntry == null)
        {
	        psHttpUtil.readFile(sessionProp, request, response, PSHttpUtil.getFieldValue(sessionProp, "expire_page"));
            return;
        }

        synchronized(session.getId().intern())
        {
            if (session.isNew() || !loggedIn(authenticator, request))
            {
                sessionProp.put("lan", "");
                sessionProp.put("lanDir", "");

                if (!onLogin(authenticator, request, response, reqQS, AutoSeq, true, false) )
                    return;
            }
        }
	   authenticator.SetAuthExpireCookie(request, response, false);

        String serverName = request.getServerName();

        PSHttpUtil.getFieldValue(sessionProp, "expire_page");

		String options = PSHttpUtil.getFieldValue2(sessionProp, "options");

		String baseFullPath = PSHttpUtil.getFieldValue(sessionProp, "baseFullPath");

        String sdirname, userfile, urlLine;
		PrintWriter printWrite = null;

		sdirname = request.getParameter("sdirname");
		// A request without sdirname gets error page "117" straight away.
		if( sdirname == null )
		{
			String sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "117"));
			response.setContentType("text/html; charset=UTF-8");
			printWrite = response.getWriter();
			printWrite.println("<HTML>");
			printWrite.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			printWrite.println("<BODY>");
			printWrite.println(sErrMsg);
			printWrite.println("<BR>");
			printWrite.println("</BODY></HTML>");
			return;
		}
		userfile = request.getParameter("userfile");

		CPSHttpRequest cpsReq = new CPSHttpRequest(request, m_bJRUN, customHeaders);

		if (sessionProp != null)
		{
			cpsReq.setWebServerName(serverName);
			cpsReq.setServerPort(String.valueOf(request.getServerPort()));
		}
		CPSHttpResponse cpsResp = new CPSHttpResponse(response);

		urlLoc = getURLLoc(request,sessionProp);

		ICRequestInfo icRequestObj = jbEntry.SetRequestInfo(cpsReq,
			                                    		   	cpsResp,
			                                    		   	urlLoc,
			                                    		   	sessionProp.getProperty("browserType"),
			                                    		   	sessionProp.getProperty("browserVersion"),
													 	   	sessionProp.getProperty("browserPlatform"),
			                                    		   	psHttpUtil.getBrowserCompression(request,sessionProp),
                                                            Integer.valueOf(options),
			                                    		   	PSAuthenticator.getAuthTokenDomain(sessionProp),
			                                    		   	authenticator.runningInPortal(request),
						                                    sessionProp.getProperty("USERID"),
						                                    request.getHeader("accept-language"));

		if (request.getPathInfo() != null)
			psHome = PSHttpUtil.getCurrpsHome(request);


		String configFile = request.getPathTranslated();
		if (configFile.endsWith(File.separator))
		{
			int endDirIdx = configFile.lastIndexOf(File.separator);
			configFile = configFile.substring(0, endDirIdx);
		}
		String PSpre = PSHttpUtil.getPSHomePrefix(configFile);
		JBResult jbResult = jbEntry.fileView(icRequestObj, sdirname, userfile, PSpre );
		// A null result counts as success here. The copied file must exist under PS home prefix +
		// attachment dir, otherwise an IOException with message "116" goes up to service, which
		// shows the error page.
		if (jbResult == null || jbResult.getSucceeded())
		{
			configFile = PSpre;//this is the phyhome directory
			configFile = configFile + jbEntry.getAttachDir();
			String fullPathName = configFile;
			userfile = jbEntry.getAttachFile();

			java.io.File chkfile = new File(configFile,userfile);
			if(!chkfile.exists())
			{

				String msg = new String(PSHttpUtil.getError(sessionProp, session, "116"));
				throw new IOException(msg);
			}

			urlLine = baseFullPath;
			String pshomedir = PSHttpUtil.getPSHomePrefix(psHome);
			urlLine += pshomedir;
			urlLine += jbEntry.getAttachDir();
			urlLine += "/" + userfile;

			urlLine.trim();
			// Backslashes become slashes so a Windows path fits in a URL.
			urlLine = urlLine.replace('\\', '/');
			int tempIndex = urlLine.indexOf(' ');

			// Encode spaces as %20
			if (tempIndex != -1)
			{
				int urlLength = urlLine.length();
				String newUrl = new String();
				int startIndex = 0;

				while (tempIndex != -1)
				{
					newUrl = newUrl + urlLine.substring(startIndex, tempIndex);
					newUrl = newUrl + "%20";
					startIndex = tempIndex + 1;
					if (startIndex < urlLength)
						tempIndex = urlLine.indexOf(' ', startIndex);
					else
						tempIndex = -1;
				}
				newUrl = newUrl + urlLine.substring(startIndex, urlLine.length());
				urlLine = newUrl;
			}

			//load the text msgs
	        textProp = psHttpUtil.loadTextProp(sessionProp, session);

			String sText = new String("140");
			if (textProp != null)
			{
				if (textProp.getProperty(sText) != null)
				{
					sText = new String(textProp.getProperty(sText));
				}
				else
				{
					sText = new String("");
				}
			}
			else
			{
				sText = new String("");
			}

			response.setContentType("text/html; charset=UTF-8");
			printWrite = response.getWriter();
			printWrite.println("<HTML>");
			// The meta refresh with delay 0 sends the browser to the file URL at once; the heading
			// text shows while it loads.
			printWrite.println("<META HTTP-EQUIV='REFRESH' ");
			printWrite.println("CONTENT='0;url=");
			printWrite.println(urlLine);
			printWrite.println("'");
			printWrite.println(">");
			printWrite.println("<HEAD></HEAD>");
			printWrite.println("<BODY>");
			printWrite.println("<H1>");
			printWrite.println(sText);
			printWrite.println("</H1>");
			printWrite.println("<BR></BODY></HTML>");

			// A FileRemover is created for the served file after the page is written.
			new FileRemover(fullPathName, userfile);
		}
        else
        {
            ErrorItem [] errItems;
            String sErrMsg = "";
            int iErrors, iErr;

            errItems = jbResult.getErrorItems();
            iErrors = errItems.length;
            for (iErr = 0; iErr < iErrors; iErr++) {
                sErrMsg = errItems[iErr].getText();
            }
            if(sErrMsg.equals("1"))
				sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "123"));

			if(sErrMsg.equals("3"))
				sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "124"));

			if(sErrMsg.equals("4"))
				sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "119"));

			//added to handle file view failure
			if(sErrMsg.equals("9"))
				sErrMsg = new String(PSHttpUtil.getError(sessionProp, session, "117"));

			response.setContentType("text/html; charset=UTF-8");
			printWrite = response.getWriter();
			printWrite.println("<HTML>");
			printWrite.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			printWrite.println("<BODY>");
			printWrite.println(sErrMsg);
			printWrite.println("<BR>");
			printWrite.println("</BODY></HTML>");
        }
	}



/**
 * Cuts the request URI just before the first occurrence of the portal name taken from path info:
 * "/psc/s/EMP/c/X.GBL" with portal "EMP" gives "/psc/s/". Without a portal name, or when it is not
 * found, the whole URI is returned.
 */
private String getURLLoc(PSHttpServletRequest request, Properties sessionProp)
{

	String urlLoc = request.getRequestURI();

	String webSite = request.getPathInfo();

	String portalName = psHttpUtil.getPortalName(webSite);

	if( portalName != null )
	{
		int indx = urlLoc.indexOf(portalName);
		if( indx != -1 )
			urlLoc = urlLoc.substring(0,indx);
	}

	return	urlLoc;

}


	private PIAResult CheckSaveResubmit(PSHttpServletRequest request,
										           Properties sessionProp,
                                                   ICRequestInfo icRequestObj,
										           JBEntry jbEntry)
	{
		PIAResult piaResult = new PIAResult(request, icRequestObj.getResponseObj());

		if (sessionProp == null)
        	return null;

		JBStatusBlock statusBlock = jbEntry.getRequestedStatusBlock(icRequestObj);

        if (statusBlock.getTarget().equalsIgnoreCase("empty"))
        {
            statusBlock.setSavedPageStateNum(-1, icRequestObj.getICType());
			return null;
        }

		int savedStateNum = statusBlock.getSavedPageStateNum(icRequestObj.getICType());

		JBStateBlob stateBlob = null;

		String savedStub = request.getParameter("ICElementNum");

		String queryStr = request.getQueryString();

        String userSubmit = null;

        userSubmit = request.getParameter("ICStateNum");

		if (userSubmit == null)
        {
			statusBlock.setSavedPageStateNum(-1, icRequestObj.getICType());
            return null;
        }

		stateBlob = statusBlock.getStateBlob(Integer.valueOf(userSubmit), icRequestObj.getICType());

        if (stateBlob != null)
        {
			statusBlock.setSavedPageStateNum(-1, icRequestObj.getICType());
            return null;
        }

		stateBlob = statusBlock.getCurrStateBlob(icRequestObj.getICType());

        if ((savedStateNum != -1 && (savedStateNum == Integer.valueOf(userSubmit).intValue())))
        {
            // Resubmit logic
            piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
            piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
            return piaResult;
        }

		return null;
	}

	/**
	 * Returns the current saved page when the request carries ICResubmit above zero, so a
	 * resubmission does not go back to the app server. A status block targeted "empty" or a
	 * missing ICStateNum resets the saved state number to -1 and returns null.
	 */
	private PIAResult CheckResubmit(PSHttpServletRequest request,
										           Properties sessionProp,
                                                   ICRequestInfo icRequestObj,
										           JBEntry jbEntry)
	{
		PIAResult piaResult = new PIAResult(request, icRequestObj.getResponseObj());

		if (sessionProp == null)
        	return null;

		JBStatusBlock statusBlock = jbEntry.getRequestedStatusBlock(icRequestObj);

        if (statusBlock.getTarget().equalsIgnoreCase("empty"))
        {
            statusBlock.setSavedPageStateNum(-1, icRequestObj.getICType());
			return null;
        }

		int savedStateNum = statusBlock.getSavedPageStateNum(icRequestObj.getICType());

		JBStateBlob stateBlob = null;

		String savedStub = request.getParameter("ICElementNum");

		String queryStr = request.getQueryString();

        String userSubmit = null;

        userSubmit = request.getParameter("ICStateNum");

		if (userSubmit == null)
        {
			statusBlock.setSavedPageStateNum(-1, icRequestObj.getICType());
            return null;
        }

		String resubmitQuery = request.getParameter("ICResubmit");

		int resubmitcount = 0;

		if(resubmitQuery != null)
			resubmitcount = Integer.valueOf(resubmitQuery).intValue();

        if ((resubmitQuery != null && resubmitcount > 0))
        {
			stateBlob = statusBlock.getCurrStateBlob(icRequestObj.getICType());
			piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
            piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());
            return piaResult;
        }

		return null;
	}

	private void refreshHomePage(PSHttpServletRequest request,
								 HttpServletResponse response,
								 Properties sessionProp)
	{
		// The refresh cookie is set for the portal URL with "?tab=refresh_all_tabs", then
		// resetRefreshCookie is called on the same Refresher.
		StringBuffer sb = new StringBuffer();
		getSimpleURLStart(sessionProp, request, sb);

		Refresher r = new Refresher(request, response, sessionProp, sb.toString());

    	r.setRefreshCookie("?tab=refresh_all_tabs",true);
		r.resetRefreshCookie();
	}

	private void getSimpleURLStart(Properties sessionProp, PSHttpServletRequest req, StringBuffer sb)
	{
		// Appends the portal and node names from path info, each followed by "/", to
		// servletFullLoc: with portal "EMP" and node "HR" the result ends "EMP/HR/".
		sb.append(PSHttpUtil.getFieldValue(sessionProp, "servletFullLoc"));
		PSPathUtil p = new PSPathUtil(req.getPathInfo());

		if (p.getPortal() != null)
		{
			sb.append(p.getPortal());
			sb.append("/");
		}

		if (p.getNode() != null)
		{
			sb.append(p.getNode());
			sb.append("/");
		}
	}

    /**
     * The session counts as logged in exactly when the iclientloggedin key is present, which
     * onLogin and the portal fallback in service set and a failed authentication removes.
     */
    private boolean loggedIn(PSAuthenticator authenticator, PSHttpServletRequest request)
    {
        boolean loggedIn = false;

        HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);

        if (session != null && sessionProp.getProperty("iclientloggedin") != null)
            loggedIn = true;

        return loggedIn;
    }

    private void subsituteTimestamp(byte[] resultBytes, int size, String htmlid, String timestamp)
    {
    	byte[] bstr = null, bstrid = null;
    	String strid = null;

    	// Overwrites bytes in place, so the timestamp must be exactly the length of the pattern,
    	// 23 characters for "yyyy-MM-dd-HH.mm.ss.SSS"; other lengths, or null, leave the page
    	// unchanged.
    	if (timestamp == null || size != timestamp.length())
    		return;

    	try{
	    	bstr = htmlid.getBytes("UTF-8");
	    	strid = new String("value=\"");
	    	bstrid = strid.getBytes("UTF-8");
			// Finds the element id, then the next value=" after it; a field whose value is empty,
			// where the next byte is the closing quote, is left alone, and a match at index 0 is
			// ignored because the test is i > 0.
			int i = byteIndexOf(resultBytes, bstr, 0);
			if(i > 0){
				i = byteIndexOf(resultBytes, bstrid, i);
				if(i > 0){
					strid = "\"";
					bstr = strid.getBytes("UTF-8");
					if(resultBytes[i + bstrid.length] != bstr[0]){
		    			bstr = timestamp.getBytes("UTF-8");
		    			for(int j = 0; j < bstr.length; j++)
								resultBytes[i + j + bstrid.length] = bstr[j];
					}
				}
			}

    	}
    	catch(UnsupportedEncodingException e)
    	{
    		System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
    	}
     }

	 /**
	  * Plain byte search: returns the first index at or after start where every byte of
	  * maybeSubset matches, or -1.
	  */
	 private int byteIndexOf(byte[] value, byte[] maybeSubset, int start) {
        for (int i = start; i < value.length; i++) {
            if (value[i] == maybeSubset[0]) {
                if (matchRest(i, value, maybeSubset)) {
                    return i;

                }
            }
        }
        return -1;
    }

    private boolean matchRest(int start, byte[] value, byte[] maybeSubset) {
        for (int i = 1; i < maybeSubset.length; i++) {
            if (value[start + i] != maybeSubset[i]) {
                return false;
            }
        }
        return true;
    }


	/**
	 * True only when a cached page was found and written. A scope of -1 means the key is not
	 * cacheable; user roles come from the login info, or null if any part is missing. Exceptions
	 * are printed and treated as a cache miss.
	 */
	private boolean isPageInCache(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response)
	{
		boolean ret = false;
		String pathInfo = request.getPathInfo();

		PSPathUtil p = new PSPathUtil(pathInfo);


		HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);


        String CacheKey = CacheManager.getCacheKey(request);

		JBEntry jbEntry = (JBEntry)sessionProp.get("JBridge");

		Hashtable roles = null;

		try{ roles = jbEntry.getSession().getLoginInfo().getUserRoles();}catch(NullPointerException e){}

		CacheInfoImpl cachesrvc = new CacheInfoImpl(psHttpUtil.getPortalName(pathInfo), p.getPSHome(),
			              sessionProp, request.getHeader("accept-language"),
			              sessionProp.getProperty("USERID"), roles);

		try
		{
	        Cache cache = null;

			int iScope = CacheManager.getCacheScopeForId(CacheKey);

			if (iScope != -1)
				cache = CacheManager.get(CacheKey, iScope, cachesrvc);

			if (cache != null)
	        {
	            boolean found = sendPageFromCache(CacheKey, request, response,
	                                              cache, iScope, cachesrvc);

		            if (found)
		                ret = true;
		    }
		}
		catch (Exception e)
		{
		    e.printStackTrace(System.out);
		}
		return ret;
	}

	/**
	 * Writes a PIAResult: null writes nothing, a redirect URL redirects, binary HTML is written,
	 * optionally script-wrapped and perf-stamped, and possibly cached; otherwise the string HTML
	 * is printed. A disconnect=y parameter then cleans up the session.
	 */
	private void doOutput(PIAResult piaResult, PSAuthenticator authenticator, PSHttpServletRequest request,
			HttpServletResponse response) throws Exception, ServletException, IOException
	{
       if (piaResult == null)
            return;

        if (piaResult.getRedirectURL() != null)
        {
            response.sendRedirect(piaResult.getRedirectURL());
            return;
        }


		HttpSession session = request.getSession(false);

    	String sessionID = authenticator.getSessionPropName();
		if (sessionID == null)
			sessionID = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

    	Properties sessionProp = (Properties) session.getValue(sessionID);

        byte[] bytes = piaResult.getHTMLResponseBin();

        if (bytes != null)
        {
        	// The page is decoded and re-encoded with the platform default charset while the
        	// fragments are added.
        	if(m_script.isReady())
        	{
        		// Wrap the page with the generator's script fragments
        		String scriptStr1 = m_script.getScriptStr(m_script.SS_1);
		 		String scriptStr2 = m_script.getScriptStr(m_script.SS_2);
        		String tempStr = new String(bytes);
        		StringBuffer returnString = new StringBuffer();
        		returnString.append(scriptStr1);
        		returnString.append(tempStr);
        		returnString.append(scriptStr2);
        		//get byte array of resultant string
        		tempStr = new String(returnString);

        		bytes = tempStr.getBytes();
        	}

			// Perf test page: the B1 start time, the app server's C1 and C2 strings and a fresh B2
			// time are written into the matching hidden fields.
			if(request.isPerfTestPage())
			{
				String B1Tstamp = "yyyy-MM-dd-HH.mm.ss.SSS";
				int timestamp_len = B1Tstamp.length();
				SimpleDateFormat tdf = new SimpleDateFormat(B1Tstamp);
				B1Tstamp = new String( tdf.format(request.get_B1Timer()) );
				subsituteTimestamp(bytes,timestamp_len,"id='DERIVED_PTP_PTP_TIME_B1'", B1Tstamp);

				subsituteTimestamp(bytes,timestamp_len,"id='DERIVED_PTP_PTP_TIME_C1'", request.get_StrC1Timer());

				subsituteTimestamp(bytes,timestamp_len,"id='DERIVED_PTP_PTP_TIME_C2'", request.get_StrC2Timer());

				request.set_B2Timer(new Date());
				B1Tstamp = new String( tdf.format(request.get_B2Timer()) );

				subsituteTimestamp(bytes,timestamp_len,"id='DERIVED_PTP_PTP_TIME_B2'", B1Tstamp);
			}

            //response with the given page
            Content cachingContent = PSHttpUtil.writeResponseBin(request, response, sessionProp,
			bytes, piaResult.getResponse().getContentType());

            if (cachingContent != null)
            {
                String sControl = request.getParameter("PSCache-Control");

                if (sControl == null)
                {
                    sControl = piaResult.getResponse().getHeader("PSCache-Control");
                }

                if (sControl != null)
                {
                    // Cache it in server cache
                    String pathInfo = request.getPathInfo();

                    PSPathUtil p = new PSPathUtil(pathInfo);

                    String key = CacheManager.getCacheKey(request);

                    // Unlike the cache lookup, the roles used for storing come from the session's
                    // "ROLES" attribute.
                    CacheInfoImpl cachesrvc = new CacheInfoImpl(psHttpUtil.getPortalName(pathInfo),
                                                 p.getPSHome(), sessionProp,
                                                 request.getHeader("accept-language"),
                                                 sessionProp.getProperty("USERID"),
                                                 (Hashtable)session.getValue("ROLES"));

                    cachingContent.setContentType(piaResult.getResponse().getContentType());

                    Cache cache = null;
                    cache = CacheManager.getCacheFromHeader(cachingContent, sControl);

                    if (cache != null)
                    {
                        // The scope comes from the same header that produced the Cache entry, and
                        // the key is built the same way as in isPageInCache, so later lookups find
                        // it.
                        int iScope = CacheManager.getCacheScopeFromHeader(sControl);
                        CacheManager.store(key, iScope, cache, cachesrvc);
                    }
                }
            }
        }
        else
        {
            response.getOutputStream().print(piaResult.getHTMLResponse());
        }

        if(request.getParameter("disconnect") != null)
        {
			if(request.getParameter("disconnect").equalsIgnoreCase("y"))
			{
				// Disconnect happens after the page has been written, so the user still receives
				// the response.
				sessionProp.put("disconnect", "true");
				authenticator.CleanUp(request, response, "");
			}
		}
	}

}

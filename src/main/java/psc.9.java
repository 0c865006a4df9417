/*
 * Serves every HTTP request for the application: it answers login, logout, start, profile,
 * configuration-view, attachment and reset commands named by the cmd parameter, and hands all
 * other requests to a session-held JBEntry bridge, writing the bridge's page or a cached copy.
 * Per-session state is a Properties object kept in the HttpSession under a name from
 * PSHttpUtil.getSessionPropName (icSessionProp or portalSessionProps), and each helper fetches it
 * again by that name through the authenticator. The usual path is service, then isPageInCache or
 * onAction, then onActionGen (login check, resubmit check, bridge processing), then doOutput,
 * which may also store the page in the cache. Work that changes one session's state is serialized
 * by synchronizing on the interned session ID. onActionDirect lets another component run a URL
 * through the same pipeline on a copy of the current request.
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
import psft.pt8.util.Randomizer;
import psft.pt8.util.Refresher;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * One servlet instance handles all requests concurrently, so the instance fields written during
 * request handling (port, urlLoc, psHome, textProp) are shared by every request and keep whatever
 * the last request stored.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants {

    /**
     * Command names matched case-insensitively against the cmd parameter in service. Most
     * comparisons there use the string literals directly rather than these constants; only EXPIRE
     * is referenced by name.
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
    public static final String RESETLOG = "resetLog";
    public static final String APACHE = "apache";
    public static final String JRUN = "jrun";
    /**
     * Name of the cookie whose value onActionGen takes as the base URL of the switch-user request
     * after a user switch.
     */
    public static final String m_ExpirePageCookieName = "ExpirePage";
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
     * Assigned in onViewAttach from getURLLoc and passed to the bridge as the base servlet context
     * URL.
     */
    private String urlLoc;
    private String servletLoc = "";
    /**
     * Passed to every CPSHttpRequest and CPSHttpRequestFilter built here; nothing in the code
     * shown assigns it.
     */
    private String customHeaders[] = null;
    /**
     * Static, so one Randomizer is shared by all instances; init creates it only when none exists
     * yet.
     */
    private static Randomizer random = null;
    /**
     * Message texts keyed by number; onViewAttach replaces it with loadTextProp on each call and
     * reads key "140" for the page heading.
     */
    Properties textProp = new Properties();
    private PSHttpUtil psHttpUtil = new PSHttpUtil();
    /**
     * Set in service to a colon plus the server port whenever the port is not 80, e.g. port 8080
     * gives ":8080"; a request on port 80 leaves the previous value in place.
     */
    private String port = "";
    /**
     * True when the container's server info starts with "jrun", ignoring case; passed to the
     * request wrappers so they can adjust to that container.
     */
    private boolean m_bJRUN = false;
    /**
     * Raw server info string from the servlet context, passed to PSAuthenticator.authenticate on
     * every login.
     */
    private String serverinfo = "";
    /**
     * Init parameter read once in init; when present it triggers PSAuthenticator.initConfiguration
     * and is later passed to onViewConfig.
     */
    private String configDir;
    /**
     * Kept so the reloadconfig command can hand the original ServletConfig to onReloadConfig.
     */
    private ServletConfig config;
    ServletContext context = null;
    /**
     * Logger singleton obtained in init; service samples isEnabled once per request, so entry and
     * exit logging stay paired even if logging is toggled mid-request.
     */
    Logger log = null;
    /**
     * Base names handed to PSHttpUtil.getSessionPropName; service looks under the icSessionProp
     * name first and falls back to the portal name.
     */
    public static final String SESSIONPROPS = "icSessionProp";
    public static final String SESSIONPROPPORTALNAME = "portalSessionProps";
    /**
     * When isReady is true, doOutput inserts its two script strings (SS_1 and SS_2) into every
     * page written, whether the body is binary or text.
     */
    private ScriptGenerator m_script = new ScriptGenerator();

    public psc() {
    }

    /**
     * Initializes container-level state once per servlet instance: calls super.init first so
     * getServletContext works, initializes the shared PIAContext, detects the container type,
     * loads authenticator configuration when configDir is set, and sets the Jolt pooling options
     * on LoginInfo.
     */
    public void init(ServletConfig servletconfig)
        throws ServletException {
        super.init(servletconfig);
        // PIAContext is initialized before anything else reads configuration, because other static
        // helpers may depend on it.
        PIAContext.getPIAContext().init0(servletconfig);
        context = servletconfig.getServletContext();
        if (servletconfig != null) {
            // Lowercasing makes the check case-insensitive, so server info beginning "JRun" or
            // "jrun" both set m_bJRUN to true.
            m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
            serverinfo = context.getServerInfo();
        }
        // Only a non-null configDir causes PSAuthenticator.initConfiguration to run; without it,
        // configuration is loaded later per session by setSessionConfig.
        configDir = servletconfig.getInitParameter("configDir");
        if (configDir != null) {
            PSAuthenticator.initConfiguration(servletconfig);
        }
        config = servletconfig;
        // Jolt pooling defaults to the string "false" when the init parameter is absent, so
        // LoginInfo always receives an explicit value.
        String initParam = servletconfig.getInitParameter("joltPooling");
        if (initParam != null) {
            LoginInfo.setJoltPooling(initParam);
        } else {
            LoginInfo.setJoltPooling("false");
        }
        /* optional maximum Jolt pool size from the servlet configuration */
        initParam = servletconfig.getInitParameter("maxPoolSize");
        if (initParam != null) {
            // Integer.valueOf parses the text, e.g. "10" gives 10; a non-numeric value throws
            // NumberFormatException, which makes init fail.
            LoginInfo.setMaxPoolSize(Integer.valueOf(initParam));
        }
        log = Logger.getSingleton();

        // This check-then-create is not synchronized, so two instances initializing at once could
        // each create a Randomizer; only the last assignment remains.
        if (random == null) random = new Randomizer();
    }

    /**
     * Handles every HTTP method. It rejects PUT, finds or creates the session Properties,
     * configures the authenticator, dispatches on cmd, records lastAccess, and logs entry and exit
     * with a duration. The request returns early on multipart uploads and on errors, so lastAccess
     * is updated only after a normal dispatch.
     */
    @SuppressWarnings("deprecation")
    public void service(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse) throws ServletException, IOException {
        long startTime = 0L;
        PSHttpServletRequest psrequest = null;
        PSHttpServletResponse psresponse = null;
        boolean logFlag = log.isEnabled();
        psrequest = new PSHttpServletRequest(httpservletrequest);
        psresponse = new PSHttpServletResponse(httpservletresponse);
        // PUT is refused with 405 and an Allow header before any session is created, so such
        // requests leave no session state behind.
        if (psrequest.getMethod().equalsIgnoreCase("PUT")) {
            psresponse.setStatus(405);
            psresponse.setHeader("Allow","GET,POST");
            return ;
        }
        // B1 timer starts at arrival; it is cleared again later unless the request targets the
        // performance test page, where doOutput writes it into the page.
        psrequest.set_B1Timer(new Date());
        // getSession(true) guarantees a session, so the helpers called below can use
        // getSession(false) and expect a non-null result.
        HttpSession httpsession = psrequest.getSession(true);
        String queryString = psrequest.getQueryString();
        // startTime stays 0 when logging is off; the finally block then logs nothing, so that 0 is
        // never used.
        if (logFlag) {
            startTime = System.currentTimeMillis();
            if (queryString != null && queryString.length() > 0) {
                log.log(">>>> psc.service, remote=" + psrequest.getRemoteAddr() + ", " + psrequest.getMethod() + " " +
                    psrequest.getRequestURI() + "?" + queryString);
            } else {
                log.log(">>>> psc.service, remote=" + psrequest.getRemoteAddr() + ", " + psrequest.getMethod() + " " +
                    psrequest.getRequestURI());
            }
        }
        // cmd may be null; every comparison below is written as
        // "literal".equalsIgnoreCase(command), which returns false for null, so a request without
        // cmd falls through to the cache check and onAction.
        String command = psrequest.getParameter("cmd");
        try {
            Properties properties = null;
            // Properties stored under the plain name win. Only when none exist is the portal's
            // object used, and then propName switches to the portal name so the authenticator and
            // later writes use that same object.
            String propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
            properties = (Properties)httpsession.getValue(propName);
            if (properties == null)
            {
                String portalPropName = PSHttpUtil.getSessionPropName(psrequest, "portalSessionProps");
                properties = (Properties)httpsession.getValue(portalPropName);
                if (properties != null)
                {
                    properties.put("RunningInPortal", new Boolean(true));
                    // A portal login recorded as "loggedin" is copied into "iclientloggedin", the
                    // flag loggedIn checks, so a user already signed in through the portal is not
                    // asked to log in again.
                    if (properties.getProperty("loggedin")!=null)
                        properties.put("iclientloggedin", "true");
                    propName = portalPropName;
                }
            }
            if(properties == null)
            {
                if(PSHttpUtil.getFieldValue(properties, "serverInfo")!=null && !PSHttpUtil.getFieldValue(properties, "serverInfo").toLowerCase().startsWith("apachejserv"))
                {
                    properties = new PSSessionProp();
                } else
                {
                    properties = new Properties();
                }
                // The new object is stored under the icSessionProp-derived name, because propName
                // is switched to the portal name only when portal properties were found.
                httpsession.putValue(propName, properties);
            }
            // sessionId is recorded only on the session's first request; later requests keep the
            // stored value.
            if(httpsession.isNew())
                properties.put("sessionId", httpsession.getId());
            // One authenticator per request, bound to propName, so every helper's
            // getSessionPropName call returns the name chosen above.
            PSAuthenticator psauthenticator = new PSAuthenticator(true, propName);
            psauthenticator.setClientDN(psrequest, properties);
            // psHome is computed once per session and reused; it is computed again after dispatch
            // only if still missing.
            if(properties.getProperty("psHome") == null)
                psauthenticator.setPSHome(properties, psrequest);
            RPSSettings rpssettings = (RPSSettings)PSHttpUtil.get(properties, "RPSSettings");
            try
            {
                // A RuntimeException from init is treated as an unknown site: a fixed message goes
                // to the client and the request ends without touching the dispatch code.
                psrequest.init(properties, rpssettings);
            }
            catch (RuntimeException e)
            {
                psresponse.getOutputStream().println("<b>This is not a valid site. The site name is case sensitive.");
                return;
            }
            // When the session is not yet configured, setSessionConfig tries to configure it.
            // Since configured is false at that point, the |= simply takes that result. If both
            // fail, the dispatch block is skipped and only the finally logging runs.
            boolean configured = psauthenticator.isConfigured(properties, psrequest);
            if (!configured)
                configured |= psauthenticator.setSessionConfig(psrequest, psresponse);
            if(configured)
            {
                // A PortalRegistryName parameter or header marks the session as running inside the
                // portal before any command runs.
                if(psrequest.getParameter("PortalRegistryName") != null || psrequest.getHeader("PortalRegistryName") != null)
                {
                    properties.put("RunningInPortal", new Boolean(true));
                }
                String defaultContentType = PSHttpUtil.getFieldValue(properties, "defaultContentType");
                String threadDelayValue = PSHttpUtil.getFieldValue(properties, "threadDelay");
                PSHttpUtil.getServletFullLoc(psrequest, properties);
                String singleThreadNS = PSHttpUtil.getFieldValue(properties, "singleThreadNS");
                String perfTestPageUrl = PSHttpUtil.getFieldValue(properties, "ptperf_test_page_url");
                String requestURI = psrequest.getRequestURI();
                psrequest.set_B2Timer(null);

                // indexOf > 0 means the configured test-page URL occurs after the first character
                // of the request URI, e.g. "/x/perf" with "perf" at index 3 is a match; otherwise
                // the B1 timer is cleared so doOutput has nothing to stamp.
                if (requestURI.indexOf(perfTestPageUrl) > 0 ) {
                    psrequest.set_PerfTestPage(true);
                } else {
                    psrequest.set_PerfTestPage(false);
                    psrequest.set_B1Timer(null);
                }
                try
                {
                    String elementNum = psrequest.getParameter("ICElementNum");
                    // The port suffix is built here for every non-80 request; it feeds the shared
                    // port field.
                    if(psrequest.getServerPort() != 80) port = ":" + Integer.toString(psrequest.getServerPort());
                    String contentType = psrequest.getContentType();
                    // Multipart bodies always go to onAttach, whatever cmd says, because their
                    // parameters can only be read by parsing the body there.
                    if(contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
                    {
                        onAttach(psauthenticator, psrequest, psresponse, queryString, elementNum);
                        return;
                    }
                    // A thread delay applies only to sessions whose browserType is NETSCAPE while
                    // singleThreadNS is "true"; the delay in milliseconds is read from threadDelay
                    // and applied after onAction returns.
                    boolean threadDelay = false;
                    if (properties.getProperty("browserType") != null && properties.getProperty("browserType").equalsIgnoreCase("NETSCAPE")&& singleThreadNS.equalsIgnoreCase("true"))
                        threadDelay = true;
                    if (defaultContentType != null && !"login".equalsIgnoreCase(command) && !"viewconfig".equalsIgnoreCase(command) &&
                            "viewsprop".equalsIgnoreCase(command) )
                        psresponse.setContentType(defaultContentType +";charset=UTF-8");
                    // The configured default content type is recorded on the request wrapper
                    // whether or not it was set on the response above.
                    psrequest.setDefaultContentType(defaultContentType);
                    // In the portal, a framebreak script is stored so generated pages can break
                    // out of enclosing frames.
                    if(psauthenticator.runningInPortal(psrequest))
                        properties.put("framebreak", "if (top != self) top.location = location");
                    // These commands get expiration headers from setExpiration before their
                    // handler runs, so their pages are not reused from a browser cache.
                    if ("login".equalsIgnoreCase(command) || "error".equalsIgnoreCase(command) || "start".equalsIgnoreCase(command) || "expire".equalsIgnoreCase(command) || "viewconfig".equalsIgnoreCase(command) || "viewsprop".equalsIgnoreCase(command) || "userprofile".equalsIgnoreCase(command) || "logout".equalsIgnoreCase(command) || "resetLog".equalsIgnoreCase(command))
                        PSAuthenticator.setExpiration(properties, psresponse);
                    // Commands are tried in this order and the first match wins; anything
                    // unmatched, including a null cmd, is served from the page cache if possible
                    // and otherwise by onAction.
                    if("login".equalsIgnoreCase(command))
                    {
                        onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, false, true);
                    } else
                    if("logout".equalsIgnoreCase(command))
                    {
                        String sessionId = httpsession.getId();
                        // intern() returns one canonical String per session ID, so concurrent
                        // requests of the same session lock the same object while requests of
                        // other sessions do not wait.
                        synchronized (sessionId.intern())
                        {
                            psauthenticator.onLogout(psrequest, psresponse);
                        }
                    } else
                    if("error".equalsIgnoreCase(command))
                        psauthenticator.handleException(psrequest, psresponse);
                    else
                    if ("reloadconfig".equalsIgnoreCase(command))
                        psauthenticator.onReloadConfig(psrequest, psresponse, config);
                    else
                    if ("resettimeout".equalsIgnoreCase(command))
                        psauthenticator.onResetTimeout(psrequest, psresponse);
                    else
                    if ("viewconfig".equalsIgnoreCase(command))
                        psauthenticator.onViewConfig(psrequest, psresponse, configDir);
                    else
                    if ("viewsprop".equalsIgnoreCase(command))
                        psauthenticator.onViewSessionProp(psrequest, psresponse);
                    else
                    if("start".equalsIgnoreCase(command))
                        onStart(psauthenticator, psrequest, psresponse, queryString, elementNum);
                    else
                    if("userprofile".equalsIgnoreCase(command))
                        onUserProfile(psauthenticator, psrequest, psresponse, queryString, elementNum);
                    else
                    if(EXPIRE.equalsIgnoreCase(command))
                        psauthenticator.onExpire(psrequest, psresponse);
                    else
                    if("attach".equalsIgnoreCase(command))
                        onAttach(psauthenticator, psrequest, psresponse, queryString, elementNum);
                    else
                    if("viewattach".equalsIgnoreCase(command))
                        onViewAttach(psauthenticator, psrequest, psresponse, queryString, elementNum);
                    else
                    if ("resetLog".equalsIgnoreCase(command))
                    {
                        psauthenticator.onResetlog(psrequest, psresponse, log);
                    } else
                    if(!isPageInCache(psauthenticator, psrequest, psresponse))
                    {
                        // onAction runs under the session lock, so two requests of one session
                        // never drive the bridge at the same time. The optional sleep and doOutput
                        // run after the lock is released.
                        PIAResult piaresult = null;
                        String sessionId = httpsession.getId();
                        synchronized (sessionId.intern())
                        {
                            piaresult = onAction(psauthenticator, psrequest, psresponse, false, null, null, null);
                        }
                        if (threadDelay)
                            try {
                                // Integer.valueOf parses threadDelay, e.g. "500" sleeps half a
                                // second; an interrupt during the sleep is ignored and output
                                // proceeds.
                                Thread.sleep(Integer.valueOf(threadDelayValue).intValue());
                            } catch (InterruptedException interruptedexception) {
                            }
                        doOutput(piaresult, psauthenticator, psrequest, psresponse);
                    }
                } catch (JoltException joltexception) {
                    // The crash text joins server name and port with
                    // NetUtils.authorizedTimeOutMsg, e.g. "Web Server last connected
                    // host:8080<br>" followed by that message. The static message is then cleared
                    // so it is reported only once.
                    String crashServerInfo = "Web Server last connected " + httpservletrequest.getServerName() + ":" + httpservletrequest.getServerPort() + "<br>";
                    crashServerInfo += NetUtils.authorizedTimeOutMsg;
                    NetUtils.authorizedTimeOutMsg = null;
                    properties.put("crashServerInfo", crashServerInfo);
                    // In the portal, the error page is reached through a redirect to cmd=error
                    // carrying the crash text in the query. Outside the portal, handleException
                    // writes the error page directly.
                    if (psauthenticator.runningInPortal(psrequest)) {
                        String errorUrl = PSHttpUtil.getServletFullLoc(psrequest, properties) + "?cmd=error&crashServerInfo=" + crashServerInfo;
                        psresponse.sendRedirect(errorUrl);
                    } else {
                        psauthenticator.handleException(psrequest, psresponse);
                    }
                    return;
                } catch (SocketException socketexception) {
                    // A SocketException ends the request without writing anything and skips the
                    // lastAccess update.
                    return;
                } catch (Exception exception1) {
                    String notRequiredErrorMessageStr = "";
                    notRequiredErrorMessageStr = "Web Server last connected " + httpservletrequest.getServerName() + ":" + httpservletrequest.getServerPort() + "<br>";
                    notRequiredErrorMessageStr += exception1.toString();
                    // Other failures are reported through handleException under the session lock,
                    // so the error page does not interleave with another request of the same
                    // session.
                    String sessionId = httpsession.getId();
                    synchronized (sessionId.intern())
                    {
                        psauthenticator.handleException(psrequest, psresponse);
                    }
                    return;
                }
                // Reached only after a dispatch that threw nothing; any exception here ends the
                // request quietly.
                try {
                    String uri = psrequest.getRequestURI();
                    String timeoutWarningScript = PSHttpUtil.getFieldValue(properties, "timeoutWarningScript");
                    // requests for the timeout warning script and logout/expire do not count as activity
                    if((uri==null || uri.indexOf(timeoutWarningScript) ==-1) && (command == null || (!"logout".equalsIgnoreCase(command) && !EXPIRE.equalsIgnoreCase(command))))
                    {
                        Date dte = new Date();
                        properties.put("lastAccess", dte);
                    }
                    // psHome is filled in again if a handler removed it or never set it, so the
                    // next request finds it present.
                    if(properties.getProperty("psHome") == null)
                        psauthenticator.setPSHome(properties, psrequest);
                    // Putting the same Properties object back into the session is the usual way to
                    // tell a servlet container that a mutable attribute changed, which matters
                    // when sessions are replicated across a cluster.
                    if(PSHttpUtil.getFieldValue(properties, "isClusteringConfigured").equalsIgnoreCase("true"))
                        httpsession.putValue(propName, properties);
                } catch (Exception exception2) {
                    return;
                }
                return;
            }
        }
        finally {
            // Exit logging runs on every path out of the try block, including the early returns,
            // and reports the time elapsed since startTime.
            if (logFlag) {
                if (queryString != null && queryString.length() > 0) {
                    log.log("<<<< psc.service, remote=" + psrequest.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - startTime) + ", " + psrequest.getMethod() + " " +
                        psrequest.getRequestURI() + "?" + queryString);
                } else {
                    log.log("<<<< psc.service, remote=" + psrequest.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - startTime) + ", " + psrequest.getMethod() + " " +
                        psrequest.getRequestURI());
                }
            }
        }
    }

    /**
     * Authenticates the user and decides what happens next. It returns true only when the caller
     * should go on processing the current request; it returns false when authentication failed or
     * when it has already written a response (a password page, a redirect or the start page).
     * implicitLogin and explicitLogin are passed unchanged to authenticate.
     */
    private boolean onLogin(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, String elementNum, boolean implicitLogin, boolean explicitLogin)
        throws ServletException, IOException {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        // Path info is cut down to the part after the current psHome. If currPsHome is "/ps" and
        // pathInfo "/ps/A/B", the index is 0, the start is 0+1+3=4, and "A/B" is left. A pathInfo
        // equal to currPsHome, ignoring case, counts as none.
        String pathInfo = psrequest.getPathInfo();
        String currPsHome = PSHttpUtil.getCurrpsHome(psrequest);

        if (pathInfo == null || pathInfo.equalsIgnoreCase(currPsHome) == true) {
            pathInfo = null;
        } else {
            int i = pathInfo.indexOf(currPsHome);
            if (i != -1) {
                pathInfo = pathInfo.substring(pathInfo.indexOf(currPsHome) + 1 + currPsHome.length(), pathInfo.length());
            }
        }

        // On a failed login, the query string and path info are saved, but only for requests
        // without cmd, so they can be restored after the next successful login. The logged-in flag
        // is also dropped.
        if(!psauthenticator.authenticate(psrequest, psresponse, serverinfo, implicitLogin, explicitLogin))
        {
            String cmd = psrequest.getParameter("cmd");
            if(queryString != null && httpsession != null && properties != null && cmd == null)
                properties.put("AfterLoginQS", queryString);
            if (pathInfo != null && pathInfo.length() > 1 && httpsession != null && properties != null && cmd == null) {
                properties.put("AfterLoginPI", pathInfo);
            }
            if(properties.getProperty("iclientloggedin") != null)
                properties.remove("iclientloggedin");
            return false;
        }
        // QueryString is reset on success; onActionGen records the next one after a page is
        // processed.
        properties.put("QueryString", "");
        // Portal mode is recomputed from the parameter or header at each login and overwrites any
        // earlier RunningInPortal value.
        boolean inPortal = false;
        String registryName = psrequest.getParameter("PortalRegistryName");
        if(registryName != null)
            inPortal = true;
        else
        if(psrequest.getHeader("PortalRegistryName") != null)
            inPortal = true;
        properties.put("RunningInPortal", new Boolean(inPortal));
        httpsession = psrequest.getSession(false);
        // Saved values from a failed attempt replace the current query and path info and are then
        // blanked, so they are used at most once.
        String afterLoginQS = properties.getProperty("AfterLoginQS");
        String afterLoginPI = properties.getProperty("AfterLoginPI");
        if (afterLoginPI != null) {
            pathInfo = afterLoginPI;
            properties.put("AfterLoginPI", "");
        }

        if (afterLoginQS != null) {
            queryString = afterLoginQS;
            properties.put("AfterLoginQS", "");
        }

        httpsession = psrequest.getSession(false);
        // If the session disappeared during authentication, the login is reported as not
        // completed.
        if(httpsession == null)
            return false;
        // This flag is what loggedIn checks, so later requests in the session skip the implicit
        // login.
        properties.put("iclientloggedin", "true");
        // Outside the portal, status pages take precedence in this order: a non-empty resultDoc,
        // then pwdExpired equal to "true", then a positive pwdDaysLeft. Each one serves a page and
        // returns false. pwdDaysLeft must be numeric, or Integer.valueOf throws.
        if(!psauthenticator.runningInPortal(psrequest))
        {
            String resultDocPage = PSHttpUtil.getFieldValue(properties, "singonresultdoc_page");
            String pwdExpiredPage = PSHttpUtil.getFieldValue(properties, "passwordexpired_page");
            String pwdWarningPage = PSHttpUtil.getFieldValue(properties, "passwordwarning_page");
            properties.put("userprofilelink", properties.getProperty("servletLoc") + "?cmd=userprofile");
            properties.put("homelink", properties.getProperty("servletLoc") + "?cmd=start");
            String resultDoc = properties.getProperty("resultDoc");
            int daysLeft = Integer.valueOf(properties.getProperty("pwdDaysLeft")).intValue();
            if(resultDoc.length() > 0)
            {
                psHttpUtil.readFile(properties, psrequest, psresponse, resultDocPage);
                return false;
            }
            if(properties.getProperty("pwdExpired").equalsIgnoreCase("true"))
            {
                psHttpUtil.readFile(properties, psrequest, psresponse, pwdExpiredPage);
                return false;
            }
            if(daysLeft > 0)
            {
                psHttpUtil.readFile(properties, psrequest, psresponse, pwdWarningPage);
                return false;
            }
        }
        String servletFullLoc = PSHttpUtil.getServletFullLoc(psrequest, properties);
        String defaultContentType = PSHttpUtil.getFieldValue(properties, "defaultContentType");
        String startPageName = PSHttpUtil.getFieldValue(properties, "start_page");
        // without a usable query string the user is sent to the start page
        String target = "";
        String originalQuery = queryString;
        // Target query: a query of one character or less, or one containing cmd=login, becomes
        // "cmd=start". Otherwise, without a sessionId parameter, the query gets "&" appended, e.g.
        // "a=1" becomes "a=1&"; with a sessionId parameter it is kept unchanged.
        if (originalQuery != null && originalQuery.length() > 1) {
            if (originalQuery.indexOf("cmd=login") == -1) {
                if (psrequest.getParameter("sessionId") == null) {
                    if (originalQuery.length() > 0)
                        target = originalQuery + "&";
                } else
                    target = originalQuery;
            } else
                target = "cmd=start";
        } else
            target = "cmd=start";
        // With servletFullLoc S and pathInfo P, the target becomes S+P when P maps to a content ID
        // and the target is only cmd=start, and S+P+"?"+target otherwise. Without path info it
        // becomes S+"?"+target.
        if (pathInfo != null && pathInfo.length() > 0)
        {
            if (psHttpUtil.getContentID(currPsHome + "/" + pathInfo) != null && target.equalsIgnoreCase("cmd=start"))
                target = servletFullLoc + pathInfo;
            else
                target = servletFullLoc + pathInfo + "?" + target;
        } else
            target = servletFullLoc + "?" + target;

        // The browser is not redirected when the request is a direct (PIADirect) call, when the
        // session is in the portal, when the query carries both userid= and pwd=, when
        // byPassSignOn is "true", or when disconnect=y is present.
        boolean redirect = true;
        String piaDirect = properties.getProperty("PIADirect");
        if((piaDirect != null && piaDirect.equalsIgnoreCase("true")) || inPortal)
            redirect = false;
        String byPassSignOn = PSHttpUtil.getFieldValue(properties, "byPassSignOn");

        boolean disconnect = false;
        if (queryString != null && queryString.indexOf("disconnect=y") != -1)
        {
            disconnect = true;
        }
        if((originalQuery != null && originalQuery.indexOf("userid=") != -1 && originalQuery.indexOf("pwd=") != -1) || byPassSignOn.equalsIgnoreCase("true") || disconnect)
            redirect = false;
        // A redirect is sent only for HTML or unset content types. The URL is finished with "?" or
        // "&" so parameters can follow, e.g. S+"?cmd=start" becomes S+"?cmd=start&". The method
        // returns false because the response is committed.
        if(redirect && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html")))
        {
            if(target.indexOf("?") == -1)
                psresponse.sendRedirect(target + "?");
            else
                psresponse.sendRedirect(target + "&");
            return false;
        }
        // An explicit cmd=login whose path info has no recognised content type gets the start page
        // written directly instead of continuing.
        if("login".equalsIgnoreCase(psrequest.getParameter("cmd")) && psHttpUtil.getContentType(psrequest.getPathInfo()) == null)
        {
            psHttpUtil.readFile(properties, psrequest, psresponse, startPageName);
            return false;
        }
        return true;
    }

    /**
     * Ends the session's bridge connection. A missing or brand-new session is redirected to the
     * logout page under the psHome field; otherwise the JBEntry is disconnected and removed, and
     * the whole Properties object is removed from the session.
     */
    private void clearSession(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse) throws ServletException, IOException {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if (propName == null) {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);

        String logoutPageName = PSHttpUtil.getFieldValue(properties, "logout_page");

        if ((httpsession == null) || (httpsession.isNew())) {
            psresponse.sendRedirect(psHome + "/" + logoutPageName);
            return;
        }
        JBEntry jbBridge = null;
        jbBridge = (JBEntry)properties.get("JBridge");
        if (jbBridge != null) {
            jbBridge.disconnect();
            properties.remove("JBridge");
        }
        httpsession.removeValue(propName);
    }

    /**
     * Shows the start page. A session without a JBEntry bridge gets the expire page. A new or
     * logged-out session is first logged in implicitly under the session lock with language
     * settings cleared. An expired session goes to onExpire before the start page is read.
     */
    private void onStart(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, String elementNum)
        throws ServletException, IOException
    {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        String expirePageName = PSHttpUtil.getFieldValue(properties, "expire_page");
        String startPageName = PSHttpUtil.getFieldValue(properties, "start_page");
        JBEntry jbBridge = null;
        jbBridge = (JBEntry)properties.get("JBridge");
        if(jbBridge == null)
        {
            psHttpUtil.readFile(properties, psrequest, psresponse, expirePageName);
            return;
        }
        String sessionId = httpsession.getId();
        synchronized (sessionId.intern())
        {
            // lan and lanDir are blanked before the implicit login, so the login derives them
            // afresh; a false result means onLogin already answered the request.
            if(httpsession.isNew() || !loggedIn(psauthenticator, psrequest))
            {
                properties.put("lan", "");
                properties.put("lanDir", "");
                if(!onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    return;
            }
        }

        // The expiry check runs after the lock is released, so onExpire writes its page without
        // holding the session lock.
        if (psauthenticator.isSessionExpired(properties, httpsession)) {
            psauthenticator.onExpire(psrequest, psresponse);
            return;
        }

        psHttpUtil.readFile(properties, psrequest, psresponse, startPageName);
    }

    /**
     * Shows the user profile page, using the same bridge check and implicit-login steps as
     * onStart. Before the page is written, the auth-expire cookie is refreshed with
     * SetAuthExpireCookie.
     */
    private void onUserProfile(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, String elementNum)
        throws ServletException, IOException
    {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        String expirePageName = PSHttpUtil.getFieldValue(properties, "expire_page");
        String userProfilePage = PSHttpUtil.getFieldValue(properties, "userprofile_page");
        JBEntry jbBridge = null;
        jbBridge = (JBEntry)properties.get("JBridge");
        if(jbBridge == null)
        {
            psHttpUtil.readFile(properties, psrequest, psresponse, expirePageName);
            return;
        }
        String sessionId = httpsession.getId();
        synchronized (sessionId.intern())
        {
            if(httpsession.isNew() || !loggedIn(psauthenticator, psrequest))
            {
                properties.put("lan", "");
                properties.put("lanDir", "");
                if(!onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    return;
            }
        }
        psauthenticator.SetAuthExpireCookie(psrequest, psresponse, false);
        psHttpUtil.readFile(properties, psrequest, psresponse, userProfilePage);
    }

    /**
     * Writes a cached page and returns true only when bytes were actually sent. A stale entry is
     * invalidated and false is returned so the caller builds the page again; missing content or
     * bytes also give false.
     */
    private boolean sendPageFromCache(String cacheKey, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, Cache cache, int scope, CacheInfo cacheinfo)
        throws IOException
    {
        if(cache.isStale())
        {
            CacheManager.invalidate(cacheKey, scope, cacheinfo, CacheManager.getNKey());
            return false;
        }
        Content content = (Content)cache.getObject();
        if(content == null)
            return false;
        byte bytes[] = content.bytes;
        if(bytes == null)
            return false;
        String contentType = content.contentType;
        // Entries stored without a content type are sent as UTF-8 HTML.
        if(contentType == null)
            contentType = "text/html; CHARSET=UTF-8";
        psresponse.setContentType(contentType);
        String encoding = content.encoding;
        // The stored Content-Encoding header is set only when the entry recorded one, so
        // compressed bytes are labelled as such; Content-Length is the stored byte count.
        if(encoding != null)
            psresponse.setHeader("Content-Encoding", encoding);
        psresponse.setContentLength(bytes.length);
        psresponse.getOutputStream().write(bytes);
        return true;
    }

    /**
     * Passes a null query string, which makes onActionGen treat the call as a normal browser
     * request rather than a direct one.
     */
    private PIAResult onAction(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, boolean isAttach, String returnCode, String attachDir, FileAttach fileattach)
        throws Exception, ServletException, IOException
    {
        PIAResult piaresult = onActionGen(psauthenticator, psrequest, psresponse, null, isAttach, returnCode, attachDir, fileattach);
        return piaresult;
    }

    /**
     * Runs the URL through the same pipeline as a browser request, on a copy of the request whose
     * query, path info and URI are rewritten from url. It returns the PIAResult instead of writing
     * it, except where an error page is written. It returns null without a session. With no
     * authenticator given, it builds one as service does and marks the session as running in the
     * portal.
     */
    public PIAResult onActionDirect(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String url, boolean keepPostParams)
        throws Exception, ServletException, IOException
    {
        boolean hadAuthenticator = false;
        if (psauthenticator != null)
            hadAuthenticator = true;
        // The wrapper copy lets query string, path info, URI and method be rewritten without
        // changing the caller's request.
        PSHttpServletRequest innerRequest = new PSHttpServletRequest(psrequest);
        PSHttpServletResponse innerResponse = psresponse;
        HttpSession httpsession = innerRequest.getSession(false);
        if (httpsession == null)
            return null;
        String sessionId = httpsession.getId();
        synchronized (sessionId.intern())
        {
            // url needs a '?' before which the path ends; the query is everything after it, and
            // the URI and servlet path are cut at that index.
            int queryStart = url.indexOf("?");
            String query = url.substring(queryStart + 1, url.length());
            innerRequest.setQueryString(query);
            if(!keepPostParams)
            {
                innerRequest.clearPostParams();
            }
            // For an iclientservlet URL, 14 skips that word so the servlet path starts at the
            // following slash. For a /psc/ URL, adding 4 keeps the trailing slash, so "/psc/s/p?q"
            // gives "/s/p". The path info is then taken from the first slash of that servlet path.
            int servletPos = url.indexOf("iclientservlet");
            String servletPath = "";
            if (servletPos != -1 && servletPos < queryStart)
                servletPath = url.substring(servletPos+14, queryStart);
            else
            {
                servletPos = url.indexOf("/psc/");
                if (servletPos != -1 && servletPos < queryStart)
                    servletPath = url.substring(servletPos + 4, queryStart);
            }
            if (servletPath.length() != 0)
            {
                int x = servletPath.indexOf("/");
                String piInfo = servletPath.substring(x, servletPath.length());
                innerRequest.setPathInfo(piInfo);
            }
            int ind = 0;
            int bound = 0;
            String uri = "";
            // the request URI begins at the third slash, after scheme and host
            while(bound++ < 3 && ind >= 0)
                 ind = url.indexOf("/",ind+1);
            uri = url.substring(ind, queryStart);
            innerRequest.setRequestURI(uri);
            Properties properties = null;
            // Without a caller's authenticator, the session Properties are found or created, and
            // the authenticator is built and configured as in service; the session is always
            // marked as running in the portal.
            if(psauthenticator == null)
            {
                String propName = PSHttpUtil.getSessionPropName(innerRequest, "icSessionProp");
                properties = (Properties)httpsession.getValue(propName);
                if(properties == null)
                {
                    if(PSHttpUtil.getFieldValue(properties, "serverInfo")!=null && !PSHttpUtil.getFieldValue(properties, "serverInfo").toLowerCase().startsWith("apachejserv"))
                    {
                        properties = new PSSessionProp();
                    } else
                    {
                        properties = new Properties();
                    }
                    httpsession.putValue(propName, properties);
                }
                psauthenticator = new PSAuthenticator(true, propName);
                psauthenticator.setClientDN(innerRequest, properties);
                if(properties.getProperty("psHome") == null)
                    psauthenticator.setPSHome(properties, innerRequest);
                if (!psauthenticator.isConfigured(properties, innerRequest))
                {
                    psauthenticator.setSessionConfig(innerRequest, innerResponse);
                }
                properties.put("RunningInPortal", new Boolean(true));
            } else
            {
                // With a caller's authenticator, its Properties are used and marked as logged in,
                // so onActionGen does not log in again.
                String propName = psauthenticator.getSessionPropName();
                properties = (Properties)httpsession.getValue(propName);
                properties.put("iclientloggedin", "true");
            }
            String cmd = innerRequest.getParameter("cmd");
            // A direct logout does not go through the bridge: CleanUp runs and the logout page is
            // returned as bytes in the result.
            if(cmd != null)
                if("logout".equalsIgnoreCase(cmd))
                {
                    psauthenticator.CleanUp(innerRequest, psresponse, "");
                    String logoutPageName = PSHttpUtil.getFieldValue(properties, "logout_page");
                    byte logoutBytes[] = psHttpUtil.readFileRetBin(properties, innerRequest, logoutPageName);
                    PIAResult piaresult = new PIAResult(innerRequest, new CPSHttpResponse(psresponse));
                    piaresult.setHTMLResponseBin(logoutBytes);
                    return piaresult;
                }
            // After a direct call that ended in a redirect, the next direct call is forced to GET
            // with the new query, so earlier POST data is not sent with it.
            String redirected = properties.getProperty("bRedirected");
            if(redirected != null && (redirected.equalsIgnoreCase("true")))
            {
                innerRequest.setMethod("GET");
                innerRequest.setQueryString(query);
            }

            try
            {
                // The non-null query makes onActionGen mark the session PIADirect. Afterwards the
                // Location header carries the redirect URL or is blanked, and bRedirected records
                // which case happened for the next call.
                PIAResult piaresult = onActionGen(psauthenticator, innerRequest, innerResponse, query, false, null, null, null);
                innerRequest.setPathInfo(null);
                if (piaresult != null)
                {
                    if (piaresult.getRedirectURL() != null)
                    {
                        properties.put("bRedirected", "true");
                        piaresult.getResponse().setHeader("Location", piaresult.getRedirectURL());
                    } else {
                        properties.put("bRedirected", "false");
                        piaresult.getResponse().setHeader("Location", "");
                    }
                }
                return piaresult;
            }
            catch (JoltException joltexception) {
                // Same crash text as in service, and the static timeout message is cleared after
                // use. With a caller's authenticator the error page is written to the response;
                // otherwise its bytes are placed in the returned result.
                String crashServerInfo = "Web Server last connected " + innerRequest.getServerName() + ":" + innerRequest.getServerPort() + "<br>";
                crashServerInfo += NetUtils.authorizedTimeOutMsg;
                NetUtils.authorizedTimeOutMsg = null;
                properties.put("crashServerInfo", crashServerInfo);
                PIAResult piaresult2 = new PIAResult(innerRequest, new CPSHttpResponse(psresponse));
                if (hadAuthenticator)
                    psauthenticator.handleException(innerRequest, psresponse);
                else
                {
                    byte errorBytes[] = psauthenticator.handleExceptionBin(innerRequest, psresponse);
                    piaresult2.setHTMLResponseBin(errorBytes);
                }
                return piaresult2;
            } catch (SocketException socketexception) {
                // A SocketException yields an empty result with no body.
                PIAResult piaresult3 = new PIAResult(innerRequest, new CPSHttpResponse(psresponse));

                return piaresult3;
            }
            catch (Exception e)
            {
                // Other exceptions follow the Jolt error path except that no crashServerInfo
                // property is stored.
                String errorMessage = "Web Server last connected " + innerRequest.getServerName() + ":" + innerRequest.getServerPort() + "<br>";
                errorMessage += e.toString();
                PIAResult piaresult4 = new PIAResult(innerRequest, new CPSHttpResponse(psresponse));
                if (hadAuthenticator)
                    psauthenticator.handleException(innerRequest, psresponse);
                else
                {
                    byte errorBytes[] = psauthenticator.handleExceptionBin(innerRequest, psresponse);
                    piaresult4.setHTMLResponseBin(errorBytes);
                }
                return piaresult4;
            }
        }
    }

    /**
     * Performs one bridge round trip. It ensures login and a JBEntry under the session lock,
     * verifies the bridge session, and limits users with expired passwords to the change-password
     * pages. It then builds the request wrapper, pushes configuration into the bridge and either
     * replays a resubmitted page or calls processRequest. Afterwards it records the query,
     * password state and any user switch. It returns null whenever it has already written the
     * response itself.
     */
    private PIAResult onActionGen(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, boolean isAttach, String returnCode, String attachDir, FileAttach fileattach)
        throws Exception, ServletException, IOException
    {
        CPSHttpRequestFilter cpshttprequestfilter = null;
        CPSHttpRequest cpshttprequest = null;
        ICRequestInfo icrequestinfo = null;
        CPSHttpResponse cpshttpresponse = new CPSHttpResponse(psresponse);
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        String elementNum = psrequest.getParameter("ICElementNum");
        boolean fromPortal = false;
        // Portal origin is also detected from the wrapper's extra headers; it forces absolute
        // content URLs below.
        if(psrequest.getHeader("PortalRegistryName") != null || psrequest.getExtraHeader("PortalRegistryName") != null)
        {
            fromPortal = true;
        }
        // A null queryString means a browser request: the request's own query is used and
        // PIADirect is cleared. A non-null one comes from onActionDirect and marks the session as
        // direct and in the portal.
        if(queryString == null)
        {
            queryString = psrequest.getQueryString();
            properties.put("PIADirect", "");
        } else
        {
            properties.put("RunningInPortal", new Boolean(true));
            properties.put("PIADirect", "true");
            cpshttpresponse.setPIADirect(true);
        }
        String psHomeValue = PSHttpUtil.getFieldValue(properties, "psHome");
        String psCtxPath = PSHttpUtil.getFieldValue(properties, "psCtxPath");
        String serverName = psrequest.getServerName();
        PSHttpUtil.getServletFullLoc(psrequest, properties);
        String helpURL = PSHttpUtil.getFieldValue(properties, "helpURL");
        String noExitHelp = PSHttpUtil.getFieldValue(properties, "noExitHelp");
        String enableNewWindow = PSHttpUtil.getFieldValue(properties, "enableNewWindow");
        String sslRequired = PSHttpUtil.getFieldValue(properties, "SSLRequired");
        String byPassSignOn = PSHttpUtil.getFieldValue(properties, "byPassSignOn");

        String basePhysicalPath = PSHttpUtil.getBasePhysicalPath(psrequest, psHomeValue);

        String imageFileSysName = PSHttpUtil.getFieldValue(properties, "imagefilesys");

        String basefullpath = PSHttpUtil.getFieldValue(properties, "baseFullPath");

        String imageURLName = PSHttpUtil.getFieldValue(properties, "imageURL");

        String cssFileSysName = PSHttpUtil.getFieldValue(properties, "cssfilesys");

        String cssURLName = PSHttpUtil.getFieldValue(properties, "cssURL");

        String jsFileSysName = PSHttpUtil.getFieldValue(properties, "jsfilesys");

        String jsURLName = PSHttpUtil.getFieldValue(properties, "jsURL");

        String chartFileSysName = PSHttpUtil.getFieldValue(properties, "chartfilesys");

        String chartURLName = PSHttpUtil.getFieldValue(properties, "chartURL");

        String maxStateSaved = PSHttpUtil.getFieldValue(properties, "maxSavedState");
        // These settings are read as text and parsed with Integer.valueOf when passed to the
        // bridge, so non-numeric configuration throws NumberFormatException there.
        String timeout = PSHttpUtil.getFieldValue2(properties, "sessionTimeout");
        String warnTimeout = PSHttpUtil.getFieldValue2(properties, "warningTimeout");
        String saveConfirmDisplayTime = PSHttpUtil.getFieldValue2(properties, "saveConfirmDisplayTime");
        String statusBlockRetention = PSHttpUtil.getFieldValue2(properties, "statusBlockTimeout");
        String expirePageContentName = PSHttpUtil.getFieldValueByType(properties, "expirePage_ContentName");
        String startPageScript = PSHttpUtil.getFieldValue(properties, "startPageScript");
        String timeoutWarningScript = PSHttpUtil.getFieldValue(properties, "timeoutWarningScript");
        String jbOptions = PSHttpUtil.getFieldValue2(properties, "options");
        PSHttpUtil.getFieldValue(properties, "compressResponse");

        String disableSingleSignon = PSHttpUtil.getFieldValue(properties, "disableSingleSignon");

        PSHttpUtil.getFieldValue(properties, "enableBrowserCache");

        String noVerString = PSHttpUtil.getFieldValue(properties, "enableNoVersion");
        String relativeURLStr = PSHttpUtil.getFieldValue(properties, "relativeURL");
        if (fromPortal)
            relativeURLStr = "false";

        // Base URL is the request URI cut before the portal name; see getURLLoc.
        String baseURLServletContext = getURLLoc(psrequest, properties);
        JBEntry jbBridge = null;
        String sessionId = httpsession.getId();
        // Two login attempts happen under one lock: one when the session is new or not logged in,
        // and one when it is logged in but has no JBEntry yet. Either onLogin returning false
        // means the response is already written.
        synchronized (sessionId.intern()) {
            if(httpsession.isNew() || !loggedIn(psauthenticator, psrequest)) {
                properties.put("lan", "");
                properties.put("lanDir", "");
                if( !onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    return null;
            }
            jbBridge = (JBEntry)properties.get("JBridge");
            if(jbBridge == null)
                if(onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    jbBridge = (JBEntry)properties.get("JBridge");
                else
                    return null;
        }

        // A bridge session that fails verifySession ends processing; verifySession is responsible
        // for any response.
        if (!psauthenticator.verifySession(psrequest,psresponse, jbBridge.getSession()))
            return null;
        psauthenticator.SetAuthExpireCookie(psrequest, psresponse, false);
        String pwdExpiredPage = PSHttpUtil.getFieldValue(properties, "passwordexpired_page");
        if(properties.getProperty("pwdExpired").equalsIgnoreCase("true") && !psauthenticator.runningInPortal(psrequest))
        {
            // A path without a content ID is compared as an empty string, so it never matches the
            // allowed pages and the expired-password page is shown.
            String contentId = psHttpUtil.getContentID(psrequest.getPathInfo());
            if(contentId == null)
                contentId = "";

            // with an expired password only the change password pages and the menu header stay reachable
            if(contentId.indexOf("CHANGE_PASSWORD") == -1 && !contentId.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
            {
                PSAuthenticator.setExpiration(properties, psresponse);
                PSAuthenticator.setExpirationNoCache(properties, psresponse);
                psHttpUtil.readFile(properties, psrequest, psresponse, pwdExpiredPage);
                return null;
            }
        }
        // Falls back to "0" when the request carries no ICElementNum.
        if (elementNum == null)
            elementNum = "0";
        String homePrefix = null;
        // Multipart bodies are not parsed by getParameter, so for attachments psHome is read from
        // the FileAttach instead.
        boolean hasPsHomeParam = isAttach ? fileattach.getParameter("psHome") != null : psrequest.getParameter("psHome") != null;
        if(hasPsHomeParam)
            homePrefix = isAttach ? fileattach.getParameter("psHome") : psrequest.getParameter("psHome");
        // When the configured psHome or the psHome parameter is missing and path info exists, the
        // prefix is derived from the current psHome in the path.
        if((psHomeValue == null || homePrefix == null) && psrequest.getPathInfo() != null) {
            homePrefix = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(psrequest));
        }

        // Attachment round trips use the filter wrapper, which also carries the upload return code
        // and attachment directory to the bridge.
        if(isAttach) {
            cpshttprequestfilter = new CPSHttpRequestFilter(psrequest, fileattach, m_bJRUN, customHeaders);
            cpshttprequestfilter.setReturnCode(returnCode);
            cpshttprequestfilter.setAttachDir(attachDir);
            cpshttprequestfilter.setWebServerName(serverName);
            cpshttprequestfilter.setServerPort(String.valueOf(psrequest.getServerPort()));
        } else {
            cpshttprequest = new CPSHttpRequest(psrequest, m_bJRUN, customHeaders);
            cpshttprequest.setWebServerName(serverName);
            cpshttprequest.setServerPort(String.valueOf(psrequest.getServerPort()));
        }

        jbBridge.setHelpUrl(helpURL);
        jbBridge.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
        jbBridge.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
        jbBridge.setSSLRequired(sslRequired.equalsIgnoreCase("true"));
        jbBridge.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

        String csvrPath = "";
        String csvrPath2 = "";
        // Content URL prefix: relative mode gives psCtxPath+"/cs"+homePrefix, e.g. "/ctx" and
        // "/site" give "/ctx/cs/site"; otherwise baseFullPath replaces psCtxPath. Both path
        // variables always hold the same value here.
        if (relativeURLStr.equalsIgnoreCase("true"))
        {
            csvrPath = "/cs";
            csvrPath =  psCtxPath + csvrPath + homePrefix;
            csvrPath2 = csvrPath;
        } else
        {
            csvrPath = basefullpath;
            csvrPath =  csvrPath + "/cs" + homePrefix;
            csvrPath2 = csvrPath;
        }
        // Physical directories are basePhysicalPath plus each filesys setting, and URLs are the
        // prefix plus each URL setting, for images, CSS, scripts and charts in that order.
        jbBridge.setContentDir(basePhysicalPath + imageFileSysName, csvrPath2 + imageURLName, basePhysicalPath + cssFileSysName, csvrPath + cssURLName,basePhysicalPath + jsFileSysName, csvrPath + jsURLName, basePhysicalPath + chartFileSysName, csvrPath2 + chartURLName, noVerString.equalsIgnoreCase("true"), relativeURLStr.equalsIgnoreCase("true"));
        jbBridge.setMaxStateSaved(maxStateSaved);
        // Four timeout values are parsed here, in order: session timeout, warning timeout,
        // save-confirm display time and status block retention.
        jbBridge.setSessionTimeout(Integer.valueOf(timeout),Integer.valueOf(warnTimeout),Integer.valueOf(saveConfirmDisplayTime), Integer.valueOf(statusBlockRetention));

        jbBridge.setContentNames(expirePageContentName,startPageScript, timeoutWarningScript);

        // The ICRequestInfo built here carries the wrapper, response, base URL, browser details,
        // compression, options, auth token domain, portal flag, user ID and accept-language into
        // the bridge for the following calls.
        icrequestinfo = jbBridge.SetRequestInfo(isAttach ? cpshttprequestfilter : cpshttprequest, cpshttpresponse, baseURLServletContext, properties.getProperty("browserType"), properties.getProperty("browserVersion"), properties.getProperty("browserPlatform"), (psHttpUtil.getBrowserCompression(psrequest, properties)) , Integer.valueOf(jbOptions) , PSAuthenticator.getAuthTokenDomain(properties), psauthenticator.runningInPortal(psrequest), properties.getProperty("USERID"), psrequest.getHeader("accept-language"));

        // A path containing "_newwin" is not processed: the result only redirects to a new-window
        // URL for the bridge's next element number.
        if(psrequest.getPathInfo().indexOf("_newwin") != -1)
        {
            PIAResult piaresult2 = new PIAResult(psrequest, icrequestinfo.getResponseObj());
            String newWinUrl = PSHttpUtil.getNewWinUrlLoc(jbBridge.getNextElementNum(), properties, psrequest);
            piaresult2.setRedirectURL(newWinUrl);
            return piaresult2;
        }
        PIAResult piaresult1 = null;
        // A resubmitted request gets the saved page from CheckResubmit, and processRequest is
        // skipped entirely.
        piaresult1 = CheckResubmit(psresponse, psrequest, properties, icrequestinfo, jbBridge);
        ICService icservice = null;
        if(piaresult1 == null)
        {
            piaresult1 = new PIAResult(psrequest, icrequestinfo.getResponseObj());
            JBResult jbresult = new JBResult();
            // The perf-test flag makes the bridge record C1 and C2 timer strings, which are copied
            // to the request so doOutput can stamp them into the page.
            icservice = jbBridge.processRequest(icrequestinfo, jbresult, psrequest.isPerfTestPage());
            if (psrequest.isPerfTestPage()) {
                psrequest.set_StrC1Timer(icservice.getPtp_C1TimerStr());
                psrequest.set_StrC2Timer(icservice.getPtp_C2TimerStr());
            }

            // Expiration headers are added only when the bridge did not set caching headers
            // itself; the portal-relative-URL header is added when the bridge did not set it.
            if (!icservice.isCachingHeaderSet()) {
                PSAuthenticator.setExpiration(properties, psresponse);
            }
            if (!icservice.isPortalRelativeURLSet()) {
                cpshttpresponse.setHeader("UsesPortalRelativeURL", "true");
            }
            // When the bridge cleared its state inside the portal, a refresh cookie is set so the
            // home page tabs reload.
            if (icservice.isClearState() == true && psauthenticator.runningInPortal(psrequest) ) {
                refreshHomePage(psrequest, psresponse, properties);
            }

            // A non-empty redirect URL takes precedence, and the HTML body is then not copied into
            // the result.
            if (icservice.getRedirectURL().length() > 0) {
                piaresult1.setRedirectURL(icservice.getRedirectURL());
            }
            else {
                byte[] tempbArray =  icservice.getHTMLResponseBin();
                piaresult1.setHTMLResponseBin(tempbArray);
            }
        }
        if (psrequest.getParameter("ICElementNum") != null)
            elementNum = psrequest.getParameter("ICElementNum");

        // The last non-login query is kept in QueryString, which onLogin resets on the next
        // successful login.
        String qstring = psrequest.getQueryString();
        if (qstring != null && qstring.indexOf("cmd=login")==-1)
            properties.put("QueryString",qstring);

        String pageContentId = psHttpUtil.getContentID(psrequest.getPathInfo());
        if(pageContentId == null)
            pageContentId = "";

        // Only on the configured change-password page is pwdExpired refreshed from the bridge,
        // which clears the expired-password restriction once the password has been changed.
        if(pageContentId != null &&  pageContentId.indexOf(PSHttpUtil.getFieldValue(properties, "chgPwdOnExpire")) != -1)
        {
            if(jbBridge.isPwdExpired())
                properties.put("pwdExpired", "true");
            else
                properties.put("pwdExpired", "false");
        }

        properties.getProperty("USERID");
        try
        {
            // After a user switch, USERID follows the bridge's operator ID. Unless single sign-on
            // is disabled, the browser is sent to a switch-user URL so other servers pick up the
            // new user.
            if(jbBridge.getSession().UserSwitched())
            {
                properties.put("USERID", jbBridge.getSession().getOprId());
                if(!disableSingleSignon.equalsIgnoreCase("true"))
                {
                    // Switch URL base: the value of the first cookie named ExpirePage, ignoring
                    // case, or an empty string when there is none.
                    Cookie cookies[] = psrequest.getCookies();
                    String switchUrl = "";
                    if(cookies != null)
                    {
                        for(int k1 = 0; k1 < cookies.length; k1++)
                        {
                            if(!cookies[k1].getName().equalsIgnoreCase("ExpirePage"))
                                continue;
                            switchUrl = cookies[k1].getValue();
                            break;
                        }
                    }
                    // The auth token is refreshed from the current request before the switch URL
                    // is built, and the switch flag is cleared afterwards so the switch is handled
                    // once.
                    jbBridge.getSession().getLoginInfo().setAuthToken(PSAuthenticator.getAuthTokenFromRequest(icrequestinfo));
                    switchUrl = switchUrl + "?cmd=switchuser&";
                    switchUrl = switchUrl + jbBridge.getSession().getSwitchInfo();
                    refreshHomePage(psrequest, psresponse, properties);
                    jbBridge.getSession().SetSwitchUser(false);

                    String redirectUrl = null;
                    String responseContentType = null;
                    if (icservice != null) {
                        redirectUrl = icservice.getRedirectURL();
                        responseContentType = icservice.getContentType();
                    }

                    // For redirect results, unknown content types or non-HTML content, the browser
                    // is redirected to the switch URL with ruri holding the URL-escaped redirect,
                    // or the server path plus path info. HTML pages instead get the switch URL
                    // loaded by a hidden image placed before the closing body tag.
                    if (redirectUrl != null && !"".equals(redirectUrl) || responseContentType == null || responseContentType.toLowerCase().indexOf("text/html") == -1)
                    {
                        switchUrl += "&ruri=";
                        if (redirectUrl != null && !"".equals(redirectUrl))
                        {
                            Escaper escaper=new Escaper(Escaper.URL);
                            redirectUrl=escaper.escape(redirectUrl);
                            switchUrl += redirectUrl;
                        } else {
                            switchUrl +=  psrequest.getURIServerPath("psc");
                            switchUrl +=  psrequest.getPathInfo();
                        }
                        psresponse.sendRedirect(switchUrl);
                        return null;
                    }
                    else
                    {
                        byte[] htmlBytes = icservice.getHTMLResponseBin();
                        // If the page has no closing body tag, refreshByHiddenImage returns null
                        // and the page is left as the bridge produced it.
                        String page = refreshByHiddenImage(switchUrl, true, "</body>", new String(htmlBytes));
                        if(page != null)
                        {
                            byte[] bArray = page.getBytes();
                            piaresult1.setHTMLResponseBin(bArray);
                        }
                    }
                }
            }
        }
        catch(NullPointerException nullpointerexception)
        {
        }
        // A NullPointerException anywhere in the switch handling, such as a bridge without a
        // session, is ignored, and the result built so far is returned.
        return piaresult1;
    }

    /**
     * Inserts a zero-size image tag just before or just after the first occurrence of marker, or
     * returns null when any argument is null or the marker is absent. The exact match is tried
     * first, then a case-insensitive one. In "<p>x</BODY>" with marker "</body>", the match is at
     * 4 and the inserted marker is the lowercase argument, giving "<p>x<img .../></body>".
     */
    private String refreshByHiddenImage(String imageUrl, boolean before, String marker, String page)
    {
        if(imageUrl == null || marker == null || page == null)
            return null;
        int i = page.indexOf(marker);
        if(i == -1)
            i = page.toLowerCase().indexOf(marker.toLowerCase());
        if(i == -1)
            return null;
        String head = page.substring(0, i);
        String tail = page.substring(i + marker.length());
        StringBuffer stringbuffer = getHiddenImage(imageUrl);
        if(before)
            return head + stringbuffer + marker + tail;
        else
            return head + marker + stringbuffer + tail;
    }

    /**
     * Builds an img tag with zero height and width; a null src becomes an empty src attribute.
     */
    private StringBuffer getHiddenImage(String src)
    {
        if(src == null)
            src = "";
        StringBuffer stringbuffer = new StringBuffer("<img src=\"");
        stringbuffer.append(src).append("\" ").append("height=\"0\" ").append("width=\"0\" ").append("/>");
        return stringbuffer;
    }

    /**
     * Builds a minimal HTML page that shows message and then replaces the document location with
     * url via script; url is inserted as given.
     */
    private String getJavaScriptRedirectHTML(String url, String message)
    {
        StringBuffer stringbuffer = new StringBuffer("<HTML><BODY>\n");
        stringbuffer.append(message).append("\n").append("<script language=\"Javascript\">\n").append("document.location.replace('").append(url).append("');\n").append("</script>\n").append("</BODY></HTML>");
        return stringbuffer.toString();
    }

    /**
     * Writes the redirect page only if the response is not committed yet. A null message becomes
     * empty, a null url or response does nothing, and an IOException during writing is ignored.
     */
    private void sendJavaScriptRedirect(String url, PSHttpServletResponse psresponse, String message)
        throws ServletException
    {
        if(message == null)
            message = "";
        if(url == null || psresponse == null)
            return;
        String html = getJavaScriptRedirectHTML(url, message);
        byte htmlBytes[] = html.getBytes();
        if(!psresponse.isCommitted())
            try
            {
                psresponse.setContentLength(htmlBytes.length);
                psresponse.getOutputStream().write(htmlBytes);
            }
            catch(IOException ioexception)
            {
                return;
            }
    }

    /**
     * Handles a multipart upload. It checks for a bridge, logs in implicitly if needed, and parses
     * the body with FileAttach. When the action is not #ICCancel, cmd is attach and every part has
     * a filesystem name, the file goes to jbBridge.fileUpload and its outcome is returned to the
     * page through onAction. In every other case the temporary file is deleted and onAction runs
     * with return code "2".
     */
    private void onAttach(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, String elementNum)
        throws Exception, ServletException, IOException
    {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        JBEntry jbBridge = null;
        jbBridge = (JBEntry)properties.get("JBridge");
        if(jbBridge == null)
        {
            psHttpUtil.readFile(properties, psrequest, psresponse, PSHttpUtil.getFieldValue(properties, "expire_page"));
            return;
        }
        String sessionId = httpsession.getId();
        synchronized (sessionId.intern())
        {
            if(httpsession.isNew() || !loggedIn(psauthenticator, psrequest))
            {
                properties.put("lan", "");
                properties.put("lanDir", "");
                if(!onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    return;
            }
        }
        psauthenticator.SetAuthExpireCookie(psrequest, psresponse, false);
        FileAttach fileattach = null;
        if(psrequest == null)
            return;
        // Temp directory: the translated path without a trailing separator, reduced to its psHome
        // prefix, with "\psft" appended. A DirRemover is then created for that directory.
        String tempDir = psrequest.getPathTranslated();
        if(tempDir.endsWith(File.separator))
        {
            int i = tempDir.lastIndexOf(File.separator);
            tempDir = tempDir.substring(0, i);
        }
        tempDir = PSHttpUtil.getPSHomePrefix(tempDir);
        tempDir = tempDir + "\\psft";
        new DirRemover(tempDir);
        String serverName = psrequest.getServerName();
        PSHttpUtil.getFieldValue(properties, "expire_page");
        String options = PSHttpUtil.getFieldValue2(properties, "options");
        // FileAttach parses the multipart body; a null attachment ends the request without writing
        // a response.
        fileattach = new FileAttach(psrequest, httpsession, properties);
        File file = fileattach.getFileAttachment();

        if(file == null)
            return;
        // An oversized upload skips the upload and reports return code "6" through onAction.
        if(fileattach.bTooBig)
        {
            new String(PSHttpUtil.getError(properties, httpsession, "126"));
            PIAResult piaresult = onAction(psauthenticator, psrequest, psresponse, true, "6", "", fileattach);
            doOutput(piaresult, psauthenticator, psrequest, psresponse);
            return;
        }
        String action = fileattach.getParameter("ICAction");
        String cmd = fileattach.getParameter("cmd");
        // Any part without a filesystem name sets bInvalidPath, which sends the request down the
        // cancel path.
        Enumeration enumeration = fileattach.getFileNames();
        String saveDir = fileattach.getSaveDirectory();
        boolean bInvalidPath = false;
        while(enumeration.hasMoreElements())
        {
            String fileName = (String)enumeration.nextElement();
            String systemName = fileattach.getFilesystemName(fileName);
            if(systemName == null)
                bInvalidPath = true;
        }
        String origName = fileattach.getFileorigName("#ICOrigFileName");
        String systemFileName = fileattach.getFilesystemName("#ICOrigFileName");
        if(action.compareTo("#ICCancel") != 0 && cmd.compareTo("attach") == 0 && !bInvalidPath)
        {
            origName = fileattach.getFileorigName("#ICOrigFileName");
            int fileSize = fileattach.getFilesize();
            CPSHttpRequestFilter cpshttprequestfilter = new CPSHttpRequestFilter(psrequest, fileattach, m_bJRUN, customHeaders);
            if(properties != null)
            {
                cpshttprequestfilter.setWebServerName(serverName);
                cpshttprequestfilter.setServerPort(String.valueOf(psrequest.getServerPort()));
            }
            CPSHttpResponse cpshttpresponse = new CPSHttpResponse(psresponse);
            String baseURLServletContext = getURLLoc(psrequest, properties);
            // The bridge's request info is set to the filter wrapper before fileUpload, so the
            // upload runs against this request.
            jbBridge.SetRequestInfo(cpshttprequestfilter, cpshttpresponse, baseURLServletContext,properties.getProperty("browserType"),properties.getProperty("browserVersion"), properties.getProperty("browserPlatform"),        (psHttpUtil.getBrowserCompression(psrequest, properties)) , Integer.valueOf(options) , PSAuthenticator.getAuthTokenDomain(properties), psauthenticator.runningInPortal(psrequest), properties.getProperty("USERID"), psrequest.getHeader("accept-language"));
            String checkNum = fileattach.getCheckNum();
            JBResult jbresult = null;
            jbresult = jbBridge.fileUpload(file, fileSize, origName, systemFileName, saveDir, checkNum);
            // On success the bridge's attachment directory is passed to onAction with return code
            // "0" and the page is written by doOutput.
            if(jbresult.getSucceeded())
            {
                String attachDir = new String(jbBridge.getAttachDir());
                PIAResult piaresult2 = onAction(psauthenticator, psrequest, psresponse, true, "0", attachDir, fileattach);
                doOutput(piaresult2, psauthenticator, psrequest, psresponse);
            } else
            {
                ErrorItem aerroritem[] = jbresult.getErrorItems();
                int k = aerroritem.length;
                String errorText = "";
                // Only the last error item's text is kept, e.g. items "1" then "4" leave "4",
                // which maps to message key "119". Texts other than "1", "3" and "4" are shown as
                // they are.
                for(int l = 0; l < k; l++)
                    errorText = aerroritem[l].getText();

                if(errorText.equals("1"))
                    errorText = new String(PSHttpUtil.getError(properties, httpsession, "123"));
                if(errorText.equals("3"))
                    errorText = new String(PSHttpUtil.getError(properties, httpsession, "124"));
                if(errorText.equals("4"))
                    errorText = new String(PSHttpUtil.getError(properties, httpsession, "119"));
                psresponse.setContentType("text/html; charset=UTF-8");
                PrintWriter printwriter = psresponse.getWriter();
                printwriter.println("<HTML>");
                printwriter.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
                printwriter.println("<BODY>");
                printwriter.println(errorText);
                printwriter.println("<BR>");
                printwriter.println("</BODY></HTML>");
            }
            return;
        }
        // Cancelled or invalid uploads remove the temporary file before the page is refreshed.
        if(file != null && file.exists()) {
            file.delete();
        }
        PIAResult piaresult1 = onAction(psauthenticator, psrequest, psresponse, true, "2", "", fileattach);
        doOutput(piaresult1, psauthenticator, psrequest, psresponse);
    }

    /**
     * Sends the browser to a stored attachment. It requires the sdirname parameter and asks the
     * bridge to resolve the file with fileView. It then builds a URL from baseFullPath, the psHome
     * prefix, the attachment directory and the file name, and writes a page that refreshes to it
     * at once. Errors are mapped to message keys and written as a small HTML page; a missing file
     * raises an IOException.
     */
    private void onViewAttach(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, String queryString, String elementNum)
        throws Exception,ServletException, IOException
    {
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        JBEntry jbBridge = null;
        jbBridge = (JBEntry)properties.get("JBridge");
        if(jbBridge == null)
        {
            psHttpUtil.readFile(properties, psrequest, psresponse, PSHttpUtil.getFieldValue(properties, "expire_page"));
            return;
        }
        String sessionId = httpsession.getId();
        synchronized (sessionId.intern()) {
            if(httpsession.isNew() || !loggedIn(psauthenticator, psrequest))
            {
                properties.put("lan", "");
                properties.put("lanDir", "");
                if(!onLogin(psauthenticator, psrequest, psresponse, queryString, elementNum, true, false))
                    return;
            }
        }
        psauthenticator.SetAuthExpireCookie(psrequest, psresponse, false);
        String serverName = psrequest.getServerName();
        PSHttpUtil.getFieldValue(properties, "expire_page");
        String options = PSHttpUtil.getFieldValue2(properties, "options");
        String baseFullPath = PSHttpUtil.getFieldValue(properties, "baseFullPath");
        String dirName = psrequest.getParameter("sdirname");
        // Without sdirname the request fails with message key "117" before the bridge is
        // contacted.
        if(dirName == null) {
            String errorText = new String(PSHttpUtil.getError(properties, httpsession, "117"));
            psresponse.setContentType("text/html; charset=UTF-8");
            PrintWriter printwriter = psresponse.getWriter();
            printwriter.println("<HTML>");
            printwriter.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            printwriter.println("<BODY>");
            printwriter.println(errorText);
            printwriter.println("<BR>");
            printwriter.println("</BODY></HTML>");
            return;
        }
        String userFile = psrequest.getParameter("userfile");
        CPSHttpRequest cpshttprequest = new CPSHttpRequest(psrequest, m_bJRUN, customHeaders);
        if(properties != null)
        {
            cpshttprequest.setWebServerName(serverName);
            cpshttprequest.setServerPort(String.valueOf(psrequest.getServerPort()));
        }
        CPSHttpResponse cpshttpresponse = new CPSHttpResponse(psresponse);
        urlLoc = getURLLoc(psrequest, properties);
        ICRequestInfo icrequestinfo = jbBridge.SetRequestInfo(cpshttprequest, cpshttpresponse, urlLoc, properties.getProperty("browserType"), properties.getProperty("browserVersion"), properties.getProperty("browserPlatform"),       (psHttpUtil.getBrowserCompression(psrequest, properties)) , Integer.valueOf(options) , PSAuthenticator.getAuthTokenDomain(properties), psauthenticator.runningInPortal(psrequest),properties.getProperty("USERID"), psrequest.getHeader("accept-language"));
        // Writes the shared psHome field, which the file URL below is built from.
        if (psrequest.getPathInfo() != null)
        {
            psHome = PSHttpUtil.getCurrpsHome(psrequest);
        }
        // The attachment root is the translated path without a trailing separator, reduced to its
        // psHome prefix; the bridge's attachment directory is appended after fileView.
        String attachPath = psrequest.getPathTranslated();
        if(attachPath.endsWith(File.separator))
        {
            int k = attachPath.lastIndexOf(File.separator);
            attachPath = attachPath.substring(0, k);
        }
        attachPath = PSHttpUtil.getPSHomePrefix(attachPath);
        JBResult jbresult = jbBridge.fileView(icrequestinfo, dirName, userFile, attachPath);
        // A null result counts as success here; failure texts map as in onAttach, with "9" also
        // mapped to key "117".
        if(jbresult!=null && !jbresult.getSucceeded()) {
            ErrorItem aerroritem[] = jbresult.getErrorItems();
            int j = aerroritem.length;
            String errorText = "";
            for(int i = 0; i < j; i++)
                errorText = aerroritem[i].getText();

            if(errorText.equals("1"))
                errorText = new String(PSHttpUtil.getError(properties, httpsession, "123"));
            if(errorText.equals("3"))
                errorText = new String(PSHttpUtil.getError(properties, httpsession, "124"));
            if(errorText.equals("4"))
                errorText = new String(PSHttpUtil.getError(properties, httpsession, "119"));
            if(errorText.equals("9"))
                errorText = new String(PSHttpUtil.getError(properties, httpsession, "117"));
            psresponse.setContentType("text/html; charset=UTF-8");
            PrintWriter printwriter1 = psresponse.getWriter();
            printwriter1.println("<HTML>");
            printwriter1.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            printwriter1.println("<BODY>");
            printwriter1.println(errorText);
            printwriter1.println("<BR>");
            printwriter1.println("</BODY></HTML>");
            return;
        }
        attachPath = attachPath + jbBridge.getAttachDir();
        userFile = jbBridge.getAttachFile();
        File file = new File(attachPath, userFile);
        // The message for key "116" becomes the IOException text, which propagates to service's
        // general exception handler.
        if(!file.exists()) {
            String errorText = new String(PSHttpUtil.getError(properties, httpsession, "116"));
            throw new IOException(errorText);
        }
        String fileUrl = PSHttpUtil.getPSHomePrefix(psHome);
        fileUrl = baseFullPath + fileUrl;
        fileUrl = fileUrl + jbBridge.getAttachDir() + "/" + userFile;
        fileUrl.trim();
        // Backslashes become forward slashes, so a Windows-style attachment directory still gives
        // a usable URL.
        fileUrl = fileUrl.replace('\\', '/');
        int l = 0;
        int i1 = 0;
        // encode spaces in the file URL
        if((l = fileUrl.indexOf(' ')) != -1)
        {
            String encoded = new String();
            i1 = 0;
            // Each space becomes "%20": "a b c" gives "a%20" and then "a%20b%20", and the tail "c"
            // is appended, giving "a%20b%20c". A trailing space, as in "a ", stops the loop at the
            // end and appends nothing more.
            for(; l != -1; l = fileUrl.indexOf(' ', i1))
            {
                encoded = encoded + fileUrl.substring(i1, l);
                encoded = encoded + "%20";
                i1 = l + 1;
                if(i1 >= fileUrl.length())
                    break;
            }

            encoded = encoded + fileUrl.substring(i1, fileUrl.length());
            fileUrl = encoded;
        }
        // The heading is message key "140" from the text properties, or empty when neither the
        // properties nor the key exist.
        textProp = psHttpUtil.loadTextProp(properties, httpsession);
        String textKey = new String("140");
        String heading = null;
        if(textProp != null)
        {
            if(textProp.getProperty(textKey) != null)
                heading = new String(textProp.getProperty(textKey));
            else
                heading = new String("");
        } else
        {
            heading = new String("");
        }
        // The page refreshes to fileUrl after zero seconds; a FileRemover is then created for the
        // served file.
        psresponse.setContentType("text/html; charset=UTF-8");
        PrintWriter printwriter2 = psresponse.getWriter();
        printwriter2.println("<HTML>");
        printwriter2.println("<META HTTP-EQUIV='REFRESH' ");
        printwriter2.println("CONTENT='0;url=");
        printwriter2.println(fileUrl);
        printwriter2.println("'");
        printwriter2.println(">");
        printwriter2.println("<HEAD></HEAD>");
        printwriter2.println("<BODY>");
        printwriter2.println("<H1>");
        printwriter2.println(heading);
        printwriter2.println("</H1>");
        printwriter2.println("<BR></BODY></HTML>");
        new FileRemover(attachPath, userFile);
        return;
    }

    /**
     * Returns the request URI cut at the first occurrence of the portal name from the path info,
     * e.g. "/s/P/n" with portal "P" gives "/s/"; without a portal name, or if it is not found, the
     * whole URI is returned.
     */
    private String getURLLoc(PSHttpServletRequest psrequest, Properties properties) {
        String uri = psrequest.getRequestURI();
        String pathInfo = psrequest.getPathInfo();
        String portalName = psHttpUtil.getPortalName(pathInfo);

        if (portalName != null) {
            int i = uri.indexOf(portalName);
            if (i != -1)
            uri = uri.substring(0,i);
        }
        return uri;
    }

    /**
     * Returns the saved page only when ICStateNum names no existing state blob and equals the
     * saved state number; otherwise it resets or leaves the saved number and returns null.
     */
    private PIAResult CheckSaveResubmit(PSHttpServletRequest psrequest, Properties properties, ICRequestInfo icrequestinfo, JBEntry jbBridge)
    {
        PIAResult piaresult = new PIAResult(psrequest, icrequestinfo.getResponseObj());
        if(properties == null)
            return null;
        JBStatusBlock jbstatusblock = null;
        jbstatusblock = jbBridge.getRequestedStatusBlock(icrequestinfo);
        if(jbstatusblock.getTarget().equalsIgnoreCase("empty"))
        {
            jbstatusblock.setSavedPageStateNum(-1, icrequestinfo.getICType());
            return null;
        }
        int savedStateNum = jbstatusblock.getSavedPageStateNum(icrequestinfo.getICType());
        psrequest.getParameter("ICElementNum");
        psrequest.getQueryString();
        String stateNum = psrequest.getParameter("ICStateNum");
        if(stateNum == null)
        {
            jbstatusblock.setSavedPageStateNum(-1, icrequestinfo.getICType());
            return null;
        }
        JBStateBlob jbstateblob = jbstatusblock.getStateBlob(Integer.valueOf(stateNum), icrequestinfo.getICType());
        if (jbstateblob != null) {
            jbstatusblock.setSavedPageStateNum(-1, icrequestinfo.getICType());
            return null;
        }
        jbstateblob = jbstatusblock.getCurrStateBlob(icrequestinfo.getICType());
        if (savedStateNum!= -1 && savedStateNum == Integer.valueOf(stateNum).intValue()) {
            piaresult.setHTMLResponse(jbstateblob.getHTMLResponse());

            piaresult.setHTMLResponseBin(jbstateblob.getHTMLResponseBin());
            return piaresult;
        }
        return null;
    }

    /**
     * Decides whether a request is a resubmission that can be answered from the saved page. An
     * "empty" target or a missing ICStateNum resets the saved state number to -1 and returns null.
     * A positive ICResubmit with a saved state returns the current state's HTML and content type,
     * e.g. ICResubmit=1 with saved state 3 replays that page. Otherwise it returns null and the
     * bridge processes the request.
     */
    private PIAResult CheckResubmit(PSHttpServletResponse psresponse, PSHttpServletRequest psrequest, Properties properties, ICRequestInfo icrequestinfo, JBEntry jbBridge)
    {
        PIAResult piaresult = new PIAResult(psrequest, icrequestinfo.getResponseObj());
        if(properties == null)
            return null;
        JBStatusBlock jbstatusblock = null;
        jbstatusblock = jbBridge.getRequestedStatusBlock(icrequestinfo);
        if(jbstatusblock.getTarget().equalsIgnoreCase("empty"))
        {
            jbstatusblock.setSavedPageStateNum(-1, icrequestinfo.getICType());
            return null;
        }
        int savedStateNum = jbstatusblock.getSavedPageStateNum(icrequestinfo.getICType());
        psrequest.getParameter("ICElementNum");
        psrequest.getQueryString();
        String stateNum = psrequest.getParameter("ICStateNum");
        if(stateNum == null)
        {
            jbstatusblock.setSavedPageStateNum(-1, icrequestinfo.getICType());
            return null;
        }
        String resubmit = psrequest.getParameter("ICResubmit");
        // a resubmitted request gets the saved response of the current state
        if(resubmit != null && Integer.valueOf(resubmit).intValue() > 0 && savedStateNum != -1)
        {
            JBStateBlob jbstateblob = jbstatusblock.getCurrStateBlob(icrequestinfo.getICType());
            piaresult.setHTMLResponse(jbstateblob.getHTMLResponse());
            piaresult.setHTMLResponseBin(jbstateblob.getHTMLResponseBin());
            psresponse.setContentType(jbstateblob.getContentType());
            return piaresult;
        }
        return null;
    }

    /**
     * Builds the servlet base URL with portal and node, then sets a refresh cookie for all tabs
     * through Refresher and immediately resets it.
     */
    private void refreshHomePage(PSHttpServletRequest psrequest, PSHttpServletResponse psresponse, Properties properties)
    {
        StringBuffer stringbuffer = new StringBuffer();
        getSimpleURLStart(properties, psrequest, stringbuffer);
        Refresher refresher = new Refresher(psrequest, psresponse, properties, stringbuffer.toString());
        refresher.setRefreshCookie("?tab=refresh_all_tabs",true);
        refresher.resetRefreshCookie();
    }

    /**
     * Appends servletFullLoc, then the portal and node from the path info each followed by "/",
     * skipping a null part; S with portal P and node N gives "SP/N/".
     */
    private void getSimpleURLStart(Properties properties, PSHttpServletRequest psrequest, StringBuffer stringbuffer)
    {
        stringbuffer.append(PSHttpUtil.getFieldValue(properties, "servletFullLoc"));
        PSPathUtil pspathutil = new PSPathUtil(psrequest.getPathInfo());
        if(pspathutil.getPortal() != null)
        {
            stringbuffer.append(pspathutil.getPortal());
            stringbuffer.append("/");
        }
        if(pspathutil.getNode() != null)
        {
            stringbuffer.append(pspathutil.getNode());
            stringbuffer.append("/");
        }
    }

    /**
     * True when the session Properties hold iclientloggedin, which is set by a successful onLogin
     * or copied from a portal login in service.
     */
    private boolean loggedIn(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest)
    {
        boolean flag = false;
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null) {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        if(httpsession != null && properties.getProperty("iclientloggedin") != null)
            flag = true;
        return flag;
    }

    /**
     * Overwrites a field's value in the page bytes in place, so the byte length and any
     * Content-Length stay unchanged. This is why the timestamp must have exactly expectedLength
     * characters. The field is found only when its id starts after byte 0, and value=" is searched
     * from there.
     */
    private void subsituteTimestamp(byte page[], int expectedLength, String fieldId, String timestamp) {
        if(timestamp!=null && expectedLength == timestamp.length()) {
            try {
            byte idBytes[] = fieldId.getBytes("UTF-8");
            String valueAttr = new String("value=\"");
            byte valueBytes[] = valueAttr.getBytes("UTF-8");
            int idPos = byteIndexOf(page, idBytes, 0);
            if(idPos > 0)
            {
                int valuePos = byteIndexOf(page, valueBytes, idPos);
                if(valuePos > 0)
                {
                    String quote = "\"";
                    byte quoteBytes[] = quote.getBytes("UTF-8");
                    // only a non-empty value is overwritten in place
                    if(page[valuePos + valueBytes.length] != quoteBytes[0])
                    {
                        byte stampBytes[] = timestamp.getBytes("UTF-8");
                        for(int l = 0; l < stampBytes.length; l++)
                            page[valuePos + l + valueBytes.length] = stampBytes[l];

                    }
                }
            }
            }catch (UnsupportedEncodingException ex) {
                System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
            }
        }
    }

    /**
     * Compares pattern bytes 1 onward at pos; byteIndexOf has already matched byte 0.
     */
    private boolean matchRest(int pos, byte data[], byte pattern[])
    {
        for(int j = 1; j < pattern.length; j++)
            if(data[pos + j] != pattern[j])
                return false;

        return true;
    }

    /**
     * Linear search for pattern from index from; returns the first match position or -1.
     */
    private int byteIndexOf(byte data[], byte pattern[], int from)
    {
        for(int j = from; j < data.length; j++)
            if(data[j] == pattern[0] && matchRest(j, data, pattern))
                return j;

        return -1;
    }

    /**
     * Looks up the request in the shared page cache and writes it on a hit. User roles come from
     * the bridge's login info and become null if any link in that chain is null, e.g. before
     * login. A scope of -1 means the key is not cacheable. Any exception is printed and treated as
     * a miss.
     */
    private boolean isPageInCache(PSAuthenticator psauthenticator, PSHttpServletRequest psrequest, PSHttpServletResponse psresponse)
    {
        String pathInfo = psrequest.getPathInfo();
        PSPathUtil pspathutil = new PSPathUtil(pathInfo);
        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null) {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        String cacheKey = CacheManager.getCacheKey(psrequest);
        JBEntry jbBridge = (JBEntry)properties.get("JBridge");
        Hashtable hashtable=null;
        try
        {
            hashtable=jbBridge.getSession().getLoginInfo().getUserRoles();
        }
        catch (NullPointerException ex)
        {

        }
        // The cache info combines portal, psHome, session Properties, language, user ID and roles,
        // so cached pages are matched to the user context they were built for.
        CacheInfoImpl cacheinfoimpl =new CacheInfoImpl(psHttpUtil.getPortalName(pathInfo), pspathutil.getPSHome(), properties, psrequest.getHeader("accept-language"), properties.getProperty("USERID"), hashtable);

        try
        {
            Cache cache = null;
            int scope = CacheManager.getCacheScopeForId(cacheKey);
            if(scope != -1)
                cache = CacheManager.get(cacheKey, scope, cacheinfoimpl);
            if(cache != null && sendPageFromCache(cacheKey, psrequest, psresponse, cache, scope, cacheinfoimpl))
                return true;
        }
        catch(Exception exception)
        {
            exception.printStackTrace(System.out);
        }
        return false;
    }

    /**
     * Writes a PIAResult to the client. A null result writes nothing and a redirect URL wins over
     * any body. Binary bodies get script injection and perf timestamps, and are cached when the
     * result carries a PSCache-Control header. Text bodies are printed after script injection. A
     * disconnect=y parameter afterwards marks the session disconnected and cleans it up.
     */
    private void doOutput(PIAResult piaresult, PSAuthenticator psauthenticator,
        PSHttpServletRequest psrequest, PSHttpServletResponse psresponse)
        throws Exception,ServletException, IOException {

        String sTemp = "";

        if (piaresult == null) {
            return;}
        if(piaresult.getRedirectURL() != null) {
            psresponse.sendRedirect(piaresult.getRedirectURL());
            return;
        }

        HttpSession httpsession = psrequest.getSession(false);
        String propName = psauthenticator.getSessionPropName();
        if(propName == null)
        {
            propName = PSHttpUtil.getSessionPropName(psrequest, "icSessionProp");
        }
        Properties properties = (Properties)httpsession.getValue(propName);
        byte [] CPSresponse = piaresult.getHTMLResponseBin();
        if(CPSresponse != null) {

            if (m_script.isReady()){
                String ss1 = m_script.getScriptStr(ScriptGenerator.SS_1);
                String ss2 = m_script.getScriptStr(ScriptGenerator.SS_2);
                // The binary page is converted to a String and back with the platform default
                // charset so the scripts can be inserted.
                String tempStr = new String(CPSresponse);
                String cp = m_script.insertScriptIntoPage(tempStr, ss1, ss2);
                CPSresponse = cp.getBytes();
            }

            if (psrequest.isPerfTestPage()) {
                String b1TimerStr = "";
                // The pattern has 23 characters and every formatted timestamp has the same length,
                // so subsituteTimestamp only writes a value whose length matches.
                String ssFormatStr = "yyyy-MM-dd-HH.mm.ss.SSS";
                int sslen = ssFormatStr.length();
                SimpleDateFormat formatter = new SimpleDateFormat (ssFormatStr);
                b1TimerStr = new String ((formatter.format(psrequest.get_B1Timer())));
                subsituteTimestamp(CPSresponse, sslen, "id='DERIVED_PTP_PTP_TIME_B1'",b1TimerStr);
                subsituteTimestamp(CPSresponse, sslen, "id='DERIVED_PTP_PTP_TIME_C1'",psrequest.get_StrC1Timer());
                subsituteTimestamp(CPSresponse, sslen, "id='DERIVED_PTP_PTP_TIME_C2'",psrequest.get_StrC2Timer());
                psrequest.set_B2Timer(new Date());
                String b2TimerStr = new String ((formatter.format(psrequest.get_B2Timer())));
                subsituteTimestamp(CPSresponse, sslen, "id='DERIVED_PTP_PTP_TIME_B2'",b2TimerStr);
            }

            // writeResponseBin returns the Content it wrote; only then can the page be stored in
            // the cache.
            Content content = PSHttpUtil.writeResponseBin(psrequest, psresponse, properties, CPSresponse, piaresult.getResponse().getContentType());
            if(content != null)
            {
                String cacheControl = piaresult.getResponse().getHeader("PSCache-Control");
                if(cacheControl != null)
                {
                    String pathInfo = psrequest.getPathInfo();
                    PSPathUtil pspathutil = new PSPathUtil(pathInfo);
                    String cacheKey = CacheManager.getCacheKey(psrequest);
                    // Roles for storing come from the session attribute "ROLES", and the cache
                    // scope comes from the PSCache-Control header value.
                    CacheInfoImpl cacheinfoimpl = new CacheInfoImpl(psHttpUtil.getPortalName(pathInfo), pspathutil.getPSHome(), properties, psrequest.getHeader("accept-language"), properties.getProperty("USERID"), (Hashtable)httpsession.getValue("ROLES"));

                    content.setContentType(piaresult.getResponse().getContentType());
                    Cache cache = CacheManager.getCacheFromHeader(content, cacheControl);
                    if(cache != null)
                        CacheManager.store(cacheKey, CacheManager.getCacheScopeFromHeader(cacheControl), cache, cacheinfoimpl);
                }
            }
        } else {
            sTemp = piaresult.getHTMLResponse();
            if (m_script.isReady()){
                String ss1 = m_script.getScriptStr(ScriptGenerator.SS_1);
                String ss2 = m_script.getScriptStr(ScriptGenerator.SS_2);
                sTemp  = m_script.insertScriptIntoPage(sTemp, ss1, ss2);
            }
            psresponse.getOutputStream().print(sTemp);
        }
        // disconnect=y is acted on after output: the session is flagged and CleanUp runs.
        String simulateDisconnect = psrequest.getParameter("disconnect");
        if (simulateDisconnect!=null && simulateDisconnect.equalsIgnoreCase("y")) {
            properties.put("disconnect","true");
            psauthenticator.CleanUp(psrequest, psresponse, "");
        }
    }
}

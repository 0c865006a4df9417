/*
 * Runs a servlet that connects browser requests to an application-server session held in the HTTP
 * session. Each request is wrapped, a per-user Properties map is found or created in the HTTP
 * session, and the site is configured through PSAuthenticator. The "cmd" parameter then picks a
 * handler such as login, logout, start, attach or view attachment. Requests with no recognised cmd
 * are answered from the page cache, or else passed to the JBEntry stored under "JBridge" in the
 * session properties, and doOutput writes the resulting PIAResult. Work on one session's JBEntry
 * is serialised by locking on the interned session id. onActionDirect lets other code run an
 * action for a given URL and receive the PIAResult instead of having it written.
 */
import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.DateFormat;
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
 * The servlet's instance fields are shared by every request the container routes to it, so
 * per-user state is kept in the session Properties map rather than in fields; the constants from
 * the implemented interfaces are available unqualified.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants
{
    // Values of the "cmd" request parameter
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
     * Name of the cookie whose value becomes the base of the switch-user URL that onActionGen
     * builds after the application session reports a user switch; an empty string is used when the
     * cookie is absent.
     */
    public static final String m_ExpirePageCookieName = "ExpirePage";

    private String appServer                = null ;
    private String expirePage                   = null ;
    private String exceptionPage                = null ;
    private String headerPage                   = null ;
    private String signonPage                   = null ;
    private String signonErrorPage              = null ;
    private String logoutPage                   = null ;
    private String startPage                    = null ;
    private String restartPage                  = null ;
    /**
     * Read by clearSession when building the logout redirect, and by onViewAttach when the request
     * has no path info.
     */
    private String psHome                       = null ;

    private String imagefilesys 				    = null;
    private String imageURL 						= null;

    private String cssfilesys = null;
    private String cssURL = null;
    private String jsfilesys = null;
    private String jsURL = null;

    private String chartfilesys = null;
    private String chartURL = null;

    private String urlLoc;
    private String servletLoc = "";
    /**
     * Passed to every CPSHttpRequest and CPSHttpRequestFilter built here, so both attachment and
     * plain requests carry the same custom header list.
     */
    private String[] customHeaders = null;

    // Text internalization
    Properties textProp = new Properties();
    // For pshttputil
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

    /**
     * Rewritten by service on each request whose server port is not 80, e.g. port 8080 gives
     * ":8080"; a port-80 request leaves whatever an earlier request stored.
     */
    private String port = "";

    /**
     * True when the container's server info, lower-cased, starts with the JRUN constant; handed to
     * the request wrappers built in onActionGen, onAttach and onViewAttach.
     */
    private boolean m_bJRUN = false;
    private String serverinfo = "";

    /**
     * Also decides whether init calls PSAuthenticator.initConfiguration, and is handed to
     * onViewConfig for the viewconfig command.
     */
    private String configDir; // what web appserver sets on servlet init

    /**
     * Kept so the reloadconfig command can pass the servlet's configuration to onReloadConfig.
     */
    private ServletConfig config;

    ServletContext context = null;

    // For PSLOG
    Logger log = null;

    /**
     * Base names of the session attribute that holds the per-user Properties;
     * PSHttpUtil.getSessionPropName derives the real attribute name from the request and one of
     * these, and the portal name is tried only when the first lookup finds nothing.
     */
    public static final String SESSIONPROPS = "icSessionProp";
    public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

    /**
     *  <code>init</code> initializes the servlet.
     *
     * @param tconfig config object passed in from servlet engine
     * @exception ServletException
     */
    public void init(ServletConfig tconfig)
        throws ServletException
    {

        // super.init must run first so the inherited ServletConfig accessors work for the rest of
        // this method and for the container.
        super.init(tconfig);

        PIAContext.getPIAContext().init0(tconfig);

        context = tconfig.getServletContext();


        if( tconfig != null ) {
            // Computed once at startup from the container's server info string and reused for
            // every request.
            m_bJRUN = (context.getServerInfo().toLowerCase()).startsWith(JRUN);
            serverinfo = context.getServerInfo();
        }

        // The config dir where all props and types files are stored
        configDir = tconfig.getInitParameter("configDir");
        if (configDir != null) {
            PSAuthenticator.initConfiguration(tconfig);
        }
        config = tconfig; // store config for timeout usage

        // When the init parameter is absent, pooling is set explicitly to "false" so LoginInfo
        // never runs on an unset value.
        String joltPooling = tconfig.getInitParameter("joltPooling");

        if (joltPooling != null) {
            LoginInfo.setJoltPooling(joltPooling);
        }
        else {
            // defensive
            LoginInfo.setJoltPooling("false");
        }
		
		// Integer.valueOf throws NumberFormatException on a non-numeric maxPoolSize, which makes
		// init fail; when the parameter is absent the pool size is left as it is.
		String jtmPoolSize = tconfig.getInitParameter("maxPoolSize");
        if (jtmPoolSize != null) {
            LoginInfo.setMaxPoolSize(Integer.valueOf(jtmPoolSize));
        }
		

        // For PS Logging
        log = Logger.getSingleton();
    }


    // Entry point for every request; dispatches on the "cmd" parameter
    public void service(HttpServletRequest req, HttpServletResponse resp)
        throws IOException, ServletException
    {
        // The wrappers carry the timer fields and the session-aware init used below; every handler
        // in this class receives these wrappers, not the raw container objects.
        PSHttpServletRequest request = new PSHttpServletRequest(req);
        PSHttpServletResponse response = new PSHttpServletResponse(resp);

        // Only GET and POST are served; PUT is answered with 405 (Method not allowed).
        if (request.getMethod().equalsIgnoreCase("PUT")) {
            // Only PUT is turned away at this point; every other method, HEAD included, continues
            // into normal processing.
            response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            response.setHeader("Allow", "GET,POST");
            return;
        }

        // Check before request processing
        request.set_B1Timer( new Date() );

        // getSession(true) creates a session when none exists, so the handlers that later call
        // getSession(false) find one for this request.
        HttpSession session = request.getSession(true);

        long lStartTime = 0;
        // Read once so that the entry and exit log lines stay paired even if logging is switched
        // on or off during the request.
        boolean bLogOn = log.isEnabled();
        // Handlers receive the raw query string; only the logged copy is masked, e.g.
        // "userid=A&PWD=x1&n=2" is logged as "userid=A&PWD=****&n=2", because the pattern ignores
        // case and stops at the next ampersand.
        String querystr = request.getQueryString();
        // Passwords in the query string are masked before logging
        String logQuerystr = (querystr == null) ? null : querystr.replaceAll("(?i)(pwd=)[^&]*", "$1****");

        if (bLogOn) {
            lStartTime = System.currentTimeMillis();
            if ((querystr == null) || (querystr.length() <= 0)) {
                log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", " + request.getMethod() + " " + request.getRequestURI());
            }
            else {
                log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", " + request.getMethod() + " "
                        + request.getRequestURI() + "?" + logQuerystr);
            }
        }

        // The finally block at the end writes the exit log line with the elapsed milliseconds,
        // even after one of the early returns below.
        try {

            Properties sessionProps = null ;
            boolean runningInPortal = false;
            // Set for Netscape browsers when single threading is configured
            boolean singleThreadDelay = false;

            // Get a portal session if possible.
            String sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

            // A normal session map wins; the portal map is looked for only when the normal one is
            // missing.
            sessionProps = (Properties) session.getValue(sessionPropName);

            // When the portal's map is found, it is marked as portal-run and logged in, and its
            // attribute name replaces sessionPropName so the authenticator built below and every
            // handler read the same map.
            if (sessionProps == null)
            {
                // Try getting a portal session
                String portalSessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPPORTALNAME);
                sessionProps = (Properties) session.getValue(portalSessionPropName);
                if (sessionProps != null)
                {
                    sessionProps.put("RunningInPortal", new Boolean(true));
                    sessionProps.put("iclientloggedin", "true");
                    sessionPropName = portalSessionPropName;
                }
            }

            // With neither map present, a fresh map is created and stored under the standard name,
            // so the first request of a session always ends up with a non-null map for everything
            // that follows.
            if (sessionProps == null)
            {
                if (PSHttpUtil.getFieldValue(sessionProps, "serverInfo") == null
                        || PSHttpUtil.getFieldValue(sessionProps, "serverInfo").toLowerCase().startsWith("apachejserv")) {
                    sessionProps = new Properties();
                } else {
                    sessionProps = new PSSessionProp();
                }
                session.putValue(sessionPropName, sessionProps);
            }

            // init session prop object with this session ID
            // this is a one-time init
            if (session.isNew())
                sessionProps.put("sessionId", session.getId());

            String defaultContentType = "";

            // The authenticator is bound to the attribute name chosen above; handlers ask it
            // through getSessionPropName and fall back to deriving the name again when it returns
            // null.
            PSAuthenticator authenticator = new PSAuthenticator(true, sessionPropName);

            String threadDelay = "";
            String singleThreadNS = null;

            authenticator.setClientDN(request, sessionProps);

            // If psHome has not been set in the session, do it now
            if (sessionProps.getProperty("psHome") == null)
                authenticator.setPSHome(sessionProps,request);

            // RPSSettings may not exist yet on a session's first request; request.init receives
            // whatever is stored, null included.
            RPSSettings settings = (RPSSettings)PSHttpUtil.get( sessionProps, "RPSSettings") ;

            // Any RuntimeException from request.init is treated as an unknown site name: a fixed
            // message is written and the request ends, though the finally block still logs it.
            try { request.init( sessionProps,settings );
            }catch( RuntimeException re)
            {
                response.getOutputStream().println("<b>This is not a valid site. The site name is case sensitive.");
                return;
            }

            // Site configuration runs once per session; when setSessionConfig reports failure,
            // this method returns without writing anything more.
            boolean bConfigured =
                authenticator.isConfigured( sessionProps, request );

            if (!bConfigured) {
                // Configure the session for this site now
                bConfigured = authenticator.setSessionConfig(request,response);
                if (!bConfigured) return;

            }

            // The PortalRegistryName parameter or header can only switch RunningInPortal on;
            // nothing here sets it back to false.
            if (request.getParameter("PortalRegistryName") != null) {
                sessionProps.put("RunningInPortal", new Boolean(true));
            }
            else if (request.getHeader("PortalRegistryName") != null) {
                sessionProps.put("RunningInPortal", new Boolean(true));
            }

            defaultContentType = PSHttpUtil.getFieldValue(sessionProps, "defaultContentType");
            // threadDelay is later passed to Thread.sleep, so it is a count of milliseconds; a
            // non-numeric value raises NumberFormatException there, which the general catch below
            // turns into handleException.
            threadDelay = PSHttpUtil.getFieldValue(sessionProps, "threadDelay");

            //Get the current servlet location, e.g. either iclientservlet, iclientservlet9, iclientservleta, etc.
            String tempServletFullLoc = PSHttpUtil.getServletFullLoc(request,sessionProps);

            // determine if single threading is required
            singleThreadNS = PSHttpUtil.getFieldValue(sessionProps, "singleThreadNS");
            // Performance timers are kept only for the configured test page.
            String ptTestPageUrl = PSHttpUtil.getFieldValue(sessionProps, "ptperf_test_page_url");
            String currPageUrl = request.getRequestURI();

            // Timers are only kept for the performance test page
            request.set_B2Timer(null);
            // The test page URL must occur after position 0 of the request URI to count. On a
            // match the B1 timer set at entry is kept; otherwise it is cleared. B2 is always
            // cleared and is set again only in doOutput.
            if ( currPageUrl.indexOf(ptTestPageUrl) > 0)
                request.set_PerfTestPage(true);
            else {
                request.set_PerfTestPage(false);
                request.set_B1Timer(null);
            }

            String cmd = null;
            try {
                cmd = request.getParameter("cmd") ;
                String elementNum = request.getParameter("ICElementNum");
                // Updates the shared port field, e.g. ":8443" for port 8443; requests on port 80
                // leave it unchanged.
                if ( request.getServerPort() != 80 )
                     port = ":"+ Integer.toString(request.getServerPort());

                String ct = request.getContentType();
                // Multipart posts always go to onAttach, whatever their cmd, because only
                // FileAttach can read their parameters.
                if( ct!=null && ct.toLowerCase().startsWith("multipart/form-data")) {
                    onAttach(authenticator,request, response, querystr, elementNum);
                    return;
                }
                else {
                    // The delay applies only when the stored browserType equals "NETSCAPE"
                    // ignoring case and singleThreadNS is "true"; the flag is acted on after
                    // onAction has released the session lock.
                    if (sessionProps.getProperty("browserType") != null) {
                        if (sessionProps.getProperty("browserType").equalsIgnoreCase("NETSCAPE")) {
                            if (singleThreadNS.equalsIgnoreCase("true")) {
                                // We will need this later after we unlock.
                                singleThreadDelay = true;
                            }
                        }
                    }
                    // Only overwrite the content type if it doesn't cause problems
                    if( (defaultContentType !=null) &&
                        !(LOGIN.equalsIgnoreCase(cmd)) && !(VIEWCONFIG.equalsIgnoreCase(cmd)) &&
                        (VIEWSPROP.equalsIgnoreCase(cmd))) {
                        response.setContentType(defaultContentType+";charset=UTF-8");
                    }
                    // The default content type is stored on the wrapped request so later response
                    // writers can use it, whichever branch runs.
                    request.setDefaultContentType( defaultContentType );
                    // In the portal, a frame-breaking script is stored in the session properties
                    // under "framebreak" for pages to pick up.
                    runningInPortal = authenticator.runningInPortal(request);
                    if ( runningInPortal == true ) {
                        sessionProps.put("framebreak", "if (top != self) top.location = location");
                    }
                    // These commands get expiration headers before dispatch; reloadconfig,
                    // resettimeout, attach and viewattach do not, and the default action path sets
                    // them in onActionGen only when the IC service has not set its own caching
                    // headers.
                    if( LOGIN.equalsIgnoreCase(cmd) || ( ERROR.equalsIgnoreCase(cmd) ) ||
                        ( START.equalsIgnoreCase(cmd) ) || ( EXPIRE.equalsIgnoreCase(cmd) ) ||
                        ( VIEWCONFIG.equalsIgnoreCase(cmd) ) || ( VIEWSPROP.equalsIgnoreCase(cmd) ) ||
                        ( USERPROFILE.equalsIgnoreCase(cmd) ) ||
                        ( LOGOUT.equalsIgnoreCase(cmd) ) ||
                        ( RESETLOG.equalsIgnoreCase(cmd) )
                    ) {
                        PSAuthenticator.setExpiration(sessionProps, response);
                    }
                            
                    // Commands match ignoring case and the first match wins; the boolean returned
                    // by onLogin is not used here because onLogin writes its own response in every
                    // case that needs one.
                    if( LOGIN.equalsIgnoreCase(cmd) ) {
                        onLogin(authenticator,request, response, querystr, elementNum, false, true);
                    }
                    else if (LOGOUT.equalsIgnoreCase(cmd)) {
                        // String.intern returns one shared instance for equal ids, so locking on
                        // it serialises concurrent requests of the same session while requests of
                        // other sessions proceed.
                        synchronized( session.getId().intern() ) {
                            authenticator.onLogout(request, response);
                        }
                    }
                    else if( ERROR.equalsIgnoreCase(cmd)) {
                        authenticator.handleException(request,response);
                    }
                    else if( RELOADCONFIG.equalsIgnoreCase(cmd) ) {
                        authenticator.onReloadConfig(request, response, config);
                    }
                    else if( RESETTIMEOUT.equalsIgnoreCase(cmd) ) {
                        authenticator.onResetTimeout(request, response);
                    }
                    else if( VIEWCONFIG.equalsIgnoreCase(cmd)) {
                        authenticator.onViewConfig(request, response, configDir);
                    }
                    else if (VIEWSPROP.equalsIgnoreCase(cmd)) { //print out session props
                        authenticator.onViewSessionProp(request, response);
                    }
                    else if( START.equalsIgnoreCase(cmd) ) {
                        onStart(authenticator,request, response, querystr, elementNum);
                    }
                    else if( USERPROFILE.equalsIgnoreCase(cmd) ) {
                        onUserProfile(authenticator,request, response, querystr, elementNum);
                    }
                    else if( EXPIRE.equalsIgnoreCase(cmd) ) {
                        authenticator.onExpire(request, response);
                    }
                    else if( ATTACH.equalsIgnoreCase(cmd) ) {
                        onAttach(authenticator,request, response, querystr, elementNum);
                    }
                    else if( VIEWATTACH.equalsIgnoreCase(cmd) ) {
                        onViewAttach(authenticator,request, response, querystr, elementNum);
                    }
                    else if( RESETLOG.equalsIgnoreCase(cmd) ) {
                        authenticator.onResetlog(request, response, log);
                    }
                    else {

                        // Any other cmd value, or none, is an IC action: a cached page is sent if
                        // one is valid, and only otherwise does onAction run against the
                        // application session.
                        if (!isPageInCache(authenticator, request, response))
                        {
                            PIAResult result = null;
                            // Only onAction runs under the session lock; the optional sleep and
                            // the writing of the response happen after the lock is released.
                            synchronized( session.getId().intern() ) {
                                result = onAction(authenticator,request, response, false, null, null, null);
                            }
                            if (singleThreadDelay) {
                                try {
                                    Thread.sleep(Integer.valueOf(threadDelay).intValue()) ;
                                } catch (InterruptedException e) {
                                }
                            }

                            // doOutput does nothing for a null result, which onAction returns when
                            // login, the password-expired page or a session check has already
                            // answered the request.
                            doOutput(result,authenticator,request, response);
                        }
                    }

                }
            }
            catch (JoltException ex) {
                // Builds "Web Server last connected host:port<br>" followed by the static timeout
                // message, e.g. "Web Server last connected web1:8000<br>" plus that text, and then
                // clears the static message so it is reported only once.
                String curr_url = ((req.getServerName()) + ":" + req.getServerPort());
                StringBuffer sNXfr = (new StringBuffer()).append("Web Server last connected ").append(curr_url).append("<br>");
                String sNXfrTemp = new StringBuffer().append(sNXfr).append(NetUtils.authorizedTimeOutMsg).toString();
                NetUtils.authorizedTimeOutMsg = null;
                sessionProps.put("crashServerInfo", sNXfrTemp);

                // Inside the portal the browser is redirected to cmd=error with the message in the
                // URL; outside it, handleException answers directly using the crashServerInfo just
                // stored.
                if (authenticator.runningInPortal(request)) {
                    response.sendRedirect(PSHttpUtil.getServletFullLoc(request, sessionProps)
                            + "?cmd=error&crashServerInfo=" + sNXfrTemp);
                }
                else {
                    authenticator.handleException(request,response);
                }
                return;
            }
            catch (SocketException ex2) {
                // The browser broke the connection
                return;
            }
            catch(  Exception ex   )
            {
                // Any other failure is answered by handleException under the session lock, so it
                // cannot overlap a running action of the same session.
                String curr_url = ((req.getServerName()) + ":" + req.getServerPort());
                StringBuffer sNXfr = (new StringBuffer()).append("Web Server last connected ").append(curr_url).append("<br>");
                String sNXfrTemp = new StringBuffer().append(sNXfr).append(ex.toString()).toString();
                synchronized( session.getId().intern() ) {
                    authenticator.handleException(request,response);
                }
                return;
            }

            // Post-dispatch bookkeeping: failures here are swallowed so they never change a
            // response that was already produced.
            try {
                String curPath = request.getRequestURI();
                String sTestPage = PSHttpUtil.getFieldValue(sessionProps, "timeoutWarningScript");
                // lastAccess is refreshed only when the URI is not the timeout-warning script and
                // cmd is not "expire", so neither the warning page nor the expire command extends
                // the session's idle time.
                if (curPath == null || curPath.indexOf(sTestPage) == -1) {
                    //
                    //If it's timeout warning page, we don't want to update last access time, because
                    //it's really not accessing in user's perspective
                    //

                    if (cmd==null || !cmd.equals("expire") )
                        sessionProps.put("lastAccess", new Date());
                }

                // Sets psHome again if the handler left the session properties without it.
                if (sessionProps.getProperty("psHome") == null) {
                    authenticator.setPSHome(sessionProps,request);
                }

                //destroy the session attribute and set it again if it is enabled.	
                if(PSHttpUtil.getFieldValue(sessionProps, "isClusteringConfigured").equalsIgnoreCase("true")) {
                    // Storing the same map again under its attribute name tells the container the
                    // attribute changed, which clustered session replication depends on to copy
                    // the mutated map.
                    session.putValue(sessionPropName, sessionProps);
                }

            }
            catch (Exception ex3) {
            }
        }
        finally {
            // The exit line repeats the masked query string and adds the duration, end time minus
            // the start time taken on entry.
            if (bLogOn) {
                long lEndTime = System.currentTimeMillis();

                if ((querystr == null) || (querystr.length() <= 0)) {
                    log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" + (lEndTime - lStartTime) + ", "
                            + request.getMethod() + " " + request.getRequestURI());
                }
                else {
                    log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" + (lEndTime - lStartTime) + ", "
                            + request.getMethod() + " " + request.getRequestURI() + "?" + logQuerystr);
                }
            }
        }
    } // end Service()



    // Authenticates the user and sends the page that follows the login
    private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response,
                            String queryString, String elementNum, boolean forceLogin, boolean bTestLogin)
        throws IOException, ServletException
    {
        // Returns true only when the caller should go on with its own processing; false means
        // authentication failed, the session is gone, or this method has already sent a result
        // page, a redirect or the start page.
        HttpSession session = request.getSession(false);
        String cmd="";
        String singonresultdoc_page = "";
        String passwordexpired_page = "";
        String passwordwarning_page = "";
        String resultDoc = "";
        int pwdDaysLeft = 0;
        // Every handler resolves the session map the same way: the authenticator's name if set,
        // else the name derived from the request.
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        Properties sessionProps = (Properties) session.getValue(sessionPropName);


        // Keeps the part of the path info after the site home. For "/a/b/c" with home "a", indexOf
        // gives 1, the start is 1+1+1=3 and the result is "b/c". A path equal to the home,
        // ignoring case, gives null.
        String prexfix = request.getPathInfo();
        String currpsHome = PSHttpUtil.getCurrpsHome(request);

        // Keep only the part of the path info that follows the site prefix
        if (prexfix==null || prexfix.equalsIgnoreCase(currpsHome))
            prexfix = null;
        else if (prexfix.indexOf(currpsHome)!=-1) {
            prexfix = prexfix.substring(prexfix.indexOf(currpsHome)+1+currpsHome.length(), prexfix.length());
        }

        // Authenticate only if necessary
        if (!authenticator.authenticate(request, response, serverinfo, forceLogin, bTestLogin)) {
            cmd = request.getParameter("cmd");
            // if authentication fails, store redirect URL.
            // Used on login dialog if user relogin with new user id.
            if ((queryString != null) && (session != null) && (sessionProps != null) && (cmd == null)) {
                sessionProps.put("AfterLoginQS", queryString);
            }

            if ((prexfix != null) && (prexfix.length() > 1) && (session != null) && (sessionProps != null) && (cmd==null)) {
                sessionProps.put("AfterLoginPI", prexfix);
            }
            if (sessionProps.getProperty("iclientloggedin") != null)
                            sessionProps.remove("iclientloggedin");
            return false;
        }

        // Cleared on each successful login; onActionGen stores the latest non-login query string
        // here again.
        sessionProps.put("QueryString", "");

        // Computed only from the PortalRegistryName parameter or header and written to the session
        // properties, replacing any earlier value.
        boolean runningInPortal = false;
        if (request.getParameter("PortalRegistryName") != null) {
            runningInPortal = true;
        }
        else if (request.getHeader("PortalRegistryName") != null) {
            runningInPortal = true;
        }
        sessionProps.put("RunningInPortal", new Boolean(runningInPortal));

        // Authentication may have invalidated and replaced the session, so it is fetched again
        // before it is tested.
        session = request.getSession(false); // invalidate may have happened

        // Resume the request that was interrupted by the login
        String afterLoginQS = sessionProps.getProperty("AfterLoginQS");
        // Saved resume values are consumed by setting them to "" rather than removing them; on a
        // later login an empty saved query replaces the real one, and with length 0 the target
        // becomes "cmd=start".
        String afterLoginPI = sessionProps.getProperty("AfterLoginPI");
        if (afterLoginPI != null) {
            prexfix = afterLoginPI;
            sessionProps.put("AfterLoginPI", "");
        }
        if (afterLoginQS != null) {
            queryString = afterLoginQS;
            sessionProps.put("AfterLoginQS", "");
        }

        // A session that disappeared during authentication ends the login with false and no
        // logged-in marker.
        if (session != null) {
            //  LoggedIn## to keep track of login status for iclient
            sessionProps.put("iclientloggedin", "true");
        }
        else {
            return false;
        }

        // Outside the portal the first match wins: a non-empty resultDoc shows the sign-on result
        // page, pwdExpired "true" shows the expired page, and pwdDaysLeft above 0 shows the
        // warning page; pwdDaysLeft must parse as an integer.
        if (!authenticator.runningInPortal(request)) {
            //  Show singon result page if singon failed.
            singonresultdoc_page = PSHttpUtil.getFieldValue(sessionProps, "singonresultdoc_page");
            passwordexpired_page = PSHttpUtil.getFieldValue(sessionProps, "passwordexpired_page");
            passwordwarning_page = PSHttpUtil.getFieldValue(sessionProps, "passwordwarning_page");
            sessionProps.put("userprofilelink", sessionProps.getProperty("servletLoc") + "?cmd=userprofile");
            sessionProps.put("homelink", sessionProps.getProperty("servletLoc") + "?cmd=start");

            resultDoc = sessionProps.getProperty("resultDoc");
            pwdDaysLeft = Integer.valueOf(sessionProps.getProperty("pwdDaysLeft")).intValue();
            
            if (resultDoc.length() > 0) {
                psHttpUtil.readFile(sessionProps, request, response, singonresultdoc_page);
                return false;
            }
            else if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true")) {
                psHttpUtil.readFile(sessionProps, request, response ,passwordexpired_page);
                return false;
            }
            else if (pwdDaysLeft > 0) {  // Password is going to expire
                psHttpUtil.readFile(sessionProps, request, response, passwordwarning_page);
                return false;
            }
        }

        String servletLoc = PSHttpUtil.getServletFullLoc(request, sessionProps);
        String defaultContentType = PSHttpUtil.getFieldValue(sessionProps, "defaultContentType");
        String html_start_page = PSHttpUtil.getFieldValue(sessionProps, "start_page");

        String redirectURLstr = "";
        // Redirect query: a query without "cmd=login" and without a sessionId parameter gets "&"
        // appended, e.g. "ICAction=X" gives "ICAction=X&"; with sessionId it is kept as is; a null
        // query, one of length 0 or 1, or one containing cmd=login gives "cmd=start".
        String URLParamStr = queryString;

        if( URLParamStr != null && URLParamStr.length() > 1 ) {
            if ( URLParamStr.indexOf( "cmd=login" ) == -1 ) {

                if ( request.getParameter( "sessionId" ) == null ) {
                    if (URLParamStr.length() > 0) redirectURLstr = URLParamStr + "&";
                    else redirectURLstr = "";
                }
                else
                    redirectURLstr = URLParamStr;
            }
            else
                redirectURLstr = "cmd=start";
        }
        else
            redirectURLstr = "cmd=start";

        // If the path info names known content, go there directly; otherwise
        // keep the query string on the redirect

        if( prexfix != null && prexfix.length()>0) {

            // With path info the target is the servlet location plus the path, e.g. "S" and "b/c"
            // with query "ICAction=X&" give "Sb/c?ICAction=X&"; when the content ID is known and
            // the query is only cmd=start, the query is dropped and "Sb/c" is used.
            String completePsHome = new StringBuffer().append(currpsHome).append("/").
                                                       append(prexfix).toString();

            String hmm = psHttpUtil.getContentID(completePsHome);

            if ( hmm != null && redirectURLstr.equalsIgnoreCase("cmd=start"))
                    redirectURLstr = servletLoc + prexfix;
            else
                    redirectURLstr = servletLoc + prexfix + "?" + redirectURLstr;
        }

        else
            redirectURLstr = servletLoc + "?" + redirectURLstr;


        // Redirecting is the default and is turned off for portal-direct and portal requests.
        boolean bRedirect = true;

        String portalPIADirect = sessionProps.getProperty("PIADirect");
        if ((portalPIADirect != null && portalPIADirect.equalsIgnoreCase("true")) || runningInPortal == true) {
            bRedirect = false;
        }

        // Bypass sign-on, a "disconnect=y" query, or a query carrying both "userid=" and "pwd="
        // also suppress the redirect, so such requests are handled in place.
        String bByPassSignOn = PSHttpUtil.getFieldValue(sessionProps, "byPassSignOn");

        int disconnect = 0;
        String strDisconnect = null;

        if (queryString != null) {
           strDisconnect = queryString;
        }

        if (strDisconnect!= null && strDisconnect.indexOf("disconnect=y") != -1) {
                disconnect = 1;
        }

        if ((URLParamStr != null && URLParamStr.indexOf("userid=") != -1 && URLParamStr.indexOf("pwd=") != -1)
            || bByPassSignOn.equalsIgnoreCase("true") || disconnect!= 0) {
            bRedirect = false;
        }

        // Redirects only when the default content type is unset or text/html. A separator is
        // always appended, e.g. "S?cmd=start" becomes "S?cmd=start&" and "Sb/c" becomes "Sb/c?";
        // then false is returned because the response is complete.
        if( bRedirect && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html")) ) {

            if (redirectURLstr.indexOf("?")==-1)
                response.sendRedirect(redirectURLstr + "?");
            else
                response.sendRedirect(redirectURLstr + "&");

            return false;
        }

        cmd = request.getParameter("cmd");
        // An explicit login whose path info maps to no content type is answered with the
        // configured start page instead of continuing.
        if ( LOGIN.equalsIgnoreCase(cmd) && psHttpUtil.getContentType(request.getPathInfo()) == null ) {
            psHttpUtil.readFile(sessionProps, request, response, html_start_page);

            return false;
        }

        // Reached only without a redirect, so the caller processes the request itself.
        return true;
    }

    // Disconnects the JBridge entry and removes the session properties;
    // new or missing sessions are sent to the logout page
    private void clearSession(PSAuthenticator authenticator,PSHttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        // Disconnects the session's JBEntry and removes the session map; a new session is
        // redirected to the logout page under the psHome field instead.
        HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        Properties sessionProps = (Properties) session.getValue(sessionPropName);

        String singonresultdoc_page = PSHttpUtil.getFieldValue(sessionProps, "logout_page");

        if (session == null || session.isNew())
            response.sendRedirect( psHome + "/" + singonresultdoc_page);
        else
        {
            // The entry is disconnected and removed from the map before the map's attribute is
            // removed, so no later lookup can reach a still-connected entry.
            JBEntry jb = (JBEntry) sessionProps.get("JBridge");
            if ( jb != null ) {
                jb.disconnect();
                sessionProps.remove("JBridge");
            }

            session.removeValue(sessionPropName);
        }
    }

    // Bring up home page and sets up session
    private void onStart(PSAuthenticator authenticator,PSHttpServletRequest request, HttpServletResponse response, String queryString, String elementNum)
        throws IOException, ServletException
    {
        HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }

        Properties sessionProps = (Properties) session.getValue(sessionPropName);
        String html_expire_page = PSHttpUtil.getFieldValue(sessionProps, "expire_page");
        String html_start_page = PSHttpUtil.getFieldValue(sessionProps, "start_page");

        // A session map without a JBridge entry is answered with the expire page before any login
        // check.
        if ((JBEntry) sessionProps.get("JBridge") == null) {
            psHttpUtil.readFile(sessionProps, request, response, html_expire_page);
            return;
        }

        synchronized( session.getId().intern() ) {
            // Under the session lock a new or not-logged-in session clears its language settings
            // and is forced through onLogin; a false result means onLogin has already answered.
            if( (session.isNew()) || !(loggedIn(authenticator, request))) {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");
                if (!onLogin(authenticator,request, response, queryString, elementNum, true, false))
                    return;
            }
        }
        // Check to see if timeout is necessary
        if (authenticator.isSessionExpired(sessionProps, session)) {
            // An expired session goes to onExpire; otherwise the configured start page is read and
            // sent.
            authenticator.onExpire(request, response);
        }
        else
            psHttpUtil.readFile(sessionProps, request, response, html_start_page);
    }

    // Bring up user profile page and sets up session
    private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String elementNum)
        throws IOException, ServletException
    {
        // Follows the same expire-page, lock and login sequence as onStart, then sets the
        // auth-expire cookie before sending the user profile page.
        HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        Properties sessionProps = (Properties) session.getValue(sessionPropName);
        String html_expire_page = PSHttpUtil.getFieldValue(sessionProps, "expire_page");
        String html_userprofile_page = PSHttpUtil.getFieldValue(sessionProps, "userprofile_page");

        if ((JBEntry) sessionProps.get("JBridge") == null) {
            psHttpUtil.readFile(sessionProps, request, response, html_expire_page);
            return;
        }
        synchronized( session.getId().intern() ) {
            if( (session.isNew()) || !(loggedIn(authenticator, request))) {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");
                if (!onLogin(authenticator,request, response, queryString, elementNum, true, false))
                    return;
            }
        }

        // Set user profile cookie needed for transcoders
        authenticator.SetAuthExpireCookie(request, response, false);

        // The cookie has to be set before readFile writes the page, because headers cannot be
        // added once the response body has started.
        psHttpUtil.readFile(sessionProps, request, response, html_userprofile_page);
    }


    /**
     * Returns true only after the cached bytes have been written; false tells isPageInCache to let
     * the action run.
     */
    private boolean sendPageFromCache(String sKey, PSHttpServletRequest req, HttpServletResponse res, Cache cache, int scope, CacheInfo cacheInfo)
        throws IOException
    {
        // A stale entry is invalidated in its scope and reported as a miss, so the next action can
        // store a fresh copy.
        if (cache.isStale())
        {
            CacheManager.invalidate(sKey, scope, cacheInfo, CacheManager.getNKey());
            return false;
        }

        byte[] data;
        Content content = (Content)cache.getObject();
        if (content == null)
        {
            return false;
        }
        else if ((data = content.bytes) == null)
        {
            return false;
        }

        String mimeType = content.contentType;
        if (mimeType == null)
        {
            // Entries stored without a content type are served as UTF-8 HTML.
            mimeType = "text/html; CHARSET=UTF-8";
        }
        res.setContentType(mimeType);

        String encoding = content.encoding;
        if (encoding != null)
        {
            // The stored encoding is sent back as Content-Encoding so compressed bytes in the
            // cache are returned unchanged.
            res.setHeader("Content-Encoding", encoding);
        }

        // The length comes from the stored byte array, which is written whole.
        res.setContentLength( data.length );

        OutputStream out = res.getOutputStream();
        out.write( data );

        return true;
    }


    /**
    * Processes an IC request taken from the current request.
    *      @return the result to send, or null when a response was already written
    */
    private PIAResult  onAction(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, boolean bAttach, String ret_code, String attachdir, FileAttach attach)
        throws IOException, ServletException, Exception
    {
        // A null query string makes onActionGen use the request's own query string and clear the
        // PIADirect flag.
        return onActionGen(authenticator, request, response, null, bAttach, ret_code, attachdir, attach);
    }

    /*
      Runs an action for a URL given by the caller instead of the current request.
      @param
        queryString: complete URL; the part after '?' replaces the request's query string,
                     the part after the servlet name becomes the path info
      @return
        the result of the action
    */
    public PIAResult  onActionDirect(PSAuthenticator auth, PSHttpServletRequest request,
                                      HttpServletResponse response, String queryString,
                                      boolean restoreOldParams)
        throws IOException, ServletException, Exception

    {
        // Recorded before auth is possibly replaced by a proxy authenticator, so the error
        // handlers below can tell whether the caller supplied one.
        boolean nonNullAuth = (auth==null) ? false : true; // whether the caller supplied an authenticator
        // The query string, path info, request URI and method set below are applied to this new
        // wrapper.
        PSHttpServletRequest req = new PSHttpServletRequest(request);
        HttpServletResponse res = response;
        HttpSession session = req.getSession(false);
        // Without an existing session there is nothing to act on, so null is returned.
        if( session == null )  return null;
        
        Properties sessionProps = null;

        PSAuthenticator proxyPSAuth = null ;

        String newPathInfo = new String("");

        // The whole direct action runs under the session lock, so it cannot overlap service's own
        // actions for the same session.
        synchronized( session.getId().intern() ) {

            int st = queryString.indexOf( "?" );
            String requestString = queryString.substring(st+1,queryString.length() );
            req.setQueryString(requestString);

            // Posted parameters are dropped unless the caller asked to keep them, so only the
            // given URL's parameters drive the action.
            if (!restoreOldParams)
                req.clearPostParams();

            int servletLocIndex = queryString.indexOf("iclientservlet");

            if ((servletLocIndex != -1) && (servletLocIndex < st))
                newPathInfo = queryString.substring((servletLocIndex + "iclientservlet".length()), st);
            else {
                servletLocIndex = queryString.indexOf( "/psc/" ) ;
                if( ( servletLocIndex != -1 ) && (servletLocIndex < st))
                    newPathInfo = queryString.substring(servletLocIndex + "/psc".length(), st);
            }

            if (newPathInfo.length() != 0) {
               // The path info starts at the first slash of the extracted text, so anything
               // between the servlet name and that slash is dropped.
               req.setPathInfo(newPathInfo.substring(newPathInfo.indexOf("/"), newPathInfo.length())) ;
            }

            // The request URI starts at the third slash of the URL
            int ii = 0;
            int slashCount = 0;

            while( (slashCount++ < 3) && (ii >= 0) ) {
                ii = queryString.indexOf("/",ii+1);
            }

            req.setRequestURI( queryString.substring(ii,st) );

            // Without a caller's authenticator, a proxy one is built on the standard session map,
            // the site is configured if needed, and the map is marked as running in the portal.
            if( auth ==  null ) {
                String tempSessionPropName = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
                sessionProps = (Properties) session.getValue(tempSessionPropName);
                if (sessionProps == null)
                {
                    if (PSHttpUtil.getFieldValue(sessionProps, "serverInfo") == null
                    || PSHttpUtil.getFieldValue(sessionProps, "serverInfo").toLowerCase().startsWith("apachejserv")) {
                        sessionProps = new Properties();
                    } else {
                        sessionProps = new PSSessionProp();
                    }
                    session.putValue(tempSessionPropName, sessionProps);
                }

                proxyPSAuth = new PSAuthenticator(true, tempSessionPropName);
                proxyPSAuth.setClientDN(req, sessionProps);

                // If psHome has not been set in the session, do it now
                if (sessionProps.getProperty("psHome") == null)
                    proxyPSAuth.setPSHome(sessionProps,req);

                if (!proxyPSAuth.isConfigured( sessionProps, req ) ) {
                    proxyPSAuth.setSessionConfig( req, res );
                }

                sessionProps.put("RunningInPortal", new Boolean(true));
                auth = proxyPSAuth;

            }
            else {
                // With a caller's authenticator its own session map is used and marked as logged
                // in.
                String tempSessionPropName = auth.getSessionPropName();
                sessionProps = (Properties) session.getValue(tempSessionPropName);
                sessionProps.put("iclientloggedin", "true");
            }

            String param = req.getParameter("cmd");
            // A logout through this path cleans up the session and returns the logout page's bytes
            // in the result instead of writing them.
            if (param != null && LOGOUT.equalsIgnoreCase(param)) {
                auth.CleanUp(req, response, "");

                String sLogoutPage = PSHttpUtil.getFieldValue(sessionProps, "logout_page");
                byte[] retByte = psHttpUtil.readFileRetBin(sessionProps, req, sLogoutPage);

                PIAResult pResult = new PIAResult(req, new CPSHttpResponse(response));
                pResult.setHTMLResponseBin(retByte);

                return pResult;
            }

            // After a redirect the next request is sent as a GET with the given query string
            String strRedirected = (String)sessionProps.getProperty("bRedirected");
            // After a result that redirected, the next direct call is replayed as a GET with the
            // new query string.
            if (strRedirected != null && strRedirected.equalsIgnoreCase("true")) {
                  req.setMethod("GET");
                  req.setQueryString(requestString);
            }

            PIAResult pResult = null;
            try {
               // The non-null query string makes onActionGen mark the request as portal-direct;
               // afterwards the path info is cleared and the Location header carries the redirect
               // URL or "".
               pResult = onActionGen(auth, req, res, requestString, false, null, null, null);
               req.setPathInfo(null);
               if (pResult.getRedirectURL() != null) {
                   sessionProps.put("bRedirected", "true");
                   pResult.getResponse().setHeader("Location", pResult.getRedirectURL());
               }
               else {
                   sessionProps.put("bRedirected", "false");
                   pResult.getResponse().setHeader("Location", "");
               }
            }
            catch (JoltException ex) {
                // Same message as in service; with the caller's authenticator, handleException
                // writes the error itself, and with the proxy one, the error page bytes are put in
                // the returned result.
                String curr_url = new String( req.getServerName() + ":" + req.getServerPort() );

                StringBuffer sNXfr = new StringBuffer().append("Web Server last connected ").append(curr_url).append("<br>");
                String sNXfrWhole = new StringBuffer().append(sNXfr).append(NetUtils.authorizedTimeOutMsg).toString();
                NetUtils.authorizedTimeOutMsg = null;
                
                sessionProps.put("crashServerInfo", sNXfrWhole);
                pResult = new PIAResult(req, new CPSHttpResponse(response));
		
                if (nonNullAuth)
                    auth.handleException(req, response);
                else
                    pResult.setHTMLResponseBin(proxyPSAuth.handleExceptionBin(req, response));
            }
            catch (SocketException ex2) {
                // A broken browser connection yields an empty result rather than an exception.
                return new PIAResult(req, new CPSHttpResponse(response));
            }
            catch( Exception ex  )
            {
                String curr_url = new String( req.getServerName() + ":" + req.getServerPort() );

                StringBuffer sNXfr = new StringBuffer().append("Web Server last connected ").append(curr_url).append("<br>");
                String sNXfrWhole = new StringBuffer().append(sNXfr).append(ex.toString()).toString();
                pResult = new PIAResult(req, new CPSHttpResponse(response));
                
                if (nonNullAuth) {
                    auth.handleException(req, response);
                } else {
                    pResult.setHTMLResponseBin(proxyPSAuth.handleExceptionBin(req, response));
                }
            }
            
            // Returned while still holding the lock; the caller decides how to write the result.
            return pResult;
        }
    }

    /**
     * Core IC action: checks login and the password-expired state, pushes configuration onto the
     * JBEntry, answers resubmits from saved state or calls processRequest, then handles a reported
     * user switch; returns null whenever a response has already been written.
     */
    private PIAResult onActionGen(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response,
                                  String queryString,
                                  boolean bAttach, String ret_code, String attachdir, FileAttach attach)
        throws IOException, ServletException, Exception
    {
        CPSHttpRequestFilter requestFORattach = null;
        CPSHttpRequest requestNOattach = null;
        CPSHttpResponse aResponse = new CPSHttpResponse(response);
        HttpSession session = request.getSession(false);

        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }

        Properties sessionProps = (Properties) session.getValue(sessionPropName);

        // The element number defaults to "0" further down when the parameter is absent.
        String lan = request.getParameter("ICElementNum");

        JBEntry jb;

        boolean runningInPortal = false;
        // Portal requests are detected from the normal or the extra PortalRegistryName header;
        // that turns relative URLs off below.
        if (request.getHeader("PortalRegistryName") != null || request.getExtraHeader("PortalRegistryName") != null) {
            runningInPortal = true;
        }

        // A caller-supplied query string marks a portal-direct request and flags the response
        // wrapper; otherwise the request's own query is used and PIADirect is cleared.
        if (queryString == null) {
            queryString = request.getQueryString();
            sessionProps.put("PIADirect", "");
        }
        else {
            sessionProps.put("RunningInPortal", new Boolean(true));
            sessionProps.put("PIADirect", "true");
            aResponse.setPIADirect(true);
        }

        // Get stuff from config properties file
        final String psHome = PSHttpUtil.getFieldValue(sessionProps, "psHome");
        // Settings are read as strings; those compared with equalsIgnoreCase count as true only
        // for "true", and those passed to Integer.valueOf below must be numeric or the action
        // throws NumberFormatException.
        final String psCtxPath = PSHttpUtil.getFieldValue(sessionProps, "psCtxPath");
        final String curr_url = request.getServerName();
        PSHttpUtil.getServletFullLoc(request,sessionProps);
        final String helpURL = PSHttpUtil.getFieldValue(sessionProps, "helpURL");
        final String bNoExitHelp = PSHttpUtil.getFieldValue(sessionProps, "noExitHelp");
        final String bEnableNewWindow = PSHttpUtil.getFieldValue(sessionProps, "enableNewWindow");
        final String bSSLRequired = PSHttpUtil.getFieldValue(sessionProps, "SSLRequired");
        final String bByPassSignOn = PSHttpUtil.getFieldValue(sessionProps, "byPassSignOn");
        final String appHome = PSHttpUtil.getBasePhysicalPath(request, psHome); // physical base directory
        final String phys_image_path = PSHttpUtil.getFieldValue(sessionProps, "imagefilesys");
        final String baseFullPath = PSHttpUtil.getFieldValue(sessionProps, "baseFullPath");
        final String imageDir = PSHttpUtil.getFieldValue(sessionProps, "imageURL");
        final String phys_css_path = PSHttpUtil.getFieldValue(sessionProps, "cssfilesys");
        final String cssDir = PSHttpUtil.getFieldValue(sessionProps, "cssURL");
        final String phys_js_path = PSHttpUtil.getFieldValue(sessionProps, "jsfilesys");
        final String jsDir = PSHttpUtil.getFieldValue(sessionProps, "jsURL");
        final String phys_chart_path = PSHttpUtil.getFieldValue(sessionProps, "chartfilesys");
        final String chartDir = PSHttpUtil.getFieldValue(sessionProps, "chartURL");

        final String maxSavedState = PSHttpUtil.getFieldValue(sessionProps, "maxSavedState");
        final String itimeout = PSHttpUtil.getFieldValue2(sessionProps, "sessionTimeout");
        final String itimeoutwarning = PSHttpUtil.getFieldValue2(sessionProps, "warningTimeout");
        final String isaveconfirm = PSHttpUtil.getFieldValue2(sessionProps, "saveConfirmDisplayTime");
        final String isbpwTimeout = PSHttpUtil.getFieldValue2(sessionProps, "statusBlockTimeout");
        final String html_expire_page = PSHttpUtil.getFieldValueByType(sessionProps, "expirePage_ContentName");
        final String html_start_page = PSHttpUtil.getFieldValue(sessionProps, "startPageScript");
        final String html_timeoutwarning_page = PSHttpUtil.getFieldValue(sessionProps, "timeoutWarningScript");
        final String portalBaseURL = PSHttpUtil.getFieldValue2(sessionProps, "options");
        PSHttpUtil.getFieldValue(sessionProps, "compressResponse");
        final String disableSingleSignon = PSHttpUtil.getFieldValue(sessionProps, "disableSingleSignon");
        PSHttpUtil.getFieldValue(sessionProps, "enableBrowserCache");
        final String enableNoVersion = PSHttpUtil.getFieldValue(sessionProps, "enableNoVersion");
        String relativeURL = PSHttpUtil.getFieldValue(sessionProps, "relativeURL");
        
        // Relative URLs are not used when the request comes through the portal
        if (runningInPortal == true) {
            relativeURL = "false";
        }

        // URL prefix of this request, cut at the portal name by getURLLoc.
        String urlLoc = getURLLoc(request, sessionProps);

        // Login is confirmed and the JBEntry fetched under the session lock; when no entry exists
        // a forced login is run once more and the entry is read again.
        synchronized( session.getId().intern() )
        {
            // Confirm login
            if ((session.isNew()) || !(loggedIn(authenticator, request)))
            {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");
                if (!onLogin(authenticator,request, response, queryString, lan, true, false))
                    return null;

            }
            // Use JBEntry allocated at Login time
            jb = (JBEntry) sessionProps.get("JBridge");
            if( jb == null) {
                if (!onLogin(authenticator,request, response, queryString, lan, true, false))

                    return null;

                jb = (JBEntry) sessionProps.get("JBridge");
            }
        }

        //Once onLogin called, JSESSIONID cookie may be different, need to recheck
        if (!authenticator.verifySession(request, response, jb.getSession()))
            return null;

        // The cookie is set on every action before any output, so the response headers always
        // include it.
        authenticator.SetAuthExpireCookie(request, response, false);

        //password has expired in previous request, show expired page
        String html_pwdexpired_page = PSHttpUtil.getFieldValue(sessionProps, "passwordexpired_page");

        // With an expired password outside the portal, only content IDs containing
        // "CHANGE_PASSWORD" or the menu-header script get through; anything else gets no-cache
        // headers and the expired page, and null is returned.
        if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true") && (!authenticator.runningInPortal(request)))
        {

            String getRequestPathInfo = request.getPathInfo();
            String contentID = psHttpUtil.getContentID(getRequestPathInfo);

            if(contentID == null){
                contentID="";
            }

            // Change Password and the menu header stay reachable with an expired password
            if( (contentID.indexOf("CHANGE_PASSWORD")== -1) && (!contentID.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))) {
                PSAuthenticator.setExpiration(sessionProps, response);
                PSAuthenticator.setExpirationNoCache(sessionProps, response);
                psHttpUtil.readFile(sessionProps, request, response, html_pwdexpired_page);
                return null ;

            }
        }

        if (lan == null) {
            lan = "0";
        }

        // The site home comes from the multipart parameters for uploads or from the query
        // parameters otherwise, and is derived from the path info when either value is missing.
        String currpsHome = null;
        if (bAttach) {
           if (attach.getParameter("psHome") != null) {
               currpsHome = attach.getParameter("psHome") ;
           }
        }
        else {
           if (request.getParameter("psHome") != null) {
               currpsHome = request.getParameter("psHome") ;
           }
        }


        if (psHome == null || currpsHome == null) {
            String prexfix = request.getPathInfo();
            if (prexfix != null) {
                currpsHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(request));
            }
        }

        // Upload actions use a filter wrapper that also carries the return code and attachment
        // directory; both wrappers get the server name and port.
        if (bAttach) {
            requestFORattach = new CPSHttpRequestFilter(request, attach, this.m_bJRUN, customHeaders);
            requestFORattach.setReturnCode(ret_code);
            requestFORattach.setAttachDir(attachdir);
            requestFORattach.setWebServerName(curr_url);
            requestFORattach.setServerPort(String.valueOf(request.getServerPort()));
        }
        else {
            requestNOattach = new CPSHttpRequest(request, this.m_bJRUN, customHeaders);
            requestNOattach.setWebServerName(curr_url);
            requestNOattach.setServerPort(String.valueOf(request.getServerPort()));
        }

        // These flags are pushed onto the JBEntry on every action, so configuration changes reach
        // an entry created earlier; only "true", in any case, turns a flag on.
        jb.setHelpUrl(helpURL);
        if (bNoExitHelp.equalsIgnoreCase("true")) {
            jb.setNoExitHelp(true);
        }
        else {
            jb.setNoExitHelp(false);
        }

        if (bEnableNewWindow.equalsIgnoreCase("true")) {
            jb.setEnableNewWindow(true);
        }
        else {
            jb.setEnableNewWindow(false);
        }

        //Security options for SSL, Prot
        if (bSSLRequired.equalsIgnoreCase("true")) {
            jb.setSSLRequired(true);
        }
        else {
            jb.setSSLRequired(false);
        }

        //single signon
        if (bByPassSignOn.equalsIgnoreCase("true")) {
            jb.setByPassSignOn(true);
        }
        else {
            jb.setByPassSignOn(false);
        }

        //Set content dir
        String tempPath =null;
        String html_url_img = null ;

        //Portal Relative URL
        if( relativeURL.equalsIgnoreCase("true") ) {
            tempPath = new StringBuffer().append(psCtxPath).append("/cs")
                                        .append(currpsHome).toString();
            html_url_img = tempPath;
        }
        else {
            tempPath = new StringBuffer().append(baseFullPath).append("/cs")
                                         .append(currpsHome).toString();
            html_url_img = tempPath;
        }

        // Physical directories are the application home joined with each configured relative path.
        String phys_img_path = new StringBuffer().append(appHome).append(phys_image_path).toString();
        // The chart URL is built from the base before html_url_img is overwritten with the image
        // URL on the next step, so it does not include the image directory.
        String html_url_chart = new StringBuffer().append(html_url_img).append(chartDir).toString();
        html_url_img = new StringBuffer().append(html_url_img).append(imageDir).toString();

        String phys_css_dir = new StringBuffer().append(appHome).append(phys_css_path).toString();
        String html_url_css = new StringBuffer().append(tempPath).append(cssDir).toString();
        String phys_js_dir = new StringBuffer().append(appHome).append(phys_js_path).toString();
        String html_url_js = new StringBuffer().append(tempPath).append(jsDir).toString();
        String phys_chart_dir = new StringBuffer().append(appHome).append(phys_chart_path).toString();

        jb.setContentDir(phys_img_path, html_url_img,
                            phys_css_dir, html_url_css,
                            phys_js_dir, html_url_js,
                            phys_chart_dir, html_url_chart,
                            (enableNoVersion.equalsIgnoreCase("true")), relativeURL.equalsIgnoreCase("true") );

        // Timeout settings are parsed with Integer.valueOf on every action; a non-numeric value
        // throws before the request reaches the application server.
        jb.setMaxStateSaved( maxSavedState ) ;
        jb.setSessionTimeout(  Integer.valueOf(itimeout), Integer.valueOf(itimeoutwarning), Integer.valueOf(isaveconfirm), Integer.valueOf(isbpwTimeout));
        jb.setContentNames(html_expire_page, html_start_page, html_timeoutwarning_page);

        // Binds the wrapped request and response plus browser, compression, portal and user
        // details to the JBEntry; the returned ICRequestInfo drives the rest of this method.
        ICRequestInfo itemp = jb.SetRequestInfo( bAttach? requestFORattach : requestNOattach,
                                                 aResponse,
                                                 urlLoc,
                                                 sessionProps.getProperty("browserType"),
                                                 sessionProps.getProperty("browserVersion"),
                                                 sessionProps.getProperty("browserPlatform"),
                                                 psHttpUtil.getBrowserCompression(request, sessionProps),
                                                 Integer.valueOf(portalBaseURL),
                                                 PSAuthenticator.getAuthTokenDomain(sessionProps),
                                                 authenticator.runningInPortal(request),
                                                 sessionProps.getProperty("USERID"),
                                                 request.getHeader("accept-language") );

        //Handling requests with PathInfo of _newwin
        if (request.getPathInfo().indexOf("_newwin") != -1)
        {
            // New-window requests are not processed here; the result only redirects to a URL built
            // from the entry's next element number.
            PIAResult newWinResult = new PIAResult(request, itemp.getResponseObj());
            String newURL = PSHttpUtil.getNewWinUrlLoc(jb.getNextElementNum(), sessionProps, request);
            newWinResult.setRedirectURL(newURL);
            // No additional processing needed for _newwin
            return newWinResult;
        }

        // A resubmitted page is answered from the saved state
        PIAResult result = CheckResubmit(request, sessionProps, itemp, jb);
        // Stays null when a resubmit is answered from saved state, which sends the switch-user
        // code below down its redirect branch.
        ICService icService = null;
        if (result == null) {
            result = new PIAResult(request, itemp.getResponseObj());
            // The processRequest call does the application work; the perf-test flag lets it return
            // C1 and C2 timer strings for doOutput to place in the page.
            icService = jb.processRequest(itemp, new JBResult(),  request.isPerfTestPage() );

            if (request.isPerfTestPage()) {
               request.set_StrC1Timer(icService.getPtp_C1TimerStr());
               request.set_StrC2Timer(icService.getPtp_C2TimerStr());
            }

            //setExpiration
            if (!icService.isCachingHeaderSet()) {
               // Expiration headers are added only when the IC service has not set its own caching
               // headers.
               PSAuthenticator.setExpiration(sessionProps, response);
            }

            //setResponse when portal
            if (!icService.isPortalRelativeURLSet()) {
               aResponse.setHeader("UsesPortalRelativeURL", "true");
            }

            // When the service clears state inside the portal, the refresh cookie is set so the
            // portal reloads its tabs.
            if (icService.isClearState() && authenticator.runningInPortal(request))
            {
                refreshHomePage(request, response, sessionProps);
            }

            // A non-empty redirect URL takes priority; otherwise the service's HTML bytes become
            // the response.
            String sRedirectURL = icService.getRedirectURL();

            if( sRedirectURL.length()>0 ) {
                result.setRedirectURL(sRedirectURL );
            }
            else {
                result.setHTMLResponseBin( icService.getHTMLResponseBin());
            }
        }

        if (request.getParameter("ICElementNum") != null) {
            String curEleNum = request.getParameter("ICElementNum") ;
        }
        
        // The latest non-login query string is kept in the session map.
        String requstString = request.getQueryString();
        if (requstString != null && requstString.indexOf("cmd=login") == -1){
            sessionProps.put("QueryString", requstString);
        }
                        

        // The pwdExpired flag is refreshed only on pages whose content ID contains the
        // chgPwdOnExpire setting, and it is read by the expired-password check at the start of the
        // next action.
        String contentID = psHttpUtil.getContentID(request.getPathInfo());

        if(contentID == null){
            contentID="";
        }

        if (contentID != null) {
            if (contentID.indexOf(PSHttpUtil.getFieldValue(sessionProps, "chgPwdOnExpire")) != -1) {
                if (jb.isPwdExpired())
                {
                    sessionProps.put("pwdExpired", "true");
                }
                else
                {
                    sessionProps.put("pwdExpired", "false");
                }
            }
        }

        // When the application session reports a user switch, USERID is updated and, unless single
        // sign-on is disabled, the auth token is refreshed and the browser is sent to
        // "ExpirePage?cmd=switchuser&" plus the switch info, e.g. cookie "E" and info "a=1" give
        // "E?cmd=switchuser&a=1".
        String operloggedin =sessionProps.getProperty("USERID");
        try {
            if (jb.getSession().UserSwitched() ){
               sessionProps.put("USERID", jb.getSession().getOprId());
               if (!disableSingleSignon.equalsIgnoreCase("true")){
                  Cookie[] cookies = request.getCookies();
                  String ExpirePage = "";
                  for (int acookie=0;cookies != null && acookie<cookies.length;acookie++) {
                       if (cookies[acookie].getName().equalsIgnoreCase(m_ExpirePageCookieName))  {
                           ExpirePage = cookies[acookie].getValue();
                           break;
                       }
                  }
                  jb.getSession().getLoginInfo().setAuthToken(PSAuthenticator.getAuthTokenFromRequest(itemp));
                  String SwitchUser = (ExpirePage + "?cmd=switchuser&") ;
                  SwitchUser = SwitchUser + jb.getSession().getSwitchInfo();

                  refreshHomePage(request, response, sessionProps);

                  // The switch flag is cleared before the response is built, so a later action in
                  // this session does not repeat the switch.
                  jb.getSession().SetSwitchUser( false );

                  String rURI = (String ) null ;
                  String rCont = (String ) null ;
                  // Because && binds tighter than ||, the redirect branch runs when there is a
                  // non-empty redirect URL, no content type, or a content type without
                  // "text/html"; a resubmit leaves both null and so always redirects.
                  if (icService != null) {
                    rURI = icService.getRedirectURL();
                    rCont = icService.getContentType();
                  }
                  
                  // Redirect to the switch-user URL unless the response is an HTML page;
                  // an HTML page loads that URL through a hidden image instead.
                  if (rURI != null && !"".equals(rURI) || rCont == null || rCont.toLowerCase().indexOf("text/html") == -1 ) {
                     String redirectTo="";
                     if (rURI == null || "".equals(rURI)) {
                        // With no redirect URL, "ruri=" points back to this request's server path
                        // plus path info; otherwise it carries the URL-escaped redirect target.
                        redirectTo="ruri=";
                        String testServerURI = request.getURIServerPath("psc");
                        redirectTo+=testServerURI+request.getPathInfo();
                     }
                     else {
                        redirectTo="ruri=";
                        Escaper escaper = new Escaper(Escaper.URL);
                        redirectTo+=escaper.escape(rURI);
                     }

                     SwitchUser +="&"+redirectTo;
                     response.sendRedirect(SwitchUser);
                     return null;
                  }
                  else {

                      // For an HTML page a zero-size image pointing at the switch-user URL is
                      // inserted before the closing body tag; if no body tag is found the result
                      // is left unchanged.
                      byte[] htmlResponse = icService.getHTMLResponseBin();
                      String txtOut = new String (htmlResponse);

                      String bodyString = "</body>";

                      String refreshStr = refreshByHiddenImage(SwitchUser,true,bodyString,txtOut);
                      if(refreshStr != null){
                          result.setHTMLResponseBin(refreshStr.getBytes());
                      }// end if
                  } // ENDELSE
               } //endif ! disable single signon
            } //endif jb.getSession().UserSwitched()
        } // end try
        catch (NullPointerException npe){
        }

        // A NullPointerException anywhere in the switch-user block is swallowed, so the action's
        // result is still returned.
        return result;
    }

    /**
     * Returns null when any argument is null or the marker is absent. The exact match is tried
     * first and then a case-insensitive one, e.g. "<p>x</p></BODY>" finds "</body>" at 8; the text
     * as passed replaces the original marker, so the output ends "...<img .../></body>".
     */
    private String refreshByHiddenImage(String sRefreshUrl, boolean prepend, String searchStr, String txtOut){
         if((sRefreshUrl == null) || (searchStr == null) || (txtOut == null)){
             return null;
         }else{
             int i = txtOut.indexOf(searchStr);
             if(i == -1){ // retry ignoring case
                 i = txtOut.toLowerCase().indexOf(searchStr.toLowerCase());
             }
             if(i == -1){
                return null;                 
                   
             }
             String head = txtOut.substring(0,i);
             String tail = txtOut.substring(i + searchStr.length());
             StringBuffer imgTag = getHiddenImage(sRefreshUrl);
             String newTxtOut = null;
             if(prepend){
                 newTxtOut = new StringBuffer(head).append(imgTag).append(searchStr).append(tail).toString();            
             }else{
                 newTxtOut = new StringBuffer(head).append(searchStr).append(imgTag).append(tail).toString();
             }
             return newTxtOut;
            
         }
     }

    /**
     * A zero-width, zero-height image whose only purpose is to make the browser request imgSrc; a
     * null source gives an empty src.
     */
    private StringBuffer getHiddenImage(String imgSrc){
        if(imgSrc == null){
            imgSrc = "";
        }
        StringBuffer retVal = new StringBuffer("<img src=\"")               
                                      .append(imgSrc)           
                                      .append("\" ")
                                      .append("height=\"0\" ")           
                                      .append("width=\"0\" ")
                                      .append("/>"); 
        return retVal;
    }

    /**
     * The URL is placed inside a single-quoted script string passed to location.replace, after the
     * caller's leading markup.
     */
    private String getJavaScriptRedirectHTML(String redirectURL, String beginPart){

        return new StringBuffer("<HTML><BODY>\n")
                      .append(beginPart)
                      .append("\n")
                      .append("<script language=\"Javascript\">\n")
                      .append("document.location.replace('").append(redirectURL).append("');\n")
                      .append("</script>\n")
                      .append("</BODY></HTML>").toString();   
    }

    /*  This writes out a HTML in order to execute a Javascript that redirects the page
     */
    private void sendJavaScriptRedirect(String redirectURL, HttpServletResponse respObj, String beginPart) throws ServletException{
        // Writes nothing when the URL or response is null or the response is already committed;
        // write errors are ignored.
        if(beginPart == null){
            beginPart = "";
        }
        if(redirectURL == null || respObj == null){
            return;
        }

        String htmResp = getJavaScriptRedirectHTML(redirectURL, beginPart);

        byte[] b =  htmResp.getBytes();
        if(!respObj.isCommitted()){
            try{
                respObj.setContentLength(b.length);
                OutputStream os = respObj.getOutputStream();
                os.write(b);
            }catch(IOException ioe){
            }            
        }
    }
                    
    /**
     *  <code>onAttach</code> uploads a file attachment and passes the result on to the component.
     *
     * @param request is the request here
     * @param response is the response here
     * @exception IOException
     */
    private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String elementNum)
        throws IOException, ServletException, Exception
    {
        // Upload flow: the expire page without a JBEntry, a login check under the session lock,
        // the auth cookie, multipart parsing, then either a file upload followed by an action with
        // return code "0", or an action with return code "2".
        final HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        final Properties sessionProps = (Properties) session.getValue(sessionPropName);
        JBEntry jb = (JBEntry) sessionProps.get("JBridge");

        if( jb == null) {
            psHttpUtil.readFile(sessionProps, request, response, expirePage);
            return;
        }

        synchronized( session.getId().intern() ) {
           if( (session.isNew()) || !(loggedIn(authenticator,request) ) ){
               sessionProps.put("lan", "");
               sessionProps.put("lanDir", "");
               if (!onLogin(authenticator,request, response, queryString, elementNum, true, false))
                   return;
           }
        }

        // Set user profile cookie needed for transcoders
        authenticator.SetAuthExpireCookie(request, response, false);

        FileAttach attach = null;
        if( request == null )     return;

        // Trailing separator is removed before the site prefix is taken, e.g. "C:\web\site\"
        // becomes "C:\web\site".
        String pathinfo = request.getPathTranslated();

        String tempPath = pathinfo;

        if (tempPath.endsWith(File.separator)) {
            tempPath = tempPath.substring(0, tempPath.lastIndexOf(File.separator));
        }

        String servletHomeDir = PSHttpUtil.getPSHomePrefix(tempPath);

        String tempDir = new StringBuffer().append(servletHomeDir).append("\\psft").toString();

        new DirRemover(tempDir);

         //Get stuff from config properties file
         final String curr_url = request.getServerName();
         PSHttpUtil.getFieldValue(sessionProps, "expire_page") ;
         final String portalBaseURL = PSHttpUtil.getFieldValue2(sessionProps, "options");
         // FileAttach parses the multipart body; an oversized body is answered with 413 and a
         // message from the error table, and no action runs.
         attach = new FileAttach(request, session, sessionProps);
         if (attach.bTooBig) {
            String msg = PSHttpUtil.getError(sessionProps, session, "126");
            response.sendError( HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, msg);
            return ;
         }
         //always treat ICAction FIRST!!!
         final String testCancel = attach.getParameter("ICAction") ;
         final String testSubmitAction = attach.getParameter("cmd") ;
         boolean bTruncated = false ;

         Enumeration fileNames = attach.getFileNames();
         File attachfile = attach.getFileAttachment();
         String thedir   = attach.getSaveDirectory();

         // An upload counts as truncated when any posted file has no file-system name.
         while( fileNames.hasMoreElements() ) {
               String key = (String) fileNames.nextElement() ;
               if( attach.getFilesystemName(key) == null ) bTruncated = true ;
         }

         String origFileNameKey = "#ICOrigFileName" ;
         attach.getFileorigName(origFileNameKey) ;
         String sysName  = attach.getFilesystemName(origFileNameKey) ;

         // Upload proceeds only when ICAction is not "#ICCancel", cmd is exactly "attach"
         // (compareTo is case-sensitive), and nothing was truncated; every other case takes the
         // cancel branch.
         if ( testCancel.compareTo("#ICCancel") != 0 && testSubmitAction.compareTo("attach") == 0 && bTruncated != true ) {
              String fileName = attach.getFileorigName(origFileNameKey) ;
              int fileSize = attach.getFilesize() ;

              CPSHttpRequest requestFORattach = new CPSHttpRequestFilter(request, attach, this.m_bJRUN, customHeaders) ;

              if ( sessionProps != null ) {
                 requestFORattach.setWebServerName(curr_url);
                 requestFORattach.setServerPort(String.valueOf(request.getServerPort()));
              }

              // Request info must be bound before fileUpload so the entry works with this request.
              jb.SetRequestInfo(requestFORattach, new CPSHttpResponse(response), getURLLoc(request, sessionProps),
                                                          sessionProps.getProperty("browserType"),
                                                          sessionProps.getProperty("browserVersion"),
                                                          sessionProps.getProperty("browserPlatform"),
                                                          psHttpUtil.getBrowserCompression(request, sessionProps),
                                                          Integer.valueOf(portalBaseURL),
                                                          PSAuthenticator.getAuthTokenDomain(sessionProps),
                                                          authenticator.runningInPortal(request),
                                                          sessionProps.getProperty("USERID"),
                                                          request.getHeader("accept-language"));

              // On failure only the text of the last error item is kept; some codes are replaced
              // by message text from the error table and the result is shown on a plain HTML page.
              JBResult r = jb.fileUpload(  attachfile,fileSize, fileName, sysName, thedir) ;
              //error checking
              if( r.getSucceeded() == false ) {
                  ErrorItem errArr[] = r.getErrorItems();
                  String err = "";
                  for (ErrorItem err2 : errArr) {
                      err = err2.getText();
                  }
                  if( err.equals("1") ) err = new String(PSHttpUtil.getError(sessionProps, session, "123"));
                  if( err.equals("3") ) err = new String(PSHttpUtil.getError(sessionProps, session, "124"));
                  if( err.equals("4") ) err = new String(PSHttpUtil.getError(sessionProps, session, "119"));

                  response.setContentType("text/html; charset=UTF-8");
                  PrintWriter out = response.getWriter();

                  out.println("<HTML>");
                  out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
                  out.println("<BODY>");
                  out.println( err  );
                  out.println("<BR>");
                  out.println("</BODY></HTML>");

                  return;
              }
              // After a successful upload the component is told with return code "0" and the
              // entry's attachment directory, through the same onAction and doOutput path as other
              // actions.
              doOutput(onAction(authenticator,request, response, true, "0", new String(jb.getAttachDir()), attach), authenticator, request, response);
         } // ENDIF cancel

         else {
              //if the cancel operation happens on the way of uploading attachment, the returncode should be 2,
              //and tell the component operation
              if (attachfile != null &&  attachfile.exists() ) {
                 // On cancel or truncation any saved upload file is deleted, and the component
                 // receives return code "2" with an empty directory.
                 attachfile.delete() ;
              }
               doOutput(onAction(authenticator, request, response, true, "2", "", attach), authenticator, request, response);
          }
    }
    //end ::onAttach

    /**
     *  <code>viewAttach</code> performs the function of viewing the attached
     *                          that was processed by the server.
     *
     * @param request is the request here
     * @param response is the response here
     * @exception IOException
     */
    private void onViewAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String elementNum)
        throws IOException, ServletException, Exception
    {
        // Finds an attachment through the JBEntry and sends a page that forwards the browser to a
        // URL for that file.
        HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        Properties sessionProps = (Properties) session.getValue(sessionPropName);
        JBEntry jb = (JBEntry) sessionProps.get("JBridge");

        if( jb == null) {
            psHttpUtil.readFile(sessionProps, request, response, expirePage);
            return;
        }
        synchronized( session.getId().intern() ) {
            if ((session.isNew()) || !(loggedIn(authenticator,request))) {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");

                if (!onLogin(authenticator,request, response, queryString, elementNum, true, false))
                    return;
            }
        }

        // Set user profile cookie needed for transcoders
        authenticator.SetAuthExpireCookie(request, response, false);

        //Get stuff from config properties file
        String curr_url = request.getServerName();
        PSHttpUtil.getFieldValue(sessionProps, "expire_page") ;
        String portalBaseURL = PSHttpUtil.getFieldValue2(sessionProps, "options");
        String baseFullPath = PSHttpUtil.getFieldValue(sessionProps, "baseFullPath");

        // sdirname is required; without it an error page from the error table is sent and nothing
        // else runs.
        String loaddir = request.getParameter("sdirname") ;
    	if( loaddir == null ) {
            String errMsg = new String(PSHttpUtil.getError(sessionProps, session, "117"));
            response.setContentType("text/html; charset=UTF-8");
            PrintWriter out = response.getWriter();

            out.println("<HTML>");
            out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            out.println("<BODY>");
            out.println( errMsg  );
            out.println("<BR>");
            out.println("</BODY></HTML>");
            return ;
         }

         String loadcomp = request.getParameter("userfile") ;
         ICRequestInfo itemp = null;

         CPSHttpRequest requestNOattach = new CPSHttpRequest(request, this.m_bJRUN, customHeaders);

         if ( sessionProps != null ) {
             requestNOattach.setWebServerName(curr_url);
             requestNOattach.setServerPort(String.valueOf(request.getServerPort()));
         }
         CPSHttpResponse aResponse = new CPSHttpResponse(response);
         String urlLoc = getURLLoc(request, sessionProps);
         itemp = jb.SetRequestInfo(requestNOattach, aResponse, urlLoc,
                                       sessionProps.getProperty("browserType"),
                                       sessionProps.getProperty("browserVersion"),
                                       sessionProps.getProperty("browserPlatform"),
                                       psHttpUtil.getBrowserCompression(request, sessionProps),
                                       Integer.valueOf(portalBaseURL),
                                       PSAuthenticator.getAuthTokenDomain(sessionProps),
                                       authenticator.runningInPortal(request),
                                       sessionProps.getProperty("USERID"),
                                       request.getHeader("accept-language"));

         // The site home is taken from the path info when there is one, otherwise from the psHome
         // field.
         String psHome = (request.getPathInfo() != null) ? PSHttpUtil.getCurrpsHome(request) : this.psHome;

         String pathinfo = request.getPathTranslated();
         String tempInfo = pathinfo;

         if (tempInfo.endsWith(File.separator)) {
             tempInfo = tempInfo.substring(0, tempInfo.lastIndexOf(File.separator));
         }

         String servletHomeDir = PSHttpUtil.getPSHomePrefix(tempInfo);
         // A null result counts as success; the error handling below adds one more code to the
         // mapping used by onAttach.
         JBResult r = jb.fileView(  itemp,loaddir, loadcomp, servletHomeDir ) ;
         //error checking

         if( r != null && r.getSucceeded() == false  ) {
             ErrorItem errArr[] = r.getErrorItems();

             String err = "";
             for (ErrorItem err2 : errArr) {
                 err = err2.getText();
             }

           if( err.equals("1") ) err = new String(PSHttpUtil.getError(sessionProps, session, "123"));
           if( err.equals("3") ) err = new String(PSHttpUtil.getError(sessionProps, session, "124"));
           if( err.equals("4") ) err = new String(PSHttpUtil.getError(sessionProps, session, "119"));
           if( err.equals("9") ) err = new String(PSHttpUtil.getError(sessionProps, session, "117"));

           response.setContentType("text/html; charset=UTF-8");
           PrintWriter out = response.getWriter();

           out.println("<HTML>");
           out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
           out.println("<BODY>");
           out.println( err  );
           out.println("<BR>");
           out.println("</BODY></HTML>");

           return;
         }

         // The file must exist under the servlet home plus the entry's attachment directory;
         // otherwise an IOException is thrown and service answers it through handleException.
         String tempdir  = new StringBuffer().append(servletHomeDir).append(jb.getAttachDir()).toString();
         String tempfile = jb.getAttachFile() ;
         File   temp     = new File(tempdir,tempfile);

         if (!temp.exists() ) {
             String emsg1 = new String(PSHttpUtil.getError(sessionProps, session, "116"));
             throw new IOException(emsg1);
         }
        baseFullPath = new StringBuffer().append(baseFullPath).append(PSHttpUtil.getPSHomePrefix(psHome)).toString();
        String newFileLoc = new StringBuffer().append(baseFullPath).append(jb.getAttachDir()).append("/").
                                               append(tempfile).toString();
        newFileLoc.trim();
        newFileLoc = newFileLoc.replace('\\', '/');
        int posOfSpace = -1;
        // Each space becomes "%20": "a b c" gives "a%20b%20c", and a trailing space, as in "ab ",
        // gives "ab%20" because the final copy starts at the end of the string.
        if( (posOfSpace = newFileLoc.indexOf (' ')) != -1){ //escape any spaces in filename with %20
            StringBuffer retStr = new StringBuffer();
            int i = 0 ;
            while(posOfSpace != -1){
                retStr.append(newFileLoc.substring(i, posOfSpace)); 
                retStr.append("%20"); 
                i = posOfSpace + 1;
                if(i < newFileLoc.length()){
                    posOfSpace =  newFileLoc.indexOf(' ', i);                 
                }else{
                    posOfSpace = -1;                 
                }
            }
            retStr.append(newFileLoc.substring(i, newFileLoc.length()));       
            newFileLoc = retStr.toString();       
        }

        //create text prop in memory
        textProp = psHttpUtil.loadTextProp(sessionProps, session);
        // Heading text is looked up under key "140" in the loaded text properties, and is empty
        // when the properties or the key are missing.
        String key = new String("140");
        String directive_other = null;
        if (textProp != null) {
           if (textProp.getProperty(key) != null) {
             directive_other = new String(textProp.getProperty(key));
           }
           else {
             directive_other = new String("");
           }
        }
        else {
           directive_other = new String("");
        }

        // The page forwards the browser to the attachment at once
        response.setContentType("text/html; charset=UTF-8");
        PrintWriter out = response.getWriter();

        // A zero-second META refresh sends the browser straight to the attachment URL, while the
        // heading shows the looked-up text.
        out.println("<HTML>");
        out.println("<META HTTP-EQUIV='REFRESH' ");
        out.println("CONTENT='0;url=");
        out.println(  newFileLoc  );
        out.println("'");
        out.println(">");
        out.println("<HEAD></HEAD>");
        out.println("<BODY>");
        out.println("<H1>");
        out.println(  directive_other  );
        out.println("</H1>");
        out.println("<BR></BODY></HTML>");

        // remove the temporary copy of the attachment
        new FileRemover(tempdir,tempfile) ;
    }

    /**
     * Cuts the request URI just before the portal name taken from the path info, e.g.
     * "/psc/site/P/N/c/X.GBL" with portal "P" gives "/psc/site/"; with no portal name, or none
     * found in the URI, the full URI is returned.
     */
    private String getURLLoc(PSHttpServletRequest request, Properties sessionProps) {
        String fullURL = request.getRequestURI();

        // Cut the request URI off at the portal name
        String prefix = request.getPathInfo();

        String portalName = psHttpUtil.getPortalName(prefix);
        if (portalName != null) {

            int ii = fullURL.indexOf(portalName);
            if (ii != -1)
               fullURL = fullURL.substring(0,ii);
        }

        return fullURL;

    }

    /**
     * Answers from the saved page only when ICStateNum equals the saved page state number and no
     * state blob exists for that number, e.g. saved 5 and ICStateNum "5" return the saved HTML;
     * the empty target, a missing ICStateNum or an existing blob reset the saved number to -1.
     */
    private PIAResult CheckSaveResubmit(PSHttpServletRequest request, Properties sessionProps, ICRequestInfo itemp, JBEntry jb) {
       PIAResult result = new PIAResult(request, itemp.getResponseObj());
       if (sessionProps == null) {
          return null;
       }

       JBStatusBlock sb = jb.getRequestedStatusBlock(itemp);
       if (sb.getTarget().equalsIgnoreCase("empty")) {
            sb.setSavedPageStateNum(-1, itemp.getICType());
            return null;
       }

   	   int savedPageStateNum = sb.getSavedPageStateNum(itemp.getICType());
   	   String lan = request.getParameter("ICElementNum");
   	   String qs = request.getQueryString() ;
   	   String gotoStateNum = request.getParameter("ICStateNum");
   	   if (gotoStateNum == null) {
   	       sb.setSavedPageStateNum(-1, itemp.getICType());
   	   	   return null;
   	   }	

   	   //if we have a real state block, then they've gone back at some point
   	   //in the past.
   	   if (sb.getStateBlob(Integer.valueOf(gotoStateNum), itemp.getICType()) != null) {
       		sb.setSavedPageStateNum(-1, itemp.getICType());
   	   		return null;
   	   }	

   	   JBStateBlob sblb = sb.getCurrStateBlob(itemp.getICType());
   	   if (savedPageStateNum != -1 && savedPageStateNum == Integer.valueOf(gotoStateNum).intValue()) {
   	   		// the saved page is sent back
   	   		result.setHTMLResponse(sblb.getHTMLResponse());
   	   		result.setHTMLResponseBin(sblb.getHTMLResponseBin());
   	   		return result;
   	   }
   	   
   	   return null;
    }

    // Answers a resubmitted request (ICResubmit > 0) with the current saved state

    private PIAResult CheckResubmit(PSHttpServletRequest request, Properties sessionProps, ICRequestInfo itemp, JBEntry jb) {
    
       // The result is built before the checks but returned only when ICResubmit is present and
       // above 0.
       PIAResult result = new PIAResult(request, itemp.getResponseObj());
       if (sessionProps == null) {
           return null;
       }
    
       JBStatusBlock sb = jb.getRequestedStatusBlock(itemp);
       // The "empty" target and a missing ICStateNum both reset the saved page state number to -1
       // and let processRequest run.
       if (sb.getTarget().equalsIgnoreCase("empty")) {
            sb.setSavedPageStateNum(-1, itemp.getICType());
            return null;
       }
    
           int savedPageStateNum = sb.getSavedPageStateNum(itemp.getICType());
           String lan = request.getParameter("ICElementNum");
           String qs = request.getQueryString() ;
           String gotoStateNum = request.getParameter("ICStateNum");
           if (gotoStateNum == null) {
               sb.setSavedPageStateNum(-1, itemp.getICType());
               return null;
           } 
           String resubmitnum = request.getParameter("ICResubmit");
    
           // ICResubmit "1" returns the current state blob's HTML without calling the application
           // server; "0" or a missing parameter gives null; a non-numeric value throws
           // NumberFormatException.
           if (resubmitnum != null && Integer.valueOf(resubmitnum).intValue() > 0) {
  
                JBStateBlob sblb = sb.getCurrStateBlob(itemp.getICType());

               result.setHTMLResponse(sblb.getHTMLResponse());
               result.setHTMLResponseBin(sblb.getHTMLResponseBin());
               return result;
           } 
    
           return null;
   }
 
    /**
     * Builds the servlet URL for the current portal and node, then has Refresher set the refresh
     * cookie with "?tab=refresh_all_tabs" and afterwards call resetRefreshCookie, in that order.
     */
    private void refreshHomePage(PSHttpServletRequest request,
                                 HttpServletResponse response,
                                 Properties sessionProps)
    {
        StringBuffer servletURL = new StringBuffer();

        this.getSimpleURLStart( sessionProps,
                                request,
                                servletURL);
        Refresher refresher = new Refresher(request, response, sessionProps, servletURL.toString()); 
        refresher.setRefreshCookie("?tab=refresh_all_tabs",true);    
        refresher.resetRefreshCookie();
    }

    /**
     * Appends to the caller's buffer: servletFullLoc "S", portal "P" and node "N" give "SP/N/"; a
     * missing portal or node is simply left out.
     */
    private void getSimpleURLStart(Properties sessionProps,
                             PSHttpServletRequest request,
                             StringBuffer sb) {
        sb.append(PSHttpUtil.getFieldValue(sessionProps, "servletFullLoc"));
        PSPathUtil path = new PSPathUtil(request.getPathInfo());

        if (path.getPortal() != null) {
              sb.append(path.getPortal());
              sb.append("/");
        }

        if (path.getNode() != null) {
                sb.append(path.getNode());
                sb.append("/");
        }
	}    
      

    /**
     * Logged in means the session map holds "iclientloggedin" with any value; onLogin sets it and
     * a failed authentication removes it.
     */
    private boolean loggedIn(PSAuthenticator authenticator, PSHttpServletRequest request) {
    
       boolean returnVal = false;
       HttpSession session = request.getSession(false);
       String sessionPropName = authenticator.getSessionPropName();
       if (sessionPropName == null) {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
       }
       Properties sessionProps = (Properties) session.getValue(sessionPropName);
       if((session != null) && (sessionProps.getProperty("iclientloggedin") != null)) {
            returnVal = true;
       }
       return returnVal;
    }



    // Overwrites the value attribute of the element with the given id with the timestamp
    private void subsituteTimestamp(byte[] html, int timestampLength, String id, String timestamp) {
        // Only a timestamp of exactly timestampLength characters is written, e.g. the 23-character
        // pattern used by doOutput, so the replacement overwrites the old value byte for byte in
        // place.
        if ((timestamp == null) || (timestampLength != timestamp.length())) {
            return;
        }
        try {
            byte[] htmlName = id.getBytes("UTF-8");
            byte[] htmlName2 = new String("value=\"").getBytes("UTF-8");
            int htmlInputTagLoc = byteIndexOf(html, htmlName, 0);
            // The id must be found after position 0, then the first value=" after it; an empty
            // value, where a quote follows at once, is left untouched.
            if (htmlInputTagLoc > 0) {
                htmlInputTagLoc = byteIndexOf(html, htmlName2, htmlInputTagLoc);
                if (htmlInputTagLoc > 0) {
                    byte quote = "\"".getBytes("UTF-8")[0];
                    if (html[htmlInputTagLoc + htmlName2.length] != quote) { // only replace a non-empty value
                        byte[] timestampBytes = timestamp.getBytes("UTF-8");
                        for (int ii=0; ii<timestampBytes.length; ii++) {
                            html[htmlInputTagLoc + ii + htmlName2.length] = timestampBytes[ii];
                        }
                    }
                }
            }
        }
        catch (UnsupportedEncodingException e) {
            System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
        }
       return;
    }

    // This very simple method does not handle all cases, but it works in our case.
    // Specifically the target byteArrayToMatch does not repeat itself.
    private int byteIndexOf( byte[] aByteArray, byte[] byteArrayToMatch, int offset ) {
        // Returns the first index at or after offset where the whole pattern matches, e.g. "ab" in
        // "xxab" from 0 gives 2, or -1 when there is none.
        for (int ii=offset; ii<aByteArray.length; ii++) {
            if (aByteArray[ii] == byteArrayToMatch[0] && matchRest(ii, aByteArray, byteArrayToMatch)) {
                return ii;
            }
        }
        return -1;
    }

    // This does not check for bounds, but that is ok for our situation.
    // Note the first index was already checked in the above method.
    private boolean matchRest(int offset, byte[] aByteArray, byte[] byteArrayToMatch) {
        // Index 0 is skipped because byteIndexOf has already compared it.
        for (int ii=1; ii<byteArrayToMatch.length; ii++) {
            if (aByteArray[offset + ii] != byteArrayToMatch[ii]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true only when a cached page was written to the response; misses, an uncached key
     * and any exception give false so the action runs.
     */
    private boolean isPageInCache(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response)
    {
        String requestPath = request.getPathInfo();
        PSPathUtil path = new PSPathUtil(requestPath);
        HttpSession session = request.getSession(false);
        String sessionPropName = authenticator.getSessionPropName();
        if (sessionPropName == null)
        {
            sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
        }
        Properties sessionProps = (Properties) session.getValue(sessionPropName);
        String cacheKey = CacheManager.getCacheKey(request);
        JBEntry jb = (JBEntry) sessionProps.get("JBridge");
        Hashtable roles = null;
        try {
            // Roles stay null when the JBEntry, its session or its login info is missing, because
            // the NullPointerException is caught.
            roles = jb.getSession().getLoginInfo().getUserRoles();
        }
        catch (NullPointerException npe) { }
        CacheInfoImpl cih = new CacheInfoImpl(psHttpUtil.getPortalName(requestPath), path.getPSHome(),
                                              sessionProps, request.getHeader("accept-language"),
                                              sessionProps.getProperty("USERID"), roles);
        try
        {
            Cache pageCache = null;
            // A scope of -1 means no cache scope is set up for this key, so the cache is not asked
            // at all.
            int scope = CacheManager.getCacheScopeForId(cacheKey);
            if (scope != -1)
            {
                pageCache = CacheManager.get(cacheKey, scope, cih);
            }
            if (pageCache != null && sendPageFromCache(cacheKey, request, response, pageCache, scope, cih))
            {
                return true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return false;
    }

    private void doOutput(PIAResult pResult,
                          PSAuthenticator authenticator,
                          PSHttpServletRequest request,
                          HttpServletResponse response)
        throws IOException, ServletException, Exception
    {
       // A null result means the response was already handled; a redirect URL is sent as an HTTP
       // redirect and nothing else is written.
       if (pResult == null) return;
    
           if (pResult.getRedirectURL() != null) {
                response.sendRedirect(pResult.getRedirectURL());
               return;
           }
    
       HttpSession session = request.getSession(false);
       String sessionPropName = authenticator.getSessionPropName();
       if (sessionPropName == null) {
           sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
       }
       Properties sessionProps = (Properties) session.getValue(sessionPropName);
    
           byte[] htmlResponseBin = pResult.getHTMLResponseBin();
           if (htmlResponseBin != null) {
                if (request.isPerfTestPage()) {
                    // The pattern is 23 characters long, which matches the length
                    // subsituteTimestamp requires.
                    String dateFormatRoot = "yyyy-MM-dd-HH.mm.ss.SSS";
                    int tsLen = dateFormatRoot.length();
                    DateFormat tf = new SimpleDateFormat(dateFormatRoot);
    
                    // Timestamps are placed into the four perf-test fields in the order B1, C1,
                    // C2, B2; B2 is taken just before its own write, so it covers all processing
                    // up to output.
                    subsituteTimestamp(htmlResponseBin, tsLen, "id='DERIVED_PTP_PTP_TIME_B1'", new String(tf.format(request.get_B1Timer())));
               
                    subsituteTimestamp(htmlResponseBin, tsLen, "id='DERIVED_PTP_PTP_TIME_C1'", request.get_StrC1Timer()) ;
                    subsituteTimestamp(htmlResponseBin, tsLen, "id='DERIVED_PTP_PTP_TIME_C2'", request.get_StrC2Timer()) ;
                  
                    request.set_B2Timer(new Date());
                    subsituteTimestamp(htmlResponseBin, tsLen, "id='DERIVED_PTP_PTP_TIME_B2'", new String(tf.format(request.get_B2Timer())));
                }


               // Bytes are written through PSHttpUtil; a non-null Content returned from that call
               // is offered to the page cache.
               Content cacheContent = 
               PSHttpUtil.writeResponseBin(request, response, sessionProps, 
                       htmlResponseBin, pResult.getResponse().getContentType());
               if (cacheContent != null)
               {
                   // Cache-Control may be set in either the request or the response;
                   // the request is looked at first
                   String cacheControl = request.getParameter("PSCache-Control");
                   if (cacheControl == null)
                   {
                       cacheControl = pResult.getResponse().getHeader("PSCache-Control");
                   }
                   if (cacheControl != null)
                   {
                       String requestPath = request.getPathInfo();
                       PSPathUtil path = new PSPathUtil(requestPath);
                       String cacheKey = CacheManager.getCacheKey(request);
                       CacheInfoImpl cih = new CacheInfoImpl(psHttpUtil.getPortalName(requestPath), path.getPSHome(),
                                                             sessionProps, request.getHeader("accept-language"),
                                                             sessionProps.getProperty("USERID"), (Hashtable) session.getValue("ROLES"));
                      
                       cacheContent.setContentType(pResult.getResponse().getContentType());
                       Cache pageCache = CacheManager.getCacheFromHeader(cacheContent, cacheControl);
                       if (pageCache != null)
                       {
                           // The cache entry is stored only when the header yields one, under the
                           // scope also parsed from that header.
                           CacheManager.store(cacheKey, CacheManager.getCacheScopeFromHeader(cacheControl), 
                                              pageCache, cih);
                       }                                              
                   }
               }           
           }
           else
           {
                // Results without bytes fall back to the string response printed on the output
                // stream.
                response.getOutputStream().print(pResult.getHTMLResponse());
           }
           // disconnect=y ends the session after the response
           if(request.getParameter("disconnect")!= null &&
           request.getParameter("disconnect").equalsIgnoreCase("y"))
           {
               // disconnect=y ends the session only after the page has been written, so the user
               // still receives this response.
               sessionProps.put("disconnect", "true");
               authenticator.CleanUp( request,  response, "" );
           }        
    }
}

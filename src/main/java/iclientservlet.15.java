/*
 * Servlet that receives every HTTP request for this client, wraps it in a PSHttpServletRequest and
 * keeps per-user state in a Properties object stored in the HttpSession under a key built by
 * PSHttpUtil.getSessionPropName. service chooses a handler from the cmd parameter, or sends
 * multipart posts to onAttach, and any unmatched command goes to onAction. onAction forwards the
 * request to the JBEntry held under "JBridge" in those session properties and writes the page it
 * produces back to the client, compressed when configured. onLogin, through PSAuthenticator and
 * setConfiguration, fills the session keys that the other handlers read. Work for one session is
 * serialized by locking on the interned session id, and CheckResubmit answers a repeated page
 * state from the cached state blob.
 */
import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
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
import psft.pt8.wl.FileAttach;

//
// Class iclientservlet
//

public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants
{

    /**
     * Values of the cmd request parameter that service compares ignoring case to pick a handler; a
     * missing or unmatched cmd runs onAction.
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
    public static final String RESETTIMEOUT = "resettimeout";

    /**
     * Values onLogin stores under "webServerType" when the container's server info starts with
     * apachejserv or jrun; other servers store their lowercased server info instead.
     */
    public static final String APACHE = "apache";
    public static final String JRUN = "jrun";

    /**
     * Lets init run once per servlet instance; because init is synchronized, the check and the set
     * of this flag cannot interleave between threads.
     */
    private boolean init = false;
    private String appServer = null;
    private String expirePage = null;
    private String exceptionPage = null;
    /**
     * setConfiguration overwrites these page and directory fields on each login, but the handlers
     * read the session-property copies, so per-session values come from the session and not from
     * these shared fields.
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
    /**
     * Request URI saved by onViewAttach and passed to SetRequestInfo as the request URL.
     */
    private String urlLoc;
    private String browserType = "Others";
    private String browserVersion = "0";
    private String defaultLanguageCode = null;
    private String servletLoc = "";
    /**
     * Filled by setConfiguration by splitting the customHeaders config value on semicolons, only
     * when m_bJRUN is true; handed to every CPSHttpRequest wrapper, and null until then.
     */
    private String customHeaders[] = null;
    /**
     * cmd parameter of the latest request; onLogin reads it to decide whether to remember the
     * query string for after sign-on, and service reads it to skip the lastAccess update for
     * expire.
     */
    private String cmd = "";

    /**
     * Replaced in onViewAttach by loadTextProp, which supplies the message text shown on the
     * attachment redirect page.
     */
    Properties textProp = new Properties();
    /**
     * Helper that copies named page files into the response, with session properties available to
     * them, and chooses a plain or compressing output stream.
     */
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

    /**
     * Bit flags that setConfiguration ORs into options; the total is kept as a decimal string in
     * the "options" session property and parsed back with Integer.valueOf for SetRequestInfo.
     * Example: debug_flags unset, debug_showlayout true and testing true give 0x0002 | 0x0010 =
     * 18, stored as "18".
     */
    static final int HTMLOPT_SHOWLAYOUT =                           0x0002;
    static final int HTMLOPT_INLINESTYLESHEET =                 0x0004;
    static final int HTMLOPT_INLINEJAVASCRIPT =                 0x0008;
    static final int HTMLOPT_TESTING =                              0x0010;
    static final int HTMLOPT_DEBUGOVERLAP =                      0x0020;
    static final int HTMLOPT_SHOWCONNECTINFO =                  0x0040;
    static final int HTMLOPT_SAVEFILE =                             0x0080;

    /**
     * Holds the debug flag total built by setConfiguration; it is reset to 0 at the start of each
     * configuration.
     */
    private int options;
    /**
     * Set by service to a colon followed by the server port whenever the port is not 80, for
     * example ":8080"; a request on port 80 leaves the earlier value in place.
     */
    private String port = "";
    /**
     * True when the container's server info begins with "jrun" in any case; it is passed to the
     * request wrappers and is the condition for reading customHeaders.
     */
    private boolean m_bJRUN = false;
    /**
     * Raw server info captured in init; onLogin passes it to authenticate and derives
     * webServerType from it.
     */
    private String serverinfo = "";
    /**
     * Singleton logger set in init; service reads isEnabled once per request to decide whether to
     * log and time it.
     */
    Logger log = null;

    /**
     * Base name that PSHttpUtil.getSessionPropName turns into the session attribute key under
     * which each handler finds its session Properties.
     */
    public static final String SESSIONPROPS = "icSessionProp";


    /**
     * Runs only once per instance thanks to the init flag; it records whether the container is
     * JRun-like and its server info, and fetches the logger that service uses.
     */
    public synchronized void init(ServletConfig config)
        throws ServletException
    {
        if (init)
            return;

        init = true;
        super.init(config);
        ServletContext context = config.getServletContext();
        if (config != null) {
            // The match is a lowercase prefix test, so a server info that begins "JRun" sets
            // m_bJRUN true while one that merely contains it does not.
            this.m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
            this.serverinfo = context.getServerInfo();
        }

        log = Logger.getSingleton();
    }


    /**
     * Handles every request: ensures session properties exist, builds a PSAuthenticator,
     * dispatches on cmd, then records lastAccess. A JoltException redirects to servletFullLoc with
     * cmd=error; any other exception does the same unless the query already contains cmd=error, in
     * which case the exception text is written to the response, so a failure while handling the
     * error page does not redirect to itself again.
     */
    public void service(HttpServletRequest raw_requestTT, HttpServletResponse raw_responseTT)
        throws IOException, ServletException
    {
        PSHttpServletRequest request = null;
        HttpServletResponse response = null;
        // The wrapper supplies getCharset and getConverter, which the handlers use to choose the
        // response charset and to convert UTF-8 bytes.
        request =   new PSHttpServletRequest(raw_requestTT);
        response = raw_responseTT;

        // The session is created here, so the handlers called below can use getSession(false) and
        // expect a session.
        HttpSession session = request.getSession(true);
        Properties sessionProps = null;
        PSAuthenticator authObj  = null;
        long currentTime = 0;
        // captureLog is read once so the entry and exit log lines either both appear or neither
        // does, and currentTime gives the duration in milliseconds written by the finally block.
        boolean captureLog = log.isEnabled();
        if(captureLog) {
            currentTime = System.currentTimeMillis();
            log.log(">>>> psc.service, remote=" + raw_requestTT.getRemoteAddr() + ", qs=" + raw_requestTT.getQueryString() );
        }
        try
        {
        String key = null;
        boolean singleThreadedNS = false;

        // The Properties object is created on the first request for this key and stored in the
        // session, so every later handler finds the same object.
        key = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
        sessionProps = ( Properties ) session.getValue(key);
        if ( sessionProps == null )
        {
            sessionProps = new Properties();
            session.putValue(key,sessionProps);
        }
        // A brand-new session records its own id under "sessionId" in the properties.
        if(session.isNew())
            sessionProps.put("sessionId",session.getId());

        // A new authenticator is built for each request with the session-properties key, and it
        // records the client DN into the session properties before any dispatch.
        authObj = new PSAuthenticator(true,key);
        authObj.setClientDN(request,sessionProps);

        try {
            cmd = request.getParameter("cmd");
            String ICElementNum = request.getParameter("ICElementNum");
            String qString = request.getQueryString();

            // Only a non-default port is recorded; port 443 still gives ":443", since only 80 is
            // excluded.
            if ( request.getServerPort() != 80 )
                port = ":" + Integer.toString(request.getServerPort());

            String s = request.getContentType();


            // A multipart/form-data body goes straight to onAttach whatever cmd says, and skips
            // the configuration, content-type, expiration and lastAccess steps of the else branch.
            if ( s != null && s.toLowerCase().startsWith("multipart/form-data"))
            {
                onAttach(authObj,request, response, qString, ICElementNum);
            }
            else
            {
                // Configuration is loaded once per session properties; the block below then sets
                // singleThreadedNS only when browserType is NETSCAPE ignoring case and
                // singleThreadNS is "true", and the default content type is set with the wrapper's
                // charset appended.
                if (!authObj.isConfigured(sessionProps,request))
                    authObj.setConfiguration(request, response);

                //Check for single threaded netscape
                if(sessionProps.getProperty("browserType") == null ||
                    !sessionProps.getProperty("browserType").equalsIgnoreCase("NETSCAPE") ||
                    !sessionProps.getProperty("singleThreadNS").equalsIgnoreCase("true") )
                    singleThreadedNS = false;
                else
                    singleThreadedNS = true;

                // set the configured default content type on the response
                if(sessionProps.getProperty("defaultContentType") != null)
                    response.setContentType(sessionProps.getProperty("defaultContentType") + "; charset=" +
                                            request.getCharset());

                // These five commands get expiration headers from setExpiration before their
                // handler runs; the other commands set their own headers or none.
                if(LOGIN.equalsIgnoreCase(cmd) ||
                    ERROR.equalsIgnoreCase(cmd) ||
                    START.equalsIgnoreCase(cmd) ||
                    EXPIRE.equalsIgnoreCase(cmd) ||
                    LOGOUT.equalsIgnoreCase(cmd)
                    ) {
                    authObj.setExpiration(sessionProps,response);
                }

                if (LOGIN.equalsIgnoreCase(cmd))
                {
                    // Login passes bForceLogin false and isloadConfig true, while the start,
                    // profile and action paths pass true and false.
                    this.onLogin(authObj,request, response, qString, ICElementNum,false,true);
                }
                else if (LOGOUT.equalsIgnoreCase(cmd))
                {
                    // Interning the session id makes every request with the same id lock the same
                    // String object, so logout cannot overlap another locked handler of that
                    // session.
                    synchronized(session.getId().intern()) {
                        authObj.onLogout(request,response);
                    }
                }
                else if (ERROR.equalsIgnoreCase(cmd))
                {
                    authObj.handleException(request,response);
                }
                else if (START.equalsIgnoreCase(cmd))
                {
                    this.onStart(authObj,request, response, qString, ICElementNum);
                }
                else if (USERPROFILE.equalsIgnoreCase(cmd))
                {
                    this.onUserProfile(authObj,request, response, qString, ICElementNum);
                }
                else if (EXPIRE.equalsIgnoreCase(cmd))
                {
                    authObj.onExpire(request,response);
                }
                else if (MAIN.equalsIgnoreCase(cmd))
                {
                    this.onMain(request, response);
                }
                else if (MENU.equalsIgnoreCase(cmd))
                {
                    // menu_page holds a file name that setConfiguration defaults to menu.html.
                    psHttpUtil.echoFile( sessionProps, request, response, "menu_page" );
                }
                else if (STATUS.equalsIgnoreCase(cmd))
                {
                    psHttpUtil.echoFile( sessionProps, request, response, "status.html" );
                }
                else if (ATTACH.equalsIgnoreCase(cmd))
                {
                    this.onAttach(authObj,request, response, qString, ICElementNum);
                }
                else if (VIEWATTACH.equalsIgnoreCase(cmd))
                {
                    this.onViewAttach(authObj,request, response);
                }
                else if (RESETTIMEOUT.equalsIgnoreCase(cmd))
                {
                    authObj.onResetTimeout(request, response);
                }
                else if ("resetLog".equalsIgnoreCase(cmd) && sessionProps.getProperty("iclientloggedin") != null)
                {
                    // resetLog runs only for a session marked iclientloggedin; the log text is
                    // passed through escapeHtml so any markup in it is shown as text inside the
                    // page.
                    response.setContentType("text/html; charset=" + request.getCharset());
                    java.io.Writer out = response.getWriter();
                    out.write("<html><head><title>Log Output on " + new java.util.Date().toString() + "</title></head><body>");
                    out.write(escapeHtml(log.resetLog(raw_requestTT.getQueryString())));
                    out.write("</body></html>");
                }
                else
                {
                    // The default path runs onAction under the per-session lock, so only one
                    // action per session runs at a time. For a single-threaded NETSCAPE session
                    // the thread then sleeps threadDelay milliseconds while still holding the
                    // lock, which also holds back that session's next request.
                    synchronized(session.getId().intern()) {
                        this.onAction(authObj,request, response, qString, ICElementNum,false,null,null,null);

                        if(singleThreadedNS) {
                            // single threaded Netscape: pause for the configured delay
                            try {
                                // threadDelay must be a decimal integer of milliseconds; a
                                // non-numeric value throws NumberFormatException into the outer
                                // catch.
                                Thread.sleep( Integer.valueOf(sessionProps.getProperty("threadDelay")).intValue() );
                            }
                            catch(InterruptedException e)
                            { }
                        }
                    }
                }

                // don't update lastAccess for timeout warning or expire requests
                try {
                    {
                        // lastAccess is left alone when the query string contains the
                        // timeout-warning script name, which defaults to TIMEOUTWARNING when unset
                        // or empty, or when cmd is exactly "expire", so those requests do not
                        // count as user activity.
                        qString = request.getQueryString();
                        String strTimeoutWarningScript = null;
                        if ( sessionProps != null ) {
                            strTimeoutWarningScript = sessionProps.getProperty( "timeoutWarningScript" );
                        }
                        if ( strTimeoutWarningScript == null || strTimeoutWarningScript.length() == 0 ) {
                            strTimeoutWarningScript = "TIMEOUTWARNING";
                        }
                        if (qString == null || qString.indexOf(strTimeoutWarningScript) == -1)
                            if (cmd == null || !cmd.equals("expire"))
                                sessionProps.put("lastAccess", new java.util.Date(session.getLastAccessedTime()));
                    }
                } catch (Exception jeer) {
                    // Any failure while recording lastAccess is only printed; the response already
                    // written stands.
                    System.err.println("skipping update of lastAccess, caught " + jeer.toString());
                }
            }
        }
        catch( JoltException jex )
        {
            // A JoltException from any handler redirects to the error command at servletFullLoc.
            response.sendRedirect( sessionProps.getProperty( "servletFullLoc" ) + "?cmd=error" );
        }
        catch( Exception ex )
        {
            // The raw query string is checked, so a request already carrying cmd=error gets the
            // exception text printed, prefixed with the current date, instead of another redirect.
            String queryString = raw_requestTT.getQueryString();
            if( queryString != null && queryString.indexOf( "cmd=error" ) != -1 ) {
                response.getOutputStream().print( "[" + new java.util.Date() + "] " + ex.toString() );
            }
            else {
                System.err.println( "[" + new java.util.Date() + "] " + ex.toString() );
                ex.printStackTrace();
                response.sendRedirect( sessionProps.getProperty( "servletFullLoc" ) + "?cmd=error" );
            }
        }
        }
        finally {
            // The exit line repeats the remote address and query string and adds the time in
            // milliseconds since entry.
            if(captureLog != false) {
                log.log("<<<< psc.service, remote=" + raw_requestTT.getRemoteAddr() + ", duration="
                            + (System.currentTimeMillis()-currentTime) + ", qs=" + raw_requestTT.getQueryString() + "");
            }
        }
    }


    /**
     * Authenticates user
     *
     */
    private boolean onLogin(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response, String queryString,
        String ICElementNum,boolean bForceLogin, boolean isloadConfig)
        throws IOException, ServletException
    {
        // Authenticates and prepares the session; returns true when the caller should go on
        // handling the request, and false when the caller must stop at once because a sign-on,
        // password or start decision has been reached here or by the authenticator, or there is no
        // session.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;
        Object tmpObj = null;
        sessionProps = ( Properties )session.getValue(PSHttpUtil.getSessionPropName(request,SESSIONPROPS));

        // service calls this with bForceLogin false and isloadConfig true; onStart, onUserProfile
        // and onAction call it with true and false.
        boolean bAuthenticated = authObj.authenticate(request,response,this.serverinfo,bForceLogin,isloadConfig);
        // The query string is remembered only when the request had no cmd, so a deep link such as
        // a panel URL can be resumed once sign-on succeeds.
        if (!bAuthenticated)
        {
            // store the current query string
            // so after log in, it can continue the query string
            if (session != null
                && queryString != null
                && sessionProps != null
                && this.cmd == null)
                sessionProps.put("AfterLoginQS", queryString);

            return false;
        }


        // used and QueryString are reset to empty strings on each successful login.
        sessionProps.put("used", "");
        sessionProps.put("QueryString", "");

        session = request.getSession(false);
        // A remembered query string replaces the current one once and is then cleared to an empty
        // string; an empty string later takes the cmd=start branch below.
        tmpObj = sessionProps.getProperty("AfterLoginQS");
        if (tmpObj!=null)
        {
            queryString = (String) tmpObj;
            sessionProps.put("AfterLoginQS", "");
        }

        session = request.getSession(false);
        if (session==null)
            return false;
        // webServerType becomes "apache" for apachejserv, "jrun" for jrun, and otherwise the full
        // lowercased server info.
        if (this.serverinfo.toLowerCase().startsWith("apachejserv"))
            sessionProps.put("webServerType",this.APACHE);
        else if (this.serverinfo.toLowerCase().startsWith("jrun"))
            sessionProps.put("webServerType",this.JRUN);
        else
            sessionProps.put("webServerType",this.serverinfo.toLowerCase());
        // iclientloggedin is the marker onStart, onUserProfile, onAction and the resetLog command
        // check to decide whether a login is still needed.
        sessionProps.put("iclientloggedin", "true");

        // setConfiguration reads the "config" entry of these session properties and copies the
        // page, directory and option settings into them.
        this.setConfiguration(request, response);


        // check pwd expiration
        // if pwd expired, redirect to expiredpwd page to let user change
        // pwd, otherwise, redirect to homePage
        if (authObj.runningInPortal(request) == false)
        {
            // Outside the portal, pwdExpired "true" shows the expired-password page with a
            // userprofile link, and pwdDaysLeft above zero shows the warning page with userprofile
            // and start links; both return false. Example: pwdDaysLeft "3" shows the warning, "0"
            // continues to the home page logic.
            String expiredpwdPage = sessionProps.getProperty("passwordexpired_page");
            String warningpwdPage = sessionProps.getProperty("passwordwarning_page");
            if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true"))
            {
                sessionProps.put("userprofilelink",
                    sessionProps.getProperty("servletLoc") + "?" +
                    "cmd=" + this.USERPROFILE);

                psHttpUtil.readFile(sessionProps,request,response,expiredpwdPage);
                    return false;
            } // end if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true"))

            if (Integer.valueOf(sessionProps.getProperty("pwdDaysLeft")).intValue() > 0)
            {
                sessionProps.put("userprofilelink",
                sessionProps.getProperty("servletLoc") + "?" + "cmd=" + this.USERPROFILE);
                sessionProps.put("homelink",
                sessionProps.getProperty("servletLoc") + "?" + "cmd=" + this.START);
                psHttpUtil.readFile(sessionProps,request,response,warningpwdPage);
                return false;
            } //if (Integer.valueOf(sessionProps.getProperty("pwdDaysLeft")).intValue() > 0)
        }

        String qs = sessionProps.getProperty("servletLoc") + "?";

        String homePage = null;
        String urlParms = "";

        // A non-empty query without cmd=login is kept and gets the session id appended; otherwise
        // cmd=start is used. Example: "ICType=Panel&Menu=X" with session id abc gives
        // servletFullLoc?ICType=Panel&Menu=X&sessionId=abc, while "cmd=login&languageCd=ENG" gives
        // servletFullLoc?cmd=start.
        if (queryString != null)
        {
            if (queryString.length() > 0 && queryString.indexOf( "cmd="+this.LOGIN)==-1)
            {
                urlParms = queryString + "&sessionId=" + session.getId();
            }
            else
                urlParms = "cmd="+this.START;
        }
        else
            urlParms = "cmd="+this.START;

        homePage = sessionProps.getProperty("servletFullLoc") + "?" + urlParms;

        // determine if this request was for the signon page or a feature
        // if signon only or the request came through signon servlet then display startpage
        // or if there is no queryString and no ICType then it came in through the signon servlet
        boolean bSignonOnly = true;
        // The request counts as a sign-on only unless the query holds both userid= and pwd=,
        // byPassSignOn is "true", or an ICType parameter arrived with no query string, as in a
        // posted form.
        String icType = request.getParameter("ICType");
        if ( (queryString != null &&
            queryString.indexOf("userid=") != -1 &&
            queryString.indexOf("pwd=") != -1) ||
            sessionProps.getProperty("byPassSignOn").equalsIgnoreCase("true"))
            bSignonOnly = false;
        else if ( (icType != null && icType.length() > 0) &&
                (queryString == null || queryString.length() == 0))
            bSignonOnly = false;

        String strDefaultContentType = sessionProps.getProperty("defaultContentType");
        // A sign-on-only request with an HTML or unset default content type is redirected to
        // homePage plus a trailing ampersand and returns false; a cmd=login request, or one with
        // neither query string nor ICType, gets the start page and returns true; anything else
        // returns true with nothing written so the caller processes it.
        if( bSignonOnly && (strDefaultContentType==null || strDefaultContentType.equalsIgnoreCase("text/html")) ) {
            response.sendRedirect(homePage + "&");
            return false;
        }
        else if( LOGIN.equalsIgnoreCase( request.getParameter( "cmd" ) ) || ( (queryString == null || queryString.length() == 0) && (icType == null || icType.length() == 0) ) ) {
            // signon only, load start page
            psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("startPage"));
        }
        return true;
    }

    /**
     * Set Configuration for the Servlet
     *
     */

    private void setConfiguration(PSHttpServletRequest request, HttpServletResponse response)
     throws IOException, ServletException {

        // Copies settings from the Properties under "config" into the session properties, trimming
        // values and supplying defaults, and does nothing when config is absent. Physical
        // directories get '/' replaced by the platform separator while web paths keep forward
        // slashes, so on Windows "../cache/images" is stored as "..\cache\images".
        Hashtable sessionProps = null;
        sessionProps = (Properties) request.getSession(false).getValue(PSHttpUtil.getSessionPropName(request,SESSIONPROPS));
        Properties configProp = (Properties)sessionProps.get("config");

        if(configProp == null)
            return;

        this.headerPage = configProp.getProperty( "header_page" );
        if ( headerPage == null )
            headerPage = "header.html";
        sessionProps.put("headerPage", headerPage.trim());

        this.startPage = configProp.getProperty( "start_page" );
        if ( startPage == null )
            startPage = "start.html";
        sessionProps.put("startPage", startPage.trim());

        this.restartPage = configProp.getProperty( "restart_page" );
        if ( restartPage == null )
            restartPage = "restart.html";
        sessionProps.put("restartPage", restartPage.trim());

        this.imagefilesys = configProp.getProperty( "imagedirphys" );
        if (imagefilesys == null)
        {
            imagefilesys = "../cache/images";
        }
        imagefilesys = imagefilesys.replace('/',File.separatorChar);
        sessionProps.put("imagefilesys", imagefilesys.trim());

        this.imageURL = configProp.getProperty("imagedirweb");
        if (imageURL == null)
        {
            imageURL = "../cache/images";
        }
        sessionProps.put("imageURL", imageURL.trim());

        this.cssfilesys = configProp.getProperty( "cssdirphys" );
        if (cssfilesys == null)
        {
            cssfilesys = "../cache/CSS";
        }
        cssfilesys = cssfilesys.replace('/',File.separatorChar);
        sessionProps.put("cssfilesys", cssfilesys.trim());

        this.cssURL = configProp.getProperty("cssdirweb");
        if (cssURL == null)
        {
            cssURL = "../cache/css";
        }
        sessionProps.put("cssURL", cssURL.trim());

        this.jsfilesys = configProp.getProperty( "jsdirphys" );
        if (jsfilesys == null)
        {
            jsfilesys = "../cache/js";
        }
        jsfilesys = jsfilesys.replace('/',File.separatorChar);
        sessionProps.put("jsfilesys", jsfilesys.trim());

        this.jsURL = configProp.getProperty("jsdirweb");
        if (jsURL == null)
        {
            jsURL = "../cache/js";
        }
        sessionProps.put("jsURL", jsURL.trim());

        //relative URLs are based on root path
        //absolute URLs are based on full path
        sessionProps.put("relativeURL", configProp.getProperty("relativeURL", "false"));


        // options starts from debug_flags parsed as a decimal integer, or 0 when unset or not a
        // number, and each true debug setting below then ORs in its bit. Example: debug_flags "8"
        // with debug_showlayout "true" gives 8 | 2 = 10.
        this.options = 0;
        String strOptions = configProp.getProperty( "debug_flags" );
        if ( strOptions != null )
        {
            try
            {
                this.options = Integer.parseInt( strOptions );
            }
            catch ( NumberFormatException nfe )
            {
                this.options = 0;
            }
        }

        String showLayout = configProp.getProperty( "debug_showlayout" );
        if (showLayout != null)
        {
            if (showLayout.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_SHOWLAYOUT;
        }

        String inlineStyleSheet = configProp.getProperty( "debug_inlinestylesheet" );
        if (inlineStyleSheet != null)
        {
            if (inlineStyleSheet.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_INLINESTYLESHEET;
        }

        String inlineJavaScript = configProp.getProperty( "debug_inlinejavascript" );
        if (inlineJavaScript != null)
        {
            if (inlineJavaScript.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_INLINEJAVASCRIPT;
        }

        String testing = configProp.getProperty( "testing" );
        if (testing != null)
        {
            if (testing.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_TESTING;
        }

        String debugOverlap = configProp.getProperty( "debug_overlap" );
        if (debugOverlap != null)
        {
            if (debugOverlap.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_DEBUGOVERLAP;
        }

        String connectInfo = configProp.getProperty( "connectionInformation" );
        if (connectInfo != null)
        {
            if (connectInfo.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_SHOWCONNECTINFO;
        }

        String saveFile = configProp.getProperty( "debug_savefile" );
        if (saveFile != null)
        {
            if (saveFile.equalsIgnoreCase("true"))
                this.options |= this.HTMLOPT_SAVEFILE;
        }
        // Stored as a decimal string because onAction and the attachment handlers parse it back
        // with Integer.valueOf.
        sessionProps.put("options", String.valueOf(options).trim());

        // maxSavedState defaults to "5" and is passed to setMaxStateSaved on every action.
        if (configProp.getProperty("maxSavedState") != null) {
            sessionProps.put("maxSavedState", configProp.getProperty("maxSavedState").trim());
        } else {
            sessionProps.put("maxSavedState", "5");
        }
        if (configProp.getProperty("noProcessingWait") != null) {
            // The session key noExitHelp is filled from the config key noProcessingWait,
            // defaulting to "false"; onMain shows the exit help page only while it is "false".
            sessionProps.put("noExitHelp", configProp.getProperty("noProcessingWait").trim());
        } else {
            sessionProps.put("noExitHelp", "false");
        }
        // compressResponse must be exactly "true" for the action paths to write through
        // psHttpUtil.getOutputStream.
        if (configProp.getProperty("compressResponse") != null) {
            sessionProps.put("compressResponse", configProp.getProperty("compressResponse").trim());
        } else {
            sessionProps.put("compressResponse", "false");
        }

        if (configProp.getProperty("exitHelp_page") != null) {
            sessionProps.put("exitHelp_page", configProp.getProperty("exitHelp_page").trim());
        } else {
            sessionProps.put("exitHelp_page", "exithelp.html");
        }

        if (configProp.getProperty("main_page") != null) {
            sessionProps.put("main_page", configProp.getProperty("main_page").trim());
        } else {
            sessionProps.put("main_page", "main.html");
        }

        if (configProp.getProperty("menu_page") != null) {
            sessionProps.put("menu_page", configProp.getProperty("menu_page").trim());
        } else {
            sessionProps.put("menu_page", "menu.html");
        }


        //Set the expirePage_ContentName from the configuration.
        if (configProp.getProperty("expirePage_ContentName") != null) {
            sessionProps.put("expirePage_ContentName", configProp.getProperty("expirePage_ContentName").trim());
        } else {
            sessionProps.put("expirePage_ContentName", "");
        }

        if (configProp.getProperty("startPageScript") != null) {
            sessionProps.put("startPageScript", configProp.getProperty("startPageScript").trim());
        } else {
            sessionProps.put("startPageScript", "");
        }

        // Each semicolon-separated entry becomes one array element, so "A;B" gives two headers;
        // empty entries are dropped by StringTokenizer.
        if (configProp.getProperty("customHeaders") != null && this.m_bJRUN)
        {
            String customHdrs = configProp.getProperty("customHeaders");
            StringTokenizer st = new StringTokenizer(customHdrs, ";");
            customHeaders = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens())
            customHeaders[i++] =(String) st.nextToken();
        }
    }

    /**
     * Disconnects the session's JBEntry, drops it from the properties and removes the whole
     * properties attribute, so the next lookup of the key finds nothing; a new session is sent to
     * the logout page instead.
     */
    private void clearSession(PSHttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Properties sessionProps = null;
        JBEntry iClient = null;
        String key = null;

        HttpSession session = request.getSession(false);
        key = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);

        sessionProps = ( Properties ) session.getValue(key);

        if ( session == null || session.isNew() )
        {
            response.sendRedirect( psHome + "/" + logoutPage );
            return;
        }
        iClient = (JBEntry)sessionProps.get("JBridge");
        if (iClient != null)
        {
            iClient.disconnect();
            sessionProps.remove("JBridge");
        }

        // Removing the attribute discards every session setting, which is why onAction logs in
        // again and re-reads the properties right after calling this.
        session.removeValue(key);
    }

    private void onStart(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response,
            String queryString, String ICElementNum)
            throws IOException, ServletException
    {
        // Shows the configured start page after three checks in order: no JBridge shows the expire
        // page, an expired session goes to onExpire, and a session not yet logged in runs onLogin,
        // which may end the request.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;
        JBEntry iClient = null;
        String key = null;

        key = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
        sessionProps = ( Properties ) session.getValue(key);

        String expirePage = sessionProps.getProperty("expirePage");

        iClient = (JBEntry)sessionProps.get("JBridge");
            if (iClient == null)
            {
                psHttpUtil.readFile(sessionProps,request,response,expirePage);
                return;
            }

        if (authObj.isSessionExpired(sessionProps, session))
        {
            authObj.onExpire(request,response);
            return;
        }
        // The login check runs under the per-session lock so two start requests cannot both log in
        // the same session.
        synchronized(session.getId().intern()) {
            if (session.isNew() ||
                sessionProps.getProperty("iclientloggedin") == null)
            {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");
                if (!this.onLogin(authObj,request, response, queryString, ICElementNum,true,false)) {
                    return;
                }
            }
        }

        psHttpUtil.readFile(sessionProps,request, response, sessionProps.getProperty("startPage"));
    }

    private void onUserProfile(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response,
            String queryString, String ICElementNum)
            throws IOException, ServletException
    {
        // Same checks as onStart except the session-expiry test, and the page shown is
        // userprofile_page, with expire_page used when JBridge is absent.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;
        JBEntry iClient = null;
        String key = null;

        key = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
        sessionProps = ( Properties ) session.getValue(key);

        String expirePage = sessionProps.getProperty("expire_page");
        String userProfilePage = sessionProps.getProperty("userprofile_page");

        iClient = (JBEntry)sessionProps.get("JBridge");
            if (iClient == null)
            {
                psHttpUtil.readFile(sessionProps,request,response,expirePage);
                return;
            }

        synchronized(session.getId().intern()) {
            if (session.isNew() ||
            sessionProps.getProperty("iclientloggedin") == null)
            {
                sessionProps.put("lan", "");
                sessionProps.put("lanDir", "");
                if (!this.onLogin(authObj,request, response, queryString, ICElementNum,true,false)) {
                    return;
                }
            }
        }

        psHttpUtil.readFile(sessionProps,request, response, userProfilePage);
    }

    private void onAction(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response,
            String queryString, String ICElementNum, boolean bAttach,
            String ICErrorNumber,String ICAttachDirMain,FileAttach wlAttachment)
            throws IOException, ServletException,Exception
    {
        // Main request path: checks expiry and login, guards against a switch of psHome, pushes
        // session settings into the JBEntry, then either replays a cached page found by
        // CheckResubmit or runs processRequest and writes its result; afterwards it records the
        // element number, query string, password state, changed user id and any disconnect
        // request.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;
        JBEntry iClient = null;
        CPSHttpRequestFilter wlAttachRequest = null;
        CPSHttpRequest      wlRequestTT = null;
        String key = null;
        String disconnect = null;
        String requestURL = request.getRequestURI();

        key = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
        sessionProps = ( Properties ) session.getValue(key);

        // A new session skips the expiry check, since it has no earlier activity to time out.
        if (authObj.isSessionExpired(sessionProps, session) && !session.isNew())
        {
            authObj.onExpire(request,response);
            return;
        }

        iClient = null;
        // Under the per-session lock the session is logged in if needed, and if JBridge is still
        // missing onLogin runs once more before the bridge is read again; a false return at either
        // step ends the request.
        synchronized(session.getId().intern()) {

        if (session.isNew() ||
            sessionProps.getProperty("iclientloggedin") == null)
        {
            sessionProps.put("lan", "");
            sessionProps.put("lanDir", "");
            if (this.onLogin(authObj,request, response, queryString, ICElementNum,true,false) == false)
                return;
        }

        iClient = (JBEntry)sessionProps.get("JBridge");
        if (iClient == null && this.onLogin(authObj,request, response, queryString, ICElementNum,true,false) == false)
            return;
        if (iClient == null)
            iClient = (JBEntry)sessionProps.get("JBridge");

        }

        // With an expired password outside the portal, only the USERMAINT_SELF panel and the
        // menu-header script are let through; any other request gets no-cache expiration headers
        // and the expired-password page.
        String passwordExpiredPage = sessionProps.getProperty("passwordexpired_page");

        // allow userupdate when the password is expired.
        String ICPanelName = request.getParameter("PanelGroupName");
        if (ICPanelName == null)
            ICPanelName = "";


        String ICScriptName = request.getParameter("ICScriptProgramName");
        if (ICScriptName == null)
            ICScriptName = "";

        // check the expiration and show the password expired page;
        // run only when not in the portal and not updating profile
        // Set the header to prevent caching
        if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true")
            && authObj.runningInPortal(request) == false)
        {
            if (ICPanelName.equalsIgnoreCase("USERMAINT_SELF")
                || ICScriptName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
                {
                // don't do anything now, let userupdate fall through
            }
            else
            {
                authObj.setExpiration(sessionProps,response);
                authObj.setExpirationNoCache(sessionProps,response);
                psHttpUtil.readFile(sessionProps,request,response,passwordExpiredPage);
                return;
            }
        }

        // default the element number when it is missing
        if (ICElementNum==null)
            ICElementNum = "0";

        //validate that the user is not crossing psHome lines
        String psHomeFromApp = null;
        String psHomeFromContext = null;
        // The psHome parameter is read from the multipart attachment on upload requests and from
        // the normal request otherwise, because a multipart body's fields are only reachable
        // through FileAttach.
        boolean bHasPsHome = bAttach ?
            (
                (wlAttachment.getParameter("psHome") != null) ?
                true : false
            )
            :
            (
                (request.getParameter("psHome") != null) ?
                true : false
            );

        if(bHasPsHome)
        {
            psHomeFromApp = (String) sessionProps.getProperty("psHome");
            psHomeFromContext = (String)(bAttach ? wlAttachment.getParameter("psHome") : request.getParameter("psHome") );
        }

        // Without a psHome parameter, the two values come from the session and from the request
        // path, but only when path info exists; otherwise both stay null and no comparison is
        // made.
        if(psHomeFromApp==null || psHomeFromContext==null)
        {
            if(request.getPathInfo() != null)
            {
                psHomeFromApp = (String) sessionProps.getProperty("psHome");
                psHomeFromContext = (String)PSHttpUtil.getCurrpsHome(request);
            }
        }

        // A psHome differing from the session's, ignoring case, clears the session and logs in
        // again, then reloads the properties and bridge. Example: session psHome "/ps" with a
        // request path giving "/hr" causes a fresh login.
        if((psHomeFromApp != null) && (psHomeFromContext != null) && !psHomeFromContext.equalsIgnoreCase(psHomeFromApp))
        {
            clearSession(request, response);
            if (this.onLogin(authObj,request, response, queryString, ICElementNum,true,false) == false)
                return;
            sessionProps = ( Properties ) session.getValue(key);
            iClient = (JBEntry)sessionProps.get("JBridge");
        }

        // Upload requests use a filter wrapper that also carries the return code and attachment
        // directory produced by onAttach; both wrappers report the web server name and defaultPort
        // from the session.
        if (bAttach)
        {
            wlAttachRequest = new CPSHttpRequestFilter( request, wlAttachment, this.m_bJRUN, this.customHeaders );
            wlAttachRequest.setReturnCode( ICErrorNumber );
            wlAttachRequest.setAttachDir( ICAttachDirMain );
            wlAttachRequest.setWebServerName( (String)sessionProps.getProperty("psWebServerName") );
            wlAttachRequest.setServerPort( (String)sessionProps.getProperty("defaultPort") );
        }
        else
        {
            wlRequestTT = new CPSHttpRequest( request, this.m_bJRUN, this.customHeaders );
            wlRequestTT.setWebServerName( (String)sessionProps.getProperty("psWebServerName") );
            wlRequestTT.setServerPort( (String)sessionProps.getProperty("defaultPort") );
        }
        CPSHttpResponse wlResponse = new CPSHttpResponse( response );

        String oprId = "";

        // Session settings are pushed into the bridge on every request; each property read with
        // equalsIgnoreCase must be present, or the call throws NullPointerException into service's
        // catch.
        iClient.setHelpUrl( (String)sessionProps.getProperty("helpURL") );
        iClient.setNoExitHelp( ((String)sessionProps.getProperty("noExitHelp")).equalsIgnoreCase("true") );
        iClient.setEnableNewWindow( ((String)sessionProps.getProperty("enableNewWindow")).equalsIgnoreCase("true") );
        iClient.setSSLRequired( ((String)sessionProps.getProperty("sslrequiredPage")).equalsIgnoreCase("true") );

        String relativeURL = (String)sessionProps.getProperty("relativeURL");
        String basePhysicalPath = (String)sessionProps.getProperty("basePhysicalPath");
        String baseURL = (String)sessionProps.getProperty("baseFullPath");
        String imagesPhysicalPath = (String)sessionProps.getProperty("imagefilesys");
        String imagesURL          = (String)sessionProps.getProperty("imageURL");
        String cssPhysicalPath    = (String)sessionProps.getProperty("cssfilesys");
        String cssURL             = (String)sessionProps.getProperty("cssURL");
        String jsPhysicalPath     = (String)sessionProps.getProperty("jsfilesys");
        String jsURL              = (String)sessionProps.getProperty("jsURL");

        String serverBaseURL = "";
        String psHomeBasedPath = "";
        String psHomeBasedURL;
        // With relativeURL "true" content URLs are prefixed by "/servlets/cs" plus the request's
        // psHome, so "/ps" and imagesURL "/img" give "/servlets/cs/ps/img"; otherwise
        // setContentDir gets baseFullPath plus each directory. Physical paths are always
        // basePhysicalPath plus the directory.
        if(relativeURL.equalsIgnoreCase("true"))
            psHomeBasedPath = psHomeBasedURL = "/servlets/cs" + psHomeFromContext;
        else
        {
            serverBaseURL = baseURL + "/servlets/cs" + psHomeFromContext;
            psHomeBasedPath = psHomeBasedURL = serverBaseURL + psHomeFromContext;
        }

        if(relativeURL.equalsIgnoreCase("true"))
            iClient.setContentDir(basePhysicalPath+imagesPhysicalPath, psHomeBasedURL+imagesURL, basePhysicalPath + cssPhysicalPath, psHomeBasedPath+cssURL, basePhysicalPath + jsPhysicalPath, psHomeBasedPath+jsURL,relativeURL.equalsIgnoreCase("true"));
        else
            iClient.setContentDir(basePhysicalPath+imagesPhysicalPath, baseURL+imagesURL, basePhysicalPath+cssPhysicalPath,  baseURL+cssURL, basePhysicalPath + jsPhysicalPath, baseURL+jsURL, relativeURL.equalsIgnoreCase("true"));

        iClient.setMaxStateSaved( (String)sessionProps.getProperty("maxSavedState") );
        String defaultPage = (String)sessionProps.getProperty("sessionTimeout");
        String warningTime = (String)sessionProps.getProperty("warningTimeout");
        String reminderTime = (String)sessionProps.getProperty("saveConfirmDisplayTime");
        // All three timeout properties must hold decimal integers; a missing or non-numeric value
        // throws NumberFormatException, which service turns into a redirect to cmd=error.
        iClient.setSessionTimeout( Integer.valueOf(defaultPage), Integer.valueOf(warningTime), Integer.valueOf(reminderTime) );
        iClient.setContentNames( (String)sessionProps.getProperty("expirePage_ContentName"),
            (String)sessionProps.getProperty("startPageScript"),
            (String)sessionProps.getProperty("breadCrumbScript"),
            (String)sessionProps.getProperty("timeoutWarningScript") );
        iClient.setHostInPSPortal( ( (String)sessionProps.getProperty("hostInPSPortal") ).equalsIgnoreCase("true") );

        // The options string is parsed back into an Integer here; the same request info is used by
        // CheckResubmit and processRequest.
        ICRequestInfo requestInfo = iClient.SetRequestInfo(bAttach ? wlAttachRequest : wlRequestTT , wlResponse, requestURL,
            (String)sessionProps.getProperty("browserType"),
            (String)sessionProps.getProperty("browserVersion"),
            (String)sessionProps.getProperty("browserPlatform"),
            Integer.valueOf((String)sessionProps.getProperty("options")),
            PSAuthenticator.getAuthTokenDomain(sessionProps),
            authObj.runningInPortal(request));

        // check if post is actually a resubmit
        byte[] tmpContent = CheckResubmit(request, sessionProps, requestInfo, iClient);
        // Replayed content is cached as UTF-8 and converted to the request charset unless that
        // charset is UTF-8; if conversion fails the UTF-8 bytes are sent unchanged, and the
        // content type defaults to text/html.
        if (tmpContent != null) {

            // convert the cached UTF-8 content to the request charset
            if (!PSConverter.IsValidUTF8(request.getCharset())) {
                try {
                    tmpContent = request.getConverter().fromUTF8Bytes(tmpContent);
                } catch (Exception exP) {
                    exP.printStackTrace();
                }
            }
            String contentType = (String)sessionProps.getProperty("defaultContentType");

            if( contentType == null)
                contentType = "text/html";

            response.setContentType(contentType + "; charset=" + request.getCharset());

            String compressResponse = (String)(sessionProps.get("compressResponse"));
            // The compressed path sets no content length, because the compressed size is not known
            // in advance; the plain path sets it to the byte count.
            if(compressResponse != null && compressResponse.equals("true"))
                iClient.writeHtmlRespBin(psHttpUtil.getOutputStream(request, response, sessionProps, request.getContentType()), tmpContent);
            else {
                response.setContentLength(tmpContent.length);
                iClient.writeHtmlRespBin(response.getOutputStream(), tmpContent);
            }
        }
        else
        {
            // The state number of this response is saved so that CheckResubmit can spot a later
            // request repeating it.
            ICService ICResult =  iClient.processRequest(requestInfo, new JBResult());
            // set the expiration headers unless the service set its own caching headers or noCache is configured
            String noCacheEnabled = (String)sessionProps.getProperty("noCache");
            sessionProps.setProperty("savedPageStateNum", String.valueOf(ICResult.getSavedPageStateNum()));

            // Expiration headers are set when the service did not set its own caching headers, or
            // always when noCache is "true".
            if(!ICResult.isCachingHeaderSet() || (noCacheEnabled != null && noCacheEnabled.equalsIgnoreCase("true")) )
                authObj.setExpiration(sessionProps,response);

            // A non-empty redirect URL from the service replaces the page entirely.
            if(ICResult.getRedirectURL().length() > 0)
                response.sendRedirect(ICResult.getRedirectURL());
            else
            {
                // The content type is taken from the application, then the configured default,
                // then text/html.
                String ct = ICResult.getContentType(); // Content type that's set by the application

                String defaultCt = (String)sessionProps.getProperty("defaultContentType"); // content type as needed for the integrator
                if(ct == null)
                    ct = defaultCt;
                if(ct == null)
                    ct = "text/html";
                
                // UTF-8 output is converted to the request charset only when that charset is not
                // UTF-8 and the lowercased type starts with the default type. Example: default
                // "text/html", type "text/html" and request charset ISO-8859-1 give converted
                // bytes with "text/html; charset=ISO-8859-1"; if conversion throws, the UTF-8
                // charset label is used with the original bytes.
                if (PSConverter.IsValidUTF8(ICResult.getCharSet())) { // if app sends utf8
                    byte[] tb = ICResult.getHTMLResponseBin();
                    if (!PSConverter.IsValidUTF8(request.getCharset()) &&
                        defaultCt != null && ct.toLowerCase().startsWith(defaultCt)  ) {
                        try {

                            tb = request.getConverter().fromUTF8Bytes( tb );
                            ct = ct + "; charset=" + request.getCharset();
                        } catch ( Exception e ) {
                            e.printStackTrace();
                            ct = ct + "; charset=" + ICResult.getCharSet();
                        }
                    }
                    else
                        ct = ct + "; charset=" + ICResult.getCharSet();

                    response.setContentType(ct);

                    OutputStream osb = null;
                    String compressResponse = (String)(sessionProps.get("compressResponse"));
                    if(compressResponse != null && compressResponse.equals("true"))
                        osb = psHttpUtil.getOutputStream(request, response, sessionProps, ICResult.getContentType());
                    else
                        osb = response.getOutputStream();


                    // Content length is set only for an uncompressed stream, since a
                    // DeflaterOutputStream writes fewer bytes than tb.length.
                    if(!(osb instanceof DeflaterOutputStream)) {
                        response.setContentLength(tb.length);
                    }
                    iClient.writeHtmlRespBin( osb, tb);
                } else {
                    // A non-UTF-8 application charset is written as text through the writer, whose
                    // encoding follows the content type set just before.
                    response.setContentType(ct + "; charset=" + ICResult.getCharSet());
                    response.getWriter().print(ICResult.getHTMLResponse());
                }
            }
        }

        // The stored element number prefers the request parameter, then the value passed in, then
        // "0".
        if (request.getParameter("ICElementNum") != null ) {

            ICElementNum = request.getParameter("ICElementNum");
        }
        sessionProps.put("ICElementNum", ICElementNum);

        // The query string is stored for later use unless it is null or contains cmd=login.
        queryString = request.getQueryString();

        if (queryString == null ||
            queryString.indexOf("cmd=" + this.LOGIN) != -1)
            ;
        else
        {
            sessionProps.put("QueryString", queryString);
        }

        // After a USERMAINT_SELF request, pwdExpired is refreshed from the bridge, so a password
        // changed on that panel lifts the expired-password gate above.
        String userPanelName = request.getParameter("PanelGroupName");
        if (userPanelName != null &&
            userPanelName.equalsIgnoreCase("USERMAINT_SELF"))
        {
            if (iClient.isPwdExpired()) {
                sessionProps.put("pwdExpired", "true");
            }
            else {
                sessionProps.put("pwdExpired", "false");
            }
        }

        // If the operator id differs from the stored user id, the user has signed on again:
        // store the new credentials and, unless single signon is disabled, set the new auth token cookie.
        String userid = (String)sessionProps.getProperty("USERID");
        String disableSingleSignon = (String) sessionProps.getProperty("disableSingleSignon");
        try
        {
            if(userid.equals(iClient.getSession().getOprId()) == false) {
                sessionProps.put("USERID",iClient.getSession().getOprId());
                sessionProps.put("PWD",iClient.getSession().getOprPswd());
                if(disableSingleSignon.equalsIgnoreCase("true")==false)
                    authObj.SetCookie(response,iClient.getAuthToken());
            }
        }
        catch(NullPointerException n) {
            // a missing session or setting is ignored here
        }

        // A disconnect parameter of "y" in any case marks the session disconnected and calls
        // CleanUp, after the response has been written.
        disconnect = (String)request.getParameter("disconnect");
        if (disconnect != null &&
            disconnect.equalsIgnoreCase("y"))
        {
            sessionProps.put("disconnect", "true");
            authObj.CleanUp(request,response,"");
        }
    }

    private void onAttach(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response,
            String queryString, String ICElementNum)
            throws IOException, ServletException,Exception
    {
        // Handles a multipart upload, or its cancel: FileAttach parses the body and saves the
        // file, then the file is checked and passed to the bridge's fileUpload, and onAction
        // finishes the request with a return code and attachment directory.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;

        sessionProps = ( Properties ) session.getValue(PSHttpUtil.getSessionPropName(request,SESSIONPROPS));

        FileAttach wlAttachment = new FileAttach( request, session, sessionProps );
        String actionName = wlAttachment.getParameter( "ICAction" );
        String commandName = wlAttachment.getParameter( "cmd" );
        Enumeration enumeration = wlAttachment.getFileNames();
        boolean fileItemNull = false;
        java.io.File uploadedfileObj = wlAttachment.getFileAttachment();
        String actualDirPath = wlAttachment.getSaveDirectory();

        // check if multiple files are selected.
        while ( enumeration.hasMoreElements() )
        {
            // fileItemNull becomes true if any file field has no saved file name, which sends the
            // request down the discard branch.
            String fieldName = (String)enumeration.nextElement();
            String fileName  = wlAttachment.getFilesystemName(fieldName);

            if (fileName == null)
                fileItemNull = true;
        }
        String lastName = wlAttachment.getFilesystemName("#ICOrigFileName");

        // The upload proceeds only when ICAction is not #ICCancel, cmd is "attach" and every file
        // field named a file.
        if ( !actionName.equals( "#ICCancel" ) && commandName.equals( "attach" ) && fileItemNull != true )
        {

            //Check if file size is more than max file size
            String tmpFileSize = wlAttachment.getParameter("maxfilesize");
            // maxfilesize is in kilobytes and only a positive value is checked. Example: "100"
            // allows 102400 bytes, so a 150000-byte file is deleted with its directory and
            // onAction gets return code "6".
            if (tmpFileSize != null)
            {
                Integer fileSize = new Integer (tmpFileSize);
                if (fileSize.intValue() > 0)
                {
                    Integer maxFileSize = new Integer (fileSize.intValue()*1024); // kilobytes to bytes

                    Integer currentSize = new Integer (wlAttachment.getFilesize());
                    if(currentSize.intValue() > maxFileSize.intValue()) {
                        //delete the file & directories from the cache
                        if (lastName!=null) {
                            File datafile = new File(actualDirPath, lastName);
                            if (datafile.exists())
                                datafile.delete();
                        }
                        // File.delete removes a directory only when it is empty, so the directory
                        // stays if other files remain in it.
                        new File(actualDirPath).delete();

                        onAction(authObj,request, response, queryString, ICElementNum,true,"6","",wlAttachment);
                        return;
                    }
                }
            }

            String uploadedFileName =  wlAttachment.getFilesystemName("#ICOrigFileName");
            int uploadedFileSize = wlAttachment.getFilesize();

            CPSHttpRequest wlAttachRequest = new CPSHttpRequestFilter( request, wlAttachment, this.m_bJRUN, this.customHeaders );

            if ( sessionProps != null )
            {
                wlAttachRequest.setWebServerName( sessionProps.getProperty( "psWebServerName" ) );
                wlAttachRequest.setServerPort( (String)sessionProps.getProperty("defaultPort") );
            }

            CPSHttpResponse wlResponse = new CPSHttpResponse( response );

            String requestURL = request.getRequestURI();
            JBEntry iClient = null;

            // Without a bridge the session is treated as expired and the expire page is shown.
            iClient = (JBEntry)sessionProps.get("JBridge");
            if (iClient == null)
            {
                psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("expirePage"));
                return;
            }

            iClient.SetRequestInfo(wlAttachRequest, wlResponse, requestURL,
                (String)sessionProps.getProperty("browserType"),
                (String)sessionProps.getProperty("browserVersion"),
                (String)sessionProps.getProperty("browserPlatform"),
                Integer.valueOf((String)sessionProps.getProperty("options")),
                PSAuthenticator.getAuthTokenDomain(sessionProps),
                authObj.runningInPortal(request));

            // On success the bridge's attachment directory goes to onAction with code "0"; on
            // failure the text of the first error item is passed as the return code and the
            // directory is empty.
            JBResult iCErrors = iClient.fileUpload(uploadedfileObj, uploadedFileSize,
                                uploadedFileName, actualDirPath);
            String dirPath = "";
            String iCErrorNumber = "";

            if (iCErrors.getSucceeded())
            {
                dirPath = new String(iClient.getAttachDir());
                iCErrorNumber = "0";
                onAction(authObj,request, response, queryString, ICElementNum,true,iCErrorNumber,dirPath,wlAttachment);
            }
            else
            {
                iCErrorNumber = (String)iCErrors.getErrorItems()[0].getText();
                onAction(authObj,request, response, queryString, ICElementNum,true,iCErrorNumber,"",wlAttachment);
            }
        }
        else
        {
            //discard the uploaded file
            if (lastName!=null)
            {
                // Before finishing, the cancel or incomplete path deletes the saved file and tries
                // to remove its directory, then passes code "2" to onAction.
                File datafile = new File(actualDirPath, lastName);
                if (datafile.exists())
                    datafile.delete();
            }
            new File(actualDirPath).delete();

            // cancel attach
            onAction(authObj,request, response, queryString, ICElementNum,true,"2","",wlAttachment);
        }

    }

    private void onViewAttach(PSAuthenticator authObj,PSHttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException,Exception
    {
        // Serves an attachment by writing a page that redirects the browser to the file's URL
        // under baseFullPath; sdirname selects the attachment through fileView and userfile names
        // the file.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;
        String key = null;
        String ICAttachDirKey = null;

        key = PSHttpUtil.getSessionPropName( request, SESSIONPROPS );
        sessionProps = ( Properties ) session.getValue( key );

        // Without sdirname an HTML page shows the text returned by getError for message "117" and
        // nothing else is done.
        ICAttachDirKey = request.getParameter( "sdirname" );
        if ( ICAttachDirKey == null )
        {
            String message = new String( PSHttpUtil.getError( sessionProps, session, "117" ));
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();

            out.println("<HTML>");
            out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            out.println("<BODY>");
            out.println("<H1>");
            out.println(message);
            out.println("</H1><BR>");
            out.println("</BODY></HTML>");
            return;
        }

        String userfile = request.getParameter( "userfile" );

        CPSHttpRequest wlAttachRequest = new CPSHttpRequest( request, this.m_bJRUN, this.customHeaders );

        if ( sessionProps != null )
        {
            wlAttachRequest.setWebServerName( sessionProps.getProperty( "psWebServerName" ) );
            wlAttachRequest.setServerPort( (String)sessionProps.getProperty("defaultPort") );
        }

        CPSHttpResponse wlResponse = new CPSHttpResponse( response );

        urlLoc = request.getRequestURI();
        JBEntry iClient = null;
        iClient = (JBEntry)sessionProps.get("JBridge");
        if (iClient == null)
        {
            psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("expirePage"));
            return;
        }


        ICRequestInfo requestInfo = iClient.SetRequestInfo(wlAttachRequest, wlResponse, urlLoc,
            (String)sessionProps.getProperty("browserType"),
            (String)sessionProps.getProperty("browserVersion"),
            (String)sessionProps.getProperty("browserPlatform"),
            Integer.valueOf((String)sessionProps.getProperty("options")),
            PSAuthenticator.getAuthTokenDomain(sessionProps),
            authObj.runningInPortal(request));
        // psHome is filled from the request path once, when it is still null and path info exists.
        if (psHome == null)
        {
            if (request.getPathInfo() != null)
                psHome = PSHttpUtil.getCurrpsHome(request);
        }

        // fileView works from the translated path of the request; any error texts it returns are
        // written one per line as the whole response.
        String realpath = request.getPathTranslated();
        JBResult iXXClientErrors = iClient.fileView(requestInfo, ICAttachDirKey, userfile,
                                       realpath);

        if (iXXClientErrors != null)
        {
            if (!iXXClientErrors.getSucceeded())
            {
                ErrorItem[] iclientErrArray = iXXClientErrors.getErrorItems();
                int len = iclientErrArray.length;
                response.setContentType("text/html");

                for(int i = 0; i < len; i++)
                {
                    response.getOutputStream().println(iclientErrArray[i].getText());
                }

                return;
            }
        }
        // The file's location on disk is the translated path plus the bridge's attachment
        // directory.
        String iclAttachFileName = realpath + iClient.getAttachDir();

        File tmpFile = new File(iclAttachFileName, userfile);
        // The file must resolve inside the attachment directory and exist; a userfile such as
        // "../x.txt" resolves outside and is rejected. Both cases throw IOException with the
        // message for "116", which service turns into a redirect.
        if (!isInsideDirectory(new File(iclAttachFileName), tmpFile) || !tmpFile.exists())
        {
            // The file may have been deleted from the attachment system directory.
            String szMessage = new String(PSHttpUtil.getError(sessionProps,
                                    session, "116"));
            throw new IOException(szMessage);
        }

        // The browser URL is baseFullPath plus the attachment directory plus the file name, with
        // backslashes turned into forward slashes.
        String tmpFileLoc = sessionProps.getProperty("baseFullPath") + iClient.getAttachDir() + "/" + userfile;
        tmpFileLoc.trim();

        // change to forward slash
        tmpFileLoc = tmpFileLoc.replace('\\', '/');

        // Encode the spaces in the file URL
        // since a space is not a valid character.
        int encodeLoc = tmpFileLoc.indexOf(' ');
        // Each space becomes %20 by copying the text between spaces. Example: "/a b/c d.txt"
        // becomes "/a%20b/c%20d.txt"; a trailing space ends the loop with an empty tail.
        if (encodeLoc != -1)
        {
            int searchpos = 0;
            String newstr = new String();

            while (encodeLoc != -1)
            {
                newstr += tmpFileLoc.substring(searchpos, encodeLoc);

                newstr += "%20";

                searchpos = encodeLoc + 1;
                if (searchpos < tmpFileLoc.length())
                    encodeLoc = tmpFileLoc.indexOf(' ', searchpos);
                else
                    encodeLoc = -1;
            }

            newstr += tmpFileLoc.substring(searchpos, tmpFileLoc.length());
            tmpFileLoc = newstr;
        }
        // a quote would end the CONTENT attribute below
        tmpFileLoc = tmpFileLoc.replace("'", "%27");

        // The page body shows message "140" from the text properties, or nothing when it is
        // absent.
        textProp = psHttpUtil.loadTextProp( sessionProps, session );
        String nullstring = new String("140");
        String errormsg ="";
        if(textProp != null)
        {
            if(textProp.getProperty(nullstring) != null)
            {
                errormsg = new String(textProp.getProperty(nullstring));
            }
        }
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();

        // A refresh with delay 0 sends the browser to the file URL at once; the message is shown
        // only if the refresh does not happen.
        out.println("<HTML>");
        out.println("<META HTTP-EQUIV='REFRESH' ");
        out.println("CONTENT='0;url=");
        out.println(tmpFileLoc);
        out.println("'");
        out.println(">");
        out.println("<HEAD></HEAD>");
        out.println("<BODY>");
        out.println("<H1>");
        out.println(errormsg);
        out.println("</H1>");
        out.println("<BR></BODY></HTML>");

        FileRemover watchdog = new FileRemover(iclAttachFileName, userfile);
    }

    private static boolean isInsideDirectory(File dir, File file) throws IOException
    {
        // Both paths are canonical, so . and .. segments are resolved before comparing, and the
        // base gets a trailing separator so a sibling with a longer name does not match. Example:
        // base "/att/ab/" does not prefix "/att/abc/x".
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator))
            base += File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    // escapes the characters that have a meaning in HTML markup
    private static String escapeHtml(String s)
    {
        // Replaces the five characters below with entities and copies the rest. Example: "a<b &
        // 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else if (c == '\'') sb.append("&#39;");
            else sb.append(c);
        }
        return sb.toString();
    }

    private void onMain(PSHttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException
    {
        // Writes the header page, then, when noExitHelp is "false", sets curHelpURL by binding
        // LANG_CD to ENG and CONTEXT_ID to MAIN in helpURL and writes the exit help page, then
        // writes the main page; a missing bridge shows the expire page instead.
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;

        sessionProps = ( Properties ) session.getValue(PSHttpUtil.getSessionPropName(request,SESSIONPROPS));


        String headerPage = sessionProps.getProperty("headerPage");

        JBEntry iClient = (JBEntry)sessionProps.get("JBridge");
            if (iClient == null)
            {
                psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("expirePage"));
                return;
            }

        psHttpUtil.readFile(sessionProps,request,response,headerPage);

        if (sessionProps.getProperty("noExitHelp").equalsIgnoreCase("false"))
        {
            sessionProps.put("curHelpURL", iClient.replaceNamedBindString(sessionProps.getProperty("helpURL"), "LANG_CD", "ENG"));
            sessionProps.put("curHelpURL", iClient.replaceNamedBindString(sessionProps.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN"));
            psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("exitHelp_page"));
        }
        psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("main_page"));
    }

    /**
     * A request was made that could be a request for the incomplete page -
     * and if it was indeed a request for an incomplete page then it forwards the page.
     */

    private boolean IsResubmitErrorPage(PSHttpServletRequest request, HttpServletResponse response, ICRequestInfo requestInfo, JBEntry iClient)
    throws IOException, ServletException,Exception {
        // Returns false and sets savedPageStateNum to "-1" when there is no ICStateNum, the
        // previous status block targets "empty", or the requested state blob is still cached.
        // Otherwise a saved number equal to ICStateNum shows the resubmit error page with a resume
        // link and returns true. Example: qstring "ICType=Panel", ICElementNum "1" and current
        // state 6 give resumeLink "ICType=Panel&ICElementNum=1&ICStateNum=6".
        HttpSession session = request.getSession(false);
        Properties sessionProps = null;

        sessionProps = ( Properties ) session.getValue(PSHttpUtil.getSessionPropName(request,SESSIONPROPS));

        String savedPageStateNum = (String)sessionProps.getProperty("savedPageStateNum");
        String elementNum = request.getParameter("ICElementNum");
        String qstring = request.getQueryString();
        String actualElementNum = request.getParameter("ICStateNum");
        JBStatusBlock prevStatusBlock = null;

        if(actualElementNum == null) {
            sessionProps.setProperty("savedPageStateNum", "-1");
            return false; // Any request that does not contain an ICStateNum is valid
        }

        prevStatusBlock = iClient.getRequestedStatusBlock(requestInfo);

        if(prevStatusBlock.getTarget().equalsIgnoreCase("empty")) {
            sessionProps.setProperty("savedPageStateNum", "-1");
            return false; // A logoff request is valid and the first response has an ICStateNum =0 and we dont want to interpret this as a reload
        }

        if (prevStatusBlock.getStateBlob(Integer.valueOf(actualElementNum)) != null){ // Stateblob is in cache -means non saved element
            sessionProps.setProperty("savedPageStateNum", "-1");
            return false;
        }

        // Obtain the last state block as it has the correct state num
        JBStateBlob prevStateBlob = prevStatusBlock.getCurrStateBlob();

        if ((savedPageStateNum != null) && (savedPageStateNum.equalsIgnoreCase(actualElementNum))) {
            sessionProps.setProperty("resumeLink",qstring + "&ICElementNum="+elementNum+"&ICStateNum="+prevStateBlob.getstateNum());
            psHttpUtil.readFile(sessionProps,request,response,sessionProps.getProperty("resubmiterror_page"));
            return true;
        } else
            return false;
    }

    /**
     * If this was a resume of the incomplete page then it serves the page from cache
     */
    private byte[] CheckResubmit(PSHttpServletRequest request, Properties sessionProps, ICRequestInfo requestInfo, JBEntry iClient) {
        // Returns cached page bytes when the request repeats the state number saved after the last
        // processRequest, or null so onAction processes the request normally. Example: saved "3",
        // ICStateNum "3" and a current blob with state 5 return blob 5's HTML; if the current blob
        // is also 3, null is returned.
        String savedPageStateNum = null;
        String actualPageStateNum = request.getParameter("ICStateNum");
        JBStatusBlock prevStatusBlock = null;

        // A request without ICStateNum also forgets the saved number, so a later request cannot
        // match a stale value.
        if (actualPageStateNum == null) {
            sessionProps.remove("savedPageStateNum");
            return null;
        }

        savedPageStateNum = (String)sessionProps.getProperty("savedPageStateNum");

        if ((savedPageStateNum != null) && (actualPageStateNum.equalsIgnoreCase(savedPageStateNum))) // would be from a resume - get the current state blob
        {
            JBStateBlob zeroBlob = iClient.getRequestedStatusBlock(requestInfo).getCurrStateBlob();
            if ((zeroBlob != null) && (zeroBlob.getstateNum() != Integer.valueOf(actualPageStateNum).intValue()))
                return zeroBlob.getHTMLResponseBin();
            else
                return null;
        } else
            return null;
    }
}

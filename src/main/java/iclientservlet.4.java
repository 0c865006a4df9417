/*
 * Front controller for a web client: it takes every HTTP request, keeps per-session state in a
 * Properties object stored as a session attribute, and sends work to an application-server bridge
 * (a JBEntry stored in those properties under "JBridge"). service finds or creates the session
 * properties, makes sure configuration has been copied into them once, and then dispatches on the
 * "cmd" parameter to login, logout, start, user profile, expire, attachment upload and view, or
 * regular page actions. onAction configures the bridge from the properties. It either replays a
 * saved page (CheckResubmit) or calls processRequest, and returns a PIAResult that doOutput writes
 * to the response. Handlers lock on the interned session id string so that one session's logins
 * and bridge calls run one at a time, while instance fields set during configuration are shared by
 * every session this servlet instance serves.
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
import javax.servlet.ServletResponse;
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

/**
 * Implements BuildConstants and JBConstants only to bring their constants into scope. One instance
 * serves all sessions, so every non-static field below is shared across concurrent requests.
 */
public class iclientservlet extends HttpServlet implements BuildConstants,
    JBConstants {

  public static final String APACHE = "apache";

  public static final String JRUN = "jrun";

  /**
   * Guard set by the synchronized init so that its body runs at most once, even if the container
   * calls init again.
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

  /**
   * Written by onViewAttach with the current request URI just before it is passed to
   * SetRequestInfo; being an instance field, concurrent requests overwrite each other's value.
   */
  private String urlLoc;

  private String servletLoc = "";

  /**
   * Header strings split from the "customHeaders" configuration value on ';'; filled only when the
   * server info starts with "jrun", otherwise left null, and handed to every CPSHttpRequest and
   * CPSHttpRequestFilter wrapper.
   */
  private String[] customHeaders = null;

  /**
   * Static, so one Randomizer is shared by all servlet instances; init creates it on first use.
   */
  private static Randomizer random = null;

  /**
   * Replaced in onViewAttach by loadTextProp, which supplies the message shown on the
   * view-attachment redirect page.
   */
  Properties textProp = new Properties();

  private PSHttpUtil psHttpUtil = new PSHttpUtil();

  /**
   * Bit flags OR'ed into options by setConfiguration; each configuration switch maps to one bit,
   * so debug_flags "2" plus testing=true gives 2 | 16 = 18.
   */
  final static int HTMLOPT_SHOWLAYOUT = 0x0002;

  final static int HTMLOPT_INLINESTYLESHEET = 0x0004;

  final static int HTMLOPT_INLINEJAVASCRIPT = 0x0008;

  final static int HTMLOPT_TESTING = 0x0010;

  final static int HTMLOPT_DEBUGOVERLAP = 0x0020;

  final static int HTMLOPT_SHOWCONNECTINFO = 0x0040;

  final static int HTMLOPT_SAVEFILE = 0x0080;

  /**
   * Rebuilt from scratch on every setConfiguration call and stored in the session as a decimal
   * string under "options", which onAction and onViewAttach parse back with Integer.valueOf.
   */
  private int options;

  /**
   * Set to ":" plus the port for any request not on port 80 and never reset, so after one non-80
   * request it keeps the last non-80 value.
   */
  private String port = "";

  private boolean m_bJRUN = false;

  /**
   * Full container server info string; onLogin derives "webServerType" from its lowercase prefix.
   */
  private String serverinfo = "";

  Logger log = null;

  /**
   * Base name passed to PSHttpUtil.getSessionPropName to derive the session attribute that holds
   * this servlet's Properties.
   */
  public static final String SESSIONPROPS = "icSessionProp";

  /**
   * Base name of a Properties attribute supplied from outside this servlet; service adopts it when
   * its own attribute is missing.
   */
  public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

  /**
   * Marker key set at the end of setConfiguration, so the copy from the "config" Properties runs
   * once per session Properties object.
   */
  public static final String ICCONFIGURED = "icConfigured";
  
  /**
   * When isReady reports true, its SS_1 and SS_2 scripts are spliced into every HTML page that
   * onAction produces, whether binary, string, or replayed.
   */
  private ScriptGenerator m_script = new ScriptGenerator();

  // {{{ init
// Finish the init phase of the servlet
  public synchronized void init(ServletConfig config) throws ServletException {
    // A second call returns before super.init, so the stored ServletConfig and the server flags
    // stay as first set.
    if (init) {
      return;
    }
    init = true;
    super.init(config);
    ServletContext ctx = config.getServletContext();
    if (config != null) {
      // A case-insensitive "jrun" prefix turns on the custom header handling in setConfiguration
      // and is passed to the request wrappers.
      m_bJRUN = ctx.getServerInfo().toLowerCase().startsWith(JRUN);
      serverinfo = ctx.getServerInfo();
    }

    // create a logger instance
    log = Logger.getSingleton();
    // Only the first initialisation in the JVM creates the shared Randomizer; later instances
    // reuse it.
    if (random == null) {
      random = new Randomizer();
    }
  }

// }}}

  // {{{ maskPassword
  // Hides password values in a query string before it is written to the log
  private static String maskPassword(String qs) {
    // Null stays null so the log lines can print a missing query string.
    if (qs == null) {
      return null;
    }
    // Case-insensitive, and the value ends at the next '&'; "userid=a&PWD=secret&x=1" becomes
    // "userid=a&PWD=****&x=1". Any key ending in "pwd=" also matches, so "newpwd=abc" becomes
    // "newpwd=****".
    return qs.replaceAll("(?i)(pwd=)[^&]*", "$1****");
  }

// }}}

  // {{{ service
// The service method, which is part of the servlet api
  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    PSHttpServletRequest psRequest = new PSHttpServletRequest(request);
    PSHttpServletResponse psResponse = new PSHttpServletResponse(response);
    // PUT is refused with 405 and an Allow header before any session is created or touched.
    if (psRequest.getMethod().equalsIgnoreCase("PUT")) {
      psResponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      psResponse.setHeader("Allow", "GET,POST");
      return;
    }
    // Stamps the arrival time; it is cleared again below unless this turns out to be a
    // performance-test page.
    psRequest.set_B1Timer(new Date());
    HttpSession session = psRequest.getSession(true);
    Properties props = null;
    String sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    boolean runningInPortal = false;
    // Looks up this servlet's own Properties first; only when that is absent does it look for the
    // portal-supplied one.
    props = (Properties) session.getValue(sessionPropName);
    if (props == null) {
      // check if running in PeopleSoft Portal
      String portalPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPPORTALNAME);
      props = (Properties) session.getValue(portalPropName);
      if (props != null) {
        // Adopting the portal Properties marks the user as logged in and switches sessionPropName,
        // so the authenticator built below and every handler read that same object.
        props.put("RunningInPortal", new Boolean(true));
        props.put("iclientloggedin", "true");
        sessionPropName = portalPropName;
      }
    }
    // props will only be null if we are not running
    // in the portal environment and we don't have
    // a valid session
    boolean isNew = false;
    // A brand-new Properties is stored in the session at once, so the authenticator's
    // configuration step and the handlers find it under sessionPropName.
    if (props == null) {
      props = new Properties();
      isNew = true;
      session.putValue(sessionPropName, props);
    }

    // Counter increment paired with the decrement in the finally block, so the count is restored
    // on every exit path, including the early returns.
    PSHttpUtil.updateSessionCounter(props, psRequest, true);
    // {{{ log entry
/***************************************************************
 ** Logging Entry
 ***************************************************************/
    long start = 0;
    // Sampled once so that entry and exit log lines always come in pairs, even if logging is
    // toggled mid-request.
    boolean enabled = log.isEnabled();
    if (enabled) {
      start = System.currentTimeMillis();
      log.log(">>>> psc.service, remote=" + request.getRemoteAddr() + ", qs=" +
          maskPassword(request.getQueryString()));
    }
    // }}}

    String stream = "";
    try {
      boolean useSyncAccess = false;
      // The session id is recorded only on the request that created the session.
      if (session.isNew()) {
        props.put("sessionId", session.getId());
      }

      // Binds the authenticator to the chosen attribute name; all helper methods call
      // getSessionPropName on it to reach the same Properties.
      PSAuthenticator psauthenticator = new PSAuthenticator(true, sessionPropName);

      psauthenticator.setClientDN(psRequest, props);

      // Check to see if this is part of a performance test

      String PTPERF_TEST = props.getProperty("PTPERF_TEST");

      // Performance Test changes
      String qs = psRequest.getQueryString();
      psRequest.set_B2Timer(null);
      // The marker must occur past index 0 of the query string. With PTPERF_TEST "PERF",
      // "a=1&PERF=1" (index 4) is a test page, but "PERF=1" (index 0) is not, and its B1 timer is
      // cleared.
      if (PTPERF_TEST != null && (qs != null) && (qs.indexOf(PTPERF_TEST) > 0)) {
        psRequest.set_PerfTestPage(true);
      } else {
        psRequest.set_PerfTestPage(false);
        psRequest.set_B1Timer(null);
      }

      try {
        String cmd = psRequest.getParameter("cmd");
        String elemNum = psRequest.getParameter("ICElementNum");
        String qString = psRequest.getQueryString();

        // Remembers the non-default port in the shared field.
        if (psRequest.getServerPort() != 80) {
          port = ":" + Integer.toString(psRequest.getServerPort());
        }
        String ct = psRequest.getContentType();
        // Multipart posts are treated as uploads and handled before the configuration check and
        // the cmd dispatch; unlike cmd=attach, this call is not wrapped in the session lock.
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
          onAttach(psauthenticator, psRequest, psResponse, qString, elemNum);
          return;
        }
        // {{{ test for null cfg
        // check to see if we have valid configuration parameters
        if (!psauthenticator.isConfigured(props, psRequest)) {
          if (!psauthenticator.setConfiguration(psRequest, psResponse)) {
            return;
          }
          setConfiguration(psauthenticator, psRequest, psResponse); // Get
          // authenticator-specific
          // config
        } else if (props.get(ICCONFIGURED) == null) {
          setConfiguration(psauthenticator, psRequest, psResponse); // Get
          // authenticator-specific
          // config
        }
        // }}}
// {{{ netscape logic
        if ((props.getProperty("browserType") != null) && (props.getProperty(
            "browserType").equalsIgnoreCase("NETSCAPE")) && (props.getProperty(
            "singleThreadNS").equalsIgnoreCase("true"))) {
          useSyncAccess = true;
        }

// {{{ set Contenttype
        String contentType = null;
        // Applies the configured default content type with the request's charset before any
        // handler writes output.
        if ((contentType = props.getProperty("defaultContentType")) != null) {
          String charsetOut = psRequest.getCharset();
          psResponse.setContentType(contentType + "; charset=" + charsetOut);
        }
// }}}

        // {{{ System commands
        if ("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) ||
            "start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) ||
            "logout".equalsIgnoreCase(cmd)) {
          psauthenticator.setExpiration(props, psResponse);
        }
        if ("login".equalsIgnoreCase(cmd)) {
          onLogin(psauthenticator, psRequest, psResponse, qString, elemNum, false, true);
        } else if ("logout".equalsIgnoreCase(cmd)) {
          // Calls waitProcess on logout and expire before they run.
          PSHttpUtil.waitProcess(psRequest, props);
          // Logout runs under the session lock so it cannot overlap an action or login of the same
          // session.
          synchronized (session.getId().intern()) {
            psauthenticator.onLogout(psRequest, psResponse);
          }
        } else if ("error".equalsIgnoreCase(cmd)) {
          psauthenticator.handleException(psRequest, psResponse);
        } else if ("start".equalsIgnoreCase(cmd)) {
          onStart(psauthenticator, psRequest, psResponse, qString, elemNum);
        } else if ("userprofile".equalsIgnoreCase(cmd)) {
          onUserProfile(psauthenticator, psRequest, psResponse, qString, elemNum);
        } else if ("expire".equalsIgnoreCase(cmd)) {
          PSHttpUtil.waitProcess(psRequest, props);
          onExpire(psauthenticator, psRequest, psResponse);
        } else if ("attach".equalsIgnoreCase(cmd)) {
          synchronized (session.getId().intern()) {
            onAttach(psauthenticator, psRequest, psResponse, qString, elemNum);
          }
        } else if ("viewattach".equalsIgnoreCase(cmd)) {
          synchronized (session.getId().intern()) {
            onViewAttach(psauthenticator, psRequest, psResponse, qString, elemNum);
          }
        } else if ("resettimeout".equalsIgnoreCase(cmd)) {
          // Timeout reset is not locked, so it can run while an action for the session is in
          // progress.
          psauthenticator.onResetTimeout(psRequest, psResponse);
        }
        // {{{ resetLog
/** ************************************************************
 ** resetLog
 ** ***********************************************************
 */
        else if ("resetLog".equalsIgnoreCase(cmd) && loggedIn(psauthenticator, psRequest)) {
          psResponse.setContentType("text/html; charset=" + psRequest.getCharset());

          PrintWriter writer = psResponse.getWriter();
          writer.write("<html><head><title>Log Output on " + new Date().toString() +
              "</title></head><body>");
          writer.write(log.resetLog(request.getQueryString()));
          writer.write("</body></html>");
        }
        // }}}
        // unknown command
        else if (cmd != null) {
          // Any other non-null cmd gets the error text looked up under key "124".
          psResponse.getOutputStream().println(PSHttpUtil.getError(props, session,
              "124"));

        }
        // {{{ regular actions
        else {
          // No cmd means a regular page action. It runs under the session lock, but the optional
          // delay and output happen after the lock is released; a null result is ignored by
          // doOutput.
          PIAResult piaresult = null;
          synchronized (session.getId().intern()) {
            piaresult = onAction(psauthenticator, psRequest, psResponse, qString,
                elemNum, false, null, null, null);
          }
          String delay = null;
          // threadDelay is in milliseconds; a non-numeric value or an interrupt skips the sleep
          // silently.
          if (useSyncAccess && (props != null) && (delay = props.getProperty(
              "threadDelay")) != null) {
            try {
              Thread.sleep(Integer.parseInt(delay));
            } catch (InterruptedException e) {
            } catch (NumberFormatException e) {
            }
          }
          doOutput(piaresult, psauthenticator, psRequest, psResponse);

        }
        // }}}
        // }}}
        String url = psRequest.getQueryString();

// {{{ do not change the lastaccess time if it comes from Timer's call
        String ti = null;
        // Requests whose URL contains the timeout-warning script name (default "TIMEOUTWARNING"),
        // and logout or expire commands, leave lastAccess unchanged, so periodic timer calls do
        // not keep the session alive.
        if (props != null) {
          ti = props.getProperty("timeoutWarningScript");
        }
        if (ti == null || ti.length() == 0) {
          ti = "TIMEOUTWARNING";
        }

        if ((url != null && url.indexOf(ti) != -1) ||
            (cmd != null && ("logout".equalsIgnoreCase(cmd) ||
            "expire".equalsIgnoreCase(cmd)))) {
          ;
        } else {
          try {
            Date date = new Date();
            props.put("lastAccess", date);
          } catch (Exception e) {
            System.err.println("skipping update of lastAccess, caught " + e.toString());
          }
        }
// }}}

      } catch (JoltException je) {
        // A JoltException from any handler becomes a redirect to servletFullLoc with "?cmd=error"
        // appended.
        String nextUrl = (String) props.getProperty("servletFullLoc");
        nextUrl = nextUrl + "?cmd=error";
        psResponse.sendRedirect(nextUrl);
      } catch (Exception le) {
        // If the failing request was itself cmd=error, the message is printed instead of
        // redirecting, so an error page that fails cannot redirect to itself forever.
        if (request != null && request.getQueryString() != null &&
            request.getQueryString().indexOf("cmd=error") != -1) {
          psResponse.getOutputStream().print("[" + new Date() + "] " + le.toString());
        } else {
          // unsolicited error
          System.err.println("[" + new Date() + "] " + le.toString());
          le.printStackTrace();
          String nextUrl = (String) props.getProperty("servletFullLoc");
          nextUrl = nextUrl + "?cmd=error";
          psResponse.sendRedirect(nextUrl);
        }
      }
    }

      finally {
      // Runs on every path, including early returns, so the exit log and the counter decrement
      // always follow the entry.
      if (enabled) {
        log.log("<<<< psc.service, remote=" + request.getRemoteAddr() + ", duration=" +
            (System.currentTimeMillis() - start) + ", qs=" +
            maskPassword(request.getQueryString()));
      }
      PSHttpUtil.updateSessionCounter(props, psRequest, false);
    }
  }

// }}}

  // {{{ onExpire
  private boolean onExpire(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    // Without a session, one is created and configured first so that the authenticator's expire
    // handling has Properties to work with; the method always returns true.
    HttpSession session = request.getSession(false);

    if (session == null) {
      reloadConfig(request, response, psauthenticator);
      session = request.getSession(false);
    }

    psauthenticator.onExpire(request, response);

    return true;
  }

// }}}

  // {{{ onLogin
  // If we are connected or can connect to app server, show a different HTML
// page
  private boolean onLogin(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum, boolean directLink,
      boolean forceLogin) throws ServletException, IOException {

    // Same recovery as onExpire: a missing session is recreated and configured before props are
    // read.
    HttpSession session = request.getSession(false);
    if (session == null) {
      reloadConfig(request, response, psauthenticator);
      session = request.getSession(false);
    }

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = null;
    props = (Properties) session.getValue(sessionPropName);

    if (psHttpUtil != null) {
      psHttpUtil.setTextPros();
    }

    // On failed authentication, the original query is kept under AfterLoginQS only if this is a
    // direct link, enableDirectLink is "true", and the request has no cmd parameter; false tells
    // callers to stop.
    if (!psauthenticator.authenticate(request, response,serverinfo, directLink, forceLogin)) {
      // keep the query string for after the login only for direct links

      boolean dLink = directLink;

      if (props.getProperty("enableDirectLink") == null ||
          !props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
        dLink = false;
      }
      String crumb = request.getParameter("cmd");
      if (session != null && dLink && (qs != null) && props != null && (crumb == null)) {
        props.put("AfterLoginQS", qs);
      }

      return false;
    }

    // we don't want to keep old info for future login
    props.put("used", "");
    props.put("QueryString", "");

    session = request.getSession(false);

    // A stored AfterLoginQS replaces qs and is then set to "", not removed; an empty value later
    // makes beginUrl empty, which leads to cmd=start.
    String afterLoginQs = props.getProperty("AfterLoginQS");
    if (afterLoginQs != null) {
      qs = afterLoginQs;
      props.put("AfterLoginQS", "");
    }

    session = request.getSession(false);

    if (session == null) {
      return false;
    }

    // Classifies the container by prefix: "apachejserv..." becomes "apache", "jrun..." becomes
    // "jrun", and anything else keeps the full lowercase server info.
    if (serverinfo.toLowerCase().startsWith("apachejserv")) {
      props.put("webServerType", APACHE);
    } else if (serverinfo.toLowerCase().startsWith("jrun")) {
      props.put("webServerType", JRUN);
    } else {
      props.put("webServerType", serverinfo.toLowerCase());
    }

    props.put("iclientloggedin", "true");
    // if we are not running in the PS Portal
    if (!psauthenticator.runningInPortal(request)) {
      String loginresultPage = (String) props.getProperty("singonresultdoc_page");
      String pwdExpiredPage = (String) props.getProperty("passwordexpired_page");
      String pwdWarningPage = (String) props.getProperty("passwordwarning_page");
      props.put("userprofilelink", props.getProperty("servletLoc") + "?cmd=userprofile");
      props.put("homelink", props.getProperty("servletLoc") + "?cmd=start");
      String desc = (String) props.getProperty("resultDoc");
      int pwdDaysLeft = Integer.valueOf(props.getProperty("pwdDaysLeft")).intValue();

      if (desc.length() > 0) {
        psHttpUtil.readFile(props, request, response, loginresultPage);
        return false;
      } else if (props.getProperty("pwdExpired").equalsIgnoreCase("true")) {
        psHttpUtil.readFile(props, request, response, pwdExpiredPage);
        return false;
      } else if (pwdDaysLeft > 0) {
        psHttpUtil.readFile(props, request, response, pwdWarningPage);
        return false;
      }
    }

    // The servletLoc-based value is overwritten below. qs "ICType=Panel&Menu=X" yields
    // servletFullLoc + "?ICType=Panel&Menu=X"; a null or empty qs, or one containing "cmd=login",
    // yields servletFullLoc + "?cmd=start".
    String nextUrl = String.valueOf(String.valueOf(((String) props.getProperty(
        "servletLoc"))).concat("?"));

    String beginUrl = qs;

    if (beginUrl != null) {
      if (beginUrl.length() > 0 && beginUrl.indexOf("cmd=login") == -1) {
        nextUrl = beginUrl;
      } else {

        nextUrl = "cmd=start";
      }
    } else {
      nextUrl = "cmd=start";
    }
    nextUrl = String.valueOf(String.valueOf(((String) props.getProperty(
        "servletFullLoc"))).concat("?")).concat(String.valueOf(String.valueOf(nextUrl)));

    boolean loginPage = true;

//test if there is a parameter "ICType" in the URL and whether there is
//a value for that.

   String icType = request.getParameter("ICType");
    // No redirect when the query carries both userid= and pwd=, when byPassSignOn is "true", or
    // when ICType is given with an empty query string.
    if ((qs != null && qs.indexOf("userid=") != -1 &&
         qs.indexOf("pwd=") != -1) || (props.getProperty("byPassSignOn").equalsIgnoreCase("true"))) {
      loginPage = false;
    } else if ((icType != null && icType.length() > 0)&&((qs== null)||(qs.length()==0))) {
      loginPage= false;
    }

    String contType = props.getProperty("defaultContentType");
    // redirect to the right URL
    if (loginPage && (contType == null || contType.equalsIgnoreCase("text/html"))) {
      response.sendRedirect(String.valueOf(String.valueOf(nextUrl)).concat("&"));
      return false;
    } else if ("login".equalsIgnoreCase(request.getParameter("cmd")) || (!directLink) ||
          ((qs == null || qs.length() == 0) && (icType == null || icType.length() == 0))) {
      psHttpUtil.readFile(props, request, response, (String) props.getProperty("startPage"));
    }
    return true;
  }

  // }}}

  // {{{ setConfiguration
  /**
   * Copies the authenticator's configuration into the session properties.
   */
  private void setConfiguration(PSAuthenticator psauthenticator, PSHttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    // Reads the "config" Properties from the session Properties; if there is none it returns
    // before setting ICCONFIGURED, so the copy is tried again on the next request.
    HttpSession session = request.getSession(false);
    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);

    Properties config = (Properties) props.get("config");
    if (config == null) {
      return;
    }

    // {{{ Header page
    headerPage = config.getProperty("header_page");
    if (headerPage == null) {
      headerPage = "header.html";
    }
    props.put("headerPage", headerPage.trim());
// }}}

    // {{{ Start page
    startPage = config.getProperty("start_page");
    if (startPage == null) {
      startPage = "start.html";
    }
    props.put("startPage", startPage.trim());
// }}}

    // {{{ Restart page
    restartPage = config.getProperty("restart_page");
    if (restartPage == null) {
      restartPage = "restart.html";
    }
    props.put("restartPage", restartPage.trim());
// }}}

    // {{{ Image Filesystem Directory
    imagefilesys = config.getProperty("imagedirphys");
    if (imagefilesys == null) {
      imagefilesys = "../cache/images";
    }
    // Filesystem paths get '/' turned into the platform separator, while the matching URL values
    // keep '/'; on Windows the default "../cache/images" becomes "..\cache\images".
    imagefilesys = imagefilesys.replace('/', File.separatorChar);
    props.put("imagefilesys", imagefilesys.trim());
// }}}

    // {{{ Image URL Directory
    imageURL = config.getProperty("imagedirweb");
    if (imageURL == null) {
      imageURL = "../cache/images";
    }
    props.put("imageURL", imageURL.trim());
// }}}

    // {{{ CSS Filesystem Directory
    cssfilesys = config.getProperty("cssdirphys");
    if (cssfilesys == null) {
      cssfilesys = "../cache/CSS";
    }
    cssfilesys = cssfilesys.replace('/', File.separatorChar);
    props.put("cssfilesys", cssfilesys.trim());
// }}}

    // {{{ CSS URL Directory
    cssURL = config.getProperty("cssdirweb");
    if (cssURL == null) {
      cssURL = "../cache/css";
    }
    props.put("cssURL", cssURL.trim());
// }}}

    // {{{ JavaScript Filesystem Directory
    jsfilesys = config.getProperty("jsdirphys");
    if (jsfilesys == null) {
      jsfilesys = "../cache/js";
    }
    jsfilesys = jsfilesys.replace('/', File.separatorChar);
    props.put("jsfilesys", jsfilesys.trim());
// }}}

    // {{{ JavaScript URL Directory
    jsURL = config.getProperty("jsdirweb");
    if (jsURL == null) {
      jsURL = "../cache/js";
    }
    props.put("jsURL", jsURL.trim());
// }}}

    // {{{ RelativeUrl
    props.put("relativeURL", config.getProperty("relativeURL", "false"));
    // }}}

    // {{{ options

    options = 0;
    // options starts from debug_flags, and an unparsable value counts as 0; each "true" switch
    // then ORs in its bit. For example, debug_flags "1" with debug_savefile=true gives 1 | 128 =
    // 129.
    String str;

    str = config.getProperty("debug_flags");
    if (str != null) {
      try {
        options = Integer.parseInt(str);
      } catch (NumberFormatException e) {
        options = 0;
      }
    }

    str = config.getProperty("debug_showlayout");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_SHOWLAYOUT;
    }

    str = config.getProperty("debug_inlinestylesheet");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_INLINESTYLESHEET;
    }

    str = config.getProperty("debug_inlinejavascript");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_INLINEJAVASCRIPT;
    }

    str = config.getProperty("testing");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_TESTING;
    }

    str = config.getProperty("debug_overlap");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_DEBUGOVERLAP;
    }

    str = config.getProperty("connectionInformation");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_SHOWCONNECTINFO;
    }

    str = config.getProperty("debug_savefile");
    if (str != null && str.equalsIgnoreCase("true")) {
      options |= HTMLOPT_SAVEFILE;
    }

    props.put("options", String.valueOf(options).trim());

// }}}

    // {{{ maxSavedState
    if (config.getProperty("maxSavedState") != null) {
      props.put("maxSavedState", config.getProperty("maxSavedState").trim());
    } else {
      props.put("maxSavedState", "5");
    }

// }}}

    // {{{ noProcessingWait
    if (config.getProperty("noProcessingWait") != null) {
      props.put("noExitHelp", config.getProperty("noProcessingWait").trim());
    } else {
      props.put("noExitHelp", "false");
    }

// }}}

    // {{{ compressResponse
    if (config.getProperty("compressResponse") != null) {
      props.put("compressResponse", config.getProperty("compressResponse").trim());
    } else {
      props.put("compressResponse", "false");
    }
// }}}

    // {{{ compressQuery

    if (config.getProperty("compressQuery") != null) {
      props.put("compressQuery", config.getProperty("compressQuery").trim());
    } else {
      props.put("compressQuery", "true");
    }

// }}}

    // {{{ exit help page
    if (config.getProperty("exitHelp_page") != null) {
      props.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
    } else {
      props.put("exitHelp_page", "exithelp.html");
    }

// }}}

    // {{{ main page
    if (config.getProperty("main_page") != null) {
      props.put("main_page", config.getProperty("main_page").trim());
    } else {
      props.put("main_page", "main.html");
    }

// }}}

    // {{{ menu page
    if (config.getProperty("menu_page") != null) {
      props.put("menu_page", config.getProperty("menu_page").trim());
    } else {
      props.put("menu_page", "menu.html");
    }

// }}}

    // {{{ expire page
    if (config.getProperty("expirePage_ContentName") != null) {
      props.put("expirePage_ContentName", config.getProperty("expirePage_ContentName")
          .trim());
    } else {
      props.put("expirePage_ContentName", "");
    }
// }}}

    // {{{ start page script
    if (config.getProperty("startPageScript") != null) {
      props.put("startPageScript", config.getProperty("startPageScript").trim());
    } else {
      props.put("startPageScript", "");
    }
// }}}

    // {{{ custom headers
    // custom headers are separated by ';'
    String customHeadersStr = null;
    // Splits on ';' only for "jrun" servers; "X-A: 1;X-B: 2" becomes two entries, and empty tokens
    // are skipped by StringTokenizer.
    if ((customHeadersStr = config.getProperty("customHeaders")) != null && m_bJRUN) {
      StringTokenizer strTok = new StringTokenizer(customHeadersStr, ";");
      int numHeaders = strTok.countTokens();
      customHeaders = new String[numHeaders];
      String nv;
      int idx = 0;
      while (strTok.hasMoreTokens()) {
        nv = strTok.nextToken();
        customHeaders[idx++] = nv;
      }
    }
    // }}}

    // {{{ other params
    if (config.getProperty("enableDirectLink") == null) {
      props.put("enableDirectLink", "false");
    } else {
      props.put("enableDirectLink", config.getProperty("enableDirectLink").trim());
    }

    // Set last, so the early return when config is missing never marks the session as configured.
    props.put(ICCONFIGURED, "true");

  }

  // }}}

  // {{{ clearSession
  /**
   * Clear the session and get back to the PS Home Page
   */
  private void clearSession(PSAuthenticator psauthenticator, PSHttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {

    // For an established session, the bridge is disconnected and the whole Properties attribute is
    // removed, so the caller must recreate it (onAction calls reloadConfig next).
    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);

    if ((session != null) && (!session.isNew())) {

      JBEntry jb = (JBEntry) props.get("JBridge");
      if (jb != null) {
        jb.disconnect();
        props.remove("JBridge");
      }
      session.removeValue(sessionPropName);
    } else {
      // A session that is new only gets a redirect to psHome + "/" + logoutPage, both taken from
      // instance fields.
      response.sendRedirect(String.valueOf(String.valueOf((new StringBuffer(String
          .valueOf(String.valueOf(psHome)))).append("/").append(logoutPage))));
    }

  }

// }}}

  // {{{ onStart
  /**
   * Handles the start command: shows the start page when the user has an
   * application server connection (logging in first if needed), otherwise the
   * expire page.
   */
  private void onStart(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum) throws ServletException,
      IOException {

    // Without a bridge, or on a new session, the expire page is shown unless byPassSignOn is
    // "true"; an expired session goes to the authenticator's expire handling.
    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    JBEntry jb = (JBEntry) props.get("JBridge");

    if ((jb == null || session.isNew()) &&
        (!props.getProperty("byPassSignOn").equalsIgnoreCase("true"))) {

      psHttpUtil.readFile(props, request, response, (props.getProperty("expirePage")));
      return;
    }

    if (psauthenticator.isSessionExpired(props, session)) {
      psauthenticator.onExpire(request, response);
      return;
    }

    boolean dLink = false;

    // The direct-link flag passed to onLogin follows the session's enableDirectLink setting.
    if (props.getProperty("enableDirectLink") != null &&
        props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
      dLink = true;
    }

    // Login is checked and done under the session lock; lan and lanDir are cleared first, and a
    // false onLogin means it has already written or redirected the response.
    synchronized (session.getId().intern()) {
      if (session.isNew() || !loggedIn(psauthenticator, request)) {
        // if the user struct is not defined yet, put stuff to logon screen
        props.put("lan", "");
        props.put("lanDir", "");
        if (!onLogin(psauthenticator, request, response, qs, elemNum, dLink, false)) {
          return;
        }
      }
    }

    psHttpUtil.readFile(props, request, response, props.getProperty("startPage"));

  }

// }}}

  // {{{ onUserProfile
  /**
   * This command is invoked when a user attempts to access the User Profile
   * page. Without an application server connection the expire page is sent;
   * otherwise the user is logged in if needed and gets the User Profile page.
   */
  private void onUserProfile(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum) throws ServletException,
      IOException {

    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    // Both page names come from the session Properties; a missing bridge always shows the expire
    // page, even before any login check.
    String expirePage = (String) props.getProperty("expire_page");
    String userprofilePage = (String) props.getProperty("userprofile_page");
    JBEntry jb = (JBEntry) props.get("JBridge");

    if (jb == null) {
      psHttpUtil.readFile(props, request, response, expirePage);
      return;
    }

    boolean dLink = false;

    if (props.getProperty("enableDirectLink") != null &&
        props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
      dLink = true;
    }

    // Same locked login step as onStart, followed by refreshing the auth expiry cookie before the
    // profile page is written.
    synchronized (session.getId().intern()) {
      if (session.isNew() || !loggedIn(psauthenticator, request)) {
        // if the user struct is not defined yet, put stuff to logon screen
        props.put("lan", "");
        props.put("lanDir", "");
        if (!onLogin(psauthenticator, request, response, qs, elemNum, dLink, false)) {
          return;
        }
      }
    }

    psauthenticator.SetAuthExpireCookie(request, response, false);

    psHttpUtil.readFile(props, request, response, userprofilePage);

  }

// }}}

  // {{{ onAction
  private PIAResult onAction(PSAuthenticator psauthenticator, PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum, boolean fromAttach,
      String pageReturnCode, String pageAttachDir, FileAttach fileAttach) throws Exception,
      ServletException, IOException {

    // {{{ create variables
    PIAResult piaresult = new PIAResult();

    String requestURI = request.getRequestURI();

    CPSHttpRequestFilter psCGI = null;
    CPSHttpRequest cgiObj = null;

// }}}

    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);

    // {{{ connect to application server
    JBEntry jb = null;

    // connect to Jolt interface
    synchronized (session.getId().intern()) {
      // Logs in under the session lock with directLink true, so a failed authentication can save
      // the query for replay after login.
      if (session.isNew() || !loggedIn(psauthenticator, request)) {

        props.put("lan", "");
        props.put("lanDir", "");
        if (!onLogin(psauthenticator, request, response, qs, elemNum, true, false)) {
          return null;
        }
      }

      // A logged-in session may still lack a bridge; a second onLogin is expected to create it,
      // after which it is read again.
      jb = (JBEntry) props.get("JBridge");
      if (jb == null) {
        if (!onLogin(psauthenticator, request, response, qs, elemNum, true, false)) {
          return null;
        }
        jb = (JBEntry) props.get("JBridge");
      }

    }
// }}}

// {{{ -----Validate Session------------------------------------------------
    if (psauthenticator.isSessionExpired(props, session) && (!session.isNew())) {
      psauthenticator.onExpire(request, response);
      return null;
    } else if (!psauthenticator.verifySession(request, response, jb.getSession())) {
      return null;
    }

    psauthenticator.SetAuthExpireCookie(request, response, false);

    // }}}

    // {{{ password check
// check the password
    String pwdExpiredPage = (String) props.getProperty("passwordexpired_page");

    String panlelgroup = request.getParameter("PanelGroupName");
    if (panlelgroup == null) {
      panlelgroup = "";
    }

    String scriptName = request.getParameter("ICScriptProgramName");
    if (scriptName == null) {
      scriptName = "";
    }

    // With an expired password, only the expiration page is sent. The portal, the USERMAINT_SELF
    // component, and the menu-header iscript are exempt, so the user can still change the password
    // and the menu header still loads.
    if (props.getProperty("pwdExpired") != null &&
        (props.getProperty("pwdExpired").equalsIgnoreCase("true")) &&
        !psauthenticator.runningInPortal(request) &&
        (!panlelgroup.equalsIgnoreCase("USERMAINT_SELF")) &&
        !scriptName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader") ) {
// Don't put anything to response when the password is expired except the expiration page
    psauthenticator.setExpiration(props, response);
    psauthenticator.setExpirationNoCache(props, response);
    psHttpUtil.readFile(props, request, response, pwdExpiredPage);
    return null;
  }
// }}}

  // {{{ -----Elements------------------------------------------------------
// get a few parameters.
  if (elemNum == null) {
    elemNum = "0";
  }
// }}}

// {{{ -----Check Java Applicatin Server------------------------------------
  String appserver = null;
  String reqServer = null;

  boolean pdpServer = false;

// A psHome that differs from the one in the session means the
// application server changed; the user is then reconnected

  if (fromAttach) {
    pdpServer = (fileAttach.getParameter("psHome") != null);
  } else {
    pdpServer = (request.getParameter("psHome") != null);
  }
  if (pdpServer) {
    appserver = (String) props.getProperty("psHome");
    if (fromAttach) {
      reqServer = fileAttach.getParameter("psHome");
    } else {
      reqServer = request.getParameter("psHome");
    }
  }
  // If either value is missing, the comparison falls back to the psHome derived from the request
  // path info.
  if ((appserver == null || reqServer == null) && (request.getPathInfo() != null)) {
    appserver = (String) props.getProperty("psHome");
    reqServer = PSHttpUtil.getCurrpsHome(request);
  }
  // A different psHome (case-insensitive) means another application server. The session is cleared
  // and reconfigured, props is fetched again because clearSession replaced it, the user is logged
  // in again, and the new bridge is used.
  if (appserver != null && reqServer != null) {
    if (!reqServer.equalsIgnoreCase(appserver)) {
// Disconnect the user and then re-connect the user to the new Application Server
      clearSession(psauthenticator, request, response);
      reloadConfig(request, response, psauthenticator);
      props = (Properties) session.getValue(sessionPropName);
      if (!onLogin(psauthenticator, request, response, qs, elemNum, true, false)) {
        return null;
      }
      jb = (JBEntry) props.get("JBridge");
    }
  }
// }}}

  // {{{ load contents
  if (fromAttach) {
    psCGI = new CPSHttpRequestFilter(request, fileAttach, m_bJRUN, customHeaders);
    psCGI.setReturnCode(pageReturnCode);
    psCGI.setAttachDir(pageAttachDir);
    psCGI.setWebServerName((String) props.getProperty("psWebServerName"));
    psCGI.setServerPort((String) props.getProperty("defaultPort"));
  } else {
    cgiObj = new CPSHttpRequest(request, m_bJRUN, customHeaders);
    cgiObj.setWebServerName((String) props.getProperty("psWebServerName"));
    cgiObj.setServerPort((String) props.getProperty("defaultPort"));
  }
// Get a CPSHttpResponse Object
  CPSHttpResponse cspHttpResp = new CPSHttpResponse(response);

  // {{{ set connection dependent parameters
  String msgList = "";

  // Each flag is stored as a string in the session and becomes true only for a case-insensitive
  // "true".
  jb.setHelpUrl((String) props.getProperty("helpURL"));

  boolean b = false;
  String s = (String) props.getProperty("noExitHelp");
  b = (s.equalsIgnoreCase("true"));
  jb.setNoExitHelp(b);

// new window
  s = (String) props.getProperty("enableNewWindow");
  b = (s.equalsIgnoreCase("true"));
  jb.setEnableNewWindow(b);

// https
  s = (String) props.getProperty("sslrequiredPage");
  b = (s.equalsIgnoreCase("true"));
  jb.setSSLRequired(b);

// content pages
  String relativeURL = (String) props.getProperty("relativeURL");
  String basePhysPath = (String) props.getProperty("basePhysicalPath");
  String baseFullPath = (String) props.getProperty("baseFullPath");
  String imageFileSys = (String) props.getProperty("imagefilesys");
  String imageURLTemp = (String) props.getProperty("imageURL");
  String cssFileSys = (String) props.getProperty("cssfilesys");
  String cssURLTemp = (String) props.getProperty("cssURL");
  String jsFileSys = (String) props.getProperty("jsfilesys");
  String jsURLTemp = (String) props.getProperty("jsURL");
  String contentDirPhys = "";
  String contentDirWeb = "";

  String servletPath = request.getServletPath();

  // servletPath is cut just before "/iclientservlet"; "/ps/iclientservlet" becomes "/ps", then
  // "/cs" and reqServer are appended. The non-relative branch puts baseFullPath in front of the
  // same value.
  if (relativeURL.equalsIgnoreCase("true")) {
// Derive the servletPath up to iclientservlet
    int idx = servletPath.indexOf("/iclientservlet");
    servletPath = servletPath.substring(0, idx);
    contentDirPhys = (String.valueOf(String.valueOf(servletPath))).concat("/cs");
    contentDirPhys = ((String.valueOf(String.valueOf(contentDirPhys))).concat(String
        .valueOf(String.valueOf(reqServer))));
    contentDirWeb = contentDirPhys;
  } else {
    int idx = servletPath.indexOf("/iclientservlet");
    servletPath = servletPath.substring(0, idx);
    contentDirPhys = baseFullPath;
    contentDirPhys = (String.valueOf(String.valueOf(contentDirPhys))).concat(servletPath);
    contentDirPhys = (String.valueOf(String.valueOf(contentDirPhys))).concat("/cs");
    contentDirPhys = (String.valueOf(String.valueOf(contentDirPhys))).concat(String.valueOf(reqServer));
    contentDirWeb = contentDirPhys;
  }

  // Physical paths are always basePhysicalPath plus the filesystem directory. Web paths are built
  // from the content directory when relativeURL is "true" and from baseFullPath otherwise.
  if ( relativeURL.equalsIgnoreCase("true")) {
    jb.setContentDir(
       (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(imageFileSys)),
          (String.valueOf(String.valueOf(contentDirWeb))).concat(String.valueOf(imageURLTemp)),
          (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(cssFileSys)),
          (String.valueOf(String.valueOf(contentDirPhys))).concat(String.valueOf(cssURLTemp)),
          (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(jsFileSys)),
          (String.valueOf(String.valueOf(contentDirPhys))).concat(String.valueOf(jsURLTemp)),
          relativeURL.equalsIgnoreCase("true")
      );
  }
  else {
    jb.setContentDir(
         (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(imageFileSys)),
          (String.valueOf(String.valueOf(baseFullPath))).concat(String.valueOf(imageURLTemp)),
          (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(cssFileSys)),
          (String.valueOf(String.valueOf(baseFullPath))).concat(String.valueOf(cssURLTemp)),
          (String.valueOf(String.valueOf(basePhysPath))).concat(String.valueOf(jsFileSys)),
          (String.valueOf(String.valueOf(baseFullPath))).concat(String.valueOf(jsURLTemp)),
        relativeURL.equalsIgnoreCase("true"));
  }

// maxStateSaved
  jb.setMaxStateSaved((String) props.getProperty("maxSavedState"));

// sessionTimeout
  String timeout = (String) props.getProperty("sessionTimeout");
  String warningTimeout = (String) props.getProperty("warningTimeout");
  String saveConfirmDisplayTime = (String) props.getProperty("saveConfirmDisplayTime");
  jb.setSessionTimeout(Integer.valueOf(timeout), Integer.valueOf(warningTimeout),
      Integer.valueOf(saveConfirmDisplayTime));

// set contentNames
  jb.setContentNames( (String) props.getProperty("expirePage_ContentName"),
                      (String) props.getProperty("startPageScript"),
                      (String) props.getProperty("breadCrumbScript"),
                      (String) props.getProperty("timeoutWarningScript")
                    );

// hostInPSPortal
  s = (String) props.getProperty("hostInPSPortal");
  b = (s.equalsIgnoreCase("true"));
  jb.setHostInPSPortal(b);

// browserType, browserVersion
// Creates ICRequestInfo object

  ICRequestInfo req = jb.SetRequestInfo(
     fromAttach ? psCGI : cgiObj,
         cspHttpResp,
         requestURI,
         (String) props.getProperty("browserType"),
         (String) props.getProperty("browserVersion"),
         (String) props.getProperty("browserPlatform"),
         Integer.valueOf((String) props.getProperty("options")),
         PSAuthenticator.getAuthTokenDomain(props),
         psauthenticator.runningInPortal(request)
       );

// }}}

  // {{{ check for resubmit and send actions to Jolt

  byte [] htmlRespBin = CheckResubmit(request, props, req, jb);
  if (htmlRespBin != null) {
    // Scripts are inserted by decoding the bytes as UTF-8 and re-encoding after the insert.
    if ( m_script.isReady() ) {
      String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
      String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
      String htmlStrIn = new String(htmlRespBin, "UTF-8");
      String htmlStrOut = m_script.insertScriptIntoPage(htmlStrIn,
                script1, script2);
      htmlRespBin = htmlStrOut.getBytes("UTF-8");
    }
    // For a non-UTF-8 request charset the bytes are converted; if conversion fails the UTF-8 bytes
    // are sent unchanged under the request charset label.
    if (!(PSConverter.IsValidUTF8(request.getCharset()))) {
      try {
        htmlRespBin = request.getConverter().fromUTF8Bytes(htmlRespBin);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    String defaultContentType = (String) props.getProperty("defaultContentType");
    if (defaultContentType == null) {
      defaultContentType = "text/html";
    }
    String charSet = request.getCharset();
    // TODO fix this to use PSHttpServletResponse
    ((ServletResponse) response).setContentType(defaultContentType + "; charset=" +
        charSet);

     // With compressResponse "true", the compressed bytes and their length replace the original;
     // the length header always matches the bytes stored in piaresult.
     String compressResponse = (String)props.get("compressResponse");
     if ( (compressResponse != null) && (compressResponse.equals("true")) ) {
       byte[] zippedHtmlRespBin = psHttpUtil.GetHtmlRespBinZip(htmlRespBin, request, response);
       ((ServletResponse) response).setContentLength(zippedHtmlRespBin.length);
       piaresult.setHTMLResponseBin(zippedHtmlRespBin);
     }
     else {
       ((ServletResponse) response).setContentLength(htmlRespBin.length);
       piaresult.setHTMLResponseBin(htmlRespBin);
     }
  } else {
    JBResult jbresult = new JBResult();
    /**
     * send request to Jolt, unless the request is to download a file, or
     * generate desired HTML html is returned in the status block, and layout
     * portion of html (header, main, footer) is stored in ICService instance
     */
    ICService icservice = jb.processRequest(req, jbresult, request.isPerfTestPage());
    if ( request.isPerfTestPage() ) {
       request.set_StrC1Timer(icservice.getPtp_C1TimerStr());
       request.set_StrC2Timer(icservice.getPtp_C2TimerStr());
    }
    String strNoCache = (String) props.getProperty("noCache");
    // Records the state number that CheckResubmit compares against on the next request.
    props.setProperty("savedPageStateNum", String.valueOf(icservice
        .getSavedPageStateNum()));

    // Expiration headers are added when the service set no caching header, or when noCache is
    // "true".
    if (!icservice.isCachingHeaderSet() ||
        (strNoCache != null && strNoCache.equalsIgnoreCase("true"))) {
      psauthenticator.setExpiration(props, response);
    }

    // if it's a redirect
    if (icservice.getRedirectURL().length() > 0) {
      piaresult.setRedirectURL(icservice.getRedirectURL());
    } else {
      // Content type comes from the service, then the configured default, then "text/html".
      String cType = null;
      cType = icservice.getContentType();
      String defaultContType = (String) props.getProperty("defaultContentType");
      if (cType == null) {
        cType = defaultContType;
      }
      if (cType == null) {
        cType = "text/html";
      }
      if (icservice.isbinEncoded()) {
        byte[] outBin = icservice.getHTMLResponseBin();

        if ( m_script.isReady() ) {
          String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
          String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
          String htmlStrIn = new String(outBin, "UTF-8");
          String htmlStrOut = m_script.insertScriptIntoPage(htmlStrIn,
                script1, script2);
          outBin = htmlStrOut.getBytes("UTF-8");
        }

        // Conversion happens only for non-UTF-8 request charsets and content matching the default
        // type prefix, and the charset label always names the encoding the bytes end up in.
        if (!(PSConverter.IsValidUTF8(request.getCharset())) && (cType.toLowerCase().startsWith(defaultContType != null ? defaultContType : "text/html"))) {
          try {
            outBin = request.getConverter().fromUTF8Bytes(outBin);
            cType = cType + "; charset=" + request.getCharset();
          } catch (Exception ex) {
            ex.printStackTrace();
            cType = cType + "; charset=" + icservice.getCharSet();
          }
        } else {
          cType = cType + "; charset=" + icservice.getCharSet();
        }

        // All four stamps use the 23-character pattern, and subsituteTimestamp ignores other
        // lengths; B2 is taken just before its substitution, so it is the latest time written into
        // the page.
        if ( request.isPerfTestPage()) {
          int iLenTimeStamp = 23;
          String stringT = new String("yyyy-MM-dd-HH.mm.ss.SSS");
          iLenTimeStamp = stringT.length();
          String strDerivedPtpTimeB1 = new String("ID='DERIVED_PTP_PTP_TIME_B1'");
          String strDerivedPtpTimeC1 = new String("ID='DERIVED_PTP_PTP_TIME_C1'");
          String strDerivedPtpTimeC2 = new String("ID='DERIVED_PTP_PTP_TIME_C2'");
          String strDerivedPtpTimeB2 = new String("ID='DERIVED_PTP_PTP_TIME_B2'");
          SimpleDateFormat formatter = new SimpleDateFormat(stringT);
          String dateStringB1 = new String(formatter.format(request.get_B1Timer()));
          subsituteTimestamp(outBin, iLenTimeStamp, strDerivedPtpTimeB1, dateStringB1);
          subsituteTimestamp(outBin, iLenTimeStamp, strDerivedPtpTimeC1, request.get_StrC1Timer());
          subsituteTimestamp(outBin, iLenTimeStamp, strDerivedPtpTimeC2, request.get_StrC2Timer());
          request.set_B2Timer(new Date());
          String dateStringB2 = new String(formatter.format(request.get_B2Timer()));
          subsituteTimestamp(outBin, iLenTimeStamp, strDerivedPtpTimeB2, dateStringB2);
        }

        // TODO fix this to use PSHttpServletResponse
        ((ServletResponse) response).setContentType(cType);

        String compressResponse = (String)props.get("compressResponse");
        String compressQuery = (String)props.get("compressQuery");

// check to see if compress is on and the request is ICQuery (only when the compresQuery is false)

        if ( (compressResponse != null) && (compressResponse.equals("true")) && !
              (
                (compressResponse.equals("true")) && (qs != null) && (qs.startsWith("ICType=Query")) && (((String)props.get("compressQuery")).equals("false")) && (props.getProperty("browserType").equalsIgnoreCase("IE"))
               )
               )
           {
              byte[] zippedOutBin = psHttpUtil.GetHtmlRespBinZip(outBin, request, response);
              ((ServletResponse) response).setContentLength(zippedOutBin.length);
              piaresult.setHTMLResponseBin(zippedOutBin);
            } else {
              ((ServletResponse) response).getOutputStream();
              // TODO fix this to use PSHttpServletResponse
              ((ServletResponse) response).setContentLength(outBin.length);
              piaresult.setHTMLResponseBin(outBin);
            }
      } else {
        // Just a normal HTML Stream
        String tempi = new String(icservice.getHTMLResponse());
        if ( m_script.isReady() ) {
          String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
          String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
          tempi = m_script.insertScriptIntoPage(
              tempi,
              script1,
              script2);
        }
        // TODO fix this to use PSHttpServletResponse
        ((ServletResponse) response).setContentType(cType + "; charset=" + icservice.getCharSet());

        piaresult.setHTMLResponse(tempi);
      }
    }
  }

// }}}

  // {{{ update properties

  if (request.getParameter("ICElementNum") != null) {
    elemNum = request.getParameter("ICElementNum");
  }

  props.put("ICElementNum", elemNum);

  String query = request.getQueryString();
  // Login URLs are not remembered as the last query string.
  if ((query != null && query.indexOf("cmd=login") == -1)) {
    props.put("QueryString", query);
  }

  // After a USERMAINT_SELF request, the bridge's password-expired state updates the session flag
  // that gates access above.
  if (request.getParameter("PanelGroupName") != null && request.getParameter("PanelGroupName")
      .equalsIgnoreCase("USERMAINT_SELF")) {
    if (jb.isPwdExpired()) {
      props.put("pwdExpired", "true");
    } else {
      props.put("pwdExpired", "false");
    }
  }

// update props if a user changes his or her user name
  String key = (String) props.getProperty("USERID");
  String disabled = (String) props.getProperty("disableSingleSignon");

  // If the bridge reports a different operator id, the session's credentials are updated and,
  // unless single sign-on is disabled, a new auth cookie is set; a missing value anywhere in the
  // chain quietly leaves things unchanged.
  try {
    if (!key.equals(jb.getSession().getOprId())) {
      props.put("USERID", jb.getSession().getOprId());
      props.put("PWD", jb.getSession().getOprPswd());
      if (!(disabled.equalsIgnoreCase("true"))) {
        psauthenticator.SetCookie(response, jb.getAuthToken());
      }
    }
  } catch (NullPointerException e) {
  }

// }}}

  return piaresult;
  }

// }}}

  // {{{ onAttach
  private void onAttach(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum) throws Exception,
      ServletException, IOException {

    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    // Uploads need an existing bridge; without one the expire page is written and nothing is
    // parsed.
    JBEntry jb = (JBEntry) props.get("JBridge");

    if (jb == null) {
      psHttpUtil.readFile(props, request, response, props.getProperty("expire_page"));
      return;
    }
    boolean dLink = false;

    if (props.getProperty("enableDirectLink") != null &&
        props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
      dLink = true;
    }
    // Same locked login step as the other handlers, then the auth expiry cookie is refreshed.
    synchronized (session.getId().intern()) {
      if (session.isNew() || !loggedIn(psauthenticator, request)) {
        // if the user struct is not defined yet, put stuff to logon screen
        props.put("lan", "");
        props.put("lanDir", "");
        if (!onLogin(psauthenticator, request, response, qs, elemNum, dLink, false)) {
          return;
        }
      }
    }

    psauthenticator.SetAuthExpireCookie(request, response, false);

    // FileAttach parses the multipart body; a null file ends the request without writing anything.
    FileAttach fa = new FileAttach(request, session, props);

    File f = fa.getFileAttachment();

    if (f == null) {
      return;
    }
    // An oversized upload gets a 413 with the error text stored under "123".
    if (fa.bTooBig) { // too big, inform user
      response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, PSHttpUtil.getError(props,
          session, "123"));
      return;
    }

    Enumeration enm = fa.getFileNames();
    String icaction = fa.getParameter("ICAction");
    String command = fa.getParameter("cmd");
    String cserver = null;
    String origFile = null;
    String fsysFile = null;
    String dir = null;
    int size;
    boolean badData = false;

    cserver = qs;
    dir = fa.getSaveDirectory();


    // Any file field without a filesystem name marks the upload as bad data.
    while (enm.hasMoreElements()) {
      String name = (String) enm.nextElement();
      fsysFile = fa.getFilesystemName(name);
      if (fsysFile == null) {
        badData = true;
      }
    }

    origFile = fa.getFileorigName("#ICOrigFileName");
    fsysFile = fa.getFilesystemName("#ICOrigFileName");

    // Cancel, a cmd other than "attach", or bad data deletes the saved original file and then the
    // directory. File.delete removes a directory only when it is empty. The page is then redrawn
    // through onAction with return code "2" and no attach directory.
    if (icaction.compareTo("#ICCancel") == 0 || command.compareTo("attach") != 0 ||
        badData) {

      if (origFile != null) {
        File fo2 = new File(dir, origFile);
        if (fo2.exists()) {
          fo2.delete();
        }
      }

      File attachdir = new File(dir);
      attachdir.delete();

      // user cancels, send back the same HTML page from
      // before of do nothing

      PIAResult piaresult = onAction(psauthenticator, request, response, cserver, elemNum, true, "2", "", fa);
      doOutput(piaresult, psauthenticator, request, response);

      return;
    }


    origFile = fa.getFileorigName("#ICOrigFileName");
    size = fa.getFilesize();
    CPSHttpRequestFilter psCGI = new CPSHttpRequestFilter(request, fa, m_bJRUN,
        customHeaders);

    if (props != null) {
      psCGI.setWebServerName((String) props.getProperty("psWebServerName"));
      psCGI.setServerPort((String) props.getProperty("defaultPort"));
    }
// Get a CPSHttpResponse Object
    CPSHttpResponse cspHttpResp = new CPSHttpResponse(response);
    String requestURI = request.getRequestURI();

    ICRequestInfo req = jb.SetRequestInfo(
        psCGI,
        cspHttpResp,
        requestURI,
        (String)props.getProperty("browserType"),
        (String)props.getProperty("browserVersion"),
        (String)props.getProperty("browserPlatform"),
        Integer.valueOf((String)props.getProperty("options")),
        PSAuthenticator.getAuthTokenDomain(props),
        psauthenticator.runningInPortal(request)
    );

    String checksum = fa.getCheckNum();

    // The file is sent through the bridge together with the checksum FileAttach produced.
    JBResult jbresult = jb.fileUpload(f, size, origFile, fsysFile, dir, checksum);

    // On success, the page is redrawn with return code "0" and the bridge's attach directory. On
    // failure, the first error item's text becomes the return code, so at least one error item is
    // expected.
    if (jbresult.getSucceeded()) {
      String pageReturnCode = "0";
      String pageAttachDir = new String(jb.getAttachDir());
      PIAResult piaresult = onAction(psauthenticator, request, response, cserver, elemNum, true, pageReturnCode, pageAttachDir, fa);
      doOutput(piaresult, psauthenticator, request, response);
    } else {
      ErrorItem errorItem[] = jbresult.getErrorItems();
      String pageReturnCode = errorItem[0].getText();
      String pageAttachDir = "";
      PIAResult piaresult = onAction(psauthenticator, request, response, cserver, elemNum, true, pageReturnCode, pageAttachDir, fa);
      doOutput(piaresult, psauthenticator, request, response);
    }


  }

// }}}

  // {{{ onViewAttach
  private void onViewAttach(PSAuthenticator psauthenticator,PSHttpServletRequest request,
      HttpServletResponse response, String qs, String elemNum) throws Exception,
      ServletException, IOException {

    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    JBEntry jb = (JBEntry) props.get("JBridge");

    // Viewing needs an existing bridge; without one the expire page is written.
    if (jb == null) {
      psHttpUtil.readFile(props, request, response, props.getProperty("expire_page"));
      return;
    }

    // open files and send data
    String dir = null;

    boolean dLink = false;

    if (props.getProperty("enableDirectLink") != null &&
        props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
      dLink = true;
    }
    synchronized (session.getId().intern()) {
      if (session.isNew() || !loggedIn(psauthenticator, request)) {
        // if the user struct is not defined yet, put stuff to logon screen
        props.put("lan", "");
        props.put("lanDir", "");
        if (!onLogin(psauthenticator, request, response, qs, elemNum, dLink, false)) {
          return;
        }
      }
    }

    psauthenticator.SetAuthExpireCookie(request, response, false);

    // A missing sdirname gets a small HTML error page with the text stored under "117", and
    // nothing is sent to the bridge.
    String sd = request.getParameter("sdirname");
    if (sd == null) {
      String err = new String(PSHttpUtil.getError(props, session, "117"));
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<HTML>");
      out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      out.println("<BODY>");
      out.println("<H1>");
      out.println(err);
      out.println("</H1><BR>");
      out.println("</BODY></HTML>");
      return;
    }
    dir = sd;
    String uploadfn = request.getParameter("userfile");

// Get a CPSHttpRequest Object
    CPSHttpRequest psCGI = new CPSHttpRequest(request, m_bJRUN, customHeaders);

    if (props != null) {
      psCGI.setWebServerName((String) props.getProperty("psWebServerName"));
      psCGI.setServerPort((String) props.getProperty("defaultPort"));
    }

// Get a CPSHttpResponse Object
    CPSHttpResponse cspHttpResp = new CPSHttpResponse(response);

    urlLoc = request.getRequestURI();

// browserType, browserVersion
// Creates ICRequestInfo object

    ICRequestInfo req = jb.SetRequestInfo(psCGI, cspHttpResp, urlLoc,
        (String) props.getProperty("browserType"),
        (String) props.getProperty("browserVersion"),
        (String) props.getProperty("browserPlatform"),
        Integer.valueOf((String) props.getProperty("options")),
        PSAuthenticator.getAuthTokenDomain(props),
        psauthenticator.runningInPortal(request)
    );

    // psHome is filled once from the path info and kept in the shared field.
    if (psHome == null) {
      if (request.getPathInfo() != null) {
        psHome = PSHttpUtil.getCurrpsHome(request);
      }
    }

    String psWeb = request.getPathTranslated();

    // fileView works with the translated path; the result may be null, which is handled like
    // success.
    JBResult jbresult = jb.fileView(req, dir, uploadfn, psWeb);

    // On failure each error item's text is written as a line of the response body.
    if ((jbresult != null) && (!jbresult.getSucceeded())) {
      ErrorItem errorItem[] = jbresult.getErrorItems();
      int count = errorItem.length;
      response.setContentType("text/html");
      for (int i = 0; i < count; i++) {
        response.getOutputStream().println(errorItem[i].getText());
      }
    } else {
      psWeb = String.valueOf(String.valueOf(psWeb)).concat(String.valueOf(String.valueOf(jb
          .getAttachDir())));
      uploadfn = jb.getAttachFile();
      /**
       * check if file to be bound exists.
       */
      File f = new File( psWeb, uploadfn);
      // A missing target file throws IOException with the text stored under "116"; service catches
      // it and redirects to cmd=error.
      if (!f.exists()) {
        String err = new String(PSHttpUtil.getError(props, session, "116"));
        throw new IOException(err);
      }
      // The browser URL is baseFullPath + attach directory + "/" + file name, with backslashes
      // turned into '/'.
      String host = props.getProperty("baseFullPath");
      host = String.valueOf(String.valueOf(new StringBuffer(String.valueOf(String
          .valueOf(host))).append(jb.getAttachDir()).append("/").append(uploadfn)));
      host.trim();
      host = host.replace('\\', '/');

// encode the url
      int i = host.indexOf(' ');
      String translated = new String();
      int last = 0;

      while (i != -1) {
        translated = String.valueOf(String.valueOf(translated)).concat(String
            .valueOf(String.valueOf(host.substring(last, i))));
        translated = String.valueOf(String.valueOf(translated)).concat("%20");
        last = i + 1;
        if (last < host.length()) {
          i = host.indexOf(' ', last);
        } else {
          i = -1;
        }
      }

      translated = String.valueOf(String.valueOf(translated)).concat(String.valueOf(String
          .valueOf(host.substring(last, host.length()))));

      host = translated;

      // The page message is the text stored under key "140", or empty when the text properties or
      // that key are missing.
      textProp = psHttpUtil.loadTextProp(props, session);
      String key = new String("140");
      String s1 = null;
      if (textProp != null) {
        if (textProp.getProperty(key) != null) {
          s1 = new String(textProp.getProperty(key));
        } else {
          s1 = new String("");
        }
      } else {
        s1 = new String("");
      }

      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      // An immediate meta refresh sends the browser to the attachment URL, and the message shows
      // while it loads.
      out.println("<HTML>");
      out.println("<META HTTP-EQUIV=\'REFRESH\' ");
      out.println("CONTENT=\'0;url=");
      out.println(host);
      out.println("\'");
      out.println(">");
      out.println("<HEAD></HEAD>");
      out.println("<BODY>");
      out.println("<H1>");
      out.println(s1);
      out.println("</H1>");
      out.println("<BR></BODY></HTML>");

// clean up:
      FileRemover fileRemover = new FileRemover(psWeb, uploadfn, (String)
          props.getProperty("viewFileTTL"));
    }
  }

// }}}

  // {{{ IsResubmitErrorPage
  private boolean IsResubmitErrorPage(PSAuthenticator psauthenticator,
      PSHttpServletRequest request, HttpServletResponse response, ICRequestInfo req,
                                      JBEntry jb) throws Exception, ServletException,
      IOException {

    // Decides whether to show the resubmit error page instead of processing, and returns true only
    // after writing that page.
    HttpSession session = request.getSession(false);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    String savedPageNum = (String) props.getProperty("savedPageStateNum");
    String elemNum = (String) request.getParameter("ICElementNum");

    String qs = request.getQueryString();
    String stateNum = request.getParameter("ICStateNum");

    // With no ICStateNum, no status block target "empty", or a state blob still present for the
    // requested number, it resets savedPageStateNum to "-1" and returns false.
    if (stateNum == null) {
      props.setProperty("savedPageStateNum", "-1");
      return false;
    }

    JBStatusBlock JBSBlock = jb.getRequestedStatusBlock(req);

    if (JBSBlock.getTarget().equalsIgnoreCase("empty")) {
      props.setProperty("savedPageStateNum", "-1");
      return false;
    }

    JBStateBlob jbstateblob = JBSBlock.getStateBlob(Integer.valueOf(stateNum));
    if (jbstateblob != null) {
      props.setProperty("savedPageStateNum", "-1");
      return false;
    }

    jbstateblob = JBSBlock.getCurrStateBlob();

    // Only when the requested state equals the saved one does it build resumeLink. For qs "a=1",
    // element "3", and current state 8 this gives "a=1&ICElementNum=3&ICStateNum=8";
    // resubmiterror_page is then shown.
    if (savedPageNum != null && savedPageNum.equalsIgnoreCase(stateNum)) {
      String resumeLink = (String.valueOf(String.valueOf(qs))).concat("&ICElementNum=");
      resumeLink = (String.valueOf(String.valueOf(resumeLink))).concat(String.valueOf(String
          .valueOf(elemNum)));
      resumeLink = (String.valueOf(String.valueOf(resumeLink))).concat("&ICStateNum=");
      resumeLink = (String.valueOf(String.valueOf(resumeLink))).concat(String.valueOf(String
          .valueOf((new StringBuffer()).append(jbstateblob.getstateNum()))));
      props.setProperty("resumeLink", resumeLink);
      psHttpUtil.readFile(props, request, response, (String) props.getProperty(
          "resubmiterror_page"));
      return true;
    } else {
      return false;
    }

  }

// }}}

  // {{{ CheckResubmit
  private byte[] CheckResubmit(PSHttpServletRequest request, Properties props,
                               ICRequestInfo req, JBEntry jb) {
    // Without ICStateNum the saved number is removed, so the next request cannot be taken as a
    // re-post.
    String stateNum = request.getParameter("ICStateNum");
    if (stateNum == null) {
      props.remove("savedPageStateNum");
      return null;
    }
    String savedPageNum = (String) props.getProperty("savedPageStateNum");

    //If the previously saved stateNum is not same the current stateNum then
    //return to regular processing.
    if (savedPageNum == null || !stateNum.equalsIgnoreCase(savedPageNum)) {
      return null;
    } else {
      //Make a call to the Jolt Server so as the context can be switched to the current state.
      //One extra serialization this way but still keeps the user on the Current State.
      JBStatusBlock JBSBlock = jb.getRequestedStatusBlock(req);
      // Saved "5" with ICStateNum=5 and a current blob in state 7 returns state 7's stored page.
      // When the current state is still 5, or there is no blob, null lets normal processing run.
      JBStateBlob jbstateblob = JBSBlock.getCurrStateBlob();
      if (jbstateblob == null || jbstateblob.getstateNum() == Integer.valueOf(
          stateNum).intValue()) {
        return null;
      }
      return jbstateblob.getHTMLResponseBin();
    }
  }

// }}}

  // {{{ loggedIn
  private boolean loggedIn(PSAuthenticator psauthenticator, PSHttpServletRequest request) {
    // Logged in means the session Properties has any value under "iclientloggedin"; without a
    // session the answer is false.
    boolean loggedIn = false;
    HttpSession session = request.getSession(false);
    if (session == null) {
      return (loggedIn);
    }
    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    if (session != null && props.getProperty("iclientloggedin") != null) {
      loggedIn = true;
    }

    return loggedIn;

  }

// }}}

  // {{{ reloadConfig

  private void reloadConfig(PSHttpServletRequest request, HttpServletResponse response,
                            PSAuthenticator psauthenticator) throws ServletException, IOException {

    // Same configuration sequence as service, but it creates the session and the Properties when
    // missing, for handlers that found no session.
    HttpSession session = request.getSession(true);

    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);

    if (props == null) {
      props = new Properties();
      session.putValue(sessionPropName, props);
    }

    // check to see if we have valid configuration parameters
    if (!psauthenticator.isConfigured(props, request)) {
      if (!psauthenticator.setConfiguration(request, response)) {
        return;
      }
      setConfiguration(psauthenticator, request, response);

    } else {
      if (props.get(ICCONFIGURED) == null) {
        setConfiguration(psauthenticator, request, response);
      }
    }
  }

// }}}

  // {{{ subsituteTimestamp
  private void subsituteTimestamp(byte [] OutBin, int iLenTimeStamp, String strDerivedPtpTime, String s2) {
    // Only substitute timestamps of the expected length
    if ((s2 == null) || (iLenTimeStamp != s2.length())) { return; }

    // Finds the element id marker, then the first VALUE=" after it, and overwrites the following
    // bytes in place. A match at index 0 counts as not found.
    try {
        byte [] derivedPtpBin = strDerivedPtpTime.getBytes("UTF-8");

        // this next sequence doesn't need to be localized. If 'VALUE=' changes on the
        // server just change the string to what it changes to...
        String str = new String("VALUE=\"");
        byte [] timerBin = str.getBytes("UTF-8");

        int i = byteIndexOf(OutBin, derivedPtpBin, 0);
        if (i > 0) {
            int j = byteIndexOf(OutBin, timerBin, i);
            if (j > 0) {
                // if value is already substituted, then don't attempt this again
                // The reason is once replaced the byte array will find the char '"'
                // we are looking for AGAIN and replace it with one of the dates
                String str1 = "\"";
                byte [] endLabel = str1.getBytes("UTF-8");
                byte b = endLabel[0];
                // Writing happens only when the value is non-empty, that is, when the byte after
                // VALUE=" is not a closing quote. The array length never changes, so the
                // 23-character stamp must fit over an existing value.
                if (OutBin[j+timerBin.length] != b) {
                    byte [] s2Bin = s2.getBytes("UTF-8");
                    for (int k=0;k<s2Bin.length;k++) {
                        OutBin[j+k+timerBin.length] = s2Bin[k];
                    }
                }
            }
        }
    } catch (UnsupportedEncodingException e) {
        System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
    }
  }

// }}}

  // {{{ byteIndexOf

  private int byteIndexOf(byte [] bigArray, byte [] ArrayToBeFound, int i) {
    // Scans from index i for the first byte, then checks the rest with matchRest; "abcab" searched
    // for "ab" from 1 returns 3, and -1 means no match.
    int maxlen = bigArray.length;

    for (int a=i;(a<maxlen);a++) {
        if ((bigArray[a] == ArrayToBeFound[0]) &&
            (matchRest(a, bigArray, ArrayToBeFound))) { return (a); }
    }
    return -1;
  }

// }}}

  // {{{ matchRest
  private boolean matchRest(int a, byte [] bigArray, byte [] ArrayToBeFound) {
    // Stops at the array end, so a partial match at the tail returns false rather than reading
    // past the end.
    for (int i=1;i<ArrayToBeFound.length;i++) {
        if (a+i >= bigArray.length || bigArray[a+i] != ArrayToBeFound[i]) { return false; }
    }
    return true;
  }

// }}}

  // {{{ doOutput
  private void doOutput ( PIAResult piaresult, PSAuthenticator psauthenticator,
        PSHttpServletRequest request, HttpServletResponse response )
        throws Exception, ServletException, IOException {

    // Null means the response was already handled; a redirect URL is sent as is and nothing else
    // is written.
    if (piaresult == null) {
      return;
    }

    // need to redirect
    if (piaresult.getRedirectURL() != null) {
      response.sendRedirect(piaresult.getRedirectURL());
      return;
    }

    HttpSession session = request.getSession(false);
    String sessionPropName = psauthenticator.getSessionPropName();
    Properties props = (Properties) session.getValue(sessionPropName);
    JBEntry jb = (JBEntry) props.get("JBridge");
    // Without a bridge in the session nothing is written, even if piaresult holds content.
    if (jb == null) {
      return;
    }

    byte [] htmlRespBin = piaresult.getHTMLResponseBin();
    // Binary content is written through the bridge to the output stream, and string content
    // through the writer.
    if (htmlRespBin != null) {
      jb.writeHtmlRespBin(response.getOutputStream(), piaresult.getHTMLResponseBin());
    }
    else {
      response.getWriter().print(piaresult.getHTMLResponse());
    }

// disconnect the user when the request asks for it
    if  ((request.getParameter("disconnect") != null) && (request.getParameter("disconnect").equalsIgnoreCase("y"))) {
      synchronized (session.getId().intern()) {
        props.put("disconnect","true");
        psauthenticator.CleanUp(request, response,  "");
      }
    }
  }
// }}}

}

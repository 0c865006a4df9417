/*
 * Routes each browser request to a handler chosen by its cmd parameter: login, logout, start, user
 * profile, expiry, attachment upload or view, or the default page action. Per-session state lives
 * in one Properties object kept in the HttpSession under the name from
 * PSHttpUtil.getSessionPropName, and every handler reads and writes that same object, including
 * the JBEntry stored as "JBridge". Configuration is copied into those properties first
 * (PSAuthenticator.setConfiguration, then setConfiguration here), login follows through onLogin,
 * and only then does onAction hand the request to the JBEntry and build a PIAResult that doOutput
 * writes. Work on one session is serialized by synchronizing on the interned session id string.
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
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * Implements BuildConstants and JBConstants so their constants are usable unqualified. The
 * container normally runs one instance for all requests, so a value written to a non-final field
 * here (port, urlLoc, psHome, options, page names, customHeaders) by one request is seen by later
 * requests of any session.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {

   public static final String APACHE = "apache";
   /**
    * Lowercase prefix compared in init against the lowercased server info to set m_bJRUN.
    */
   public static final String JRUN = "jrun";
  
   /**
    * Set by the first init call; since init is synchronized, later calls see true and return
    * before running the setup again.
    */
   private boolean init = false;

   private String appServer = null;
   /**
    * The page and directory fields are filled by setConfiguration, with a default when the config
    * lacks a value, and the same values are copied into the session properties, which is where the
    * handlers read them.
    */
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
    * Assigned by onViewAttach to the request URI just before it builds the request info for the
    * JBEntry.
    */
   private String urlLoc;
   private String servletLoc = "";
   /**
    * Filled only when the config has customHeaders and the server is JRun; passed to every
    * CPSHttpRequest and CPSHttpRequestFilter, and null otherwise.
    */
   private String[] customHeaders = null;

   /**
    * Replaced by onViewAttach with the text properties loaded for the session, from which the
    * message keyed "140" is taken.
    */
   Properties textProp = new Properties();
   /**
    * One helper instance shared by all requests for writing page files, zipping responses and
    * loading text properties.
    */
   private PSHttpUtil psHttpUtil = new PSHttpUtil();


   /**
    * Each flag is a distinct single bit, so setConfiguration can OR them together; for example
    * showlayout plus testing gives 0x02 | 0x10 = 18.
    */
   static final int HTMLOPT_SHOWLAYOUT = 0x02;
   static final int HTMLOPT_INLINESTYLESHEET = 0x04;
   static final int HTMLOPT_INLINEJAVASCRIPT = 0x08;
   static final int HTMLOPT_TESTING = 0x10;
   static final int HTMLOPT_DEBUGOVERLAP = 0x20;

   static final int HTMLOPT_SHOWCONNECTINFO = 0x40;
   static final int HTMLOPT_SAVEFILE = 0x80;

   /**
    * Rebuilt from zero on each setConfiguration call and stored in the session as the decimal
    * string "options", which onAction and the attachment handlers parse back with Integer.valueOf.
    */
   private int options;

   private String port = "";
   /**
    * True when the server info starts with "jrun" in any case; it decides whether customHeaders
    * are parsed and is passed to every CPSHttpRequest.
    */
   private boolean m_bJRUN = false;
   /**
    * Raw server info string, passed to PSAuthenticator.authenticate and used by onLogin to derive
    * webServerType.
    */
   private String serverinfo = "";

   // logging
   Logger log = null;
   /**
    * Constants
    */
   public final static String SESSIONPROPS = "icSessionProp";

   /*
    * script generator
    */
   private ScriptGenerator m_script;

   /**
    * Creates the servlet and its script generator
    *
    */
   public iclientservlet () {
       // Created once per servlet; its isReady result later decides, for every page onAction
       // builds, whether head and foot scripts are inserted.
       m_script = new ScriptGenerator();
   }


   /**
    * Guarded by the init flag, so a second call does not repeat super.init or the server
    * detection.
    */
   public synchronized void init(ServletConfig sc) throws ServletException {
      if (init)
	return;

      init = true;
      // super.init keeps the ServletConfig so the standard getServletConfig and getServletContext
      // calls work later.
      super.init(sc);

      ServletContext sctx = sc.getServletContext();

      if (sc != null) {
	// The server info is lowercased before startsWith, so a value beginning "JRun" matches the
	// "jrun" prefix.
	m_bJRUN = sctx.getServerInfo().toLowerCase().startsWith(JRUN);
	serverinfo = sctx.getServerInfo();
      }

      // Logging 
      log = Logger.getSingleton();
   }

   /**
    * Process the HTTP request
    *
    * @param req the HTTP request from the browser or proxy
    * @param thisResponse the HTTP response object which responds to client
    * @exception ServletException service exception
    */
   public void service(HttpServletRequest req, HttpServletResponse thisResponse) throws ServletException, IOException {	
      // PUT is not supported
      PSHttpServletRequest request = new PSHttpServletRequest(req);
      // Both objects are wrapped so later code can use the charset converter, perf timers and
      // other wrapper helpers; the raw req is still used for the remote address and query string
      // in the log lines.
      PSHttpServletResponse response = new PSHttpServletResponse(thisResponse);

      // PUT is refused before any session is created or counted: status 405 with an Allow header
      // naming GET and POST.
      if (request.getMethod().equalsIgnoreCase("PUT")) {
	response.setStatus(405);
	response.setHeader("Allow","GET,POST");
	return;
      }


      // Mark the start time of the request
      request.set_B1Timer(new Date());

      // getSession(true) guarantees a session exists, so the getSession(false) calls in the
      // handlers find one for this request.
      HttpSession session = request.getSession(true);

      Properties props = null;
      boolean isPerfTesting = false;        // is the current transaction a perfTest one...
      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      props = (Properties) session.getValue(sessionPropName);

      boolean newSession = false;
      // The per-session Properties are created on the first request and stored at once, so every
      // handler reached below can fetch them by the same derived name.
      if (props == null) {
	props = new Properties();
	newSession = true;
	session.putValue(sessionPropName, props);
      }
      // Incremented here and decremented in the finally block, so the counter stays balanced even
      // when a handler returns early or throws.
      PSHttpUtil.updateSessionCounter(props, request, true);

      /*
       * Timing if logging is enabled.
       */
      long t1 = 0;
      // Read once so the closing log line in the finally block is written only when the opening
      // one was.
      boolean traceRequest = log.isEnabled();
      if (traceRequest) {
	 t1 = System.currentTimeMillis();
	 log.log((new StringBuffer(">>>> psc.service, remote=")).append(req.getRemoteAddr()).append(", qs=").append(req.getQueryString()).toString());
      }
		
      String expire = "";

      try {
	if (session.isNew()) {
	  // A new session records its own id in the properties.
	  props.put("sessionId", session.getId());
	}

	// One authenticator per request, bound to the same session property name, does configuration,
	// login, expiry and cookie work for all the handlers below.
	PSAuthenticator PTAuth = new PSAuthenticator(true, sessionPropName);
	PTAuth.setClientDN(request, props);

	String PTPerfTestParam = (String) props.getProperty("PTPERF_TEST");
	String queryString = request.getQueryString();
	// B2 is always cleared here; onAction sets it again just before writing it into a perf test
	// page.
	request.set_B2Timer(null);
	// A request is a perf test page only when the session has a PTPERF_TEST value and the query
	// string contains it at an index above 0; otherwise the B1 time set above is discarded.
	if (PTPerfTestParam != null && queryString != null && queryString.indexOf(PTPerfTestParam) > 0) {
	  request.set_PerfTestPage(true);
	} else {
	  request.set_PerfTestPage(false);
	  // the B1 timer is only kept for perf test pages
	  request.set_B1Timer(null);
	}

	String cmd = null;
	try {
	  // Handle file uploads differently
	  //

	  cmd = request.getParameter("cmd");
	  String elementNum = request.getParameter("ICElementNum");
	  String qs = request.getQueryString();
	  // Any port other than 80 is kept with a leading colon, e.g. 8080 gives ":8080".
	  if (request.getServerPort() != 80) {
	    port = ":" + Integer.toString(request.getServerPort());
	  }

	  String mtype = request.getContentType();
	  // Multipart bodies are file uploads and go straight to onAttach, skipping the configuration
	  // check and the cmd routing; lowercasing lets "Multipart/Form-Data; boundary=..." match.
	  if (mtype != null && mtype.toLowerCase().startsWith("multipart/form-data")) {
	    // Yes, handle file uploads differently
	    onAttach(PTAuth, request, response, qs, elementNum);

	  } else {

	    // Configuration runs until the authenticator reports the session configured; when its
	    // setConfiguration returns false the request ends here, otherwise setConfiguration below
	    // copies the config into the session properties.
	    if (!(PTAuth.isConfigured(props, request))) {
	      if (!(PTAuth.setConfiguration(request, response)))
	  	return;
	      setConfiguration(request, response);
	    }

	    // singleThreadNS needs browserType NETSCAPE and singleThreadNS true; its only effect is a
	    // sleep after the default action.
	    boolean singleThreadNS = false;
	    if (props.getProperty("browserType") != null &&
	        props.getProperty("browserType").equalsIgnoreCase("NETSCAPE") &&
	        props.getProperty("singleThreadNS").equalsIgnoreCase("true")) {
	      singleThreadNS = true;
	    }

	    // When a default content type is configured it is set with the request charset, e.g.
	    // "text/html" and "UTF-8" give "text/html; charset=UTF-8"; handlers may set a different
	    // type later.
	    if (props.getProperty("defaultContentType") != null) {
	      response.setContentType(props.getProperty("defaultContentType") +
		   "; charset=" + request.getCharset());
	    }

	    // These five commands render pages that must not be cached, so expiration headers are set
	    // before dispatch.
	    if (("login").equalsIgnoreCase(cmd) ||
	        ("error").equalsIgnoreCase(cmd) ||
	        ("start").equalsIgnoreCase(cmd) ||
	        ("expire").equalsIgnoreCase(cmd) ||
	        ("logout").equalsIgnoreCase(cmd)) {

	      // Turn off browser caching
	      PTAuth.setExpiration(props, response);
	    }


	    // allowExit is true only for the explicit login command; every other caller of onLogin
	    // passes false.
	    if (("login").equalsIgnoreCase(cmd)) {

	      onLogin(PTAuth, request, response, qs, elementNum, false, true);

	    } else if (("logout").equalsIgnoreCase(cmd)) {

	      // A logout should wait for any process to finish
    	      PSHttpUtil.waitProcess(request, props);
	      // Serialize the logout with the other requests of this session
	      synchronized (session.getId().intern()) {
	        PTAuth.onLogout(request, response);
	      }

	    } else if (("error").equalsIgnoreCase(cmd)) {

	      // The error command lets the authenticator render the error page; both exception
	      // handlers below redirect to this same command.
	      PTAuth.handleException(request, response);

	    } else if (("start").equalsIgnoreCase(cmd)) {

	      onStart(PTAuth, request, response, qs, elementNum);

	    } else if (("userprofile").equalsIgnoreCase(cmd)) {

	      onUserProfile(PTAuth, request, response, qs, elementNum);

	    } else if (("expire").equalsIgnoreCase(cmd)) {

	      // A expiration should wait for any process to finish
    	      PSHttpUtil.waitProcess(request, props);
	      // onExpire reloads configuration first when the session is gone, then lets the
	      // authenticator expire it.
	      onExpire(PTAuth, request, response);

	    } else if (("attach").equalsIgnoreCase(cmd)) {

	      // Synchronize the file attachment processing so we don't overwrite
	      // another file attachment with the same file.
	      synchronized(session.getId().intern()) {
	        // Locking on the interned id works because intern returns one shared String object for
	        // equal ids, so all threads serving this session use the same monitor.
	        onAttach(PTAuth, request, response, qs, elementNum);
	      }

	    } else if (("viewattach").equalsIgnoreCase(cmd)) {

	      synchronized(session.getId().intern()) {
	        onViewAttach(PTAuth, request, response, qs, elementNum);
	      }

	    } else if (("resettimeout").equalsIgnoreCase(cmd)) {

	      // Answered by the authenticator alone, with no JBEntry work and no session lock.
	      PTAuth.onResetTimeout(request, response);

	    } else if (("resetLog").equalsIgnoreCase(cmd) && loggedIn(request)) {

	      // Reset the log and show its output

	      response.setContentType("text/html; charset=" + request.getCharset());
	      PrintWriter out = response.getWriter();
	      out.write("<html><head><title>Log Output on " + (new Date()).toString() + "</title></head><body>");

	      // Served only to logged-in sessions; the log text is escaped so any markup in it shows
	      // as text instead of being rendered.
	      out.write(escapeHtml(log.resetLog(req.getQueryString())));
	      out.write("</body></html>");

	    } else if (cmd != null) {

	      // Any other non-null cmd is unknown and gets the error text keyed "124" written to the
	      // output stream.
	      response.getOutputStream().println(PSHttpUtil.getError(props, session,"124"));
	    } else {
	      // Default action
	      //
	    
	      PIAResult piaRes = null;

	      synchronized(session.getId().intern()) {
	        // onAction returns null when it already wrote a page or redirect itself (login, expiry
	        // or password pages), and doOutput then writes nothing.
	        piaRes = onAction(PTAuth, request, response, qs, elementNum, false, null, null, null);
	      }

	      // Optional delay (threadDelay) after the request for single threaded Netscape clients
	      if (singleThreadNS) {
	        String delay;
	        if (props != null && ((delay=props.getProperty("threadDelay")) != null)) {
		  try {
		    // threadDelay is milliseconds, e.g. "500" waits half a second; a non-numeric value or
		    // an interrupt skips the wait silently.
		    Thread.sleep(Integer.parseInt(delay));
		  } catch (InterruptedException ie) {
		  } catch (NumberFormatException nfe) {
		  }
	        }
	      }

	      // Output is written outside the session lock, so only building the result is serialized
	      // per session.
	      doOutput(piaRes, PTAuth, request, response);
	    }

	    String timeoutWarningURL = null;
	    // isPerfTesting is never set to true, so this block runs for every request that got this
	    // far.
	    if (isPerfTesting == false && props != null) {
	      try {
	        String timeoutWarningScript = request.getQueryString();
	        timeoutWarningURL =  null;
	        if (props != null) {
		  timeoutWarningURL = props.getProperty("timeoutWarningScript");
	        }
	        // Without a configured script name the marker "TIMEOUTWARNING" is looked for in the
	        // query string.
	        if (timeoutWarningURL == null || timeoutWarningURL.length() == 0) {
		  timeoutWarningURL = "TIMEOUTWARNING";
	        }

	        // Timeout warning requests and expire commands leave lastAccess unchanged; every other
	        // request stamps it with the current time.
	        if (! (timeoutWarningScript != null && timeoutWarningScript.indexOf(timeoutWarningURL) != -1 || (cmd != null && cmd.equals("expire")))) {
		  // Mark the date
		  // Not a timeout warning QueryString
		  props.put("lastAccess", new Date());
	        }
	      } catch (Exception innerToAvoidProxyTimeOutError) {
	        // A failure here only skips the lastAccess update; the response has already been
	        // produced.
	        System.err.println("skipping update of lastAccess, caught " + innerToAvoidProxyTimeOutError.toString());
	      }
	    }
	
	  }
	}
	catch ( JoltException je) {
	  // Connection errors to the application server go to the error page
	  String manual_url = props.getProperty("servletFullLoc") + "?cmd=error";
	  // Connection failures redirect to servletFullLoc with cmd=error, which
	  // PTAuth.handleException renders.
	  response.sendRedirect(manual_url);
	}

	catch ( Exception o) {
  	  // When the failing request was itself cmd=error, the exception text is printed instead of
  	  // redirecting, so an error while showing the error page does not redirect back to itself.
  	  if (req != null && req.getQueryString() != null && req.getQueryString().indexOf("cmd="+"error") != -1) {
            response.getOutputStream().print("[" + new Date() + "] " + o.toString());
  	  } else {
	    System.err.println("[" + new Date() + "] " + o.toString());
	    o.printStackTrace();
	    String host_name = props.getProperty("servletFullLoc") + "?cmd=" + "error";
	    response.sendRedirect(host_name);
          }	
	}
      } finally {
	if (traceRequest) {
	   // Duration is the milliseconds since t1, taken before the try block.
	   log.log((new StringBuffer("<<<< psc.service, remote=")).append(req.getRemoteAddr()).append(", duration=").append(System.currentTimeMillis() - t1).append(", qs=").append(req.getQueryString()).toString());
	}
	PSHttpUtil.updateSessionCounter(props, request, false);
      }
   }


   /**
    * Expire the current session
    *
    */
   private boolean onExpire(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

     HttpSession session = request.getSession(false);
     // A lost session is recreated and configured by reloadConfig so PTAuth.onExpire has
     // properties to work with.
     if (session == null) {
       // re-establish the registry lookup since we lost the session.
       reloadConfig(request,response,PTAuth);
       session = request.getSession(false);
     }

     PTAuth.onExpire(request, response);
     // Always true; service does not use the result.
     return true;
   }


   /**
    * Login user
    *
    */
   private boolean onLogin(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response,

   String qs, String elementNum, boolean fulllink, boolean allowExit) throws ServletException, IOException {

     // Returns true only when authentication passed and nothing more than the optional start page
     // was written, leaving the caller to continue; false tells callers to stop.
     HttpSession session = request.getSession(false);
     if (session == null) {
       // re-establish the registry lookup
       reloadConfig(request,response,PTAuth);
       session = request.getSession(false);
     }

     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);

     if (psHttpUtil != null) {
        // Text properties are refreshed before each authentication attempt.
        psHttpUtil.setTextPros();
     }
     // On failure the original query string is saved as AfterLoginQS only for direct links
     // (enableDirectLink true), a live session and no cmd parameter, so a later successful login
     // can resume it.
     if (!PTAuth.authenticate(request, response, serverinfo, fulllink,allowExit)) {

       if (props.getProperty("enableDirectLink") == null ||
 	  !props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
	 fulllink = false;
       }
       String cmd = request.getParameter("cmd");
       if (session != null && fulllink && qs != null && props != null && cmd == null) {
	 // Remember the query string sent initially
	 props.put("AfterLoginQS", qs);
       }
    
       return false;
     }

     // reset the used value for next use
     props.put("used", "");
     // QueryString is blanked here and set again by onAction for each non-login request.
     props.put("QueryString","");

     session = request.getSession(false);

     // Continue with the query string remembered before the login
     String afterLoginQS = props.getProperty("AfterLoginQS");
     // A remembered query string replaces qs once and is then blanked, so only the first
     // successful login after it resumes it.
     if (afterLoginQS != null) {
       qs = afterLoginQS;
       props.put("AfterLoginQS", "");
     }

     if ((session = request.getSession(false)) == null) {
       return false;
     }
     
     // "apachejserv..." becomes "apache", "jrun..." becomes "jrun", and any other server info is
     // stored lowercased as is.
     if (serverinfo.toLowerCase().startsWith("apachejserv")) {
       props.put("webServerType", "apache");
     } else if (serverinfo.toLowerCase().startsWith("jrun")) {
       props.put("webServerType", "jrun");
     } else {
       props.put("webServerType", serverinfo.toLowerCase());
     }

     // user name and password verified, mark the session as logged in
     props.put("iclientloggedin", "true");

     // Outside the portal, a non-empty resultDoc, then an expired password, then a positive
     // pwdDaysLeft each show their own page and end the login with false, in that order of
     // priority.
     if (!PTAuth.runningInPortal(request))
     {
        String singonResultDocPage = props.getProperty("singonresultdoc_page");
        String passwordExpiredPage = props.getProperty("passwordexpired_page");
        String passwordExpiresInDaysPage = props.getProperty("passwordwarning_page");
        // Links are built from servletLoc, e.g. "psc" gives "psc?cmd=userprofile" and
        // "psc?cmd=start".
        String userProfileLink = ((String)props.getProperty("servletLoc")) + "?cmd=userprofile";
        String homeLink = ((String)props.getProperty("servletLoc")) + "?cmd=start";
        props.put("userprofilelink",  userProfileLink);
        props.put("homelink",  homeLink);
        String resultDoc = props.getProperty("resultDoc");
        // pwdDaysLeft must be present and numeric; otherwise Integer.valueOf throws, and service
        // catches that and redirects to the error command.
        int resultNum = Integer.valueOf(props.getProperty("pwdDaysLeft"));
        if (resultDoc.length() > 0)
        {
	    psHttpUtil.readFile(props, request, response, singonResultDocPage );
            return false;
        }
        else
        {
            if (props.getProperty("pwdExpired").equalsIgnoreCase("true"))
            {
 	      psHttpUtil.readFile(props, request, response, passwordExpiredPage);
              return false;
            }
            if (resultNum > 0)
            {
  	      psHttpUtil.readFile(props, request, response, passwordExpiresInDaysPage );
              return false;
            }
        }
     }

     String target = ((String)props.getProperty("servletLoc")) + "?";
     // target is the original query string unless it is null, empty or contains cmd=login, in
     // which case it is "cmd=start"; it is then prefixed with servletFullLoc and "?", e.g.
     // "ICType=Panel" gives servletFullLoc + "?ICType=Panel".
     if (qs != null) {
       // Ignore the login cmd, otherwise keep the original query string
       if (qs.length() > 0 && qs.indexOf("cmd=login") == -1) {
         target = qs;
       } else {
         target = "cmd=start";
       }
     }
     else {
       target = "cmd=start";
     }
     target = ((String)props.getProperty("servletFullLoc")) + "?" + target;


     // Compose the target page from the target HREF
     boolean refreshSilent = true;
     String ICType = request.getParameter("ICType");
     // refreshSilent true means answer with a redirect to target; it turns false for query strings
     // carrying both userid and pwd, for bypassed sign-on, and for an ICType with no query string.
     if ((qs != null && qs.indexOf("userid=") != -1 && qs.indexOf("pwd=") != -1) ||(props.getProperty("byPassSignOn").equalsIgnoreCase("true"))) {
       // Fulllink, refresh silently
       refreshSilent = false;
     } else if (ICType != null && ICType.length() > 0 && (qs == null || qs.length() == 0)) {
       // An ICType without a query string is not redirected either
       refreshSilent = false;
     }


     String content_type = props.getProperty("defaultContentType");

     // The redirect is used only for HTML content; target gets a trailing "&", and false is
     // returned so the caller writes nothing more.
     if (refreshSilent && (content_type == null || content_type.equalsIgnoreCase("text/html"))) {
       // Redirect to the target page
       response.sendRedirect(target + "&");
       return false;
     }

     // The start page is written for an explicit login, a non-direct link, or a request with
     // neither query string nor ICType; otherwise nothing is written and true lets the caller
     // process the request itself.
     if (("login").equalsIgnoreCase(request.getParameter("cmd")) ||
       (!fulllink) ||
       ((qs == null || qs.length() == 0) &&
        (ICType == null || ICType.length() == 0))) {
       // New login entry point or timeout login, just open the start page
       psHttpUtil.readFile(props, request, response, props.getProperty("startPage"));
     }
     return true;
   }


   /**
    * Copy the web configuration into the session properties
    *
    */
   private void setConfiguration(PSHttpServletRequest request, HttpServletResponse response)
	throws ServletException,  IOException
   {
     HttpSession session = request.getSession(false);
     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);
     Properties config = null;
     // Without a "config" entry in the session properties nothing is changed.
     if ((config = (Properties) props.get("config")) == null) {
       return;
     }

     // Each value falls back to a default and is trimmed before being stored, so a config value "
     // start.html " is stored as "start.html".
     headerPage = config.getProperty("header_page");
     if (headerPage == null)
 	headerPage = "header.html";
     props.put("headerPage", headerPage.trim());
 
     startPage = config.getProperty("start_page");
     if (startPage == null)
 	startPage = "start.html";
     props.put("startPage", startPage.trim());

     restartPage = config.getProperty("restart_page");
     if (restartPage == null)
 	restartPage = "restart.html";
     props.put("restartPage", restartPage.trim());

     imagefilesys = config.getProperty("imagedirphys");
     if (imagefilesys == null)
   	imagefilesys = "../cache/images";
     // Slashes become the platform separator only for file system paths; the URL values keep
     // theirs. On Windows "../cache/images" becomes "..\cache\images".
     imagefilesys = imagefilesys.replace('/', File.separatorChar); // dos/unix fix
     props.put("imagefilesys", imagefilesys.trim());

     imageURL = config.getProperty("imagedirweb");
     if (imageURL == null)
 	imageURL = "../cache/images";
     props.put("imageURL", imageURL.trim());

     cssfilesys = config.getProperty("cssdirphys");
     if (cssfilesys == null)
     	cssfilesys =  "../cache/CSS";
     cssfilesys = cssfilesys.replace('/', File.separatorChar); // dos/unix fix
     props.put("cssfilesys", cssfilesys.trim());

     cssURL = config.getProperty("cssdirweb");
     if (cssURL == null)
   	cssURL = "../cache/css";
     props.put("cssURL", cssURL.trim());

     jsfilesys = config.getProperty("jsdirphys");
     if (jsfilesys == null)
     	jsfilesys =  "../cache/js";
     jsfilesys = jsfilesys.replace('/', File.separatorChar); // dos/unix fix
     props.put("jsfilesys", jsfilesys.trim());

     jsURL = config.getProperty("jsdirweb");
     if (jsURL == null)
   	jsURL = "../cache/js";
     props.put("jsURL", jsURL.trim());

     // relativeURL defaults to "false"; onAction uses it to choose how cached content URLs are
     // prefixed.
     props.put("relativeURL", config.getProperty("relativeURL", "false"));

     // options starts from debug_flags read as a decimal number, 0 when it is not numeric, and
     // each debug property equal to true then ORs in its bit; e.g. debug_flags "2" with testing
     // true gives 2 | 16 = 18.
     options = 0;

     // Test for numeric value
     String obsolete = config.getProperty("debug_flags");
     if (obsolete != null) {
	try {
	  options = Integer.parseInt (obsolete);

	} catch (NumberFormatException nfe) {
	  options = 0;
	}
     }

     obsolete = config.getProperty("debug_showlayout");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_SHOWLAYOUT;
     }


     obsolete = config.getProperty("debug_inlinestylesheet");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_INLINESTYLESHEET;
     }

     obsolete = config.getProperty("debug_inlinejavascript");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_INLINEJAVASCRIPT;
     }

     obsolete = config.getProperty("testing");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_TESTING;
     }

     obsolete = config.getProperty("debug_overlap");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_DEBUGOVERLAP;
     }

     obsolete = config.getProperty("connectionInformation");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
	options |= HTMLOPT_SHOWCONNECTINFO;
     }

     obsolete = config.getProperty("debug_savefile");
     if (obsolete != null && obsolete.equalsIgnoreCase("true")) {
        options |= HTMLOPT_SAVEFILE;
     }

     props.put("options", String.valueOf(options).trim());

     // maxSavedState defaults to "5" and is passed to JBEntry.setMaxStateSaved on every action.
     if (config.getProperty("maxSavedState") != null) {
       props.put("maxSavedState", config.getProperty("maxSavedState").trim());
     } else {
       props.put("maxSavedState", "5");
     }

     if (config.getProperty("noProcessingWait") != null) {
       // The noProcessingWait config value is stored under the key noExitHelp, which onAction
       // reads to call setNoExitHelp.
       props.put("noExitHelp", config.getProperty("noProcessingWait").trim());
     } else {
       props.put("noExitHelp", "false");
     }

     if (config.getProperty("compressResponse") != null) {
       props.put("compressResponse", config.getProperty("compressResponse").trim());
     } else {
       props.put("compressResponse", "false");
     }

     // compressQuery defaults to "true", unlike compressResponse; onAction consults it only for
     // ICType=Query requests from IE.
     if (config.getProperty("compressQuery") != null) {
       props.put("compressQuery", config.getProperty("compressQuery").trim());
     } else {
       props.put("compressQuery", "true");
     }

     if (config.getProperty("exitHelp_page") != null) {
       props.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
     } else {
       props.put("exitHelp_page", "exithelp.html");
     }

     if (config.getProperty("main_page") != null) {
       props.put("main_page", config.getProperty("main_page").trim());
     } else {
       props.put("main_page", "main.html");
     }
     if (config.getProperty("menu_page") != null) {
       props.put("menu_page", config.getProperty("menu_page").trim());
     } else {
       props.put("menu_page", "menu.html");
     }

     if (config.getProperty("expirePage_ContentName") != null) {
       props.put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
     } else {
       props.put("expirePage_ContentName", "");
     }

     if (config.getProperty("startPageScript") != null) {
       props.put("startPageScript", config.getProperty("startPageScript").trim());
     } else {
       props.put("startPageScript", "");
     }

     // Headers are split on ";" only on JRun, e.g. "A;B" gives {"A","B"}; StringTokenizer skips
     // empty tokens and countTokens sizes the array exactly.
     if (config.getProperty("customHeaders") != null && m_bJRUN) {
       String header = config.getProperty("customHeaders");
       StringTokenizer stringtokenizer = new StringTokenizer(header, ";");
       customHeaders = new String[stringtokenizer.countTokens()];
       int i = 0;
       while (stringtokenizer.hasMoreTokens()) {
         customHeaders[i++] = stringtokenizer.nextToken();
       }
     }

     // enableDirectLink is always stored after configuration, "false" when the config lacks it.
     if (config.getProperty("enableDirectLink") == null) {
       props.put("enableDirectLink", "false");
     } else {
       props.put("enableDirectLink", config.getProperty("enableDirectLink").trim());
     }
   }

   /**
    * Clear session state
    *
    */
   private void clearSession(PSHttpServletRequest request, HttpServletResponse response)
	throws ServletException,  IOException
   {

     // Disconnects the session's JBEntry and removes the whole Properties object, so the next
     // lookup under the derived name finds nothing.
     HttpSession session = request.getSession(false);
     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);

     if (session == null || session.isNew()) {
       // A new session is sent to the logout page under psHome instead.
       response.sendRedirect(psHome + "/" + logoutPage);
       return;
     }

     JBEntry jbroker = (JBEntry) props.get("JBridge");
     if (jbroker != null) {
       // The JBEntry is disconnected before its entry is removed, because once removed nothing
       // else in this class can reach it to disconnect it.
       jbroker.disconnect();

       props.remove("JBridge");
     }
     session.removeValue(sessionPropName);
     return;
   }

   /**
    * Show the start page, logging in first if needed
    *
    */
   private void onStart(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response, String qs, String elementNum) throws ServletException,  IOException {

     boolean fulllink = false;
     HttpSession session = request.getSession(false);
     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);
     // Only a session that already holds a JBEntry and is not new, or one with sign-on bypassed,
     // gets the start page; anything else gets the expirePage page.
     JBEntry jbroker = (JBEntry) props.get("JBridge");

     // Existing connection or sign on bypassed
     if ((jbroker != null && !session.isNew()) || props.getProperty("byPassSignOn").equalsIgnoreCase("true")) {

       // An expired session is ended before any re-login is tried.
       if (PTAuth.isSessionExpired(props, session)) {
	    PTAuth.onExpire(request, response);
	    return;
       }

       if (props.getProperty("enableDirectLink") != null &&
	   props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
	 fulllink = true;
       }

       // Re-login
       synchronized(session.getId().intern()) {
	 //
	 // session is not valid anymore
	 //
	  if (session.isNew() || !loggedIn(request)) {
	   // lan and lanDir are cleared before each re-login, here as in the other handlers, so no
	   // value from an earlier login is carried into the next one.
	   props.put("lan", "");
	   props.put("lanDir", "");
 	   // A false result from onLogin ends the request, without the start page.
 	   if (!(onLogin(PTAuth, request, response, qs, elementNum, fulllink,false)))
	     return;
	 }
       }

 
       // Always go to the default start page

       psHttpUtil.readFile(props, request, response, props.getProperty("startPage") );
       return;
     } 

     // No usable connection: the page named by expirePage is written.
     psHttpUtil.readFile(props, request, response, props.getProperty("expirePage") );
   }


   /**
    * An user would like to update their profile
    *   Verify the credentials or prompt for a password
    */
   private void onUserProfile(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response, String qs, String elementNum) throws ServletException,  IOException {

     HttpSession session = request.getSession(false);
     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);

     // Without a JBEntry the page named by expire_page is shown and nothing else is done.
     String expirePage = props.getProperty("expire_page");
     String userprofilePage = props.getProperty("userprofile_page");
     JBEntry jbroker = (JBEntry) props.get("JBridge");
     boolean fulllink = false;
     if (jbroker == null) {
       psHttpUtil.readFile(props, request, response, expirePage );
       return;
     }

     if (props.getProperty("enableDirectLink") != null &&
	    props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
       fulllink = true;
     }

     ////////////////////////////////////////////////////////////////
     // It is possible for the first HTTP request to be update profile
     // a login is required to create the HTTP session so that
     // subsequent requests can be 'quick'
     ////////////////////////////////////////////////////////////////

     // If it is a new session ...
     synchronized(session.getId().intern()) {
       if (session.isNew() || !loggedIn(request)) {
	   props.put("lan", "");
	   props.put("lanDir", "");
 	 if (!(onLogin(PTAuth, request, response, qs, elementNum, fulllink, false))) 
	   return;
       }
     }

     // Refresh the authentication expiration cookie
     PTAuth.SetAuthExpireCookie(request, response, false);

     // The profile page is written only after the login check passes and the expiration cookie is
     // refreshed.
     psHttpUtil.readFile(props, request, response, userprofilePage);
     return;
   }


   /**
    * Process an action command from the HTML client
    *
    *   Verify the incoming session data and 
    *   build the response for it
    */
   private PIAResult onAction(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response, String qs, String elementNum, boolean isUpload, String returnCode, String attachmentDir, FileAttach fat) throws Exception, ServletException,  IOException {

      // Returns a PIAResult holding a redirect URL, a byte body or a text body, or null when this
      // method already answered the request itself.
      PIAResult piaResult = new PIAResult();
      String htmlresponse = "";

      String urlq = request.getRequestURI();
      CPSHttpRequestFilter httpreqfilter = null;
      CPSHttpRequest httpreq = null;
      // Retrieve the HttpSession

      HttpSession session = request.getSession(false);
      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      Properties props = (Properties) session.getValue(sessionPropName);
      ICRequestInfo icreqinfo = null;

      JBEntry jbroker = null;
      // Under the session lock, a new or not logged-in session, or one without a JBEntry, triggers
      // a direct-link login, and a false result ends with null.
      synchronized(session.getId().intern())
      {
	// If user didn't start his session through login...
	if (session.isNew() || !loggedIn(request)) {
	  props.put("lan", "");
	  props.put("lanDir", "");
 	  if (!(onLogin(PTAuth, request, response, qs,elementNum, true,false))) 
	    return null;
	}

	jbroker = (JBEntry) props.get("JBridge");
	if (jbroker == null) {
	  if (!onLogin(PTAuth, request, response, qs, elementNum, true,false)) 
	    return null;
	}
      }

      // Expiry is only enforced for sessions that are not new.
      if (PTAuth.isSessionExpired(props, session) && !session.isNew()) {

	    PTAuth.onExpire(request, response);
	    return null;
      }


      // Verify the session
      if (! PTAuth.verifySession(request, response, jbroker.getSession())) {
 	// A failed verification returns null, so doOutput writes nothing.
 	return null;
      }

      // Refresh the authentication expiration cookie
      PTAuth.SetAuthExpireCookie(request, response, false);

      // Check to see if this is a PasswordExpire situation
      //
      String passwordExpiredPage = props.getProperty("passwordexpired_page");
      // Missing parameters become "" so the equalsIgnoreCase tests below need no null checks.
      String panelGroupName = request.getParameter("PanelGroupName");
      if (panelGroupName == null)
      {
	panelGroupName = "";
      }
      String currentScript = request.getParameter("ICScriptProgramName");
      if (currentScript == null)
      {
	currentScript = "";
      }
      // An expired password replaces every page outside the portal except the USERMAINT_SELF group
      // and the menu header script, which stay reachable.
      if (props.getProperty("pwdExpired") != null &&
	props.getProperty("pwdExpired").equalsIgnoreCase("true") &&
	(!PTAuth.runningInPortal(request)) &&
	(!panelGroupName.equalsIgnoreCase("USERMAINT_SELF")) &&
	(!currentScript.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")))
      {
	// Turn off browser caching
	PTAuth.setExpiration(props, response);
	// Both expiration calls turn off caching before the password page is written.
	PTAuth.setExpirationNoCache(props, response);

	psHttpUtil.readFile(props, request, response, passwordExpiredPage);
	return null;
      }

      // The element number defaults to "0"; near the end it is replaced by ICElementNum when
      // present and saved in the session.
      if (elementNum == null) {
        elementNum = "0";
      }

      // get object domain if it was posted
      String new_domain = null;
      String curr_domain = null;
      // psHome is read from the FileAttach fields for uploads and from the request parameters
      // otherwise.
      boolean fExtraSessionInfo = (isUpload ? (fat.getParameter("psHome") != null): (request.getParameter("psHome") != null));
      if (fExtraSessionInfo) {

	curr_domain = props.getProperty("psHome");
	new_domain = (isUpload ? (String) fat.getParameter("psHome") : request.getParameter("psHome"));

      }
      // try to get from request
      if ((curr_domain ==null || new_domain == null) && request.getPathInfo() != null) {
	
	// When no psHome parameter supplied both values, the path info gives the new domain.
	curr_domain = props.getProperty("psHome");
	new_domain = PSHttpUtil.getCurrpsHome(request);

      }
      // A changed psHome, e.g. stored "/a" against requested "/b", clears the session and logs in
      // again; values equal ignoring case keep the session.
      if (curr_domain != null && new_domain != null && !new_domain.equalsIgnoreCase(curr_domain)) {
	
	clearSession(request,response);
	if (!onLogin(PTAuth, request, response,qs, elementNum, true, false)) {
	  return null;
	}

      }



      // Create the HTTP request
      if (isUpload) {
	// Uploads use CPSHttpRequestFilter, which carries the FileAttach, return code and attachment
	// directory; plain requests use CPSHttpRequest. Both get the web server name and default port
	// from the session.
	httpreqfilter = new CPSHttpRequestFilter(request, fat,m_bJRUN, customHeaders);
	httpreqfilter.setReturnCode(returnCode);
	httpreqfilter.setAttachDir(attachmentDir);
	httpreqfilter.setWebServerName(props.getProperty("psWebServerName"));
	httpreqfilter.setServerPort(props.getProperty("defaultPort"));
      } else {
	httpreq = new CPSHttpRequest(request,m_bJRUN, customHeaders);
	httpreq.setWebServerName(props.getProperty("psWebServerName"));
	httpreq.setServerPort(props.getProperty("defaultPort"));
      }

      CPSHttpResponse httpresp = new CPSHttpResponse(response);

 
      jbroker.setHelpUrl(props.getProperty("helpURL"));
       
      // The JBEntry is reconfigured from session properties on every action; noExitHelp,
      // enableNewWindow, sslrequiredPage and hostInPSPortal must be present because
      // equalsIgnoreCase is called on them directly.
      String noExitHelp = props.getProperty("noExitHelp");
      if (noExitHelp.equalsIgnoreCase("true"))
      {
	jbroker.setNoExitHelp(true);
      } 
      else
      {
	jbroker.setNoExitHelp(false);
      }


      String enableNewWindow = props.getProperty("enableNewWindow");
      if (enableNewWindow.equalsIgnoreCase("true"))
      {
	jbroker.setEnableNewWindow(true);
      } 
      else
      {
	jbroker.setEnableNewWindow(false);
      }

      // Verify if the sslrequire is enable
      String sslrequiredPage = props.getProperty("sslrequiredPage");
      if (sslrequiredPage.equalsIgnoreCase("true")) { 
              jbroker.setSSLRequired(true);
      } else {
             jbroker.setSSLRequired(false);
      }
      String relative = props.getProperty("relativeURL");
      String basePhysicalDir = props.getProperty("basePhysicalPath");
      String baseURLPrefix = props.getProperty("baseFullPath");
      String imageFileSubDir = props.getProperty("imagefilesys");
      String imageURLSubDir = props.getProperty("imageURL");
      String cssFileSubDir = props.getProperty("cssfilesys");
      String cssURLSubDir = props.getProperty("cssURL");
      String jsFileSubDir = props.getProperty("jsfilesys");
      String jsURLSubDir = props.getProperty("jsURL");

      String urlPrefix = "";
      String fullURLPrefix = "";

      // Build the URL prefix below /servlets/cs for the cached content
      
      if (relative.equalsIgnoreCase("true") )
      {
	 // With relative URLs the prefix is "/servlets/cs" followed by the psHome domain, e.g. "/ps"
	 // gives "/servlets/cs/ps".
	 urlPrefix = "/servlets/cs";
	 urlPrefix = urlPrefix + new_domain;
	 fullURLPrefix = urlPrefix; 
      }
      else
      {
	 urlPrefix = baseURLPrefix;				 
	 urlPrefix = urlPrefix + "/servlets/cs" + new_domain;
	 urlPrefix = urlPrefix + new_domain;
	 fullURLPrefix = urlPrefix; 
      }


      // In relative mode the image, CSS and JS URLs use the prefix built above (fullURLPrefix and
      // urlPrefix are equal there); otherwise each URL directory is appended to baseFullPath
      // alone. Physical paths always start at basePhysicalPath.
      if (relative.equalsIgnoreCase("true") )
      {
 	jbroker.setContentDir(basePhysicalDir + imageFileSubDir,
	       fullURLPrefix + imageURLSubDir,
	       basePhysicalDir + cssFileSubDir,
	       urlPrefix + cssURLSubDir,
	       basePhysicalDir + jsFileSubDir,
	       urlPrefix + jsURLSubDir,
	       (relative.equalsIgnoreCase("true") ? true : false));
      }
      else
      {
 	jbroker.setContentDir(basePhysicalDir + imageFileSubDir,
	       baseURLPrefix + imageURLSubDir,
	       basePhysicalDir + cssFileSubDir,
	       baseURLPrefix + cssURLSubDir,
	       basePhysicalDir + jsFileSubDir,
	       baseURLPrefix + jsURLSubDir,
	       (relative.equalsIgnoreCase("true") ? true : false));
      }


      String maxStateSaved = props.getProperty("maxSavedState");
      jbroker.setMaxStateSaved(maxStateSaved);

      String timeoutStr = props.getProperty("sessionTimeout");
      String warningStr = props.getProperty("warningTimeout");
      String saveConfirmDisplayTimeStr = props.getProperty("saveConfirmDisplayTime");
      // sessionTimeout, warningTimeout and saveConfirmDisplayTime must be numeric strings, or
      // Integer.valueOf throws and service redirects to the error command.
      jbroker.setSessionTimeout(Integer.valueOf(timeoutStr), Integer.valueOf(warningStr),Integer.valueOf(saveConfirmDisplayTimeStr));

      String expirePage = props.getProperty("expirePage_ContentName");
      String startPage = props.getProperty("startPageScript");
      String breadCrumbScript = props.getProperty("breadCrumbScript");

      String timeoutWarningScript = props.getProperty("timeoutWarningScript");
      // The first two names come from setConfiguration, which stores "" when the config lacks
      // them.
      jbroker.setContentNames(expirePage, startPage,
	breadCrumbScript, timeoutWarningScript);

      String tmpstr = props.getProperty("hostInPSPortal");
      if (tmpstr.equalsIgnoreCase("true")) { 
	jbroker.setHostInPSPortal(true);
      } else {
	jbroker.setHostInPSPortal(false);
      }


      // Create a new request...
      //
      icreqinfo = jbroker.SetRequestInfo(isUpload ? (CPSHttpRequest) httpreqfilter : httpreq 
		, httpresp
		, urlq
		, props.getProperty("browserType")
		, props.getProperty("browserVersion")
		, props.getProperty("browserPlatform")
		, Integer.valueOf(props.getProperty("options"))
		, PSAuthenticator.getAuthTokenDomain(props)
		, PTAuth.runningInPortal(request)
                );

      // A resubmitted page is answered from the saved state
      byte[] htmlBin = CheckResubmit(request, props, icreqinfo, jbroker);

      // A non-null saved page means the browser resent the state number recorded as
      // savedPageStateNum; that page is sent again instead of calling processRequest.
      if (htmlBin != null) { 

        // insert the generated script if available
        if( m_script.isReady() ) {
		 // The bytes are decoded and re-encoded as UTF-8 around the script insertion so multibyte
		 // text keeps its encoding.
		 String lphead  = m_script.getScriptStr(ScriptGenerator.SS_1);
		 String lpfoot = m_script.getScriptStr(ScriptGenerator.SS_2);
		String tempStr = new String(htmlBin, "UTF-8");
		String newpage = m_script.insertScriptIntoPage(tempStr, lphead, lpfoot);
		htmlBin = newpage.getBytes("UTF-8");
        } // if IsScriptReady


	// Convert the UTF-8 buffer unless the request charset is UTF-8

	if (!PSConverter.IsValidUTF8(request.getCharset())) {

	    try {

		  // On a conversion error the stack trace is printed and the UTF-8 bytes are kept.
		  htmlBin = request.getConverter().fromUTF8Bytes(htmlBin);
	    } catch (Exception e) {
		 e.printStackTrace();
	    }
	
	}


	String mimeType = props.getProperty("defaultContentType");
	if (mimeType == null) { 
	   mimeType = "text/html";
	}

	// e.g. "text/html" with request charset "ISO-8859-1" gives "text/html; charset=ISO-8859-1".
	mimeType += "; charset=" +  request.getCharset();
	response.setContentType(mimeType);

	String encBin = (String) props.get("compressResponse");

	// In both branches Content-Length is taken from the final byte array, so when zipping it is
	// the compressed length.
	if (encBin != null && encBin.equals("true")) {
	  // Handle response compression
	  htmlBin = psHttpUtil.GetHtmlRespBinZip(htmlBin, request, response);
	  response.setContentLength(htmlBin.length);
	  piaResult.setHTMLResponseBin( htmlBin);
	} else {
	  response.setContentLength(htmlBin.length);
	  piaResult.setHTMLResponseBin(htmlBin);
	}

      } else {

      JBResult jbresult = new JBResult();
      // processRequest fills jbresult and returns the service whose redirect URL, content type and
      // body decide the result; the perf flag makes C1 and C2 times available.
      ICService svc = jbroker.processRequest(icreqinfo, jbresult,request.isPerfTestPage());


 	  if (request.isPerfTestPage()) 
	  {
        request.set_StrC1Timer(svc.getPtp_C1TimerStr());
        request.set_StrC2Timer(svc.getPtp_C2TimerStr());
	  }

      String noCaching = props.getProperty("noCache");

      // The state number of the page just built is saved so a later request carrying the same
      // ICStateNum is answered by CheckResubmit.
      props.setProperty("savedPageStateNum", String.valueOf(svc.getSavedPageStateNum()));

      // Expiration headers are set when the service set no caching header itself or when noCache
      // is true.
      if (svc.isCachingHeaderSet() == false || (noCaching != null && noCaching.equalsIgnoreCase("true"))) {
	PTAuth.setExpiration(props, response);
      }

      // Check if a redirection of the page is required.
      if ( svc.getRedirectURL().length() > 0) { 
	// A non-empty redirect URL takes the place of any body; doOutput sends it as a redirect.
	piaResult.setRedirectURL(svc.getRedirectURL());
      } else {

      String mime = svc.getContentType();
      String defMime =  props.getProperty("defaultContentType");
      // The content type falls back from the service's type to defaultContentType and then to
      // text/html.
      if (mime == null) { 
	mime = defMime;
      }

      if (mime == null) { 
	mime = "text/html";
      }



      //
      // Set up content-type for file download or emitter response...
      //

      if (svc.isbinEncoded() == true) {

	// Binary bodies may also get the generated head and foot scripts before any charset work.
	htmlBin = svc.getHTMLResponseBin();

        // insert the generated script if available
        if( m_script.isReady() ) {
		 String lphead  = m_script.getScriptStr(ScriptGenerator.SS_1);
		 String lpfoot = m_script.getScriptStr(ScriptGenerator.SS_2);
		String tempStr = new String(htmlBin);
		String newpage = m_script.insertScriptIntoPage(tempStr, lphead, lpfoot);
		htmlBin = newpage.getBytes();
        } // if IsScriptReady

	// Conversion to the request charset happens only for a non-UTF-8 request charset and a type
	// starting with defaultContentType; otherwise, or when conversion fails, the charset reported
	// by the service is declared.
	if (!PSConverter.IsValidUTF8(request.getCharset()) && defMime != null && mime.toLowerCase().startsWith(defMime) ) {

	  try {

		htmlBin = request.getConverter().fromUTF8Bytes(htmlBin);
		mime += "; charset=" +  request.getCharset();
	  } catch (Exception e) {
		e.printStackTrace();
		mime += "; charset=" + svc.getCharSet();
	  }
	} else {
	    mime += "; charset=" + svc.getCharSet();
	}

	if (request.isPerfTestPage()) 
	{
	
	// The pattern yields exactly 23 characters, so each stamp can overwrite a value of the same
	// length in place.
	String tsFormat = "yyyy-MM-dd-HH.mm.ss.SSS";

    int tsLen = tsFormat.length();
	SimpleDateFormat sdf = new SimpleDateFormat(tsFormat);

    //B1
    String perfRespTS = new String (sdf.format(request.get_B1Timer())); 
    // Each stamp is written after the VALUE=" that follows the field's ID marker; B2 is taken
    // last, after the other three are written.
    subsituteTimestamp(htmlBin, tsLen, "ID='DERIVED_PTP_PTP_TIME_B1'", perfRespTS);

    //C1 
    subsituteTimestamp(htmlBin, tsLen, "ID='DERIVED_PTP_PTP_TIME_C1'", request.get_StrC1Timer());

    //C2 
    subsituteTimestamp(htmlBin, tsLen, "ID='DERIVED_PTP_PTP_TIME_C2'", request.get_StrC2Timer());

    //B2 
    request.set_B2Timer((new Date()));
    perfRespTS = new String (sdf.format(request.get_B2Timer())); 
    subsituteTimestamp(htmlBin, tsLen, "ID='DERIVED_PTP_PTP_TIME_B2'", perfRespTS);
	}

	response.setContentType(mime);

	//
	// Handle response compression
	//
	String encBin = (String) props.get("compressResponse");
	String queryBin = (String) props.get("compressQuery");

	// The body stays uncompressed when compressResponse is not "true", and also for ICType=Query
	// requests from IE when compressQuery is "false"; every other case is zipped.
	if (encBin == null || !encBin.equals("true") || (encBin.equals("true") && qs != null && qs.startsWith("ICType=Query") && ((String)props.get("compressQuery")).equals("false") && props.getProperty("browserType").equalsIgnoreCase("IE"))) {
	  response.getOutputStream();
	  response.setContentLength(htmlBin.length);
	  piaResult.setHTMLResponseBin(htmlBin);
	} else {
	  htmlBin = psHttpUtil.GetHtmlRespBinZip(htmlBin, request, response);
	  response.setContentLength(htmlBin.length);
	  piaResult.setHTMLResponseBin(htmlBin);
	}

      } else {
	// we do not have a binary encoded response
	response.setContentType(mime + "; charset=" + svc.getCharSet());

	// Text bodies declare the service charset and stay a String, which doOutput writes through the
	// response writer.
	htmlresponse = svc.getHTMLResponse();

        // insert the generated script if available
        if( m_script.isReady() ) {
		 String lphead  = m_script.getScriptStr(ScriptGenerator.SS_1);
		 String lpfoot = m_script.getScriptStr(ScriptGenerator.SS_2);
		htmlresponse = m_script.insertScriptIntoPage(htmlresponse, lphead, lpfoot);
        } // if IsScriptReady


	piaResult.setHTMLResponse( htmlresponse);
      }

      }
	 
      }

    // 
    // Save the current elementNum
    //
    if (request.getParameter("ICElementNum") != null) {
      // The saved element number is the request's ICElementNum when present, otherwise the one
      // passed in or "0".
      elementNum = request.getParameter("ICElementNum");
    }

    // set last used element #
    props.put("ICElementNum", elementNum);

    String qs_saved = request.getQueryString();
    // Query strings containing cmd=login are not saved, so QueryString keeps the last non-login
    // request.
    if (qs_saved != null && qs_saved.indexOf("cmd=login") == -1) {
      props.put("QueryString", qs_saved);
    }

   
    // After a USERMAINT_SELF request, pwdExpired is taken from the JBEntry, so the password check
    // above uses its latest state.
    if (request.getParameter("PanelGroupName") != null && request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
    {
        if (jbroker.isPwdExpired())
            props.put("pwdExpired", "true");
        else
            props.put("pwdExpired", "false");
    }

    // Store the new operator and renew the cookie when the operator changed
    String userid = props.getProperty("USERID");
    String disablesignon = props.getProperty("disableSingleSignon");

    // When the operator id differs from USERID, the new id and password are stored and, unless
    // disableSingleSignon is true, the auth token cookie is renewed; a missing USERID or
    // disableSingleSignon ends this step through the caught NullPointerException.
    try  {
    if (!userid.equals(jbroker.getSession().getOprId())) {
      props.put("USERID", jbroker.getSession().getOprId());
      props.put("PWD", jbroker.getSession().getOprPswd());
      if (!disablesignon.equalsIgnoreCase("true"))
	  PTAuth.SetCookie(response, jbroker.getAuthToken());
    }
    } catch (NullPointerException e) {
    } 
    return piaResult;
  }


   /**
    * Process a file upload and attach to the HTMLClient
    *
    *   The file is sent to T2PSFT/ICS by a synchronous call
    */

   private void onAttach(PSAuthenticator PTAuth, PSHttpServletRequest request, HttpServletResponse response, String qs, String elementNum) throws Exception, ServletException,  IOException
   {
      // Retrieve the HttpSession Object
      
      HttpSession session = request.getSession(false);
      // Needs an existing JBEntry and a login, then parses the multipart body with FileAttach,
      // uploads the saved file through the JBEntry, and finally runs onAction with a return code:
      // "0" on success, "2" on cancel, or the first error text.
      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      Properties props = (Properties) session.getValue(sessionPropName);

      JBEntry jbroker = (JBEntry) props.get("JBridge");
      // If user didn't start his session through login...
      if (jbroker == null) {
       psHttpUtil.readFile(props, request, response, props.getProperty("expire_page") );
       return;
      }

      boolean fulllink = false;
      if (props.getProperty("enableDirectLink") != null &&
	  props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
	fulllink = true;
      }

      synchronized(session.getId().intern()) {
      if (session.isNew() || !loggedIn(request)) {
	   props.put("lan", "");
	   props.put("lanDir", "");
	if (!(onLogin(PTAuth, request, response, qs, elementNum,fulllink, false))) 
	  return;
      }
      }


      // Refresh the authentication expiration cookie
      PTAuth.SetAuthExpireCookie(request, response, false);


      FileAttach fat = new FileAttach(request, session, props);


      // Oversized bodies get status 413 with the error text keyed "123"; nothing is uploaded.
      if (fat.bTooBig) {
        response.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, 
                           PSHttpUtil.getError(props, session,"123"));
        return;
      }

      String action = fat.getParameter("ICAction");
      String command = fat.getParameter("cmd");

      Enumeration attachfilenames = fat.getFileNames();
      File f = fat.getFileAttachment();
      String attachdir = fat.getSaveDirectory();

      boolean nameNull = false;
      // nameNull becomes true when any uploaded field has no saved file name.
      while (attachfilenames.hasMoreElements()) {
	String allnames = (String)attachfilenames.nextElement();
	String name = fat.getFilesystemName(allnames);
        if (name == null)
          nameNull = true;
      }

      String filename = fat.getFileorigName("#ICOrigFileName");
      String microhackery = fat.getFilesystemName("#ICOrigFileName");
      // A cancel, a cmd other than attach, or a missing file deletes the saved file and its
      // directory and reports return code "2" through onAction.
      if ((action.compareTo("#ICCancel") == 0) || (command.compareTo("attach") != 0) ||
           nameNull) {
        if (filename != null) {
          File fn = new File(attachdir, filename);
          if (fn.exists())
            fn.delete();
        }
        File fdir = new File(attachdir);
        fdir.delete();
        PIAResult piaRes = onAction(PTAuth, request, response, qs, elementNum,true, "2", "", fat);
        doOutput(piaRes, PTAuth, request, response);
	return;
      }


      filename = fat.getFileorigName("#ICOrigFileName");
      int filesize = fat.getFilesize();


      // Now send file to T2PeopleSoft/ICS
      // Create the HTTP request
      CPSHttpRequestFilter httpreq = new CPSHttpRequestFilter(request, fat,m_bJRUN, customHeaders);
      if (props != null) {
	httpreq.setWebServerName(props.getProperty("psWebServerName"));
	httpreq.setServerPort(props.getProperty("defaultPort"));
      }
      CPSHttpResponse httpresp = new CPSHttpResponse(response);

      String urlq = request.getRequestURI();
      ICRequestInfo reqinfo = jbroker.SetRequestInfo( httpreq
		, httpresp
		, urlq
		, props.getProperty("browserType")
		, props.getProperty("browserVersion")
		, props.getProperty("browserPlatform")
		, Integer.valueOf(props.getProperty("options"))
		, PSAuthenticator.getAuthTokenDomain(props)
		, PTAuth.runningInPortal(request)
		);

      // fileUpload receives the saved file, its size, original and saved names and the save
      // directory.
      JBResult jbresult = jbroker.fileUpload(f, filesize, filename, microhackery, attachdir);

      if (jbresult.getSucceeded()) {
        String xDir = new String(jbroker.getAttachDir());
        // On success the JBEntry's attachment directory is passed on with code "0"; on failure the
        // first error item's text is the code, so the result must hold at least one error item.
        PIAResult piaRes = onAction(PTAuth, request, response, qs, elementNum,true, "0", xDir, fat);
        doOutput(piaRes, PTAuth, request, response);
      }
      else {
        ErrorItem ei[] = jbresult.getErrorItems();
        PIAResult piaRes = onAction(PTAuth, request, response, qs, elementNum,true, ei[0].getText(), "", fat);
        doOutput(piaRes, PTAuth, request, response);
      }
      return;
   }

   /////////////////////////
   // onViewAttach - retrieves the file from the application server and
   // redirects the user to it
   //
   private void onViewAttach(PSAuthenticator PTAuth,PSHttpServletRequest request, HttpServletResponse response, String qs, String elementNum) throws Exception, ServletException,  IOException
   {
      // Retrieve the HttpSession Object
      
      HttpSession session = request.getSession(false);
      // Needs an existing JBEntry and a login, asks the JBEntry for the file named by sdirname and
      // userfile, then answers with a page that refreshes to the file's URL below baseFullPath.
      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      Properties props = (Properties) session.getValue(sessionPropName);
      JBEntry jbroker = (JBEntry) props.get("JBridge");
      // If user didn't start his session through login...
      if (jbroker == null) {
       psHttpUtil.readFile(props, request, response, props.getProperty("expire_page") ); 
       return;
      }

      boolean fulllink = false;
      if (props.getProperty("enableDirectLink") != null &&
	  props.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
	fulllink = true;
      }

      synchronized(session.getId().intern()) {
      if (session.isNew() || !loggedIn(request)) {
	   props.put("lan", "");
	   props.put("lanDir", "");
	if (!(onLogin(PTAuth, request, response, qs, elementNum, fulllink, false))) 
	  return;
      }
      }

      // Refresh the authentication expiration cookie
      PTAuth.SetAuthExpireCookie(request, response, false);



   //
   // Retrieve the dir name and the specific file name.
   // Without a dir name an error page is returned.
   //

   String dirname = request.getParameter("sdirname");
   // Without sdirname an HTML error page with the text keyed "117" is written and nothing else is
   // done.
   if (dirname == null) {
        
      String err = new String(PSHttpUtil.getError(props, session, "117"));

      response.setContentType("text/html");
      PrintWriter hout =  response.getWriter();
      hout.println("<HTML>");
      hout.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      hout.println("<BODY>");
      hout.println("<H1>");
      hout.println( err ) ;
      hout.println("</H1><BR>");
      hout.println("</BODY></HTML>");
      return;
   }
      
   String fname = request.getParameter("userfile");

   // Create the HTTP request
   CPSHttpRequest httpreq = new CPSHttpRequest(request,m_bJRUN, customHeaders);
   if (props != null) {
     httpreq.setWebServerName(props.getProperty("psWebServerName"));
     httpreq.setServerPort(props.getProperty("defaultPort"));
   }
   CPSHttpResponse httpresp = new CPSHttpResponse(response);

   urlLoc = request.getRequestURI();
   ICRequestInfo reqinfo = jbroker.SetRequestInfo( httpreq
              , httpresp
              , urlLoc
              , props.getProperty("browserType")
              , props.getProperty("browserVersion")
              , props.getProperty("browserPlatform")
              , Integer.valueOf(props.getProperty("options"))
		, PSAuthenticator.getAuthTokenDomain(props)
		, PTAuth.runningInPortal(request)
              );

   // psHome is filled from the path info once and then kept in the servlet field for later
   // requests.
   if (psHome == null && request.getPathInfo() != null ) {
     psHome = PSHttpUtil.getCurrpsHome(request);
   }
   String physicalDir =  request.getPathTranslated();

   JBResult jbresult;

   // On a failed fileView each error text is printed as one line and nothing else is sent; a null
   // result is treated like success.
   jbresult = jbroker.fileView(reqinfo, dirname, fname, physicalDir);
   if ((jbresult != null) && !jbresult.getSucceeded()) {
    // there is error message info in JBResult
    ErrorItem ei[] = jbresult.getErrorItems();
    int numii = ei.length;
    response.setContentType("text/html");
    for (int ii = 0; ii < numii; ii++) {
      response.getOutputStream().println(ei[ii].getText());
    }
    return;
   }

   // The file is looked up under the translated path plus the JBEntry's attachment directory; a
   // missing file throws IOException with the text keyed "116", which service turns into an error
   // redirect.
   physicalDir += jbroker.getAttachDir();
   fname = jbroker.getAttachFile();

   File f = new File(physicalDir, fname);
   if (!f.exists()) {
      String err = new String(PSHttpUtil.getError(props, session, "116"));

      throw new IOException( err );
   }

   ////////////////////////////////////////////////////////////////////
   // Build the URL of the file below the base path
   //
   String newURL = props.getProperty("baseFullPath");
   // URL is baseFullPath + attachment directory + "/" + file name, with backslashes turned into
   // slashes.
   newURL += jbroker.getAttachDir() + "/" + fname;
   newURL.trim();

   newURL = newURL.replace('\\', '/');

   int start;
   //Replace " " as "%20"
   if ((start=newURL.indexOf(' ')) != -1) {
    String strTmp = new String();
    int end = 0;
    while (start != -1) {
      strTmp += newURL.substring(end, start);
      strTmp += "%20";
      end = start+1;
      if (end < newURL.length()) {
        start = newURL.indexOf(' ', end);
      } else {
        start = -1;
      }
    }
    strTmp += newURL.substring(end, newURL.length());
    newURL = strTmp;
   }
    
   // The message keyed "140" from the session's text properties is shown while the page refreshes;
   // it is "" when the properties or the key are missing.
   textProp = psHttpUtil.loadTextProp(props, session);
   String errMsg = new String("140");
   String message;
   if (textProp != null) {
   	if (textProp.getProperty(errMsg)!=null)
   		message =  new  String (textProp.getProperty(errMsg)) ;
	else
		message = new String ("");
   }else{
	message = new String ("");
   }

   response.setContentType("text/html");
   PrintWriter out = response.getWriter();
   // A zero-second meta refresh sends the browser straight to the file URL.
   out.println("<HTML>");
   out.println("<META HTTP-EQUIV='REFRESH' ");
   out.println("CONTENT='0;url=");
   out.println(newURL);
   out.println("'"); 
   out.println(">");
   out.println("<HEAD></HEAD>");
   out.println("<BODY>");
   out.println("<H1>");
   out.println( message) ;
   out.println("</H1>");
   out.println("<BR></BODY></HTML>");

   FileRemover fr = new FileRemover(physicalDir, fname);

   return;
   }
                              

    /**
     * Returns true after writing the resubmit error page when ICStateNum matches
     * savedPageStateNum, the status block is not "empty" and no stored blob has that state; each
     * early false resets savedPageStateNum to "-1".
     */
    private boolean IsResubmitErrorPage(PSHttpServletRequest request,
    HttpServletResponse response, ICRequestInfo icreqinfo, JBEntry jbroker) throws Exception,  ServletException,  IOException
   {
     // Retrieve the HttpSession Object
     
     HttpSession session = request.getSession(false);
     String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
     Properties props = (Properties) session.getValue(sessionPropName);

     String  savedResponseStateNum = props.getProperty("savedPageStateNum");
     String elementnum = request.getParameter("ICElementNum");
     String qs = request.getQueryString();
     String reqStateNum = request.getParameter("ICStateNum");

     // No state number in the request
     if (reqStateNum == null) {
       

       props.setProperty("savedPageStateNum", "-1");

       return false;
     }
     

     JBStatusBlock jbstatus = jbroker.getRequestedStatusBlock(icreqinfo);
     if (jbstatus.getTarget().equalsIgnoreCase("empty")) {


       props.setProperty("savedPageStateNum", "-1");

       return false;
     }

     // This is a stale resubmit, let current app request through
     JBStateBlob jbstateblob = jbstatus.getStateBlob(Integer.valueOf(reqStateNum));
     if (jbstateblob != null) {

       props.setProperty("savedPageStateNum", "-1");

       return false;

     }

     jbstateblob = jbstatus.getCurrStateBlob();

     // Return "You Cannot Resubmit Form" message if the state of the current request
     // matches the cached status block
     //
     if (savedResponseStateNum != null && savedResponseStateNum.equalsIgnoreCase(reqStateNum)) {
       // e.g. qs "a=1", element 3 and current state 7 give resumeLink
       // "a=1&ICElementNum=3&ICStateNum=7".
       String qsResume = ((String) qs) +

		"&ICElementNum=" + elementnum +
		"&ICStateNum=" + jbstateblob.getstateNum();
       props.setProperty("resumeLink", qsResume);
	psHttpUtil.readFile(props, request, response, props.getProperty("resubmiterror_page") );
       return true;
     }

     return false;
   }

  private byte[] CheckResubmit(PSHttpServletRequest request,
    Properties props, ICRequestInfo icreqinfo, JBEntry jbroker) {


     // Returns the page bytes to resend for a resubmitted state, or null so onAction calls
     // processRequest.
     String reqStateNum = request.getParameter("ICStateNum");

     // No state number in the request
     if (reqStateNum == null) {


       // Without a state number the saved one is dropped, so a later request cannot match a stale
       // value.
       props.remove("savedPageStateNum");

       return null;
     }

     String  savedResponseStateNum = props.getProperty("savedPageStateNum");

     // Return last page if the state of the current request
     // matches the cached status block
     //
     if (savedResponseStateNum == null || !reqStateNum.equalsIgnoreCase(savedResponseStateNum)) {
         // Nothing saved or a different state number means a fresh request.
         return null;
     }

     JBStatusBlock jbstatusblock = jbroker.getRequestedStatusBlock(icreqinfo);
     JBStateBlob jbstateblob = jbstatusblock.getCurrStateBlob();
     // The current blob's page is returned only when its state differs from the requested one,
     // e.g. requested and saved 4 with current blob 5 returns blob 5's page; if the current state
     // is still 4, null lets processRequest run.
     if (jbstateblob != null && jbstateblob.getstateNum() != Integer.valueOf(reqStateNum).intValue()) {
          return jbstateblob.getHTMLResponseBin(); 
     }
     return null;
   }

  /**
   * Escapes markup characters for output into an HTML page.
   */
  private static String escapeHtml(String s) {
      // null becomes "", and e.g. "<a&b>" becomes "&lt;a&amp;b&gt;".
      if (s == null)
	return "";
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

  /**
   * Checks to see if client appears to be logged in.
   *
   */  
  private boolean loggedIn(PSHttpServletRequest request) {
      // Logged in means the session's properties hold any iclientloggedin value, which onLogin
      // sets after authentication; no session gives false.
      boolean status = false;

      HttpSession session = request.getSession(false);

      if (session == null)
	return status;

      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      Properties props = (Properties) session.getValue(sessionPropName);

      if ((session != null) && (props.getProperty("iclientloggedin") != null)) {
	status = true;
      }
      return status;
  }


  /**
   * If servlet variables are lost either through timeout or through
   * forced failover to different webserver (for JRun)
   * then reinitialize the variables
   */
  private void reloadConfig(PSHttpServletRequest request, HttpServletResponse response, PSAuthenticator PTAuth)
   throws ServletException,  IOException {

      // Recreates the session and its Properties when needed and repeats the same two-step
      // configuration service does, so a handler that lost its session can continue.
      HttpSession session = request.getSession(true);
      Properties props = null;

      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      props = (Properties) session.getValue(sessionPropName);
      if (props == null) {
	props = new Properties();
	session.putValue(sessionPropName, props);
      }

      if (!(PTAuth.isConfigured(props, request))) {
	   if (!(PTAuth.setConfiguration(request, response)))
   		return;
	   setConfiguration(request, response);
      }


  }



  
  /**
   * Overwrites in place the bytes after the first VALUE=" found after the marker; the stamp must
   * have exactly xInsertSz characters, so the page length and the Content-Length set from it stay
   * valid.
   */
  private void subsituteTimestamp(byte[] xRespB, int xInsertSz, String tsIndxStr, String perfRespTS) {

      // skip a missing timestamp or one of unexpected length
      if (perfRespTS == null || xInsertSz != perfRespTS.length()) {
		return;
		}

    	try {

    		byte[] valuElementB = tsIndxStr.getBytes("UTF-8"); 

    		String valuTagstr = new String("VALUE=\"");
    		byte[] valuTagB = valuTagstr.getBytes("UTF-8"); 

    		int tsIndex = byteIndexOf(xRespB, valuElementB, 0);

    		// Only when the marker is found is VALUE=" searched for, starting at the marker.
    		if (tsIndex > 0) { 

        		int tsValuIndex = byteIndexOf(xRespB, valuTagB, tsIndex);
				if (tsValuIndex > 0) { 

     		       String cStr = "\"";
    			   byte[] cByte = cStr.getBytes("UTF-8"); 

		   		   // A value that is empty (a closing quote right after VALUE=") is left alone;
		   		   // otherwise the stamp bytes replace the existing ones.
		   		   if ( (xRespB[tsValuIndex + valuTagB.length]) != cByte[0]) {

	    	   	       // overwrite the value after VALUE=" with the performance timestamp
		    		   byte[] perfRespTSB = perfRespTS.getBytes("UTF-8"); 

    		    	   for (int i = 0; i < perfRespTSB.length; i++) {

		    		   	    xRespB[ tsValuIndex +i + valuTagB.length ] = perfRespTSB[i];
		  				}

					}
				}
       		}

		} catch (UnsupportedEncodingException uee) {

			// UTF-8 is a charset every Java platform must support, so this branch is not expected
			// to run.
			System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
		}
	}
  /**
   * Returns the first index at or after startIndx where xSbStr begins, or -1; e.g. VALUE=" in x
   * VALUE=" returns 2.
   */
  private int byteIndexOf(byte[] xSrcStr, byte[] xSbStr, int startIndx) {

		for ( int curIndx = startIndx; curIndx < xSrcStr.length; curIndx++) {

			if ( xSrcStr[curIndx] == xSbStr[0]) {
				if (matchRest(curIndx, xSrcStr, xSbStr)) {
					return curIndx;
				}
			}

		}

		return -1;
		
	}
  /**
   * Compares from the second byte, since byteIndexOf has already matched the first.
   */
  private boolean matchRest(int startIndx, byte[] xSrcStr, byte[] xSbStr) {

			for (int i=1; i < xSbStr.length; i++) {

				if (xSrcStr[startIndx+i] != xSbStr[i]) {
					return false;
				}
			}

			return true;
		
	}

  /**
   *	Performs the actual binary output of the response
   */
  private void doOutput(PIAResult xPIAResult, PSAuthenticator PTAuth  ,PSHttpServletRequest request, HttpServletResponse response) throws Exception, ServletException,  IOException {
    
	// Null means the response was already written by a handler.
	if (xPIAResult == null) { 
	   return;
	}

	// A redirect result is sent before any session lookup.
	if (xPIAResult.getRedirectURL() != null) {
	   response.sendRedirect(xPIAResult.getRedirectURL());
	   return;
	}
      HttpSession session = request.getSession(false);
      String sessionPropName = PSHttpUtil.getSessionPropName(request,SESSIONPROPS);
      Properties props = (Properties) session.getValue(sessionPropName);

      // Without a JBEntry nothing is written.
      JBEntry jbroker = (JBEntry) props.get("JBridge");
      // If user didn't start his session through login...
      if (jbroker == null) {
	return;
      }

	 byte[] respBin =  xPIAResult.getHTMLResponseBin();

	 // Byte bodies go through the JBEntry to the output stream and text bodies through the writer;
	 // this if/else keeps the two from being used for the same response.
	 if (respBin != null) {
	    jbroker.writeHtmlRespBin( response.getOutputStream(), xPIAResult.getHTMLResponseBin());
	 } else {
	    response.getWriter().print(xPIAResult.getHTMLResponse());
	 }

    // Disconnect when requested
    if ( (request.getParameter("disconnect") !=null) && (((String)request.getParameter("disconnect")).equalsIgnoreCase("y"))) {
       // disconnect=y (any case) marks the session disconnected and calls CleanUp under the
       // session lock, after the page has been written.
       synchronized(session.getId().intern()) {

       props.put("disconnect", "true");

       PTAuth.CleanUp(request, response, "");
       }
    }

      return;
  }
     
}

/*
 * Serves every HTTP request of the web client. service finds or creates a Properties bag in the
 * HTTP session, sets up a PSAuthenticator and the wrapped request, and then routes on the "cmd"
 * parameter to the login, start, profile, config, attachment or action handlers. A multipart body
 * always goes to the upload path. Nearly every handler reads the same session bag again and takes
 * the JBEntry kept there under "JBridge". onActionGen sets up that JBEntry from the bag's settings
 * and returns a PIAResult; onAction writes it to the browser, while onActionDirect returns it to
 * its caller with a Location header set. Values such as browser type, login flags, saved query
 * strings and state numbers pass between requests only through the session bag, so several steps
 * lock on the HTTP session.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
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
 * One servlet instance serves concurrent requests, so any instance field that service writes is
 * shared by every user; per-user state is kept in the session bag instead.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants
{
  /*   VALID COMMAND CONSTANTS    */
  public static final String LOGIN = "login";
  /**
   * Values of the cmd request parameter; service compares them with equalsIgnoreCase, so "Logout"
   * and "LOGOUT" reach the same handler.
   */
  public static final String LOGOUT = "logout";
  public static final String START = "start";
  public static final String EXPIRE = "expire";
  public static final String CHANGEPWD = "changepwd";
  public static final String ATTACH = "attach";
  public static final String VIEWCONFIG ="viewconfig";
  public static final String VIEWSPROP ="viewsprop";
  public static final String VIEWATTACH = "viewattach";
  /**
   * Sent to the authenticator's exception handler; the portal branch of the JoltException handler
   * redirects the browser back here with cmd=error.
   */
  public static final String ERROR = "error";
  public static final String USERPROFILE = "userprofile";
  /*END COMMAND CONSTANTS*/

  /*Reload Configuration Uri */
  public static final String RELOADCONFIG ="reloadconfig";
  public static final String APACHE ="apache";
  public static final String JRUN ="jrun";

  /**
   * Set by the first init call, after PIAContext has the config; any later call returns at once
   * without touching shared state.
   */
  private boolean init = false;
  private String appServer = null; // Application Server Name

  // Application level errors go to this page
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

  private String servletLoc="";
  /**
   * Passed to every CPSHttpRequest and CPSHttpRequestFilter built here; nothing in this class
   * assigns it, so they receive null.
   */
  private String[] customHeaders = null;
  private String cmd = ""; 

  Properties textProp = new Properties();
  /**
   * One helper shared by all requests; it renders template pages (readFile), looks up content ids
   * and content types, and decides on browser compression.
   */
  private PSHttpUtil psHttpUtil = new PSHttpUtil();

  private String port = "";
  /**
   * True when the container's server info starts with "jrun", compared in lower case; it is handed
   * to each request wrapper.
   */
  private boolean m_bJRUN = false;

  /**
   * The container's server info, captured in init and passed to auth.authenticate during login.
   */
  private String serverinfo = "";   // server info of the servlet container
  /**
   * The configDir init parameter; when it is present, init loads the authenticator configuration,
   * and cmd=viewconfig reads from it.
   */
  private String configDir;
  /**
   * Kept so that cmd=reloadconfig can give the servlet config to the authenticator.
   */
  private ServletConfig config;

  ServletContext context = null;

  /**
   * Base name that PSHttpUtil.getSessionPropName turns into this servlet's session key; the
   * SESSIONPROPPORTALNAME bag is the fallback a portal may have left in the session.
   */
  public static final String SESSIONPROPS = "icSessionProp"  ;
  public static final String SESSIONPROPPORTALNAME = "portalSessionProps"  ;
  
  /**
   * When isReady() is true, onAction wraps each page it writes with the two scripts this generator
   * supplies.
   */
  private ScriptGenerator m_script = new ScriptGenerator();
  
  // Initialize global variables
  public void init(ServletConfig config) throws ServletException
  {
    // The flag turns a repeated init call into a no-op.
    if (init){
      return;
    }
    // PIA component init
    // Get a PIAContext Instance and set in it the servlet config
    PIAContext pCntx = PIAContext.getPIAContext();
    // PIAContext is a process-wide instance; it receives the config before any other step runs.
    pCntx.init0(config);

    init = true;

    super.init(config);

    context = config.getServletContext();

    if(config != null)
    {
      // Sets m_bJRUN, which is later passed to every request wrapper.
      m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
      serverinfo = context.getServerInfo();
    }

    configDir = config.getInitParameter("configDir");
    if (configDir != null)
        PSAuthenticator.initConfiguration(config);
    this.config = config;

    // Jolt pooling falls back to "false" when the init parameter is absent.
    String joltpooling = config.getInitParameter("joltPooling");

    if (joltpooling != null)
       LoginInfo.setJoltPooling(joltpooling);
    else
       LoginInfo.setJoltPooling("false");

    // maxPoolSize goes through Integer.valueOf, so a non-numeric value throws
    // NumberFormatException out of init and the servlet fails to start.
    String joltmaxpool = config.getInitParameter("maxPoolSize");
    if(joltmaxpool != null) 
       LoginInfo.setMaxPoolSize(Integer.valueOf(joltmaxpool));
  }

  /* *****************************Service Method********************************/
  public void service(HttpServletRequest request, HttpServletResponse response) 
         throws ServletException, IOException 
  {
    // Every handler gets this wrapper, not the raw request; getSession(true) makes sure a session
    // exists for the rest of service and for the getSession(false) calls in the handlers.
    PSHttpServletRequest psRequest = new PSHttpServletRequest(request);
    HttpSession session = psRequest.getSession(true);
 
    String sessionPropName = null;
    Properties sbProp = null;

    //  load session properties; if there are none, fall back to the
    //  portal session properties
    sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    // Turns true only when the stored browser type matches the one tested below and singleThreadNS
    // is "true"; the action request then sleeps while it still holds the session lock.
    boolean threadDelay = false;
    // The servlet's own bag is tried first. If it is missing, the portal's bag is adopted, marked
    // as running in a portal and logged in, and sessionPropName switches to the portal key, so the
    // authenticator and later writes use that bag.
    sbProp = (Properties)session.getValue(sessionPropName);
    if (sbProp == null) {
       //load portal props
       String portalPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPPORTALNAME);
       sbProp = (Properties)session.getValue(portalPropName);//portal session properties
       if (sbProp != null) {
         sbProp.put("RunningInPortal", new Boolean(true));
         sbProp.put("iclientloggedin", "true");
         sessionPropName = portalPropName;
       }
    }

    // Neither bag exists, so a new one is made and stored under sessionPropName; the serverInfo
    // value from getFieldValue decides between PSSessionProp and a plain Properties.
    if (sbProp == null) {
      // create the session properties for this session
      String serverName = PSHttpUtil.getFieldValue(sbProp, "serverInfo");
      if(serverName != null && !serverName.toLowerCase().startsWith("apachejserv"))
        sbProp = new PSSessionProp();
      else
        sbProp = new Properties();

      session.putValue(sessionPropName, sbProp);
    }

    // The session id is recorded only on the first request of a session.
    if (session.isNew()) 
      ((Hashtable)sbProp).put("sessionId", session.getId());

    // A new authenticator is built for each request; handlers ask it for getSessionPropName to
    // find the same bag that service chose here.
    PSAuthenticator auth = new PSAuthenticator(true, sessionPropName); 

    auth.setClientDN(psRequest, sbProp); // Client DN for SSL 

    // psHome is kept in the session properties

    if (sbProp.getProperty("psHome") == null) {
      // psHome is set only once per bag; later requests reuse the stored value.
      auth.setPSHome(sbProp, psRequest); // PS Home name
    }

    // Set RPSSettings 
    RPSSettings settings = (RPSSettings)PSHttpUtil.get(sbProp, "RPSSettings");

    // psRequest.init must succeed before anything reads site data. A RuntimeException is taken to
    // mean the psHome is not a known site, and a short message is written with psHome HTML-escaped
    // because it is echoed into the page.
    try {
      psRequest.init(sbProp, settings);
    } catch (RuntimeException e) {
      response.getOutputStream().println("<b>" + escapeHtml(sbProp.getProperty("psHome")) + 
		 " is not a valid site." +  " The site name is case sensitive.");
      return;
    } 

    // The authorization module is set up only once per bag, the first time isConfigured reports
    // false.
    if (!auth.isConfigured(sbProp, psRequest)) 
       // Set Authorization module (RPS or BEA)
       auth.setSessionConfig(psRequest, response);


    // Check whether we were loaded in a portal

    if (psRequest.getParameter("PortalRegistryName") != null)    // Using portal
      sbProp.put("RunningInPortal",new Boolean(true));
    else if (psRequest.getHeader("PortalRegistryName") != null)
      sbProp.put("RunningInPortal",new Boolean(true));

    // Read once here; setDefaultContentType passes it on to the request wrapper.
    String defaultContentType = PSHttpUtil.getFieldValue(sbProp, "defaultContentType");
    // Delay in milliseconds; it is parsed with Integer.valueOf only when threadDelay has been set.
    String singleThread = PSHttpUtil.getFieldValue(sbProp, "threadDelay");

    PSHttpUtil.getServletFullLoc(psRequest, sbProp);

    // When true, action requests from Netscape sleep for threadDelay ms afterwards
    String strNetscapeFrames = PSHttpUtil.getFieldValue(sbProp, "singleThreadNS");

    try {
      // A missing cmd matches none of the commands and falls through to the action branch.
      String cmd = psRequest.getParameter("cmd");
      String sPNum = psRequest.getParameter("ICElementNum");
      String queryString = psRequest.getQueryString(); 

      if (psRequest.getServerPort() != 80)
        port = ":" + Integer.toString(psRequest.getServerPort());

      String contentType = psRequest.getContentType();
      // Any multipart/form-data post counts as a file upload and goes to onAttach whatever cmd it
      // carries; the query string and element number go with it.
      if ((contentType != null) && contentType.toLowerCase().startsWith("multipart/form-data")) {
        // Attachments	
        onAttach(auth, psRequest, response, 
            queryString, sPNum);
        return;
      } 
      // added codes for checking Netscape browser
      if(sbProp.getProperty("browserType") != null){
        // The browser type comes from the session bag, so the frame delay depends on what was
        // stored earlier, not on this request's headers.
        if(sbProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE")){
          if(strNetscapeFrames.equalsIgnoreCase("true"))
            threadDelay = true;
        }
      }    
      // The nested conditions set the content type only for cmd=viewsprop: once cmd equals
      // viewsprop it cannot equal login or viewconfig, so the outer two tests always pass in that
      // case.
      if (defaultContentType != null )
        if (!LOGIN.equalsIgnoreCase(cmd) &&
            !VIEWCONFIG.equalsIgnoreCase(cmd) )
          if (VIEWSPROP.equalsIgnoreCase(cmd)) 	
            response.setContentType(defaultContentType);

      psRequest.setDefaultContentType(defaultContentType);

      //Managing Portal Control
      if(sbProp.get("RunningInPortal") != null && (((Boolean)sbProp.get("RunningInPortal")).booleanValue() == true))
        sbProp.put("framebreak","if (top != self) top.location = location");

      // Commands that render signon, config, error or profile pages get expiration headers before
      // any handler writes output.
      if ( LOGIN.equalsIgnoreCase(cmd) ||
          ERROR.equalsIgnoreCase(cmd) ||
          START.equalsIgnoreCase(cmd) ||
          EXPIRE.equalsIgnoreCase(cmd) ||    
          VIEWCONFIG.equalsIgnoreCase(cmd) ||
          VIEWSPROP.equalsIgnoreCase(cmd) ||
          USERPROFILE.equalsIgnoreCase(cmd) ||
          LOGOUT.equalsIgnoreCase(cmd))  {
        auth.setExpiration(sbProp,response);
      }

      // Direct login: funcCall false and printlogin true are passed on to auth.authenticate.
      if ( LOGIN.equalsIgnoreCase(cmd))
        onLogin(auth,psRequest,response, 
            queryString,sPNum, false, true);
      else if ( LOGOUT.equalsIgnoreCase(cmd))
      {
        // Logout takes the session lock, so it cannot run in the middle of an action on the same
        // session.
        synchronized (session) {
          auth.onLogout(psRequest,response);
        }
      }
      else if ( ERROR.equalsIgnoreCase(cmd))
        auth.handleException(psRequest,response);
      else if (RELOADCONFIG.equalsIgnoreCase(cmd))
        auth.onReloadConfig(psRequest,response,config);	
      else if (VIEWCONFIG.equalsIgnoreCase(cmd))
        auth.onViewConfig(psRequest,response,configDir);
      else if (VIEWSPROP.equalsIgnoreCase(cmd))
        auth.onViewSessionProp(psRequest,response);
      else if (START.equalsIgnoreCase(cmd))
        onStart(auth,psRequest,response, 
            queryString,sPNum);
      else if (USERPROFILE.equalsIgnoreCase(cmd))
        onUserProfile(auth,psRequest,response, 
            queryString,sPNum);
      else if (EXPIRE.equalsIgnoreCase(cmd))
        auth.onExpire(psRequest,response); // Session Expired
      else if (ATTACH.equalsIgnoreCase(cmd))
        onAttach(auth,psRequest,response, 
            queryString,sPNum);
      else if (VIEWATTACH.equalsIgnoreCase(cmd))
        onViewAttach(auth, psRequest, response);
      else
      {

        // Any other cmd, including none, is an action request. The session lock makes actions from
        // one browser session run one at a time, and because the optional sleep also happens under
        // the lock, the session's next request waits for it too.
        synchronized (session) {

          // Handle Action Requests ie., going to a page etc.,
          onAction(auth, psRequest, response, 
              false,null,null,null); // no file attachment

          if (threadDelay == true){	
            // pause Netscape frame requests for the configured delay
            try{
              Thread.sleep(Integer.valueOf(singleThread).intValue());
            }catch(InterruptedException e){}
          }
        }
      }
    } catch (JoltException e) {
      String errorInfo = "Web Server last connected "+request.getServerName() + ":" +
        request.getServerPort()+"<br>";

      errorInfo += NetUtils.authorizedTimeOutMsg;
      NetUtils.authorizedTimeOutMsg = null;
      //	If we are not thru session expiration, change the error page
      sbProp.put("crashServerInfo", errorInfo);

      // Outside a portal the authenticator renders the error page; inside one, the browser is
      // redirected to cmd=error with the error text added to the URL.
      if(!Boolean.TRUE.equals(sbProp.get("RunningInPortal")))
        auth.handleException(psRequest,response);
      else{
        String pageToServe = PSHttpUtil.getServletFullLoc(psRequest, sbProp) + "?cmd=error&crashServerInfo="+errorInfo;
        response. sendRedirect(pageToServe);
      }
      return;
    } catch (java.net.SocketException se) {
      // A socket error ends the request without writing anything.
      return; 
    } catch (Exception e) {
      String errorInfo = "Web Server last connected "+request.getServerName() + ":" +
        request.getServerPort()+"<br>";
      errorInfo +=e.toString();

      // Any other failure, including number-format errors from settings in onActionGen, ends with
      // the authenticator's error page.
      auth.handleException(psRequest,response);
      return; 
    }
    try
    {
      // Only requests that finished without an exception reach this bookkeeping; every catch above
      // returns first.
      sbProp.put("lastAccess", new Date());

      if (sbProp.getProperty("psHome") == null) {
        auth.setPSHome(sbProp, psRequest); // PS Home name
      }
      // With clustering, the bag is put into the session again after this request's changes; any
      // exception in this bookkeeping is swallowed.
      if(PSHttpUtil.getFieldValue(sbProp, "isClusteringConfigured").equalsIgnoreCase("true"))
        session.putValue(sessionPropName, sbProp);
    }catch(Exception e){}
  }


  /**
   * Authenticates the request and decides where the browser goes next. It returns true only when
   * authentication passed, no password page was shown, no redirect was sent and the start page was
   * not rendered, so only then may the caller go on to process the request. Every false result
   * means this method, or authenticate, has already dealt with the response.
   */
  private boolean onLogin(PSAuthenticator auth,PSHttpServletRequest psRequest,HttpServletResponse response,
      String queryString, String sPNum, boolean funcCall, boolean printlogin)
    throws ServletException, IOException 
  {
    boolean runningInPortal = false;
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
      sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    // Trims the path down to what follows psHome and one separator. For example, "/site/EMP/N/c"
    // with psHome "site" is cut at 1 + 1 + 4 = 6 to give "EMP/N/c". A null path, or one equal to
    // psHome, becomes null; a path that does not contain psHome is kept whole.
    String pathInfo = psRequest.getPathInfo(); // Web Browser location
    String psHome = PSHttpUtil.getCurrpsHome(psRequest);
    if (pathInfo != null && !pathInfo.equalsIgnoreCase(psHome)) {
        int index = pathInfo.indexOf(psHome);
        if(index != -1)
          pathInfo =  pathInfo.substring(pathInfo.indexOf(psHome)+
            (1+psHome.length()),pathInfo.length()); // At position
    } else {
          pathInfo = null;
    }

    // lets try to authenticate with UserPass Combo  Which comes only from signon
    if (!auth.authenticate(psRequest, response, serverinfo, funcCall, printlogin) )
    {
      // If Not logging in, Save remainder of URL into session for use after login is ok!
      if(queryString != null && session != null && sbProp != null && psRequest.getParameter("cmd") == null){
        sbProp.put("AfterLoginQS", queryString);
      }
      if(pathInfo != null && (pathInfo.length() > 1) && session != null && sbProp != null && psRequest.getParameter("cmd") == null)
        sbProp.put("AfterLoginPI", pathInfo);
      if(sbProp.getProperty("iclientloggedin") != null) {
         sbProp.remove("iclientloggedin");
      }
      return false;
    }
    // UserId and Password Authenticated
    sbProp.put("QueryString","");
    runningInPortal = false;
    // The portal flag is worked out again from this request's parameter or header, replacing any
    // value set earlier in service.
    if(psRequest.getParameter("PortalRegistryName") != null) 
      runningInPortal = true;
    else if(psRequest.getHeader("PortalRegistryName") != null)
      runningInPortal = true;
    else
      runningInPortal = false;

    sbProp.put("RunningInPortal",new Boolean(runningInPortal));

    String defaultContentType = null;
    String startPage = null;

    session = psRequest.getSession(false);

    // The saved target replaces this request's path and query. The entries are set to "" rather
    // than removed, so on a later login the replayed query is "", which fails the length > 1 test
    // below and falls back to cmd=start.
    String afterLoginQS = sbProp.getProperty("AfterLoginQS");
    String afterLoginPI = sbProp.getProperty("AfterLoginPI");
    if(afterLoginPI!=null){
	pathInfo = afterLoginPI;
	sbProp.put("AfterLoginPI", "");		
    }
    if(afterLoginQS!=null) {
	queryString = afterLoginQS;
	sbProp.put("AfterLoginQS", "");		
    }
    session = psRequest.getSession(false);
    // The session may have been invalidated by authenticate; without one there is nothing to
    // continue with.
    if (session == null) return false;
    sbProp.put("iclientloggedin", "true");
    // Password expiry and warning pages are shown only outside a portal; both set
    // "userprofilelink" in the bag before the page is rendered.
    if(!runningInPortal) {
        String expirePage = PSHttpUtil.getFieldValue(sbProp, "passwordexpired_page");
        String passwordwarningPage = PSHttpUtil.getFieldValue(sbProp, "passwordwarning_page");

        if (sbProp.getProperty("pwdExpired").equalsIgnoreCase("true")){
           sbProp.put("userprofilelink", sbProp.getProperty("servletLoc") + "?cmd="+ "userprofile" );
           psHttpUtil.readFile(sbProp, psRequest, response, expirePage);
           return false;
        }

        // pwdDaysLeft must be numeric, or Integer.valueOf throws; any positive count shows the
        // warning page and stops the login flow.
        int daysLeft = Integer.valueOf(sbProp.getProperty("pwdDaysLeft")).intValue();
        if (daysLeft > 0){
           sbProp.put("userprofilelink", sbProp.getProperty("servletLoc") + "?cmd="+ "userprofile" );
           sbProp.put("homelink", sbProp.getProperty("servletLoc") + "?cmd="+ "start" );
           psHttpUtil.readFile(sbProp, psRequest, response, passwordwarningPage);
           return false;
        }
    }

    String runPSHome = PSHttpUtil.getServletFullLoc(psRequest, sbProp);

    defaultContentType = PSHttpUtil.getFieldValue(sbProp, "defaultContentType");
    startPage = PSHttpUtil.getFieldValue(sbProp, "start_page");
    // the URL that we were trying to reach is in the QueryString, if present

    String page =""; 
    // Builds the query part of the redirect. For example, "ICAction=X" with no sessionId parameter
    // gives "ICAction=X&"; with a sessionId parameter the query is kept as is; a query containing
    // cmd=login, a null query or one of at most one character gives "cmd=start".
    String queryREST = queryString;
    if (queryREST != null && queryREST.length() > 1)
    {
      if (queryREST.indexOf("cmd=login") == -1) {
        String sessionId = psRequest.getParameter("sessionId");
        if (sessionId == null ) {
          // Complete URL to send to preserve parms on login
          if (queryREST.length() > 0) 
            page = queryREST + "&";
        } else {
	  page = queryREST;
        }
      } else { 
        page = "cmd=start";
      }
    } else {
      page = "cmd=start";
    }
    // If pathInfo exist send it to URL 
    if ((pathInfo != null) && (pathInfo.length() > 0)) {
      String  icContentId = psHttpUtil.getContentID(psHome + "/" + pathInfo);
      // Special case when cmd=start and pathInfo has contentid, try direct url
      if ( icContentId != null && page.equalsIgnoreCase("cmd=start"))
        page = runPSHome + pathInfo;
      else {
        page = runPSHome + pathInfo + "?"+page;
      }
    } else {

      page = runPSHome + "?" + page;
    }

    // If attempting to sign-in and using DirectAccess
    // or running in Portal
    // we don't need to redirect browser to pick up the servlet location
    boolean doSignin = true;
    // No redirect is sent for direct access (PIADirect), for portal requests, for a query that
    // carries both userid= and pwd=, when byPassSignOn is "true", or for disconnect=y; in those
    // cases the caller goes on in the same request.
    String PIADirect = sbProp.getProperty("PIADirect");

    if((PIADirect != null) && PIADirect.equalsIgnoreCase("true") ||
        runningInPortal)
      doSignin = false;

    String byPassSignOn = PSHttpUtil.getFieldValue(sbProp, "byPassSignOn");

    boolean disconnect = false;
    if (queryString != null  && 
        queryString.indexOf("disconnect=y") != -1)
    {
      disconnect = true;
    }

    //If host variable UserID and UserPswd is present, signon will sign host user on Silently
    if((queryREST != null && queryREST.indexOf("userid=") != -1 && 
          queryREST.indexOf("pwd=") != -1) || byPassSignOn.equalsIgnoreCase("true") || 
        disconnect) 
      doSignin = false;
    // A redirect is sent only for HTML output. A separator is added so the URL always ends with
    // "?" or "&", e.g. "…?cmd=start" becomes "…?cmd=start&".
    if(doSignin && 
        (defaultContentType == null 
         || defaultContentType.equalsIgnoreCase("text/html"))) 
    {
      if (page.indexOf("?") == -1)
        response.sendRedirect(page + "?");
      else
        response.sendRedirect(page + "&"); 
      return false; // nothing more to do
    }
    else
    {
      // An explicit cmd=login whose path has no content type lands on the configured start page,
      // and processing stops there.
      String cmdForm = psRequest.getParameter("cmd");
      if ( LOGIN.equalsIgnoreCase(cmdForm) ){
        String pathContentType =  psHttpUtil.getContentType(psRequest.getPathInfo());
        if (pathContentType == null){  //default startPage
          psHttpUtil.readFile(sbProp, psRequest, response, startPage);
          return false;
        }
      }
    } 

    return true; // Continue, SignOn was sucessful
  }

  private void clearSession(PSAuthenticator auth,PSHttpServletRequest psRequest,HttpServletResponse response)
    throws ServletException, IOException 
  {
    JBEntry jbridge = null;
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    // Disconnect from PS -- Logoff
    String logoutPage = PSHttpUtil.getFieldValue(sbProp, "logout_page");
    // Without an established session, send to the logout page
    if ((session == null) || session.isNew())
    {
      response.sendRedirect( psHome + "/" + logoutPage);
      return;
    }
    jbridge = (JBEntry)sbProp.get("JBridge");
    if (jbridge != null)
    {
      jbridge.disconnect();
      sbProp.remove("JBridge");
    }
    session.removeValue(sessionPropName);
  }

  /**
   * Renders the start page for a session that holds a JBridge entry, or the expire page when it
   * does not. A new or not-logged-in session first goes through onLogin with funcCall true and
   * printlogin false, and a false result stops here, leaving the response to whatever onLogin did.
   */
  private void onStart(PSAuthenticator auth, PSHttpServletRequest psRequest,
      HttpServletResponse response, 
      String queryString, String sPNum) 
    throws ServletException, IOException 
  {
    JBEntry jbridge = null;
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);


    String expirePage = PSHttpUtil.getFieldValue(sbProp, "expire_page");
    String startPage = PSHttpUtil.getFieldValue(sbProp, "start_page");

    jbridge = (JBEntry)sbProp.get("JBridge"); 

    if (jbridge == null )
    {
      psHttpUtil.readFile(sbProp, psRequest, response, expirePage);
      return;
    } else
    {
      //Making Sure Session is Intact, if Not ask user to Logon 
      synchronized (session) {
        if (session.isNew() || (sbProp.getProperty("iclientloggedin") == null)) 
        { 
          // Well if the user does not have a session or is not yet logged in
          // try to log them in -- the onLogin method will know what page to 
          // send them to
          sbProp.put("lan", "");
          sbProp.put("lanDir", "");
          if (!onLogin(auth,psRequest, response, queryString, sPNum, true, false)) 
            return;
        }
      }

      //Start Page Logic
      psHttpUtil.readFile(sbProp, psRequest, response, startPage);

    } 
  }

  /**
   * Same flow as onStart, but the page rendered at the end is userprofile_page.
   */
  private void onUserProfile(PSAuthenticator auth, PSHttpServletRequest psRequest,
      HttpServletResponse response, 
      String queryString, String sPNum) 
    throws ServletException, IOException 
  {
    JBEntry jbridge = null;
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    String expirePage = PSHttpUtil.getFieldValue(sbProp, "expire_page");
    String userProfilePage = PSHttpUtil.getFieldValue(sbProp, "userprofile_page");

    jbridge = (JBEntry)sbProp.get("JBridge"); 

    if (jbridge == null )
    {
      psHttpUtil.readFile(sbProp, psRequest, response, expirePage);
      return;
    } else
    {
      synchronized (session) {
        //Making Sure Session is Intact, if Not ask user to Logon 
        if (session.isNew() || (sbProp.getProperty("iclientloggedin") == null))
        { 
          // The language entries are reset to empty before the login attempt, as in onStart.
          sbProp.put("lan", "");
          sbProp.put("lanDir", "");
          if (!onLogin(auth,psRequest,response,queryString, sPNum, true, false)) 
            return;
        }
      }

      //User Profile Page Logic
      psHttpUtil.readFile(sbProp, psRequest, response, userProfilePage);

    }
  }

  /**
   * Runs onActionGen and writes its PIAResult. A null result means onActionGen already answered (a
   * login or password-expired page), so nothing more is written; a redirect URL becomes an HTTP
   * redirect.
   */
  private void onAction(PSAuthenticator auth, PSHttpServletRequest psRequest,
      HttpServletResponse response, 
      boolean fileAttach, String returnCode, String attachDir, FileAttach fa ) 
    throws Exception, ServletException, IOException 
  {
    PIAResult pageResult = null;
    pageResult = onActionGen(auth, psRequest, response, null,
        fileAttach, returnCode, attachDir,  fa);
    if (pageResult == null) { 
       return;
    }


    // This is for ICRedirectURL
    if (pageResult.getRedirectURL() != null) {
      response.sendRedirect(pageResult.getRedirectURL());
      return;
    }

    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    byte[] writeBytes = null;
    
    // Binary pages are assumed to be UTF-8: when the script generator is ready, the page is
    // decoded, the two scripts are inserted, and the page is encoded again into writeBytes.
    byte[] htmlResponseBin = pageResult.getHTMLResponseBin();

    if (m_script.isReady() && htmlResponseBin != null) {
        String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
        String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
     	String page = new String(htmlResponseBin, "UTF-8");
     	String newpage = m_script.insertScriptIntoPage(page, script1, script2);
     	writeBytes = newpage.getBytes("UTF-8");
       
    }
    
    // write out the page onto the output stream
    if(htmlResponseBin != null)  {
   
    		// writeBytes is filled only when the generator is ready and the binary page exists,
    		// which is exactly the case this branch handles.
    		if ( m_script.isReady() ) { 
    		      PSHttpUtil.writeResponseBin(psRequest, response,  sbProp, writeBytes, pageResult.getResponse().getContentType());   		
    		} else {
          PSHttpUtil.writeResponseBin(psRequest, response,  sbProp, htmlResponseBin, pageResult.getResponse().getContentType());
    		}        
    }
    else {
        //write out page with script content inserted
        if (m_script.isReady()){

               String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
               String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
               String origPage = pageResult.getHTMLResponse();
               String newPage = m_script.insertScriptIntoPage(origPage, script1, script2);
               m_script.writeMsg("2 \n" + newPage);
           
               String s2 = new String(script1 + pageResult.getHTMLResponse() + script2);
               response.getOutputStream().print(s2);

        } else{
	        response.getOutputStream().print(pageResult.getHTMLResponse());
        }

    }   

    // disconnect=y is handled after the page has been written: the bag is marked and the
    // authenticator's CleanUp runs.
    if(psRequest.getParameter("disconnect") != null)
    {
      if ((psRequest.getParameter("disconnect")).equalsIgnoreCase("y") )
      {
        sbProp.put("disconnect","true");
        auth.CleanUp(psRequest, response, "");
      }
    }

  }


  /**
   * Replays a full URL (sDirectURL) as an action request for a caller such as a portal and returns
   * the PIAResult instead of writing it. A non-null auth marks the caller as a portal, and that
   * flag decides whether errors are written directly or returned as bytes. The copied request gets
   * its query string, path and URI rewritten from the URL.
   */
  public PIAResult onActionDirect(PSAuthenticator auth, PSHttpServletRequest psRequest,
      HttpServletResponse response, 
      String sDirectURL) 
    throws Exception, ServletException, IOException 
  {
    boolean isPortal = false;
    if ( auth != null )
       isPortal = true;

    PIAResult pageResult = null;
    // Rewrap args in order to update request
    PSHttpServletRequest newPSRequest = new PSHttpServletRequest(psRequest);
    // we are not changing the response, see onActionGen
    HttpServletResponse newResponse= response;

    // Without an existing session it returns null and nothing is processed.
    HttpSession session = newPSRequest.getSession(false);
    if(session == null) {
      return pageResult;
    }

    Properties sbProp = null;

    // The whole replay holds the session lock, so it is serialized with service's action branch
    // for the same session.
    synchronized (session) {
      String stateExtension = "";
      String queryString = "";
      // parse the direct URL into query string, path info and request URI

      int idxQ = sDirectURL.indexOf("?");  // if no query string return -1
      if (idxQ == -1)
        idxQ = sDirectURL.length();
      queryString = idxQ < sDirectURL.length() ? sDirectURL.substring(idxQ + 1 , sDirectURL.length()) : "";
      // change query string
      newPSRequest.setQueryString(queryString);

      int iSub=0;
      String redirectURI = "";

      iSub = sDirectURL.indexOf("iclientservlet");
      // return -1 if none , catch only cmd in URL
      if ( iSub != -1 && iSub < idxQ )
         stateExtension = sDirectURL.substring(iSub + 14, idxQ);
      else
      {
         iSub = sDirectURL.indexOf("/psc/");  
         if ( iSub != -1 && iSub < idxQ )
            stateExtension = sDirectURL.substring(iSub + 4, idxQ);
      }
      // note that pathInfo = stateExtension = /<Portal>/<Node>/<ContextID>
      if(stateExtension.length() != 0) {
         int iFirstSlash = stateExtension.indexOf("/"); // start with first slash
         // setPathInfo is change
	 newPSRequest.setPathInfo(stateExtension.substring(iFirstSlash,stateExtension.length()));
      }

       // redirection URI starts at the third "/" of the url; a url with no path has "/"
       int ipos = 0;
       int icount=0;
       for(icount = 0;; ipos=sDirectURL.indexOf("/", ipos+1)) {
         if (icount++ > 2 || ipos == -1 ) 
	 	break;
       }
       redirectURI = (ipos == -1 || ipos > idxQ) ? "/" : sDirectURL.substring(ipos, idxQ);
       newPSRequest.setRequestURI(redirectURI);
      

      // With no authenticator, the session bag and authenticator are set up the same way service
      // does it, and the bag is marked as running in a portal; otherwise the caller's bag is used
      // and marked as logged in.
      if ( auth == null ) {
	String sessionPropName = PSHttpUtil.getSessionPropName(newPSRequest, SESSIONPROPS);
        sbProp = (Properties)session.getValue(sessionPropName);
        if (sbProp == null) {
          String serverName = PSHttpUtil.getFieldValue(sbProp, "serverInfo");
          if(serverName != null && !serverName.toLowerCase().startsWith("apachejserv"))
            sbProp = new PSSessionProp();
           else
             sbProp = new Properties();
            session.putValue(sessionPropName, sbProp);
        }
	auth = new PSAuthenticator(true, sessionPropName); 
	auth.setClientDN(newPSRequest, sbProp); // Client DN for SSL 
        if (sbProp.getProperty("psHome") == null) {
          auth.setPSHome(sbProp, newPSRequest); // PS Home name
        }
	if (!auth.isConfigured(sbProp, newPSRequest)) 
	   // Set Authorization module (RPS or BEA)
	  auth.setSessionConfig(newPSRequest, newResponse);
	sbProp.put("RunningInPortal",new Boolean(true));
      } else {
  	String sessionPropNamelocal = auth.getSessionPropName();
        sbProp = (Properties)session.getValue(sessionPropNamelocal);
        sbProp.put("iclientloggedin", "true");
      }

      String cmd = newPSRequest.getParameter("cmd");
      // Logout is not sent to the JBEntry: after CleanUp, the logout page is read as bytes and
      // returned as the result.
      if(cmd != null && LOGOUT.equalsIgnoreCase(cmd) ) {
        auth.CleanUp(newPSRequest, response, "");
        String logoutPage = PSHttpUtil.getFieldValue(sbProp, "logout_page");
        byte[] byteLogOut = psHttpUtil.readFileRetBin(sbProp, newPSRequest, logoutPage);
        PIAResult logoutResult = new PIAResult(newPSRequest, new CPSHttpResponse(response));
        logoutResult.setHTMLResponseBin(byteLogOut);
        return logoutResult;
      }
      // redirected before ?? then by default load the previous ic page
      //  reauthorize will be required
      stateExtension = sbProp.getProperty("bRedirected");
      if (stateExtension != null && stateExtension.equalsIgnoreCase("true")) { 
         newPSRequest.setMethod("GET");
         newPSRequest.setQueryString(queryString);
      } 
      try {

        // Handle Action Requests ie., going to a page etc.,
        pageResult = onActionGen(auth, newPSRequest, newResponse,
            queryString, false, null, null,  null);
        if (pageResult == null)
          return pageResult;

	newPSRequest.setPathInfo(null);

        // handle redirection
        if (pageResult.getRedirectURL() != null) {
          sbProp.put("bRedirected", "true");
          pageResult.getResponse().setHeader("Location", pageResult.getRedirectURL());
	  return pageResult;
        } else {
	  sbProp.put("bRedirected", "false");
          pageResult.getResponse().setHeader("Location", "");
          return pageResult;
	}
        
	
      } catch (JoltException e) {
        String errorInfo = "Web Server last connected "+ newPSRequest.getServerName() + ":" +
        newPSRequest.getServerPort()+"<br>";
	errorInfo += NetUtils.authorizedTimeOutMsg;
	NetUtils.authorizedTimeOutMsg = null;
        //      If we are not thru session expiration, change the error page
        sbProp.put("crashServerInfo", errorInfo);
        PIAResult errorPage = new PIAResult(newPSRequest, new CPSHttpResponse(response));
        if (isPortal) 
	    auth.handleException(newPSRequest, response);
        else {
	    byte[] byteErrorPg = auth.handleExceptionBin(newPSRequest, response);
	    errorPage.setHTMLResponseBin(byteErrorPg);
        }
	return errorPage;
      } catch (java.net.SocketException se) {
        // A socket error returns an empty result with no page content.
        PIAResult lostConnection = new PIAResult(newPSRequest, new CPSHttpResponse(response));
        return lostConnection; 
      } catch (Exception e) {
        String errorInfo = "Web Server last connected "+ newPSRequest.getServerName() + ":" +
             newPSRequest.getServerPort()+"<br>";

        errorInfo +=e.toString();
        PIAResult errorPage = new PIAResult(newPSRequest, new CPSHttpResponse(response));
        if (isPortal) 
	    auth.handleException(newPSRequest, response);
        else {
	    byte[] b = auth.handleExceptionBin(newPSRequest, response);
	    errorPage.setHTMLResponseBin(b);
        }
	return errorPage;
      }
    }

  }


  /**
   * Shared core of action handling. It reads display and content settings from the bag, makes sure
   * the session is logged in and has a JBEntry, blocks most pages while the password is expired,
   * wraps the request, and configures the JBEntry. It then produces a result in one of three ways:
   * a new-window redirect, replayed saved HTML, or processRequest. Afterwards it updates
   * QueryString, pwdExpired and USERID in the bag. It returns null when the response has already
   * been written.
   */
  private PIAResult onActionGen(PSAuthenticator auth, PSHttpServletRequest psRequest,
      HttpServletResponse response, 
      String sDirectURL, boolean fileAttach, String returnCode, String attachDir, FileAttach fa ) 
    throws Exception, ServletException, IOException 
  {

    String sclass = "";
    CPSHttpRequestFilter httpServletRequest = null;
    CPSHttpRequest httpServletRequestv = null;
    CPSHttpResponse httpServletResponse = new CPSHttpResponse(response);

    JBResult jbridgeResult = null;
    JBEntry jbridge = null; 
    PIAResult pageResult = null;

    ICService jbService = null;

    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    String sPNum = "";

    sPNum = psRequest.getParameter("ICElementNum");
    // request came through a portal registry
    boolean fromPortal = false;
    // A PortalRegistryName header, normal or extra, marks the request as coming from a portal,
    // which forces absolute content URLs.
    if(psRequest.getHeader("PortalRegistryName") != null) fromPortal = true;
    else if(psRequest.getExtraHeader("PortalRegistryName") != null) fromPortal = true;
        
    // A null sDirectURL means an ordinary servlet request and clears PIADirect; a direct URL marks
    // the bag as running in a portal and in direct mode, and tells the response wrapper so.
    if(sDirectURL == null) {
      sDirectURL = psRequest.getQueryString();
      sbProp.put("PIADirect","");
    } else {
      // running iClient With Direct Acess
      sbProp.put("RunningInPortal",new Boolean(true));
      sbProp.put("PIADirect","true");
      httpServletResponse.setPIADirect(true);
    }

    String psHomeProp = PSHttpUtil.getFieldValue(sbProp, "psHome");
    String ctxPath = PSHttpUtil.getFieldValue(sbProp, "psCtxPath");

    String fullServerName = psRequest.getServerName();    
    String runPSHome = PSHttpUtil.getServletFullLoc(psRequest, sbProp);
    String helpURLProp = PSHttpUtil.getFieldValue(sbProp, "helpURL");
    String noExitHelp = PSHttpUtil.getFieldValue(sbProp, "noExitHelp");
    String enableNewWindow = PSHttpUtil.getFieldValue(sbProp, "enableNewWindow");
    String SSL = PSHttpUtil.getFieldValue(sbProp, "SSLRequired");
    String byPassSignOn = PSHttpUtil.getFieldValue(sbProp, "byPassSignOn");
    String basePhysicalPath = PSHttpUtil.getBasePhysicalPath(psRequest, psHomeProp);

    String imagefilesys = PSHttpUtil.getFieldValue(sbProp, "imagefilesys");
    String icsFullPath = PSHttpUtil.getFieldValue(sbProp, "baseFullPath") ;
    String fullImageURLLoc = PSHttpUtil.getFieldValue(sbProp, "imageURL");
    String cssfilesys = PSHttpUtil.getFieldValue(sbProp, "cssfilesys");
    String cssfilesysURLloc = PSHttpUtil.getFieldValue(sbProp, "cssURL");
    String jsfilesys = PSHttpUtil.getFieldValue(sbProp, "jsfilesys");
    String jsfilesysURLloc = PSHttpUtil.getFieldValue(sbProp, "jsURL");
    String chartfilesys = PSHttpUtil.getFieldValue(sbProp, "chartfilesys");
    String chartURL= PSHttpUtil.getFieldValue(sbProp, "chartURL");
    String maxStateSaved = PSHttpUtil.getFieldValue(sbProp, "maxSavedState");
    String sessionTimeoutMsg = PSHttpUtil.getFieldValue2(sbProp, "sessionTimeout");
    String saveConfirmDisplayTime = PSHttpUtil.getFieldValue2(sbProp, "saveConfirmDisplayTime");
    String expireContentName = PSHttpUtil.getFieldValueByType(sbProp, "expirePage_ContentName");
    String startPageScript = PSHttpUtil.getFieldValue(sbProp, "startPageScript"); 
    String breadCrumbScript = PSHttpUtil.getFieldValue(sbProp, "breadCrumbScript"); 
    String options = PSHttpUtil.getFieldValue2(sbProp, "options");
    PSHttpUtil.getFieldValue(sbProp, "compressResponse");
    String disableSingleSignon = PSHttpUtil.getFieldValue(sbProp, "disableSingleSignon");
    PSHttpUtil.getFieldValue(sbProp, "enableBrowserCache");
    String enableNoVersion = PSHttpUtil.getFieldValue(sbProp, "enableNoVersion");
    String relativeURL = PSHttpUtil.getFieldValue(sbProp, "relativeURL");

    if(fromPortal)
      relativeURL = "false";

    String urlLoc = getURLLoc(psRequest, sbProp);

    // Get a JBDirect connection
    synchronized (session) {
      if (session.isNew() || (sbProp.getProperty("iclientloggedin") == null))
      {
        sbProp.put("lan", "");
        sbProp.put("lanDir", "");
        if (!onLogin(auth,psRequest,response,sDirectURL,sPNum, true, false)) 
          return null;
      }
      jbridge = (JBEntry)sbProp.get("JBridge");
      if(jbridge == null) {
        if (!onLogin(auth,psRequest,response,sDirectURL,sPNum, true, false)) return null;
        jbridge = (JBEntry)sbProp.get("JBridge");
      }
    }
    String passwordExpiredPage = PSHttpUtil.getFieldValue(sbProp, "passwordexpired_page");
    // Outside a portal, an expired password lets through only content ids containing
    // CHANGE_PASSWORD and the menu-header script; every other request gets the expired page with
    // no-cache headers and a null result.
    if (sbProp.getProperty("pwdExpired").equalsIgnoreCase("true")
        && !((Boolean)sbProp.get("RunningInPortal")).booleanValue()) {
      String icContentId = psHttpUtil.getContentID(psRequest.getPathInfo());
      if (icContentId == null)
        icContentId = "";

      if(icContentId.indexOf("CHANGE_PASSWORD") == -1 && !icContentId.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")){
        auth.setExpiration(sbProp,response);
        auth.setExpirationNoCache(sbProp,response);
        psHttpUtil.readFile(sbProp, psRequest, response, passwordExpiredPage);
        return null;
      }
    }    
    if(sPNum == null) sPNum = "0";     

    String mypsHome = null;   

    // Upload requests read psHome from the FileAttach parameters, because the multipart body is
    // not in the normal request parameters.
    boolean fAttach = fileAttach ? fa.getParameter("psHome") != null :
      psRequest.getParameter("psHome") != null;
    if ( fAttach) { 
        mypsHome = fileAttach ? fa.getParameter("psHome") : 
          psRequest.getParameter("psHome");

    } 

    // If either the bag's psHome or the request's psHome parameter is missing and there is a path,
    // the psHome prefix is taken from the path.
    if ( (psHomeProp == null || mypsHome == null )
        && psRequest.getPathInfo() != null ) {

        String psHome = PSHttpUtil.getCurrpsHome(psRequest);
        mypsHome = PSHttpUtil.getPSHomePrefix(psHome);

    }
    // Uploads use the filter wrapper, which also carries the return code and the attachment
    // directory; both wrappers get the server name and port.
    if ( fileAttach ) {
      httpServletRequest = new CPSHttpRequestFilter(psRequest, fa, m_bJRUN, customHeaders);
      httpServletRequest.setReturnCode(returnCode);
      httpServletRequest.setAttachDir(attachDir);
      httpServletRequest.setWebServerName(fullServerName);
      httpServletRequest.setServerPort(String.valueOf(psRequest.getServerPort()));
    } else {
      httpServletRequestv = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
      httpServletRequestv.setWebServerName(fullServerName);
      httpServletRequestv.setServerPort(String.valueOf(psRequest.getServerPort()));
    }

    String servletName = ""; 

    // The logout link is runPSHome + startPortalName + "?cmd=logout".
    jbridge.setLogoutUrl(runPSHome +sbProp.getProperty("startPortalName")+"?cmd=logout");
    jbridge.setHelpUrl(helpURLProp);
    jbridge.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
    jbridge.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
    jbridge.setSSLRequired(SSL.equalsIgnoreCase("true"));
    jbridge.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

    // content URI is relative to the context path or based on the full base path
    String contentURI="";
    // Relative mode builds ctxPath + "/cs" + mypsHome; otherwise baseFullPath + "/cs" + mypsHome.
    // Each asset URL then adds its configured suffix, e.g. "/ctx/cs/h" + "/img" gives
    // "/ctx/cs/h/img".
    if(relativeURL.equalsIgnoreCase("true")){
       contentURI +="/cs";
       contentURI = ctxPath + contentURI;      
       contentURI += mypsHome;

    }else{
       contentURI = icsFullPath;
       contentURI += "/cs";
       contentURI += mypsHome;

    }
    String absImageUrl = contentURI + fullImageURLLoc;
    String absCssUrl = contentURI + cssfilesysURLloc;
    String absJsUrl = contentURI + jsfilesysURLloc;
    String absChartUrl = contentURI + chartURL;

    // Physical directories are basePhysicalPath plus each configured subdirectory, paired with the
    // URLs built above.
    jbridge.setContentDir(basePhysicalPath + imagefilesys, // image directory on web server
                           absImageUrl, // Image URL for loading Images
                           basePhysicalPath + cssfilesys, // css directory on web server
                           absCssUrl, // CSS URL
                           basePhysicalPath + jsfilesys, // js directory on web server
                           absJsUrl, // JS URL
                           basePhysicalPath + chartfilesys, // chart directory on web server
                           absChartUrl, // chart URL
                           enableNoVersion.equalsIgnoreCase("true"),
                           relativeURL.equalsIgnoreCase("true")); 

    jbridge.setMaxStateSaved(maxStateSaved);

      // Both values go through Integer.valueOf, so a non-numeric setting throws before any request
      // is processed.
      jbridge.setSessionTimeout(  Integer.valueOf(sessionTimeoutMsg).intValue(),
                                  Integer.valueOf(saveConfirmDisplayTime).intValue());
        
    jbridge.setContentNames(expireContentName,startPageScript,breadCrumbScript);

    ICRequestInfo requestInfo =
       jbridge.SetRequestInfo( fileAttach? httpServletRequest: httpServletRequestv,
                               httpServletResponse,
                               urlLoc,
                               sbProp.getProperty("browserType"), 
                               sbProp.getProperty("browserVersion"),
                               sbProp.getProperty("browserPlatform"),
                               psHttpUtil.getBrowserCompression(psRequest, sbProp),
                               Integer.valueOf(options).intValue(),
                               auth.getAuthTokenDomain(sbProp),
                               ((Boolean)sbProp.get("RunningInPortal")).booleanValue(),
                               sbProp.getProperty("USERID"),
                               psRequest.getHeader("accept-language"));

    // New window requests are answered with a redirect
    if (psRequest.getPathInfo() != null && psRequest.getPathInfo().indexOf("_newwin") != -1) {
      pageResult = new PIAResult(psRequest,  requestInfo.getResponseObj());
      String newWinLink = PSHttpUtil.getNewWinUrlLoc(jbridge.getNextElementNum(), sbProp, psRequest);
      pageResult.setRedirectURL(newWinLink);
      return pageResult;
    } else {
      // CheckSaveResumbit may return saved HTML for a resubmitted state; only when it returns null
      // is the request sent to processRequest.
      pageResult = CheckSaveResumbit(psRequest, sbProp, requestInfo, jbridge);
      if ( pageResult == null ) {
        pageResult = new PIAResult(psRequest,  requestInfo.getResponseObj());
        jbridgeResult = new JBResult();
        jbService = jbridge.processRequest(requestInfo, jbridgeResult);
        // The state number stored here is what CheckSaveResumbit compares against on the next
        // request.
        sbProp.setProperty("savedPageStateNum", String.valueOf(jbService.getSavedPageStateNum()));
               // Expiration headers are added only if the service did not set caching headers; the
               // UsesPortalRelativeURL header is added only if the service did not set it itself.
               if (!jbService.isCachingHeaderSet()) {
                 auth.setExpiration(sbProp,response);
               }
               if (!jbService.isPortalRelativeURLSet()) {
                 httpServletResponse.setHeader("UsesPortalRelativeURL","true");
               }
        // A non-empty redirect wins; otherwise UTF-8 pages are kept as bytes and other charsets as
        // a String, which is why onAction checks the binary form first.
        if(jbService.getRedirectURL().length() > 0) {
          pageResult.setRedirectURL(jbService.getRedirectURL());
        } else {
            if ( jbService.getCharSet().equalsIgnoreCase("UTF-8") ) {
                byte[] htmlResponseBin = jbService.getHTMLResponseBin();
                pageResult.setHTMLResponseBin(htmlResponseBin);
            } else  {
 	       pageResult.setHTMLResponse(jbService.getHTMLResponse());
            }
        }
      }
    }

    if (psRequest.getParameter("ICElementNum") != null)
      sPNum = psRequest.getParameter("ICElementNum");
  
    // Remembers the last action query string unless it is a login request.
    String qString = psRequest.getQueryString();
    if ((qString != null) &&  (qString.indexOf("cmd=login") == -1))
       sbProp.put("QueryString", qString);

    String icContentId = psHttpUtil.getContentID(psRequest.getPathInfo());
    if (icContentId == null)
      icContentId = "";

    // Keep the pwdExpired flag current when the change password page is requested
    String CHANGEPWD_PAGE_NAME = "";
    // When the content id contains the configured change-password name, the pwdExpired flag is
    // refreshed from the bridge, so the password-expired check above lets the user out once the
    // password is changed.
    if(icContentId != null && icContentId.indexOf(CHANGEPWD_PAGE_NAME = PSHttpUtil.getFieldValue(sbProp, "chgPwdOnExpire")) != -1){
      if (jbridge.isPwdExpired())
        sbProp.put("pwdExpired","true");
      else 
        sbProp.put("pwdExpired","false");    
    }

    String UsrId = sbProp.getProperty("USERID");

    // If the bridge's operator id differs from the stored USERID, the id is updated and, unless
    // single signon is disabled, the auth cookie is set and a refresh_all_tabs cookie is set and
    // then reset. A NullPointerException, for example when USERID is not yet in the bag, skips
    // this step silently.
    try{
      if(!UsrId.equals(jbridge.getSession().getOprId())) {
         sbProp.put("USERID", jbridge.getSession().getOprId());
	 if(!disableSingleSignon.equalsIgnoreCase("true")){
	       auth.SetCookie(sbProp, psRequest.getScheme(), response, jbridge.getAuthToken());
	       StringBuffer urlStart = new StringBuffer();

               getSimpleURLStart(sbProp, psRequest, urlStart);
	       Refresher rf = new Refresher(psRequest, response, sbProp, urlStart.toString());	
	       String redirectQS = "?tab=refresh_all_tabs"; 
                  rf.setRefreshCookie( redirectQS, true);
                  rf.resetRefreshCookie();
	 }
      }

    }catch(NullPointerException e) {}

    return pageResult;
  }

  /**
   * Handles a multipart upload. The body is parsed through FileAttach and checked; the file is
   * uploaded through the JBEntry, and onAction then runs with a return code: "2" for cancel, a
   * wrong cmd or a bad file, "6" for a file that is too large, and "0" with the attachment
   * directory on success. Upload errors end with an HTML message page instead.
   */
  private void onAttach(PSAuthenticator auth,PSHttpServletRequest psRequest,HttpServletResponse response, 
                        String pathInfo, String sPNum)
    throws Exception, ServletException, IOException 
  {
    FileAttach fa = null;
    if (psRequest == null) {
       return;
    }

    String pInfo = new String(psRequest.getPathTranslated());

    // Check to see if directory was left undeleted
    pInfo += "\\psft";
    DirRemover dr = new DirRemover(pInfo);
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    String serverName = psRequest.getServerName();
    String expirePage = PSHttpUtil.getFieldValue(sbProp, "expire_page");
    String options = PSHttpUtil.getFieldValue2(sbProp, "options");

    // Built from the request, session and bag; from here on, parameters are read from it because
    // the body is multipart.
    fa = new FileAttach(psRequest, session, sbProp);

    // Validate request
    String icActionValue = fa.getParameter("ICAction");
    String cmdValue = fa.getParameter("cmd");

    // List files
    Enumeration names = fa.getFileNames();

    File tmpdir = fa.getFileAttachment();
    String saveDir = fa.getSaveDirectory();

    // A file without a filesystem name was not sent by the browser
    boolean badFile = false;
    // A file field without a filesystem name marks the upload as bad.
    while (names.hasMoreElements()){
      String name = (String)names.nextElement();
      String filename = fa.getFilesystemName(name);
      if (filename == null)
        badFile = true;
    }

    // Check for zero length file
    String origFilename = fa.getFilesystemName("#ICOrigFileName");
    // An empty file is deleted along with its temporary directory, and message 117 is shown
    // instead of calling onAction.
    if (!badFile) {
      File tmp = new File(tmpdir, origFilename);
      if (tmp.exists()) {
        long len = tmp.length();		
        if (len == 0) {
          tmp.delete();
          tmpdir.delete();
          String errorString = new String(PSHttpUtil.getError(sbProp, session, "117"));
          response.setContentType("text/html");
          java.io.PrintWriter out = response.getWriter();
          out.println("<HTML>");
          out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
          out.println("<BODY>");
          out.println(errorString);
          out.println("<BR>");
          out.println("</BODY></HTML>");
          return;
        }
      }
    }
    // Cancel, a cmd other than "attach", or a bad file removes the temporary directory and still
    // runs the action with return code "2".
    if ((icActionValue.compareTo("#ICCancel") == 0) || (cmdValue.compareTo("attach") != 0) || (badFile == true)) {
      if (tmpdir != null && tmpdir.exists()) {
        tmpdir.delete();
      }
      onAction(auth,psRequest,response, true,"2", "", fa);
      return;
    }

    // The limit is given in KB: "100" means 102400 bytes, so a 150000-byte file gets return code
    // "6". A limit of 0 or below means no limit.
    String mFileSize = fa.getParameter("maxfilesize");
    if (mFileSize != null){
      Integer ms = new Integer(mFileSize);
      if (ms.intValue() > 0) { 	// If "0", no limit on file size
        Integer mmFileSize = new Integer(ms.intValue() * 1024);	// Limit is passed down in 'K'
        Integer aFileSize = new Integer(fa.getFilesize());
        // File is too big
        if (aFileSize.intValue() > mmFileSize.intValue()) {
          onAction(auth,psRequest,response, true,"6","", fa);
          return;
	    }
      }
    }

    // Fill in rest of data to get to RPS
    int fileSize = fa.getFilesize();
    CPSHttpRequestFilter httpServletRequest;
    httpServletRequest = new CPSHttpRequestFilter(psRequest, fa, m_bJRUN, customHeaders);

    if(sbProp != null){
      ((CPSHttpRequest)httpServletRequest).setWebServerName(serverName);
      ((CPSHttpRequest)httpServletRequest).setServerPort(String.valueOf((psRequest.getServerPort())));
    }
    CPSHttpResponse httpServletResponse = new CPSHttpResponse(response);

    String loc = getURLLoc(psRequest, sbProp);

    // The JBridge entry is checked only after the request wrappers are built; without it, the
    // expire page is shown.
    JBEntry jbridge = (JBEntry)sbProp.get("JBridge"); 

    if (jbridge == null )
    {
      psHttpUtil.readFile(sbProp, psRequest, response, expirePage);
      return;
    } 

    ICRequestInfo requestInfo = jbridge.SetRequestInfo(httpServletRequest,
                                                        httpServletResponse,
                                                        loc,
                                                        sbProp.getProperty("browserType"),
                                                        sbProp.getProperty("browserVersion"),
                                                        sbProp.getProperty("browserPlatform"),
                                                        psHttpUtil.getBrowserCompression(psRequest, sbProp),
                                                        Integer.valueOf(options).intValue(),
                                                        auth.getAuthTokenDomain(sbProp),
                                                        ((Boolean)sbProp.get("RunningInPortal")).booleanValue(),
                                                        sbProp.getProperty("USERID"),
                                                        psRequest.getHeader("accept-language"));
    // Uploads the temporary file with its original name into the save directory.
    JBResult result = jbridge.fileUpload(tmpdir, fileSize, origFilename, saveDir);

    // On success, the bridge's attachment directory name is passed to onAction as attachDir.
    if (result.getSucceeded()) {
      String fileName = new String(jbridge.getAttachDir());	
      onAction(auth,psRequest,response, true, "0", fileName, fa);
    } else { // JB returned error
      // Only the text of the last error item is kept; "1", "3" and "4" are mapped to messages 123,
      // 124 and 119, and any other text is shown unchanged.
      ErrorItem[] errlist = result.getErrorItems();
      int errcount = errlist.length;
      String str = "";

      for (int i = 0; i < errcount; i++) {
        ErrorItem error = errlist[i];
        str = error.getText();
      }

      if (str.equals("1")){
        str = new String(PSHttpUtil.getError(sbProp, session, "123"));
      }

      if (str.equals("3")){
        str = new String(PSHttpUtil.getError(sbProp, session, "124"));
      }

      if (str.equals("4")){
        str = new String(PSHttpUtil.getError(sbProp, session, "119"));
      }

      response.setContentType("text/html");
      java.io.PrintWriter out = response.getWriter();
      out.println("<HTML>");
      out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      out.println("<BODY>");
      out.println(str);
      out.println("<BR>");
      out.println("</BODY></HTML>");
    }
    return;
  }

  /**
   * Opens a stored attachment. Without sdirname it shows message 117. Otherwise fileView runs
   * through the JBEntry; the file must then exist inside the attachment folder under the
   * translated path, and the browser is sent to its URL by an immediate meta refresh page.
   */
  private void onViewAttach(PSAuthenticator auth,PSHttpServletRequest psRequest,HttpServletResponse response)
    throws Exception, ServletException, IOException 
  {
    HttpSession session = psRequest.getSession(false);

    String sessionPropName = auth.getSessionPropName();
    if (sessionPropName == null) {
       sessionPropName = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
    }
    Properties sbProp = (Properties)session.getValue(sessionPropName);

    String serverName = psRequest.getServerName();
    String expirePage = PSHttpUtil.getFieldValue(sbProp, "expire_page");
    String options = PSHttpUtil.getFieldValue2(sbProp, "options");
    String baseFullPathLoc = PSHttpUtil.getFieldValue(sbProp, "baseFullPath") ;

    String fileName = null;

    // The attachment directory name is required; its absence is reported with message 117 before
    // any bridge work.
    String attachDirName = psRequest.getParameter("sdirname");
    if (attachDirName == null) {
      String errorString = new String(PSHttpUtil.getError(sbProp, session, "117"));
      response.setContentType("text/html");
      java.io.PrintWriter out = response.getWriter();
      out.println("<HTML>");
      out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      out.println("<BODY>");
      out.println(errorString);
      out.println("<BR>");
      out.println("</BODY></HTML>");
      return;
    }

    fileName = psRequest.getParameter("userfile");

    CPSHttpRequest httpServletRequest;
    httpServletRequest = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);

    if(sbProp != null){
      httpServletRequest.setWebServerName(serverName);
      httpServletRequest.setServerPort(String.valueOf((psRequest.getServerPort())));
    }
    CPSHttpResponse httpServletResponse = new CPSHttpResponse(response);

    String urlLoc = getURLLoc(psRequest, sbProp); 
    JBEntry jbridge = (JBEntry)sbProp.get("JBridge"); 

    if (jbridge == null )
    {
      psHttpUtil.readFile(sbProp, psRequest, response, expirePage);
      return;
    }

    ICRequestInfo requestInfo = jbridge.SetRequestInfo(httpServletRequest, 
                                   httpServletResponse,
                                   urlLoc,
                                   sbProp.getProperty("browserType"),
                                   sbProp.getProperty("browserVersion"),
                                   sbProp.getProperty("browserPlatform"),
                                   psHttpUtil.getBrowserCompression(psRequest, sbProp),
                                   Integer.valueOf(options).intValue(),
                                   auth.getAuthTokenDomain(sbProp),
                                   ((Boolean)sbProp.get("RunningInPortal")).booleanValue(),
                                   sbProp.getProperty("USERID"),
                                   psRequest.getHeader("accept-language"));


    String psHome = null;
    if (psRequest.getPathInfo() != null) {
      psHome = PSHttpUtil.getCurrpsHome(psRequest);
    }
    String name = psRequest.getPathTranslated();

    // A null result counts as success; on failure the last error text is mapped as in onAttach,
    // and "9" is also mapped to message 117.
    JBResult result = jbridge.fileView(requestInfo, attachDirName, fileName, name);
    if (result != null && !result.getSucceeded()) { // JB returned error
      ErrorItem[] errlist = result.getErrorItems();
      int errcount = errlist.length;
      String str = "";
      for (int i = 0; i < errcount; i++) {
        ErrorItem error = errlist[i];
        str = error.getText();
      }
      if (str.equals("1"))
        str = new String(PSHttpUtil.getError(sbProp, session, "123"));
      if (str.equals("3"))
        str = new String(PSHttpUtil.getError(sbProp, session, "124"));
      if (str.equals("4"))
        str = new String(PSHttpUtil.getError(sbProp, session, "119"));
      if (str.equals("9"))
        str = new String(PSHttpUtil.getError(sbProp, session, "117"));

      response.setContentType("text/html");
      java.io.PrintWriter out = response.getWriter();
      out.println("<HTML>");
      out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
      out.println("<BODY>");
      out.println(str);
      out.println("<BR>");
      out.println("</BODY></HTML>");
      return ;
    }

    // The local folder is the translated path plus the bridge's attachment directory.
    name = name + jbridge.getAttachDir();
    File fi = new File(name, fileName);

    // The canonical containment check stops a fileName such as "../x" from reaching outside the
    // attachment folder; a missing or outside file throws an IOException with message 116, which
    // service turns into the error page.
    if (!isWithinDirectory(new File(name), fi) || !fi.exists()) { // File does not exist in the attachment folder
      String errorString = new String(PSHttpUtil.getError(sbProp, session, "116"));
      throw new IOException(errorString);

    }

    // at this point presumably the file exists so lets show it the servlet

    String path = baseFullPathLoc + psHome;

    // The browser URL is baseFullPath + psHome + attachment directory + "/" + fileName.
    path += jbridge.getAttachDir() + "/" + fileName;

    //Replacing any SPACEs in the file name with %20
    path.trim();
    // Backslashes become forward slashes so a Windows-style directory still forms a valid URL.
    path = path.replace('\\','/');

    // Each space becomes "%20": for "a b c.txt" the loop copies "a%20", then "b%20", and the tail
    // "c.txt" is added after it, giving "a%20b%20c.txt".
    int space = -1;
    if ((space = path.indexOf(' ')) != -1){
      String newpath = new String();
      int siz = 0;
      while (space != -1){
        newpath += path.substring(siz, space);
        newpath += "%20";

        siz = space + 1;
        if (siz < path.length())
          space = path.indexOf(' ', siz);
        else
          space = -1;
      }
      newpath += path.substring(siz, path.length());	
      path = newpath;
    }
    // encode characters that would end the quoted attribute or the tag
    path = path.replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");

    // Message 140 from the text properties is shown as the page heading; it is "" when the
    // properties or the entry are missing.
    Properties textProp = psHttpUtil.loadTextProp(sbProp, session);
    String display = "140";
    String text = "";
    if(textProp != null) {
      if ( textProp.getProperty(display) != null )
        text = new String(textProp.getProperty(display));
      else
        text = "";
    } else {
      text = "";
    }

    response.setContentType("text/html");

    java.io.PrintWriter out = response.getWriter();

    // Zero-second refresh to the file URL; the URL sits inside single quotes, which is why single
    // quotes in the path were encoded.
    out.println("<HTML>");
    out.println("<META HTTP-EQUIV='REFRESH' ");   
    out.println("CONTENT='0;url="); 
    out.println(path); 
    out.println("'");
    out.println(">");
    out.println("<HEAD></HEAD>");
    out.println("<BODY>");
    out.println("<H1>");
    out.println(text);
    out.println("</H1>");
    out.println("<BR></BODY></HTML>");

    FileRemover fr = new FileRemover(name, fileName);

    return;
  }

  /**
   * Canonical paths resolve ".." segments before the prefix test; the trailing separator makes
   * "/a/b" reject "/a/bc/x" while accepting "/a/b/x".
   */
  private static boolean isWithinDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator))
      base += File.separator;
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * Replaces the five HTML-special characters with entities, e.g. "a<b" gives "a&lt;b"; null
   * returns null, and '&' is escaped too, so "&lt;" becomes "&amp;lt;".
   */
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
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
   * Returns the request URI cut just before the portal name found in the path info. For example,
   * portal name "EMP" and URI "/psc/s/EMP/N/c" give "/psc/s/"; without a portal name, or if it is
   * not found, the full URI is returned.
   */
  private String getURLLoc(PSHttpServletRequest psRequest, Properties sbProp) {
    String urlLoc = null;
    String lastPart = null;

    lastPart = psRequest.getRequestURI();

    String temp = psRequest.getPathInfo();
    String fullName = psHttpUtil.getPortalName(temp);
    if ( fullName != null ) { 
        int portalName = lastPart.indexOf(fullName);
        if ( portalName != -1 )
           lastPart = lastPart.substring(0, portalName);
    }

    urlLoc = lastPart;  
    return urlLoc;

  }

  /**
   * Returns the current saved page HTML for a resubmitted state, otherwise null. It returns null
   * and resets savedPageStateNum to "-1" when the request has no ICStateNum, when the status block
   * target is "empty", or when a state blob exists for the requested number. It returns null
   * without resetting when the stored number differs from ICStateNum. Only an equal number yields
   * the current blob's HTML in both forms.
   */
  private PIAResult CheckSaveResumbit(PSHttpServletRequest sRequest, Properties sbProp, ICRequestInfo icreqInfo, JBEntry jbridge) {

       PIAResult iciPageResult = new PIAResult(sRequest,  icreqInfo.getResponseObj());
       String sLastSavedPageStateNum = PSHttpUtil.getFieldValue(sbProp, "savedPageStateNum");
       if(sbProp == null) return null;
       String pNum = sRequest.getParameter("ICElementNum");
       String thisQueryString = sRequest.getQueryString();
       String sThisStateNum = sRequest.getParameter("ICStateNum");
       if(sThisStateNum == null) {
          sbProp.setProperty("savedPageStateNum", "-1");
          return null;
       } 
       JBStatusBlock jbStblock = jbridge.getRequestedStatusBlock(icreqInfo);
       if (jbStblock.getTarget().equalsIgnoreCase("empty")) {
          sbProp.setProperty("savedPageStateNum", "-1");
          return null;
       } 
       JBStateBlob jbStateBlob = jbStblock.getStateBlob(Integer.valueOf(sThisStateNum), icreqInfo.getICType());

       if (jbStateBlob != null) {
          sbProp.setProperty("savedPageStateNum", "-1");
          return null;
       } else {
          jbStateBlob = jbStblock.getCurrStateBlob(icreqInfo.getICType()); //Page Submit and State values
       } 

       if(sLastSavedPageStateNum == null || (!sLastSavedPageStateNum.equalsIgnoreCase(sThisStateNum))){ 
         return null;
       } else {
         iciPageResult.setHTMLResponse(jbStateBlob.getHTMLResponse());
         iciPageResult.setHTMLResponseBin(jbStateBlob.getHTMLResponseBin());
         return iciPageResult; 
       }
          
  }

  private PIAResult CheckResumbit(PSHttpServletRequest sRequest, Properties sbProp, ICRequestInfo icreqInfo, JBEntry jbridge) {

       PIAResult iciPageResult = new PIAResult(sRequest,  icreqInfo.getResponseObj());
       String sThisStateNum = sRequest.getParameter("ICStateNum");
       if(sThisStateNum == null) {
          sbProp.remove("lastStateNum");
           return null;
       } 
       String pagetype = icreqInfo.getICType();
       if ((pagetype.equalsIgnoreCase("Script")) || 
           (pagetype.equalsIgnoreCase("ICScript"))|| 
           (pagetype.equalsIgnoreCase("s")) ) {
          sbProp.remove("lastStateNum");
          return null;
       } 

       String sLastStateNum = PSHttpUtil.getFieldValue(sbProp, "lastStateNum");
       if(sLastStateNum == null || (!sLastStateNum.equalsIgnoreCase(sThisStateNum))){ 
          
          sbProp.setProperty("lastStateNum", sThisStateNum);
          return null;
       }
    
       JBStatusBlock jbStblock = jbridge.getRequestedStatusBlock(icreqInfo);
       JBStateBlob jbStateBlob = jbStblock.getCurrStateBlob(icreqInfo.getICType()); //Page Submit and State values
       if (jbStateBlob == null || jbStateBlob.getstateNum() == Integer.valueOf(sThisStateNum).intValue()) {
        return null;
       } else {
         iciPageResult.setHTMLResponse(jbStateBlob.getHTMLResponse());
         iciPageResult.setHTMLResponseBin(jbStateBlob.getHTMLResponseBin());
         return iciPageResult; 
       }
          
  }
  /**
   * Appends servletFullLoc and then, when the path info has them, the portal and node each
   * followed by "/"; e.g. portal "EMP" and node "N" add "EMP/N/". The result is the URL base
   * handed to Refresher.
   */
  private void getSimpleURLStart(Properties sbProp, PSHttpServletRequest sRequest, StringBuffer urlStart) {

      urlStart.append(PSHttpUtil.getFieldValue(sbProp, "servletFullLoc"));
      PSPathUtil pspathUtil = new PSPathUtil(sRequest.getPathInfo());
      if (pspathUtil.getPortal() != null) {
            urlStart.append(pspathUtil.getPortal());
            urlStart.append("/");
      }
      if (pspathUtil.getNode() != null) {
            urlStart.append(pspathUtil.getNode());
            urlStart.append("/");
      }
  }

}

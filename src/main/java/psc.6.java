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
import psft.pt8.adapter.PSHttpServletResponse;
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

// psc.java - handle PeopleTools navigation
public class psc extends HttpServlet implements BuildConstants, JBConstants {
    /**
     * Command names matched case-insensitively against the "cmd" request parameter in service;
     * because the constant is always the receiver of equalsIgnoreCase, a missing cmd (null) simply
     * matches nothing and falls through to the default page action.
     */
    public static final String  LOGIN = "login";
    public static final String  LOGOUT = "logout";
    public static final String  START = "start";
    public static final String  EXPIRE = "expire";
    public static final String  CHANGEPWD = "changepwd";
    public static final String  ATTACH = "attach";
    public static final String  VIEWCONFIG = "viewconfig";
    public static final String  VIEWSPROP = "viewsprop";
    public static final String  VIEWATTACH = "viewattach";
    public static final String  ERROR = "error";
    public static final String  USERPROFILE = "userprofile";
    public static final String  RELOADCONFIG = "reloadconfig";
    public static final String  RESETTIMEOUT = "resettimeout";
    /**
     * Compared with the start of the lowercased server info string in init to set m_bJRUN.
     */
    public static final String  APACHE = "apache";
    public static final String  JRUN = "jrun";

    /**
     * Guards init so PIAContext.init0, the authenticator configuration and the pool settings run
     * only once per servlet instance even if init is called again.
     */
    private boolean init = false;

    private String appServer = null;         // app server name
    private String expirePage = null;        // relative path to expiration page
    private String exceptionPage = null;     // relative path to error page
    private String headerPage = null;        // relative path to header page
    private String signonPage = null;        // relative path to signon page
    private String signonErrorPage = null;   // relative path to signon error page
    private String logoutPage = null;        // relative path to logout page
    private String startPage = null;         // relative path to start page
    private String restartPage = null;        // relative path to restart page
    private String psHome = null;            // PeopleTools home directory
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
    /**
     * Only the fields below are read or written by the methods shown; they live on the single
     * servlet instance and are therefore seen by every request it serves.
     */
    private String servletLoc = "";          // relative path to servlet (based on URL)

    /**
     * Handed unchanged to every CPSHttpRequest and CPSHttpRequestFilter wrapper built in
     * onActionGen, onAttach and onViewAttach.
     */
    private String[] customHeaders = null;   // html headers

    private String cmd = "";
    Properties textProp = new Properties();
    /**
     * One PSHttpUtil instance reused by all requests for field lookups, page reads and response
     * writing.
     */
    private PSHttpUtil psHttpUtil = new PSHttpUtil();
    /**
     * Rebuilt by service for every request on a non-80 port, e.g. port 8080 gives ":8080".
     */
    private String port = "";
    //true when running on a JRUN server
    private boolean m_bJRUN = false;
    private String serverinfo = "";
    /**
     * Read from the "configDir" init parameter; non-null enables PSAuthenticator.initConfiguration
     * in init and is handed to onViewConfig for cmd=viewconfig.
     */
    private String configDir;
    private ServletConfig config;
    ServletContext context = null;
    /**
     * Base names for the session attribute holding the per-session Properties;
     * PSHttpUtil.getSessionPropName turns them into the actual attribute key for a request, and
     * the portal name is only the fallback used when the first lookup finds nothing.
     */
    public static final String SESSIONPROPS="icSessionProp";
    public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

    /**
     * When isReady() is true, onAction wraps every returned page with its two script strings
     * before sending it.
     */
    private ScriptGenerator m_script = new ScriptGenerator();

    // servlet physical location (called once)
    public void init(ServletConfig config)
            throws ServletException {
        // Returning early keeps a second init call from redoing the context setup below.
        if (init) return;
        PIAContext.getPIAContext().init0(config);
        init = true;

        super.init(config);
        // The servlet context is taken before the null check that follows, so the server info it
        // reports is what sets m_bJRUN and serverinfo; serverinfo is later handed to
        // PSAuthenticator.authenticate in onLogin.
        context = config.getServletContext();  //for JRUN server 

        if (config != null) {
        	{
         	   m_bJRUN = (context.getServerInfo().toLowerCase().startsWith (JRUN));
        	   serverinfo = context.getServerInfo();
        	}
        }
        configDir = config.getInitParameter("configDir");
        if ( null != configDir )
        {
           // Authenticator configuration is only loaded when a configDir init parameter exists;
           // without it the authenticator is left unconfigured here.
           PSAuthenticator.initConfiguration(config);
        }
        this.config = config;
        //Load the pooling settings from web.xml
        String joltPooling = config.getInitParameter("joltPooling");
        if (joltPooling != null)
          LoginInfo.setJoltPooling(joltPooling);
        else
        	LoginInfo.setJoltPooling("false");
        String maxPoolSize = config.getInitParameter("maxPoolSize");
        // Integer.valueOf requires a numeric string; a value such as "ten" throws
        // NumberFormatException out of init and the servlet fails to start, while an absent
        // parameter leaves the pool size untouched.
        if (maxPoolSize != null)
          LoginInfo.setMaxPoolSize(Integer.valueOf(maxPoolSize));
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws java.io.IOException, javax.servlet.ServletException {
        PSHttpServletRequest psRequest  =  new PSHttpServletRequest(request);
        PSHttpServletResponse psResponse = new PSHttpServletResponse(response);
        // PUT is refused with status 405 and an Allow header before any session is created or
        // looked up; every other method continues.
        if (psRequest.getMethod().equalsIgnoreCase("PUT"))
        {
           psResponse.setStatus(405);
           psResponse.setHeader("Allow", "GET,POST");
           return;
        }

        // Creating the session here is what lets every helper below call getSession(false) and get
        // a session back.
        HttpSession session = psRequest.getSession( true );

        // look up the session properties, falling back to the portal ones
        String sProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        // First lookup uses the regular property name; only if nothing is stored there is the
        // portal-named bag tried.
        Properties p = (Properties)session.getValue(sProp);
        if (p == null) {
            String portalProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPPORTALNAME);
            p = (Properties)session.getValue(portalProp);
            // A portal bag is adopted as this request's bag: it is marked as running in the portal
            // and as logged in, and sProp switches to the portal key so the authenticator and the
            // final re-store below use the same attribute.
            if (p != null) {
                p.put("RunningInPortal", new Boolean(true));
                p.put("iclientloggedin", "true");
                sProp = portalProp;
            }
        }
        if (p == null) {
            if (psHttpUtil.getFieldValue(p, "serverInfo") != null &&
                !psHttpUtil.getFieldValue(p, "serverInfo").toLowerCase().startsWith("apachejserv"))
                p = new PSSessionProp();
            else
                p = new Properties();
            // Whichever object is created, it is stored under sProp at once so later lookups by
            // name return the same instance that this request keeps writing into.
            session.putValue(sProp, p);
        }
       	if (session.isNew()) {
                // Only a session created by this very request gets its id copied into the bag;
                // older sessions keep the id recorded when they were new.
                p.put("sessionId", session.getId());
	    }
        // make sure the user is logged in
        PSAuthenticator auth = new PSAuthenticator(true, sProp);
        auth.setClientDN(psRequest, p);
        if (p.getProperty("psHome") == null) auth.setPSHome(p, psRequest);
	 	// psRequest.init needs the bag and its RPSSettings; a RuntimeException there ends the
	 	// request with a plain message instead of the normal error page, and no further processing
	 	// or timestamping happens.
	 	RPSSettings settings = (RPSSettings)PSHttpUtil.get(p, "RPSSettings");
	 	try {
	    	psRequest.init(p,  settings);
	 	}
	 	catch (RuntimeException ex) {
	       	psResponse.getOutputStream().println("<b>This is not a valid site. The site name is case sensitive.");
	       	return;
	    }
    
      if (!auth.isConfigured(p, psRequest) )
      {
          // setSessionConfig returning false means it has already written a redirect, so nothing
          // else may be written to the response.
          if (!auth.setSessionConfig(psRequest, psResponse) )
              return;   // we were redirected
      }
        
        // A PortalRegistryName parameter or header marks the bag as portal-hosted for later
        // methods; nothing here clears the flag when neither is present.
        if ((psRequest.getParameter("PortalRegistryName") != null) || (psRequest.getHeader("PortalRegistryName") != null))
        	p.put("RunningInPortal", new Boolean(true));
 
        String defaultContentType = psHttpUtil.getFieldValue(p, "defaultContentType");
        
        // threadDelay is only used as the sleep time in milliseconds for single-threaded clients
        // below, and must then be numeric for Integer.valueOf.
        String timeoutMilliSec = psHttpUtil.getFieldValue(p, "threadDelay");
        psHttpUtil.getServletFullLoc(psRequest, p);
        String singleThreadNS = psHttpUtil.getFieldValue(p, "singleThreadNS");
        boolean bSingleThreadClient = false;
        String cmd = null;

        try {
            cmd = psRequest.getParameter( "cmd" );   // test for a simple cmd
            String elementNum = psRequest.getParameter( "ICElementNum" );
            String query_string = psRequest.getQueryString();
            // On port 80 this assignment is skipped and the field keeps whatever a previous
            // request set.
            if (psRequest.getServerPort() != 80) {
				port = ":" + Integer.toString(psRequest.getServerPort());
            }

            // multipart requests are file attachments
            String contentType = psRequest.getContentType();
            // Any multipart/form-data body goes to onAttach whatever cmd says, because the
            // ordinary getParameter calls cannot read parameters from such a body; the comparison
            // lowercases first so "Multipart/Form-Data" matches too.
            if (contentType != null &&
                (contentType.toLowerCase()).startsWith("multipart/form-data")) {
                onAttach(auth, psRequest, psResponse, query_string, elementNum);
                return;
            }

            // bSingleThreadClient is true only for browserType NETSCAPE with singleThreadNS
            // "true"; the default action then sleeps inside the session lock, holding back the
            // next request from that session by threadDelay milliseconds.
            if ((p.getProperty("browserType") != null) &&
                p.getProperty("browserType").equalsIgnoreCase("NETSCAPE") &&
                singleThreadNS.equalsIgnoreCase("true")) {
                bSingleThreadClient = true;
            }

            // must set the default content type for the framework
            // to set it back.
             if (defaultContentType != null &&
                !LOGIN.equalsIgnoreCase(cmd) &&
                !VIEWCONFIG.equalsIgnoreCase(cmd) &&
                VIEWSPROP.equalsIgnoreCase(cmd)) 
                 psResponse.setContentType(defaultContentType);
            // The default content type is always handed to the request wrapper, whichever way the
            // condition above went.
            psRequest.setDefaultContentType(defaultContentType);

            //prevent breakout
            if (auth.runningInPortal(psRequest))
           	 	p.put("framebreak", "if (top != self) top.location = location");
            
            // Expiration headers are set up front only for these commands; reloadconfig,
            // resettimeout, attach, viewattach and the default action leave it to their own
            // handlers, e.g. onActionGen calls setExpiration when the service did not set caching
            // headers.
            if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase
                (cmd) || START.equalsIgnoreCase(cmd) ||
                EXPIRE.equalsIgnoreCase(cmd) ||
                VIEWCONFIG.equalsIgnoreCase(cmd) ||
                VIEWSPROP.equalsIgnoreCase(cmd) ||
                USERPROFILE.equalsIgnoreCase(cmd) ||
                LOGOUT.equalsIgnoreCase(cmd)){
                auth.setExpiration(p, psResponse);
            }

            // Commands are tried in a fixed chain and the first match wins; any unknown or missing
            // cmd reaches the final else and is treated as a page action.
            if (LOGIN.equalsIgnoreCase(cmd)) {
                onLogin(auth, psRequest, psResponse, query_string, elementNum, false, true);
            }
            else if (LOGOUT.equalsIgnoreCase(cmd)) {
                // Logout and the default action lock the session object so two requests of one
                // session cannot use or tear down its JBEntry connection at the same time; the
                // other handlers lock inside themselves.
                synchronized (session)
                {
                    auth.onLogout(psRequest, psResponse);
                }
            }
            else if (ERROR.equalsIgnoreCase(cmd)) {
                auth.handleException(psRequest, psResponse);
            }
            else if ( RELOADCONFIG.equalsIgnoreCase(cmd) ) {
                auth.onReloadConfig(psRequest, psResponse, config);
            }
            else if ( RESETTIMEOUT.equalsIgnoreCase(cmd) ) {
                auth.onResetTimeout(psRequest, psResponse);
            }
            else if (VIEWCONFIG.equalsIgnoreCase(cmd)) {
                auth.onViewConfig(psRequest, psResponse, configDir);
            }
            else if (VIEWSPROP.equalsIgnoreCase(cmd)) {
                auth.onViewSessionProp(psRequest, psResponse);
            }
            else if (START.equalsIgnoreCase(cmd)) {
                onStart(auth, psRequest, psResponse, query_string, elementNum);
            }
            else if (USERPROFILE.equalsIgnoreCase(cmd)) {
                onUserProfile(auth, psRequest, psResponse, query_string, elementNum);
            }
            else if (EXPIRE.equalsIgnoreCase(cmd)) {
                auth.onExpire(psRequest,psResponse);
            }

            else if (ATTACH.equalsIgnoreCase(cmd)) {
                onAttach(auth, psRequest, psResponse, query_string, elementNum);
            }
            else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
                onViewAttach(auth, psRequest, psResponse, query_string, elementNum);
            }
            else {
                synchronized (session)
                {
                    onAction(auth, psRequest, psResponse, false, null, null,null);
                    if (bSingleThreadClient) {
                        try {
                            // The sleep happens while still holding the session lock, so the delay
                            // also holds off any other request for this session waiting on the
                            // lock.
                            Thread.sleep(Integer.valueOf(timeoutMilliSec).intValue());
                        }
                        catch(InterruptedException e) {
                        }
                    }
                }
            }
        }
        // if connection to PS server fails, redirect to error page to handle this
        catch (JoltException e) {
            // The message combines this server's name and port with NetUtils.authorizedTimeOutMsg,
            // which is static and set to null right after reading so a later failure does not
            // repeat an old message.
            String server = new StringBuffer("Web Server last connected ").append(request.getServerName()).append(":").
                append(request.getServerPort()).append("<br>").toString();
            String errmsg = new StringBuffer(server).append(NetUtils.authorizedTimeOutMsg).toString();
            NetUtils.authorizedTimeOutMsg = null;
            p.put("crashServerInfo", errmsg);
            // In the portal the error text travels as a cmd=error redirect query parameter;
            // outside it handleException renders the error directly, reading crashServerInfo from
            // the bag.
            if (auth.runningInPortal(psRequest)){
                psResponse.sendRedirect(new StringBuffer().append
                (psHttpUtil.getServletFullLoc(psRequest, p)).append("?cmd=error&crashServerInfo=").append(errmsg).toString());
            }
            else
                auth.handleException(psRequest, psResponse);
            return;
        }
        // socket errors are ignored
        catch (SocketException e) {
            // Returning here also skips the last-access bookkeeping below.
            return;
        }
        catch (Exception e) {
            String server = new StringBuffer("Web Server last connected ").append(request.getServerName()).append(":").append(request.getServerPort()).append("<br>").toString();
            String exceptionMsg = new StringBuffer(server).
                append(e.toString()).toString();
            // Any other failure in the dispatch chain is rendered by handleException, and the
            // last-access bookkeeping below is skipped.
            auth.handleException(psRequest, psResponse);
            return;
        }
        // record the last access time unless the timeout warning was just
        // requested or the session expired
        try {
            // This block runs only after a dispatch that threw nothing, whatever page or redirect
            // it produced.
            String sq = psRequest.getQueryString();
            String warnStr = null;
            if (p != null)
            	warnStr = p.getProperty("timeoutWarningScript");
            // The marker looked for in the query string is the configured timeoutWarningScript
            // value, or "TIMEOUTWARNING" when that is unset or empty.
            if ((warnStr == null) || (warnStr.length() == 0))
                warnStr = "TIMEOUTWARNING";
            // Example: a query containing TIMEOUTWARNING, or cmd=expire, leaves lastAccess
            // unchanged, so the timeout warning or expiry request itself does not count as user
            // activity.
            if (((sq == null) || (sq.indexOf(warnStr) == -1)) &&
                ((cmd == null) || !cmd.equals(EXPIRE))) {
                Date lastAccess = new Date(session.getLastAccessedTime());
                p.put("lastAccess", lastAccess);
            }
    		if (p.getProperty("psHome") == null)
        		auth.setPSHome(p, psRequest);
        	
            // When clustering is configured the bag is stored again under the same key after all
            // changes, so the session sees the updated attribute; getFieldValue must return
            // non-null here, and any exception in this block is swallowed below because the
            // response is already written.
            if (PSHttpUtil.getFieldValue(p,"isClusteringConfigured").equalsIgnoreCase("true"))
            {
	            session.putValue(sProp, p);
            }
        }
        catch (Exception e) {
        }

    }


    /**
     * Authenticates the request and decides where the user goes next; it returns true only when
     * the caller should go on and process the current request itself, and false when
     * authentication failed, a password page or start page was shown, or a redirect was sent.
     * bAlwaysRedirect and bShowPage are passed straight to PSAuthenticator.authenticate.
     */
    private boolean onLogin(PSAuthenticator auth, PSHttpServletRequest psRequest,
                            HttpServletResponse psResponse, String query_string, String elementNum,
                            boolean bAlwaysRedirect, boolean bShowPage)
            throws java.io.IOException, javax.servlet.ServletException {

        HttpSession session = psRequest.getSession( false );
        // The bag is fetched before authenticate runs so the original query and path info can be
        // saved into it if the login fails.
        String sessProp = auth.getSessionPropName();
        if (sessProp == null)
           sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties p = (Properties)session.getValue( sessProp );
        //JRUN save request path since all authenticate cause JRUN to lose it 
        String jrunSavedHttpRequestPathinfo = psRequest.getPathInfo();

        //if start login, then null out path-info to  avoid redirect.
        String currpsHome = PSHttpUtil.getCurrpsHome(psRequest);
        // Path info that is absent or equal to the home segment means a plain start login and is
        // cleared; otherwise everything after the home segment and the character after it is kept,
        // e.g. home "/ps" and path info "/ps/EMP/HRMS" give "EMP/HRMS".
        if ((jrunSavedHttpRequestPathinfo == null) 
        	|| (jrunSavedHttpRequestPathinfo.equalsIgnoreCase(currpsHome)))
        	jrunSavedHttpRequestPathinfo = null;
        else if  (jrunSavedHttpRequestPathinfo.indexOf(currpsHome) != -1) {
		    jrunSavedHttpRequestPathinfo = jrunSavedHttpRequestPathinfo.substring((jrunSavedHttpRequestPathinfo.indexOf(currpsHome)+1+currpsHome.length()),jrunSavedHttpRequestPathinfo.length());
        }
        //save query string and path info into session property if the login fails
        if (!auth.authenticate( psRequest, psResponse, serverinfo, bAlwaysRedirect, bShowPage)) {
            // The query string and path info are remembered only for requests without a cmd
            // parameter, so a later successful login can take the user back to the page they asked
            // for.
            if ((query_string != null) && ((session != null) && (p != null) && (psRequest.getParameter("cmd") == null))) {
                p.put("AfterLoginQS", query_string);
            }
            if (((jrunSavedHttpRequestPathinfo != null) && ((jrunSavedHttpRequestPathinfo.length() > 1))) && ((session != null) && (p != null) && (psRequest.getParameter("cmd") == null))) {
                p.put("AfterLoginPI", jrunSavedHttpRequestPathinfo);
            }
            // Removing the flag makes loggedIn return false, so the next request for this session
            // tries to log in again.
            if (p.getProperty("iclientloggedin") != null)
                p.remove("iclientloggedin");
            return false;
        }
        // indicate we've done nothing yet
        p.put("QueryString", "");
        // The portal flag is recomputed from this request's parameter or header only, overwriting
        // any earlier value in the bag.
        boolean runningInPortal = false;
        if (psRequest.getParameter("PortalRegistryName") != null)
            runningInPortal=true;
        else if (psRequest.getHeader("PortalRegistryName") != null)
            runningInPortal=true;
        p.put("RunningInPortal", new Boolean(runningInPortal));
        psRequest.getSession(false);

       // Restore the query string from our session property if we have it
        String after_qs = p.getProperty("AfterLoginQS");
        // Saved values are blanked rather than removed, so each is used by one login only; a later
        // login reads "" and, since a query of length one or less maps to cmd=start, goes to the
        // start page.
        String after_pi = p.getProperty("AfterLoginPI");

        if (after_pi != null)
        {
            jrunSavedHttpRequestPathinfo = after_pi;
            p.put("AfterLoginPI", "");
        }
		if (after_qs != null) {
            query_string = after_qs;
            p.put("AfterLoginQS", "");
        }
        if ((session = psRequest.getSession(false)) == null)
            return false;
        // From here on loggedIn returns true for this session.
        p.put("iclientloggedin", "true");

        if (! auth.runningInPortal(psRequest) )
        {
           String pwdExpiryPage = psHttpUtil.getFieldValue(p, "passwordexpired_page");
           String pwdWarnPage = psHttpUtil.getFieldValue(p, "passwordwarning_page");
           // If the password is already expired, go there.
           if (p.getProperty("pwdExpired").equalsIgnoreCase("true")) {
                p.put("userprofilelink", new StringBuffer().append(p.getProperty
                                     ("servletLoc")).append("?cmd=userprofile").toString());
               psHttpUtil.readFile(p, psRequest, psResponse,pwdExpiryPage);
               return false;
           }
           else if (Integer.valueOf(p.getProperty("pwdDaysLeft")).intValue() > 0) {
                p.put("userprofilelink", new StringBuffer().append
                    (p.getProperty("servletLoc")).append("?cmd=userprofile").toString());
                p.put("homelink", new StringBuffer().append
                    (p.getProperty("servletLoc")).append("?cmd=start").toString());
                 psHttpUtil.readFile(p, psRequest, psResponse,pwdWarnPage);
                 return false;
           }
        }
        // The servlet's full location is the base every redirect below is built on.
        String isServlet = psHttpUtil.getServletFullLoc(psRequest, p);

        // Added to handle any content other than html.
        String defaultContentType = psHttpUtil.getFieldValue(p, "defaultContentType");
        String startPage = psHttpUtil.getFieldValue(p, "start_page");
        String redirect;
        String q_string = "";
        String qstring = query_string;

        // Query strings become the redirect query: no cmd=login and no sessionId parameter gives
        // the query plus "&", e.g. "ICAction=X" becomes "ICAction=X&"; with sessionId the query is
        // kept as is; a cmd=login query or one of length one or less gives "cmd=start".
        if ((qstring != null) && (qstring.length() > 1)) {
            if (qstring.indexOf("cmd=login") == -1) {
                if (psRequest.getParameter("sessionId") == null) {
                    if ((qstring != null) && (qstring.length() > 0))
                        q_string = new StringBuffer(qstring).append("&").toString();
                }
                else
                    q_string = qstring;
            }
            else
                q_string = "cmd=start";

        }
        else {
            q_string = "cmd=start";
        }

        // If after login page is specified use it as the redirect page
        if ((jrunSavedHttpRequestPathinfo != null) && 
           (jrunSavedHttpRequestPathinfo.length() > 0)) {        	
        	     // With saved path info, the query is dropped only when the path resolves to a
        	     // content id and the query is plain cmd=start, e.g. base S and "EMP/HRMS" give
        	     // "SEMP/HRMS"; otherwise "?" and the query are added, and without path info the
        	     // result is S + "?" + query.
        	     String con = psHttpUtil.getContentID(new StringBuffer(currpsHome).append("/").append(jrunSavedHttpRequestPathinfo).toString()); 
        	     if ((con != null) && q_string.equalsIgnoreCase("cmd=start")){
        	          	redirect = new StringBuffer().append(isServlet).append(jrunSavedHttpRequestPathinfo).toString();
        	     }
       	          else {
                        redirect = new StringBuffer().append(isServlet).
                            append(jrunSavedHttpRequestPathinfo).append("?").append(q_string).toString();
                     }
        }
        else  
                redirect = new StringBuffer().append(isServlet).append("?").append(q_string).toString();

           
        boolean piaDirect = true;
        
		// piaDirect starts true and decides whether a redirect is sent; it is cleared when
		// PIADirect is "true" (set by onActionGen for URL-driven calls) and when the request comes
		// through the portal.
		String piaDirectValue = p.getProperty("PIADirect");
		if (piaDirectValue != null) {
		if (piaDirectValue.equalsIgnoreCase("true"))
			  piaDirect = false;
		}
  
        if (runningInPortal)
        	piaDirect = false;

        String no_redirect = psHttpUtil.getFieldValue
            (p, "byPassSignOn");
        boolean bDisc = false;
        if ((query_string != null) && (query_string.indexOf(
            "disconnect=y") != -1))
             bDisc =true;

        // Also no redirect when a non-login query carries both userid= and pwd=, when byPassSignOn
        // is "true" (this field must be set), or when disconnect=y is present; the request is then
        // processed in place.
        if (((qstring == null) || (qstring.indexOf("cmd=login") == -1)) &&
            (((qstring != null) && ((qstring.indexOf("userid=") != -1) && (qstring.indexOf("pwd=") != -1)) ||
              no_redirect.equalsIgnoreCase("true") || bDisc)))
             piaDirect = false;
	
        // Redirects are sent only for HTML or unset default content types; a separator is always
        // appended, e.g. "S?cmd=start" becomes "S?cmd=start&" and "SEMP/HRMS" becomes
        // "SEMP/HRMS?".
        if ( piaDirect &&
            ((defaultContentType == null) ||
             defaultContentType.equalsIgnoreCase("text/html")))
        {
            if ( redirect.indexOf("?") == -1 )
               psResponse.sendRedirect(new StringBuffer(redirect).append("?").toString());
            else
               psResponse.sendRedirect(new StringBuffer(redirect).append("&").toString());
            return false;
        }
        
        // show the start page for a plain login request
        if (LOGIN.equalsIgnoreCase(psRequest.getParameter("cmd")) &&
            (psHttpUtil.getContentType(psRequest.getPathInfo())==null))
        {
            psHttpUtil.readFile(p, psRequest, psResponse, startPage);
            return false;
        }

        // Reached only when no redirect or page was written; the caller carries on with the same
        // request under the new login.
        return true;
    }

    /**
     * Disconnects and forgets the session's JBEntry connection and removes the whole bag from the
     * session; for a session that is new or absent it instead redirects to the logout page under
     * the psHome field. The bag is looked up by the authenticator's name, falling back to the
     * regular property name.
     */
    private void clearSession(PSAuthenticator auth, PSHttpServletRequest psRequest,
                              HttpServletResponse psResponse)
            throws java.io.IOException, javax.servlet.ServletException {
        // remove the user information from the session
        HttpSession session = psRequest.getSession( false );   // do not create a session
        String sessProp = auth.getSessionPropName();
        if (sessProp == null)
           sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties p = (Properties)session.getValue(sessProp);

        String logoutPage = psHttpUtil.getFieldValue(p, "logout_page");
        if (session == null || session.isNew()) {
            psResponse.sendRedirect(new StringBuffer().append
                (psHome).append("/").append(logoutPage).toString());
            return;
        }
        JBEntry jb = (JBEntry)p.get("JBridge");
        if (jb != null) {
            // Disconnecting before removing the entry ends the connection instead of leaving it to
            // whatever still holds a reference.
            jb.disconnect();
            p.remove("JBridge");
        }
        session.removeValue(sessProp);
    }

    /**
     * Serves cmd=start: without a JBEntry connection in the bag the expire page is shown;
     * otherwise the user is logged in if needed, an expired session goes to the expire handler,
     * and the configured start page is read out.
     */
    private void onStart(PSAuthenticator auth, PSHttpServletRequest psRequest,
                         HttpServletResponse psResponse, String query_string, String elementNum)
            throws java.io.IOException, javax.servlet.ServletException {
        HttpSession session = psRequest.getSession( false );
        String sessProp = auth.getSessionPropName();
        if (sessProp == null)
            sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties p = (Properties)session.getValue(sessProp);

    	String expire = psHttpUtil.getFieldValue(p, "expire_page");
        String start = psHttpUtil.getFieldValue(p, "start_page");

        JBEntry jb = (JBEntry)p.get("JBridge");
        // Old Jolt Connection. Force the user to expire page.
        if ( jb == null ) {
            psHttpUtil.readFile(p, psRequest, psResponse, expire);
            return;
        }

   		// Login runs under the session lock so concurrent requests of one session do not both
   		// authenticate; lan and lanDir are reset to empty strings before login.
   		synchronized (session)
    	{
	        if (session.isNew() || !loggedIn(auth, psRequest)) {
		    	p.put("lan", "");
		    	p.put("lanDir", "");
	
	            // login the user and redirect to their start page
	            if (!onLogin(auth, psRequest, psResponse, query_string, elementNum, true, false)) {
	                return;
	            }
	        }
    	}
        // Expiry is checked after any login, so even a freshly logged-in session is tested against
        // its timeout before the start page is shown.
        if (auth.isSessionExpired(p, session)) {
            auth.onExpire(psRequest,psResponse);
            return;
        }
        psHttpUtil.readFile(p, psRequest, psResponse, start);
    }

    /**
     * Serves cmd=userprofile the same way as onStart, but refreshes the auth expire cookie and
     * reads the userprofile_page instead of checking session expiry.
     */
    private void onUserProfile(PSAuthenticator auth, PSHttpServletRequest psRequest,
                         HttpServletResponse psResponse, String query_string, String elementNum)
            throws java.io.IOException, javax.servlet.ServletException {
        HttpSession session = psRequest.getSession( false );
        String sessProp = auth.getSessionPropName();
		if (sessProp == null)
		   sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties p = (Properties)session.getValue(sessProp);

    	String expire = psHttpUtil.getFieldValue(p, "expire_page");
        String user_profile = psHttpUtil.getFieldValue(p, "userprofile_page");

        JBEntry jb = (JBEntry)p.get("JBridge");
        // Old Jolt Connection. Force the user to expire page.
        if ( jb == null ) {
            psHttpUtil.readFile(p, psRequest, psResponse, expire);
            return;
        }

        synchronized (session)
        {
	        if (session.isNew() || !loggedIn(auth, psRequest)) {
	
					p.put("lan","");
					p.put("lanDir", "");
	
	            // login the user and redirect to their start page
	            if (!onLogin(auth, psRequest, psResponse, query_string, elementNum, true, false)) {
	                return;
	            }
	        }
        }
	    // The cookie is written only after a successful or unneeded login, right before the
	    // profile page.
	    auth.SetAuthExpireCookie(psRequest, psResponse, false);

        psHttpUtil.readFile(p, psRequest, psResponse, user_profile);
    }

    /**
     * Runs a page action and writes the outcome: a null result means onActionGen already answered
     * (login, password page), a redirect URL is sent as a redirect, and otherwise the page body is
     * written with the inserted script.
     */
    private void onAction(PSAuthenticator auth, PSHttpServletRequest psRequest,
                          HttpServletResponse psResponse, boolean isAttach, String attachErr, String attachDir,FileAttach fileAttach)
            throws java.io.IOException, javax.servlet.ServletException, Exception {
        PIAResult rc = onActionGen(auth, psRequest, psResponse, null, isAttach, attachErr, attachDir, fileAttach);
        if (rc == null) return;

        if (rc.getRedirectURL() != null) {
            psResponse.sendRedirect(rc.getRedirectURL());
        }

        else {

        // insert script into page before returning it to client
        HttpSession session = psRequest.getSession( false );
        String sessProp = auth.getSessionPropName();
        if (sessProp == null)
        	sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        Properties p = (Properties)session.getValue(sessProp);
        // Binary responses are decoded as UTF-8, given the two script strings, and encoded back,
        // so the script is inserted into text rather than raw bytes.
        byte [] binResp = rc.getHTMLResponseBin();
        if (m_script.isReady() && binResp != null)
        {
            String str1 = m_script.getScriptStr(ScriptGenerator.SS_1);
            String str2 = m_script.getScriptStr(ScriptGenerator.SS_2);
            String resp = new String(binResp, "UTF-8");
            String resp2 = m_script.insertScriptIntoPage(resp, str1, str2);
            binResp = resp2.getBytes("UTF-8");
            
        }
        // Bytes go through writeResponseBin with the content type of the result's response; a
        // string-only result is printed to the output stream instead.
        if (binResp != null)
        	psHttpUtil.writeResponseBin(psRequest, psResponse, p, binResp,
        								rc.getResponse().getContentType());
        else {
	        String resp = rc.getHTMLResponse();
            if (m_script.isReady())
            {
                String str1 = m_script.getScriptStr(ScriptGenerator.SS_1);
                String str2 = m_script.getScriptStr(ScriptGenerator.SS_2);
                resp = m_script.insertScriptIntoPage(resp, str1, str2);
            }
            psResponse.getOutputStream().print(resp);
        }

        // disconnect=y is handled after the page is written, so the user still gets the response
        // before CleanUp runs with the "disconnect" flag set.
        if (psRequest.getParameter("disconnect")!=null && psRequest.getParameter("disconnect").equalsIgnoreCase("y"))
        {
        	p.put("disconnect", "true");
		    auth.CleanUp(psRequest, psResponse,"");
	    }
        }
    }

     
      /**
       * Runs a page request described by a URL string and returns the PIAResult instead of writing
       * it, so the caller decides what to send. A non-null auth reuses that authenticator's
       * existing session bag; a null auth builds a fresh bag and authenticator bound to the
       * regular property name. Returns null when there is no session.
       */
      public PIAResult onActionDirect(PSAuthenticator auth, PSHttpServletRequest psRequest,
                                    HttpServletResponse psResponse, String url)
            throws java.io.IOException, javax.servlet.ServletException, Exception {
        
		 PIAResult rc = null;
		 boolean bDispatch = false;
	 	 if (auth != null)
				bDispatch = true;
	 
	 	// Create a new Request and Response objects. 
	 	PSHttpServletRequest cpsHttpRequest = new PSHttpServletRequest(psRequest);
 		HttpServletResponse reqp = psResponse;
 
 		HttpSession session = cpsHttpRequest.getSession(false);
 		if (session == null)
 	 			return rc;
 		synchronized (session)
 		{
	 		// The query is everything after the first "?", or "" when there is none: e.g. "a/b"
	 		// has qs = 3 and substring(min(4, 3)) is empty, so the min keeps the start index in
	 		// range.
	 		int qs = url.indexOf("?");
	 		if (qs == -1)
	 			qs = url.length();
	 		String newqs = url.substring(Math.min(qs + 1, url.length()), url.length());
	
	 		cpsHttpRequest.setQueryString(newqs);
			String pathInfo = "";

			// check if url has iclientservlet
			int ics = url.indexOf("iclientservlet");
			if ((ics != -1) && (ics < qs)) {
				pathInfo = url.substring(ics + 14, qs);
	 		}
			else
			{
				int psc = url.indexOf("/psc/");
				if ((psc != -1) && (psc < qs)) {
	 				pathInfo = url.substring(psc + 4, qs);
	    		}
	 		}

	 		if (pathInfo.length() != 0)
	    		cpsHttpRequest.setPathInfo(pathInfo.substring(pathInfo.indexOf("/"), pathInfo.length()));

			// parse the url to get requestURL
	 		int idx = 0;
	 		int count = 0;
	 		while ((count++ < 3) && (idx >= 0)) {
	    		idx = url.indexOf("/", idx + 1);
	 		}
	 		String requestURI = url.substring(idx, qs);
	 		cpsHttpRequest.setRequestURI(requestURI);

			Properties p = null;
			if (bDispatch)
	 		{
			   // A caller-supplied authenticator means its bag already exists, and it is marked as
			   // logged in so loggedIn in onActionGen accepts it without a fresh login.
			   p = (Properties)session.getValue(auth.getSessionPropName());
	         p.put("iclientloggedin", "true");
	 		}
			else
	        {
				String sProp = PSHttpUtil.getSessionPropName(cpsHttpRequest, SESSIONPROPS);
	 		    p = null;
	
	            if (p == null) {
					if ((psHttpUtil.getFieldValue
	                   (p, "serverInfo")) != null && !(psHttpUtil.getFieldValue
	                   (p, "serverInfo")).toLowerCase().startsWith("apachejserv")) {
                      p = new PSSessionProp();
	    	    	} 
					else
					{
	                           p = new Properties();
	    	    	}
	 
	            	// The new bag is stored at once so the authenticator created next, bound to
	            	// sProp, finds the same object.
	            	session.putValue( sProp, p );
	 		}
	 			

	     	auth = new PSAuthenticator(true, sProp);
	     	auth.setClientDN(cpsHttpRequest, p);
	        if (p.getProperty("psHome") == null)
	        {
	            auth.setPSHome(p, cpsHttpRequest);
	        }

	            // To Check whether Cached session has been configured
	        if (!(auth.isConfigured(p, cpsHttpRequest))) {
	                auth.setSessionConfig(cpsHttpRequest, reqp);
	        }
			
         p.put("RunningInPortal", new Boolean(true));
			
       }
	 		String cmd = cpsHttpRequest.getParameter("cmd");
	        // Logout through this path cleans up and returns the logout page as bytes inside the
	        // result rather than writing it.
	        if (cmd != null && LOGOUT.equalsIgnoreCase(cmd)) {
	 			auth.CleanUp(cpsHttpRequest, psResponse,"");
	 			String logoutPage = psHttpUtil.getFieldValue(p, "logout_page");
	 	    	byte [] binResp = psHttpUtil.readFileRetBin(p, cpsHttpRequest, logoutPage);
	 			PIAResult piaResult = new PIAResult(cpsHttpRequest, new CPSHttpResponse(psResponse));
	            piaResult.setHTMLResponseBin(binResp);
	    	    return piaResult;
	 		}
	
	        // bRedirected comes from the previous call in this session: if that call produced a
	        // redirect, this request is turned into a GET carrying only the URL's query, so the
	        // redirect target is fetched rather than re-posted.
	        String bRedirected = p.getProperty("bRedirected");
			if (( bRedirected != null )&&(bRedirected.equalsIgnoreCase("true"))) {
	        	cpsHttpRequest.setMethod("GET");
	 	    	cpsHttpRequest.setQueryString(newqs);
	    	}
	 
	 		try {
				// Passing newqs as the url argument makes onActionGen mark the bag as PIA-direct
				// and portal-hosted and flag the response wrapper as PIA-direct.
				rc = onActionGen(auth, cpsHttpRequest, reqp, newqs, false,null, null, null);
	 			cpsHttpRequest.setPathInfo(null);      // to remain compatible to onAction
				// The redirect, if any, is exposed through a Location header on the result's
				// response, with "" meaning none, and bRedirected records it for the next call.
				if (rc.getRedirectURL() != null )
	        	{
					p.put("bRedirected", "true");
					rc.getResponse().setHeader("Location", rc.getRedirectURL());
	            }
	        	else
	        	{
					p.put("bRedirected", "false");
					rc.getResponse().setHeader("Location", "");
	            }
	 		}
	 		catch (JoltException e) {
	 			String server = new StringBuffer("Web Server last connected ").append(cpsHttpRequest.getServerName()).append(":").
	 				append(cpsHttpRequest.getServerPort()).append("<br>").toString();
	 			String errmsg = new StringBuffer(server).append( NetUtils.authorizedTimeOutMsg).toString();

	 			NetUtils.authorizedTimeOutMsg = null;
	 			p.put("crashServerInfo", errmsg);
	 			rc = new PIAResult(cpsHttpRequest, new CPSHttpResponse(psResponse));
	 			// With a caller-supplied authenticator the error page is written directly;
	 			// otherwise its bytes are placed in the returned result.
	 			if(bDispatch)
					auth.handleException(cpsHttpRequest, psResponse);
	 			else
					rc.setHTMLResponseBin (auth.handleExceptionBin(cpsHttpRequest, psResponse));
	 		}
	 		// socket errors are ignored
	 		catch (SocketException e) {
	 			return new PIAResult(cpsHttpRequest, new CPSHttpResponse(psResponse));
	 		}
			catch (Exception e) {
	 			String server = new StringBuffer("Web Server last connected ").append(cpsHttpRequest.getServerName()).append(":").append(cpsHttpRequest.getServerPort()).append("<br>").toString();
	 			String exceptionMsg = new StringBuffer(server).	append(e.toString()).toString();
	 		    rc = new PIAResult(cpsHttpRequest, new CPSHttpResponse(psResponse));
	 			if (bDispatch)
					auth.handleException(cpsHttpRequest, psResponse);
		   		else
					rc.setHTMLResponseBin (auth.handleExceptionBin(cpsHttpRequest, psResponse));
	 		}
 		}//end of section.
   
    return rc;
	
	}
	/**
	 * Core page action: reads configuration from the bag, ensures login and a JBEntry connection,
	 * builds the request info for that connection, and returns a PIAResult holding a redirect, a
	 * UTF-8 byte page or a string page. Returns null when login handling or the expired-password
	 * page has already responded. A null url means a normal browser request; a non-null url means
	 * a URL-driven call from onActionDirect.
	 */
	private PIAResult onActionGen(PSAuthenticator auth, PSHttpServletRequest psRequest,
				 HttpServletResponse psResponse, String url, boolean isAttach, String attachErr, String attachDir,FileAttach fileAttach)
		throws java.io.IOException, javax.servlet.ServletException, Exception {

		String action = "";
		CPSHttpRequestFilter psRequestAtt = null;
		CPSHttpRequest psRequest2 = null;
	    CPSHttpResponse psResponse2 = new CPSHttpResponse(psResponse);

	    String sessProp2 = auth.getSessionPropName();
	    if (sessProp2 == null)
		sessProp2 = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
	    HttpSession session = psRequest.getSession( false ) ;
	    Properties p2 = (Properties)session.getValue(sessProp2);
		String elementNum = psRequest.getParameter( "ICElementNum" );

        PIAResult rc= null;

        int portalRegistry=0;
        // A PortalRegistryName header, whether real or added to the wrapper as an extra header,
        // forces relativeURL to "false" below, so content paths use baseFullPath.
        if ((psRequest.getHeader("PortalRegistryName") != null) ||
            (psRequest.getExtraHeader("PortalRegistryName") != null)) 
            portalRegistry=1;
        if (url == null) {
            url = psRequest.getQueryString();
            // A normal request resets PIADirect to "" so a value left by an earlier URL-driven
            // call does not suppress redirects in onLogin.
            p2.put("PIADirect", "");
        }
        else {
            // called directly with a URL: mark the request as PIA direct
            // and running in portal
            p2.put("RunningInPortal", new Boolean(true));
            p2.put("PIADirect", "true");
            psResponse2.setPIADirect(true);
        }

		   String psHomeValue = psHttpUtil.getFieldValue(p2, "psHome");
		   String psCtxPath = psHttpUtil.getFieldValue(p2, "psCtxPath");
	       String servername = psRequest.getServerName();

	       psHttpUtil.getServletFullLoc(psRequest, p2);

	       String help = psHttpUtil.getFieldValue(p2, "helpURL");
	       String noExitHelp = psHttpUtil.getFieldValue(p2, "noExitHelp");
		   String newWindow = psHttpUtil.getFieldValue(p2, "enableNewWindow");
		   String sslUrl = psHttpUtil.getFieldValue(p2, "SSLRequired");
		   String no_redirect = psHttpUtil.getFieldValue
	            (p2, "byPassSignOn");
	 

		    // imagefilesys are virtual physical directory paths
	        String basephysicalPath = psHttpUtil.getBasePhysicalPath(psRequest, psHomeValue) ;
	        String physicalImage = psHttpUtil.getFieldValue(p2, "imagefilesys");
	        String baseFullPath = psHttpUtil.getFieldValue(p2, "baseFullPath");
	        String csDir = baseFullPath;
	        String virtualImage = psHttpUtil.getFieldValue(p2, "imageURL");
	        String physicalCss = psHttpUtil.getFieldValue(p2, "cssfilesys");
	        String virtualCss = psHttpUtil.getFieldValue(p2, "cssURL");
	        String physicalJs = psHttpUtil.getFieldValue(p2, "jsfilesys");
	        String virtualJs = psHttpUtil.getFieldValue(p2, "jsURL");
	        String physicalChart = psHttpUtil.getFieldValue(p2, "chartfilesys");
	        String virtualChart = psHttpUtil.getFieldValue(p2, "chartURL");
	        String maxSavedState = psHttpUtil.getFieldValue(p2, "maxSavedState");
	        String sessionTimeout = psHttpUtil.getFieldValue2(p2, "sessionTimeout");
			String warningTimeout = psHttpUtil.getFieldValue2(p2, "warningTimeout");
			String saveConfirmDisplayTime = psHttpUtil.getFieldValue2(p2, "saveConfirmDisplayTime");
	        String expire_cname = psHttpUtil.getFieldValueByType(p2, "expirePage_ContentName");
	        String start_cname = psHttpUtil.getFieldValue(p2, "startPageScript");
	        String timeout_cname = psHttpUtil.getFieldValue(p2, "timeoutWarningScript");
	        String options = psHttpUtil.getFieldValue2(p2, "options");
	        String deflateResponse = psHttpUtil.getFieldValue(p2, "compressResponse");
	        String disableSingleSignOn = psHttpUtil.getFieldValue(p2, "disableSingleSignon");
			String enableBrowserCache = psHttpUtil.getFieldValue(p2, "enableBrowserCache");
			String enableNoVersion = psHttpUtil.getFieldValue(p2, "enableNoVersion");
            String relativeURL = psHttpUtil.getFieldValue(p2, "relativeURL");
            if (portalRegistry!=0)
                relativeURL="false";

	        // The URL location is the request URI cut at the portal name, computed once and passed
	        // into the request info.
	        String tt = getURLLoc(psRequest, p2);

		    JBEntry jb = null;
		    synchronized (session)
		    {
			    // Login and the connection lookup share one session lock; a missing JBEntry after
			    // login triggers one more login attempt, and a second failure to log in returns
			    // null.
			    if (session.isNew() || !loggedIn(auth, psRequest)) {
				p2.put("lan", "");
				p2.put("lanDir", "");

				// login the user and redirect to their start page
				if (!onLogin(auth, psRequest, psResponse, url, elementNum, true, false)) {
				    return rc;
				}
			    }
			    jb = (JBEntry)p2.get("JBridge");   // get session specific JBridge connection
			    // Old Jolt Connection. 
			    // Try Relogging in to the Peoplesoft Server.
			    if (jb == null) {
				  if (!onLogin(auth, psRequest, psResponse, url, elementNum, true, false)) {
				    return rc;
				  }
				  jb = (JBEntry)p2.get("JBridge");   // get session specific JBridge connection
			    }
		    }
	    // The auth expire cookie is refreshed on every page action that got past login.
	    auth.SetAuthExpireCookie(psRequest, psResponse,false);

	        String userProfile = psHttpUtil.getFieldValue(p2, "passwordexpired_page");
	     	// If the password is already expired, go there; portal does its own
        	if (p2.getProperty("pwdExpired").equalsIgnoreCase("true") && !auth.runningInPortal(psRequest)) {
			//change password only for current request
			String pi = psRequest.getPathInfo();
            String contentID = null;
            contentID = psHttpUtil.getContentID(pi);
            if (contentID == null)
               contentID = "";
            
            if ( (contentID.indexOf("CHANGE_PASSWORD") == -1)
                  && ! contentID.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
            {
               auth.setExpiration(p2, psResponse);
		       auth.setExpirationNoCache(p2,psResponse);
           	   psHttpUtil.readFile(p2, psRequest, psResponse,userProfile);
	           return rc;
            }
	    }

        String elementNum2 = "0";
        String reqPsHome = null;
		if (elementNum == null)
	    	elementNum2 = "0";

	    // is home in request
	    if (isAttach)
	        reqPsHome = fileAttach.getParameter("psHome");
	    else
	        reqPsHome = psRequest.getParameter("psHome");

	    //use PsHome component from request path (multi home feature)
        if ((psHomeValue == null || reqPsHome == null) && (psRequest.getPathInfo() != null))
        {
            reqPsHome = psHttpUtil.getCurrpsHome(psRequest);
            reqPsHome = psHttpUtil.getPSHomePrefix(reqPsHome);
        }
            
	    // Attachment requests use a filter wrapper carrying the FileAttach data, the return code
	    // and the attach directory; other requests use a plain CPSHttpRequest; both get this
	    // server's name and port as a string.
	    if (isAttach) {
	        psRequestAtt = new CPSHttpRequestFilter(psRequest, fileAttach, m_bJRUN, customHeaders);
	    	psRequestAtt.setReturnCode(attachErr);
	    	psRequestAtt.setAttachDir(attachDir);
	        psRequestAtt.setWebServerName(servername);
	    	psRequestAtt.setServerPort(String.valueOf(psRequest.getServerPort()));
	    }

	    else {
	    	psRequest2 = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
	        psRequest2.setWebServerName(servername);
	    	psRequest2.setServerPort(String.valueOf(psRequest.getServerPort()));
	    }

		
	    jb.setHelpUrl(help);
	    // Each flag is true only for the exact text "true" ignoring case; the fields must be
	    // present, since equalsIgnoreCase is called on them.
	    jb.setNoExitHelp(noExitHelp.equalsIgnoreCase("true") ? true : false);

	    jb.setEnableNewWindow(newWindow.equalsIgnoreCase("true") ? true : false);
	    jb.setSSLRequired(sslUrl.equalsIgnoreCase("true") ? true : false);
	    jb.setByPassSignOn(no_redirect.equalsIgnoreCase("true") ? true : false);

	    String token = "";
	    String absolutePath="";
	    // Example: psCtxPath "/ctx" and home "/h" give "/ctx/cs/h" in relative mode, otherwise
	    // baseFullPath + "/cs/h"; each URL path below is this plus the configured URL directory,
	    // e.g. "/ctx/cs/h" + "/img".
	    if(relativeURL.equalsIgnoreCase("true"))
		   absolutePath = psCtxPath + "/cs" + reqPsHome;
	    else
	       absolutePath = csDir + "/cs" + reqPsHome;

        jb.setContentDir(basephysicalPath + physicalImage,
			                 absolutePath + virtualImage,
			                 basephysicalPath + physicalCss,
			                 absolutePath + virtualCss,
			                 basephysicalPath + physicalJs,
			                 absolutePath + virtualJs,
			                 basephysicalPath + physicalChart,
			                 absolutePath + virtualChart,
			                 enableNoVersion.equalsIgnoreCase("true") ? true : false,
	                         relativeURL.equalsIgnoreCase("true")? true : false);
	 
	    jb.setMaxStateSaved(maxSavedState);
	    // All three timeouts go through Integer.valueOf, so each must be a numeric string or a
	    // NumberFormatException ends the action.
	    jb.setSessionTimeout
                (Integer.valueOf(sessionTimeout), Integer.valueOf(warningTimeout),
		                                         Integer.valueOf(saveConfirmDisplayTime));
	    jb.setContentNames(expire_cname, start_cname, timeout_cname);
        ICRequestInfo ricReq=null;
        // Both branches pass identical arguments except the request wrapper; options must be
        // numeric for Integer.valueOf.
        if (isAttach){
		    ricReq = jb.SetRequestInfo(psRequestAtt, psResponse2,
		                                    tt,
		                                    p2.getProperty("browserType"),
		                                    p2.getProperty("browserVersion"),
		                                    p2.getProperty("browserPlatform"),
                                        psHttpUtil.getBrowserCompression(psRequest, p2),
		                                    Integer.valueOf(options),
                                        auth.getAuthTokenDomain(p2),
                                        auth.runningInPortal (psRequest),
                                        p2.getProperty("USERID"),
                                        psRequest.getHeader("accept-language"));
       }
        else{
	        ricReq = jb.SetRequestInfo(psRequest2, psResponse2,
	                                    tt,
	                                    p2.getProperty("browserType"),
	                                    p2.getProperty("browserVersion"),
	                                    p2.getProperty("browserPlatform"),
                                        psHttpUtil.getBrowserCompression(psRequest, p2),
	                                    Integer.valueOf(options),
                                        auth.getAuthTokenDomain(p2),
                                        auth.runningInPortal (psRequest),
                                        p2.getProperty("USERID"),
                                        psRequest.getHeader("accept-language"));
        }
        String pi = psRequest.getPathInfo();
        // Path info containing "_newwin" short-circuits the request: the result is only a redirect
        // to a new-window URL built from the connection's next element number, and nothing is sent
        // to the connection; this needs path info to be present.
        if (pi.indexOf("_newwin") != -1) {
	       rc = new PIAResult(psRequest, ricReq.getResponseObj());
	       rc.setRedirectURL(psHttpUtil.getNewWinUrlLoc(jb.getNextElementNum(), p2, psRequest));
	       return rc;
	    }


	    // A non-null result here replays a saved page for a resubmitted state number and skips
	    // processRequest.
	    rc = CheckSaveResumbit(psRequest, p2, ricReq, jb);

	    if (rc==null){
	       rc = new PIAResult(psRequest, ricReq.getResponseObj());
	       ICService  s = jb.processRequest(ricReq, new JBResult());

	        // Expiration headers are added only when the service left caching headers unset, and
	        // UsesPortalRelativeURL is added only when the service did not set the portal-relative
	        // flag.
	        if (!s.isCachingHeaderSet()) {
    	        auth.setExpiration(p2, psResponse);
       	    }

            if (!s.isPortalRelativeURLSet())
                psResponse2.setHeader("UsesPortalRelativeURL","true");
	        // A non-empty redirect URL takes priority; otherwise UTF-8 pages are kept as bytes and
	        // any other charset as a string, which decides which branch onAction uses to write it.
	        if (s.getRedirectURL().length() > 0) {
	             rc.setRedirectURL(s.getRedirectURL());
	        }
	        else if (s.getCharSet().equalsIgnoreCase("UTF-8"))
	            rc.setHTMLResponseBin(s.getHTMLResponseBin());
	        else
	            rc.setHTMLResponse(s.getHTMLResponse());
        }

	    if (psRequest.getParameter("ICElementNum") != null) {
	       elementNum = psRequest.getParameter("ICElementNum");
	    }

	    String x = psRequest.getQueryString();
	    // The last non-login query string is kept in the bag; onLogin resets it to "" on each
	    // login.
	    if ((x != null) && x.indexOf("cmd=login") == -1) {
	        p2.put("QueryString", x);
		}

        String contentID = null;
        contentID = psHttpUtil.getContentID(psRequest.getPathInfo());
        if (contentID == null)
           contentID = "";
        // When the content id contains the chgPwdOnExpire value, pwdExpired is refreshed from the
        // connection, which lifts or keeps the expired-password block above on the next request.
        if ((contentID != null) && contentID.indexOf(psHttpUtil.getFieldValue(p2, "chgPwdOnExpire")) != -1) {
           //get the password expire status from JBEntry 
           if (jb.isPwdExpired()) 
               p2.put("pwdExpired", "true");
           else
                   p2.put("pwdExpired", "false");

        }

        String name = p2.getProperty("USERID");
        try {
            // When the connection now reports a different operator id, USERID is updated; with
            // single sign-on enabled the new auth token is written as a cookie and a refresh
            // cookie for "?tab=refresh_all_tabs" is set and reset on the simple URL start. A null
            // USERID or session throws NullPointerException, which the catch treats as no change.
            if (!name.equals(jb.getSession().getOprId())) {
                p2.put("USERID", jb.getSession().getOprId());

                //set the generated token into the cookie
                //and refresh the tabs for SSO to work
		    	if (!(disableSingleSignOn.equalsIgnoreCase("true"))) {
					auth.SetCookie(p2, psRequest.getScheme(), psResponse, jb.getAuthToken());

		 		  StringBuffer urlpath = new StringBuffer();	
				  getSimpleURLStart(p2, psRequest, urlpath);	
				  Refresher rfrm = new Refresher(psRequest, psResponse, p2, urlpath.toString());
				  rfrm.setRefreshCookie("?tab=refresh_all_tabs",true);
				  rfrm.resetRefreshCookie();		

				}
		    }
        }
        catch (NullPointerException e) {
            // do nothing we are still in guest mode
        }

    return rc;
  }


  	/**
  	 * Handles a multipart upload: it requires a JBEntry connection and a login, parses the body
  	 * with FileAttach, rejects an empty file, checks the size limit, uploads the file through the
  	 * connection, and then runs the page action with the attachment result (the strings "0", "2"
  	 * or "6") passed on as attachErr.
  	 */
  	private void onAttach(PSAuthenticator auth, PSHttpServletRequest psRequest,
				  HttpServletResponse psResponse, String query_string, String elementNum)
		throws  java.io.IOException, javax.servlet.ServletException, Exception {
		HttpSession session = psRequest.getSession( false ) ;
		String sessProp = auth.getSessionPropName();
		if (sessProp == null)
		   sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties p = (Properties)session.getValue(sessProp);

	    JBEntry jb = (JBEntry)p.get("JBridge");
	    // Old Jolt Connection. Force the user to expire page.
	    if ( jb == null ) {
	        psHttpUtil.readFile(p, psRequest, psResponse, psHttpUtil.getFieldValue(p, "expire_page"));
	        return;
	    }

		// The lock is the interned session id string, so every request for the same id shares one
		// monitor; this is a different object from the session instance that the other handlers
		// lock.
		synchronized (session.getId().intern())
	 	{
	    	if (session.isNew() || !loggedIn(auth, psRequest)) {
				p.put("lan","");
				p.put("lanDir", "");
	
				// login the user and redirect to their start page
				if (!onLogin(auth, psRequest, psResponse, query_string, elementNum, true, false)) {
				    return;
				}
	    	}
	 	}
	    auth.SetAuthExpireCookie(psRequest, psResponse,false);

		if (psRequest == null)
	    	return;

		int fsize=0;
		String  realpath = new String(psRequest.getPathTranslated());
		String fdirname = new StringBuffer(realpath).append("\\psft").toString();
		DirRemover attach = new DirRemover(fdirname);
	  	String serverName = psRequest.getServerName();

	    String expire = psHttpUtil.getFieldValue(p, "expire_page");
		String options = psHttpUtil.getFieldValue2(p, "options");
        FileAttach fa = new FileAttach(psRequest, session, p);
        String pressedBtn = fa.getParameter("ICAction");
		String cmdParam = fa.getParameter("cmd");
		Enumeration temp = fa.getFileNames();
		boolean nullFile = false;
		File dirPath = fa.getFileAttachment();
		String attachedDir = fa.getSaveDirectory();
		// nullFile becomes true if any file part lacks a file-system name, which skips the upload
		// and ends in the code "2" branch at the bottom.
		while (temp.hasMoreElements() ) {
		    String aname = (String) temp.nextElement();
			String bname = fa.getFilesystemName(aname);
			if (bname == null)
			   nullFile = true;
		}
	    // Error page is displayed if user tries to attach an empty file
		String fullFilePath = fa.getFilesystemName("#ICOrigFileName");
		if (!nullFile) {
		     File inFile = new File(dirPath,fullFilePath);
			    String buf;
			    if (inFile.exists() == true)
			    {
			        // A zero-length upload is deleted with its directory and answered with an
			        // error page built from PSHttpUtil.getError key "117", with no page action.
			        if (inFile.length() == 0)
			        {
			         inFile.delete();
			         dirPath.delete();
					 buf = new String(PSHttpUtil.getError(p, session,"117"));
		             psResponse.setContentType("text/html");
		             PrintWriter outHistory = psResponse.getWriter();
		             outHistory.println("<HTML>");
		             outHistory.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		             outHistory.println("<BODY>");
		             outHistory.println(buf);
		             outHistory.println("<BR>");
		             outHistory.println("</BODY></HTML>");
			         return;
			        }
			     }
		     }

			// Upload happens only when the button is not #ICCancel, cmd is "attach" and every part
			// has a file; both parameters must be present for compareTo.
			if (pressedBtn.compareTo("#ICCancel") != 0 && cmdParam.compareTo("attach") == 0 && !nullFile ) {
				// Check to see if we are within the AttachMax
				String size = fa.getParameter("maxfilesize");
				if (size != null) {
					Integer max = new Integer(size);
						if (max.intValue() > 0) {
							int iMax = max.intValue();
					        // maxfilesize is in kilobytes and compared with the received byte
					        // count, e.g. 100 becomes 102400, so a 150000-byte file goes to the
					        // page action with code "6"; a value of zero or below disables the
					        // check.
					        iMax = iMax*1024;
					        max = new Integer(iMax);
							Integer received = new Integer(fa.getFilesize());
							if (received.intValue() > max.intValue()) {
							   onAction(auth, psRequest, psResponse, true,"6","",fa);
			               return;
							}
						}
				}

		  fsize=fa.getFilesize();
	      CPSHttpRequest psRequestAtt = new CPSHttpRequestFilter(psRequest, fa, m_bJRUN, customHeaders);
	      if (p != null ){
			    psRequestAtt.setWebServerName(serverName);
				psRequestAtt.setServerPort(String.valueOf(psRequest.getServerPort()));
			}
	      JBResult result;
	      // Request info is set on the connection before fileUpload, using the filter wrapper so
	      // the connection sees the attachment data.
	      ICRequestInfo ricReq3 = jb.SetRequestInfo(psRequestAtt, new CPSHttpResponse(psResponse),
	                                                      getURLLoc(psRequest, p),
	                                                      p.getProperty("browserType"),
	                                                      p.getProperty("browserVersion"),
	                                                      p.getProperty("browserPlatform"),
                                                      psHttpUtil.getBrowserCompression(psRequest, p),
	                                                      Integer.valueOf(options),
                                                        auth.getAuthTokenDomain(p),
                                                        auth.runningInPortal (psRequest),
                                                        p.getProperty("USERID"),
                                                      psRequest.getHeader("accept-language"));
	      result = jb.fileUpload(dirPath, fsize, fullFilePath,attachedDir);
	      if (! result.getSucceeded()) {
	          ErrorItem[] errors = result.getErrorItems();
			  String buf = "";
			  // Only the text of the last error item is kept; "1", "3" and "4" are replaced by
			  // messages from getError and any other text is shown as it is.
			  for (ErrorItem e: errors) {
			      buf = e.getText();
			  }

			  if (buf.equals("1"))
				buf = new String(PSHttpUtil.getError(p, session,"123"));			      
			  if (buf.equals("3"))
				  buf = new String(PSHttpUtil.getError(p, session,"124"));
			  if (buf.equals("4"))
		           buf = new String(PSHttpUtil.getError(p, session,"119"));		      

		      psResponse.setContentType("text/html");
		      PrintWriter outHistory = psResponse.getWriter();
		      outHistory.println("<HTML>");
		      outHistory.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		      outHistory.println("<BODY>");
		      outHistory.println(buf);
		      outHistory.println("<BR>");
		      outHistory.println("</BODY></HTML>");
		      return;
		    }
	       // On success the connection's attach directory is passed to the page action along with
	       // the FileAttach data.
	       onAction(auth, psRequest, psResponse, true,"0",new String(jb.getAttachDir()),fa);
	       return;
		}
		   // Cancelled or incomplete uploads delete the saved directory if it exists before the
		   // page action runs with code "2".
		   if (dirPath != null && dirPath.exists())
			    dirPath.delete();
		   onAction(auth, psRequest, psResponse, true,"2","",fa);
		   return;
    }

   	/**
   	 * Serves cmd=viewattach: asks the connection to fetch the named file into the translated path,
   	 * checks that the file stayed inside its attach directory, then returns a page that
   	 * immediately refreshes to the file's URL and removes the temporary file.
   	 */
   	private void onViewAttach(PSAuthenticator auth, PSHttpServletRequest psRequest,
				  HttpServletResponse psResponse, String query_string, String elementNum)
		throws  java.io.IOException, javax.servlet.ServletException, Exception {
		HttpSession session = psRequest.getSession( false ) ;
		String sessProp = auth.getSessionPropName();
		if (sessProp == null)
		   sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
		Properties p = (Properties)session.getValue(sessProp);

	    JBEntry jb = (JBEntry)p.get("JBridge");
	    // Old Jolt Connection. Force the user to expire page.
	    if ( jb == null ) {
	        psHttpUtil.readFile(p, psRequest, psResponse, psHttpUtil.getFieldValue(p, "expire_page"));
	        return;
	    }

		synchronized (session.getId().intern())
	 	{
	    	if (session.isNew() || !loggedIn(auth, psRequest)) {
				p.put("lan","");
       		    p.put("lanDir", "");
	
	            // login the user and redirect to their start page
	            if (!onLogin(auth, psRequest, psResponse, query_string, elementNum, true, false)) {
	                return;
	            }
	    	}
	 	}
	    auth.SetAuthExpireCookie(psRequest, psResponse,false);


	 	String serverName = psRequest.getServerName();

	    String expire = psHttpUtil.getFieldValue(p, "expire_page");
		String options = psHttpUtil.getFieldValue2(p, "options");
        String baseFullPath = psHttpUtil.getFieldValue(p, "baseFullPath");
		String directoryName = psRequest.getParameter("sdirname");
        // Without sdirname nothing is fetched and an error page from getError key "117" is
        // returned.
        if (directoryName == null) {
           String buf = new String(PSHttpUtil.getError(p, session,"117"));
           psResponse.setContentType("text/html");
           PrintWriter outHistory = psResponse.getWriter();
           outHistory.println("<HTML>");
           outHistory.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
           outHistory.println("<BODY>");
           outHistory.println(buf);
           outHistory.println("<BR>");
           outHistory.println("</BODY></HTML>");
           return;
        }
        String viewFile = psRequest.getParameter("userfile");
	    CPSHttpRequest psRequestAtt = new CPSHttpRequest(psRequest, m_bJRUN, customHeaders);
	   if (p != null ) {
		  psRequestAtt.setWebServerName(serverName);
		  psRequestAtt.setServerPort(String.valueOf(psRequest.getServerPort()));
	 	}
		CPSHttpResponse psResponse2 = new CPSHttpResponse(psResponse);
		urlLoc = getURLLoc(psRequest, p);
	 	ICRequestInfo ricReq3 = jb.SetRequestInfo(psRequestAtt, psResponse2,
	                                                 urlLoc,
                                                 p.getProperty("browserType"),
                                                 p.getProperty("browserVersion"),
                                                 p.getProperty("browserPlatform"),
                                                 psHttpUtil.getBrowserCompression(psRequest, p),
                                                 Integer.valueOf(options),
                                                   auth.getAuthTokenDomain(p),
                                                   auth.runningInPortal (psRequest),
                                                   p.getProperty("USERID"),
                                                 psRequest.getHeader("accept-language"));

	    String psHome = psHttpUtil.getFieldValue(p, "psHome");
	    if (psRequest.getPathInfo() != null)
		    psHome = psHttpUtil.getCurrpsHome(psRequest);
		    // The translated path is where fileView places the file; the attach directory from the
		    // connection is appended to it below.
		    String filepath = psRequest.getPathTranslated();

	      /* Check if the file to be viewed exists in the PS server */
	    JBResult result = jb.fileView(ricReq3,directoryName,viewFile,filepath);

            // Error texts "1", "3", "4" and "9" are replaced by messages from getError; other
            // texts are shown as they are.
            if ((result != null) && !result.getSucceeded()) {
            	ErrorItem[] errors = result.getErrorItems();
                String buf = "";
				for (ErrorItem e: errors) {
				    buf = e.getText();
				}
                if (buf.equals("1")) 
                   buf = new String(PSHttpUtil.getError(p, session,"123"));
                if (buf.equals("3"))
                   buf = new String(PSHttpUtil.getError(p, session,"124"));
                if (buf.equals("4"))
                   buf = new String(PSHttpUtil.getError(p, session,"119"));
		   	   if (buf.equals("9"))
		   			buf = new String(PSHttpUtil.getError(p, session,"117"));
                psResponse.setContentType("text/html");
                PrintWriter outHistory = psResponse.getWriter();
                outHistory.println("<HTML>");
                outHistory.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
                outHistory.println("<BODY>");
                outHistory.println(buf);
                outHistory.println("<BR>");
                outHistory.println("</BODY></HTML>");
                return;
            }
	       String filetoRead = new StringBuffer().append(filepath).append(jb.getAttachDir()).toString();
            File fl = new File(filetoRead,viewFile);
		    // The requested name may contain path parts, so the resolved file must lie under the
		    // attach directory and exist; otherwise an IOException with the getError "116" message
		    // is thrown to service's generic handler.
		    if (!isWithinDirectory(new File(filetoRead), fl) || !fl.exists()) {
			String buf = new String(PSHttpUtil.getError(p, session,"116"));
		    throw new IOException(buf);
		 }

		 // The browser URL is baseFullPath plus the home plus the attach directory and file name,
		 // with backslashes turned into forward slashes.
		 String ffilepath = new StringBuffer().append(baseFullPath).append(psHome).toString();
		 filepath = new StringBuffer(ffilepath).append((jb.getAttachDir())).append("/").append(viewFile).toString();
	     filepath.trim();
		 filepath = filepath.replace('\\', '/');

		 // Each space becomes %20 by copying the text between spaces, e.g. "a b c" gives
		 // "a%20b%20c"; a trailing space in "ab " gives "ab%20" because the remainder appended is
		 // empty.
		 int index = filepath.indexOf(' ');
		 //encode spaces in the path
		 if (index != -1) {
			 String uFilePath = new String();
			 int prev_index = 0;
			   while (index != -1) {
			       uFilePath = new StringBuffer(uFilePath).append(filepath.substring(prev_index,index)).toString();
			       uFilePath = new StringBuffer(uFilePath).append("%20").toString();
			       prev_index = index+1;
			       if (prev_index < filepath.length()) {
			           index = filepath.indexOf(' ',prev_index);
			       }
			       else {
			           index=-1;
			       }
			   }
			       uFilePath = new StringBuffer(uFilePath).append(filepath.substring(prev_index,filepath.length())).toString();
    		       filepath = uFilePath;
		     }

	     // The text for key "140" from the loaded text properties becomes the page heading, or an
	     // empty heading when the properties or the key are missing.
	     textProp = psHttpUtil.loadTextProp(p, session);
    	 String buf3 = new String("140");
         String buf2 = "";
         if (textProp != null) {
	        if (textProp.getProperty(buf3) != null)
	        buf2 = new String(textProp.getProperty(buf3));
            else
                buf2 = new String("");
	     }
	     else
	     buf2 = new String("");
		 //set the contentType
		 psResponse.setContentType("text/html");
         PrintWriter out = psResponse.getWriter();

		 out.println("<HTML>");
	     out.println("<META HTTP-EQUIV='REFRESH' ");
	     out.println("CONTENT='0;url=");
	     // The URL sits inside a single-quoted CONTENT attribute, so it is escaped before output;
	     // quotes and angle brackets in it cannot end the attribute.
	     out.println(escapeHtml(filepath));
	     out.println("'");
	     out.println(">");
         out.println("<HEAD></HEAD>");
	     out.println("<BODY>");
	     out.println("<H1>");
	     out.println(buf2);
	     out.println("</H1>");
	     out.println("<BR></BODY></HTML>");

          //delete the tempfile in the temp directory
	      new FileRemover(filetoRead,viewFile);
    }

	/**
	 * Compares canonical paths, which resolve "." and ".." segments; the separator is appended so
	 * "/a/b" accepts "/a/b/f" but not "/a/bc/f". Throws IOException when a canonical path cannot
	 * be resolved.
	 */
	private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a'b&c" becomes
	 * "a&#39;b&amp;c"; all other characters are copied unchanged.
	 */
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer();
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

	/**
	 * Returns the request URI cut just before the first occurrence of the portal name found in the
	 * path info, e.g. "/psc/site/EMP/HRMS/c/X" with portal "EMP" gives "/psc/site/"; with no
	 * portal name or no match the full URI is returned.
	 */
	private String getURLLoc(PSHttpServletRequest psRequest,Properties p) {
        String requestURI = psRequest.getRequestURI();
        String pathInfo = psRequest.getPathInfo();
        String portal = psHttpUtil.getPortalName(pathInfo);
        if (portal != null) {
            int pos = requestURI.indexOf(portal);
            if (pos != -1)
                requestURI = requestURI.substring(0, pos);
        }
        return requestURI;
    }

    /**
     * Returns a replay of the saved page when the posted ICStateNum equals the status block's
     * saved state number for this request type; otherwise returns null and, in the cases below,
     * resets the saved number to -1 so a later request cannot match it.
     */
    private PIAResult CheckSaveResumbit(PSHttpServletRequest psRequest,
                                            Properties p, ICRequestInfo ricReq, JBEntry jb) {
		PIAResult pResp = new PIAResult(psRequest, ricReq.getResponseObj());
		if (p == null)
		    return null;

        JBStatusBlock sb = jb.getRequestedStatusBlock(ricReq);
        // A status block whose target is "empty" has nothing to replay.
        if (sb.getTarget().equalsIgnoreCase("empty")) {
            sb.setSavedPageStateNum(-1, ricReq.getICType());
            return null;
        }

        int saveStateNum = sb.getSavedPageStateNum(ricReq.getICType());

	    String elementNum = psRequest.getParameter( "ICElementNum" );
	    String qs = psRequest.getQueryString();
		String stateBref = psRequest.getParameter("ICStateNum");

        if (stateBref == null) {
            sb.setSavedPageStateNum(-1, ricReq.getICType());
			return null;
        }

		// A request without ICStateNum, or whose state number already has a stored state blob, is
		// treated as a fresh request; ICStateNum must be numeric for Integer.valueOf.
		JBStateBlob prevBlob = sb.getStateBlob(Integer.valueOf(stateBref), ricReq.getICType());
		if (prevBlob != null) {
            sb.setSavedPageStateNum(-1, ricReq.getICType());
            return null;
        }

        JBStateBlob sblob = sb.getCurrStateBlob(ricReq.getICType());
        // Example: saved number 5 and ICStateNum 5 return the current state blob's HTML, both
        // string and bytes; ICStateNum 6 returns null and leaves the saved number as it is.
        if ((saveStateNum != -1) && (saveStateNum == Integer.valueOf(stateBref).intValue())) {
            pResp.setHTMLResponse(sblob.getHTMLResponse());
            pResp.setHTMLResponseBin(sblob.getHTMLResponseBin());
            return pResp;
        }

        return null;
	}
   	/**
   	 * Tracks the last posted state number in the bag as "lastStateNum": a missing number or a
   	 * script-type request clears it, a new number is stored, and a repeat of the stored number
   	 * returns the current state blob's page when that blob carries a different state number.
   	 */
   	private PIAResult CheckResumbit(PSHttpServletRequest psRequest,
    	  								Properties p, ICRequestInfo ricReq, JBEntry jb) {
       	PIAResult pResp = new PIAResult(psRequest, ricReq.getResponseObj());

		// If the State number is not sent, then it might not be movenext. So delete lastSaved
        // Picture from session.
		String stateBref = psRequest.getParameter("ICStateNum");
		if (stateBref == null) {
			p.remove("lastStateNum");
			return null;
		}

		// Since there is a stateNo and ics is Script type, they should not restore save state.
		String ics = ricReq.getICType();
		if (ics.equalsIgnoreCase("Script") || ics.equalsIgnoreCase("ICScript")
			|| ics.equalsIgnoreCase("s")) {
			p.remove("lastStateNum");
			return null;
		}

		// If there was last saved(resumbit) stateNum, restore the picture
		String stNum=psHttpUtil.getFieldValue(p, "lastStateNum");
		if ((stNum != null) && (stNum.equalsIgnoreCase(stateBref))) {
			JBStateBlob sb = jb.getRequestedStatusBlock(ricReq).getCurrStateBlob(ricReq.getICType());
			if (sb != null && sb.getstateNum() != Integer.valueOf(stateBref).intValue()) {
				pResp.setHTMLResponse(sb.getHTMLResponse());
				pResp.setHTMLResponseBin(sb.getHTMLResponseBin());
				return pResp;				
			}
			else
				return null;
		} else
			p.setProperty("lastStateNum", stateBref);

		return null;
	}

	//
	//  this function retrieves the current states of the session and builds
	//  a relative path to the current directory
	//
    private void getSimpleURLStart(Properties p, PSHttpServletRequest psRequest, StringBuffer sb)  {
        String servletPath = PSHttpUtil.getFieldValue(p, "servletFullLoc");
        sb.append(servletPath);
        PSPathUtil cs = new PSPathUtil(psRequest.getPathInfo());
        if (cs.getPortal() != null) {
            sb.append(cs.getPortal());
            sb.append("/");
        }

        if (cs.getNode() != null) {
            sb.append(cs.getNode());
            sb.append("/");
        }

    }

	 /**
     * checks if user is loggedIn
     */
    private boolean loggedIn(PSAuthenticator auth, PSHttpServletRequest psRequest) {
        // True only while the session bag holds iclientloggedin, which onLogin and the portal
        // adoption in service set and a failed login removes; it does not check the connection
        // itself.
        boolean loggedIn = false;
        HttpSession session = psRequest.getSession( false );
        Properties p = null;
        String sessProp = auth.getSessionPropName();
       if (sessProp == null)
           sessProp = PSHttpUtil.getSessionPropName(psRequest, SESSIONPROPS);
        p = (Properties)session.getValue(sessProp);
 
        if (session != null && p.getProperty("iclientloggedin") != null)
            loggedIn = true;
        return loggedIn;
    }
}

import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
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
 * This servlet, part of the iClient framework, is responsible for
 *   1) User Login
 *   2) Dispatching of commands and page requests to the application server
 *   3) Handling request for deletion of attachment files by a single user
 *   4) Getting attachment files and save them to a temporary directory
 *	    while processing an attachment.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants {

	/** login command for protocol communication with IC engine */
	public final static String LOGIN         = "login";	
	/** logout command for protocol communication with IC engine */
	public final static String LOGOUT        = "logout";	
	/** On connect into IC command for protocol communication with IC engine */
	public final static String START         = "start";	
	/** password expire command for protocol communication with IC engine */
	public final static String EXPIRE        = "expire";	
	/* change password command for protocol communication with IC engine */
	public final static String CHANGEPWD     = "changepwd";	
	/** Command for processing an attachment */
	public final static String ATTACH        = "attach";	
	/** View configuration file */
	public final static String VIEWCONFIG    = "viewconfig";	
	/** View Session Object */
	public final static String VIEWSPROP    = "viewsprop";
	/* Command for viewing an attachment */
	public final static String VIEWATTACH    = "viewattach";	
	/** Display exception */
	public final static String ERROR         = "error";	
	/** userprofile use for password change */
	public final static String USERPROFILE   = "userprofile";	
	/** dynamically reload the configuration file from the gateway servlet*/
	public final static String RELOADCONFIG  = "reloadconfig";
	/** Reset the session timeout flag.*/
	public final static String RESETTIMEOUT  = "resettimeout";
	/** Apache application server type*/
	public final static String APACHE        = "apache";
	/** JRun application server type*/
	public final static String JRUN          = "jrun";

	/**
	 * Guards init so that every call after the first returns at once without repeating the setup.
	 */
	private boolean init=false;
	private String appServer    = null; /* application server we are running */
	private String expirePage   = null;	/* specify where to go when session expired */
	private String exceptionPage = null; /* specify where to go when exception occurs */

	private String headerPage   = null;
	private String signonPage   = null;
	private String signonErrorPage = null;
	private String logoutPage   = null;
	private String startPage    = null;
	private String restartPage  = null;
	private String psHome       = null;

	private String imagefilesys = null;
	private String imageURL     = null;
	private String cssfilesys   = null;
	private String cssURL       = null;
	private String jsfilesys    = null;
	private String jsURL        = null;
	private String chartfilesys = null;
	private String chartURL     = null;
	/**
	 * Holds the location last computed by getURLLoc in onViewAttach; as an instance field it is
	 * overwritten by each such request on this servlet.
	 */
	private String urlLoc;
	private String browserType  = "Others";
	private String browserVersion = "0";
	private String defaultLanguageCode = null;
	private String servletLoc   = "";
	/**
	 * Passed to every CPSHttpRequest and CPSHttpRequestFilter this class builds; nothing in this
	 * class assigns it, so they receive null.
	 */
	private String customHeaders[] = null;
	/**
	 * Set from the cmd parameter in service() and onActionDirect and read back in onLogin to
	 * decide whether the original query and path are kept for after login; being a field, it holds
	 * whatever the latest request wrote.
	 */
	private String cmd          = ""; /* initialize to empty string instead of null */

	// Cache text properties in memory
	Properties textProp = new Properties();
	/**
	 * Instance helper used for reading configured pages, content IDs, content types, browser
	 * compression and text properties.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	
	private String port = "";
	// Indicate if the application server is JRun
	private boolean m_bJRUN = false;
	/**
	 * Container server info captured in init and passed to authenticate() during login.
	 */
	private String serverinfo = "";
	/**
	 * Comes from the configDir init parameter; when present it triggers
	 * PSAuthenticator.initConfiguration, and it is handed to onViewConfig for cmd=viewconfig.
	 */
	private String configDir;
	/**
	 * Kept so that cmd=reloadconfig can pass the servlet configuration to onReloadConfig.
	 */
	private ServletConfig config;
	
	ServletContext context = null;

	/** Name for session property */
	public final static String SESSIONPROPS = "icSessionProp";
	/** Name for portal session property */
	public final static String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	* Called by the server after servlet is placed in service
	*/
	public void init(ServletConfig config) throws ServletException {
		// The flag makes init idempotent: a second call, even with a different config, returns
		// before touching PIAContext or the authenticator configuration.
		if (init) {
			return;
		}
		// PIAContext receives the config before super.init, so it is ready before any other setup
		// in this method runs.
		PIAContext.getPIAContext().init0(config);
		init = true;
		super.init(config);
		context = config.getServletContext();
		if (config != null)
		{
			// m_bJRUN is true when the lower-cased server info starts with "jrun"; it is passed to
			// every request wrapper built later.
			m_bJRUN = context.getServerInfo().toLowerCase().startsWith(JRUN);
			serverinfo = context.getServerInfo();
		}
		configDir = config.getInitParameter("configDir");
		if (configDir != null)
		{
			PSAuthenticator.initConfiguration(config);
		}
		this.config = config;
		
		// Without a joltPooling parameter, pooling is explicitly set to "false" rather than left
		// at the LoginInfo default.
		String joltPooling = config.getInitParameter("joltPooling");
		if (joltPooling != null) {
			LoginInfo.setJoltPooling(joltPooling);
        } else {
			LoginInfo.setJoltPooling("false");
        }
		// The same local variable is reused for maxPoolSize; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException, which escapes init.
		joltPooling = config.getInitParameter("maxPoolSize");
        if (joltPooling != null) {
			LoginInfo.setMaxPoolSize(Integer.valueOf(joltPooling));
        }
	}

	/**
	* Called by the server and determine the value of HttpServletRequest method
	* type. Control dispatching of clients requests.
	* @param request the request
	* @param response the response
	*/
	public void service(HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
	{
		// Every request is wrapped once, and only the wrapper is passed on, so settings later
		// applied to it (init with settings, default content type) are seen by all handlers.
		PSHttpServletRequest req = new PSHttpServletRequest(request);
		// getSession(true) guarantees a session here, which the handlers rely on when they later
		// call getSession(false).
		HttpSession session = req.getSession(true);	//create a session if needed
		Properties sessionProps = null;
		// The attribute name for the properties is derived from the request, not fixed, and each
		// handler re-derives it the same way when the authenticator has none.
		String sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		
		// Stays zero except in the single-thread browser case below, where the session-locked page
		// action is followed by a sleep.
		int nThreadDelay = 0;
		sessionProps=(Properties)session.getValue(sessionPropIndex);
		// When the regular properties are absent, properties stored under the portal name are
		// adopted; finding them marks the session as portal-hosted and already logged in, and all
		// later code uses the portal attribute name.
		if (sessionProps == null)
		{
			String portalPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPPORTALNAME);
			sessionProps = (Properties)session.getValue(portalPropIndex);
			if (sessionProps != null) {
				sessionProps.put("RunningInPortal", new Boolean(true));
				sessionProps.put("iclientloggedin", "true");
				sessionPropIndex = portalPropIndex;
			}
		}

		// If properties exist under neither name, a fresh object is created and stored before
		// anything reads from it.
		if (sessionProps == null) 
		{
			if (PSHttpUtil.getFieldValue(sessionProps, "serverInfo") == null ||
				PSHttpUtil.getFieldValue(sessionProps, "serverInfo").toLowerCase().startsWith("apachejserv"))
				sessionProps = new Properties();
			else
				sessionProps = new PSSessionProp();
			
			session.putValue(sessionPropIndex, sessionProps);
		}
		
		// A new session records its own ID in the properties.
		if (session.isNew()) 
		{
			sessionProps.put("sessionId", session.getId());
		}

		// The authenticator is bound to whichever attribute name was chosen above, so handlers
		// asking it for getSessionPropName find the same object.
		PSAuthenticator authenticator = new PSAuthenticator(true, sessionPropIndex);
		authenticator.setClientDN(req, sessionProps);

		// psHome is resolved only when the properties lack it, so it is normally computed once per
		// session and reused afterwards.
		if (sessionProps.getProperty("psHome") == null) {
			authenticator.setPSHome(sessionProps, req);
		}

		RPSSettings settings = (RPSSettings) PSHttpUtil.get(sessionProps, "RPSSettings");
		// req.init needs the session properties and the RPSSettings stored in them; a
		// RuntimeException here is read as an unknown site and ends the request with a message.
		try {
			req.init(sessionProps, settings);
		} catch (RuntimeException e) {
			ServletOutputStream outs = response.getOutputStream();
			// escapeHtml keeps characters such as < and & in the site name from being treated as
			// markup in this message.
			outs.println("<b>"+ escapeHtml(sessionProps.getProperty("psHome")) + " is not a valid site. The site name is case sensitive.");
			return;
		}
        
        // Configuration is loaded into the session only when the authenticator reports it missing,
        // which is normally on the first request of a session.
        if ( authenticator.isConfigured(sessionProps, req) == false) {
			authenticator.setSessionConfig(req, response);
        }
		
		// A PortalRegistryName parameter or header flags the session as portal-hosted; this method
		// never clears the flag, but onLogin recomputes it.
		if (req.getParameter("PortalRegistryName") != null || req.getHeader("PortalRegistryName") != null) 
			sessionProps.put("RunningInPortal", new Boolean(true));

		// These values are read before dispatch because defaultContentType, singleThreadNS and
		// threadDelay steer the content type, locking and sleep below.
		String defaultContentType = PSHttpUtil.getFieldValue(sessionProps, "defaultContentType");
		String threadDelay = PSHttpUtil.getFieldValue(sessionProps, "threadDelay");
		PSHttpUtil.getServletFullLoc(req, sessionProps);
		String singleThreadNS = PSHttpUtil.getFieldValue(sessionProps, "singleThreadNS");
		
		try
		{
			// cmd is stored in the instance field, where onLogin later reads it.
			cmd = req.getParameter("cmd");
			String requestNum = req.getParameter("ICElementNum");
			String queryString= req.getQueryString();
			// For any port other than 80 the field becomes ":" plus the number, e.g. 8080 gives
			// ":8080".
			if (req.getServerPort() != 80)
				port = ":" + Integer.toString(req.getServerPort());

			String contentType = req.getContentType();
			// Any multipart/form-data body is treated as a file upload regardless of cmd, and the
			// request ends right after onAttach, before the lastAccess update at the end.
			if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) 
			{
				onAttach(authenticator, req, response, queryString, requestNum);
				return;
			}
			else
			{
				// The delay applies only when the stored browser type is NETSCAPE and
				// singleThreadNS is "true"; its length comes from threadDelay.
				if ((sessionProps.getProperty("browserType") != null) && 
					(sessionProps.getProperty("browserType").equalsIgnoreCase("NETSCAPE")) && 
					(singleThreadNS.equalsIgnoreCase("true"))) {
					nThreadDelay = 1;
				}

				// Login and the two diagnostic views choose their own content type; every other
				// command gets the configured default, and the wrapper remembers the default in
				// all cases.
				if (defaultContentType != null && !LOGIN.equalsIgnoreCase(cmd) && 
					!VIEWCONFIG.equalsIgnoreCase(cmd) && 
					!VIEWSPROP.equalsIgnoreCase(cmd))
					response.setContentType(defaultContentType);
				req.setDefaultContentType(defaultContentType);
				
				// Portal-hosted sessions get a script string under framebreak that makes the page
				// replace its top-level frame.
				if (sessionProps.get("RunningInPortal") != null && 
					((Boolean)sessionProps.get("RunningInPortal")).booleanValue())
					sessionProps.put("framebreak", "if (top != self) top.location = location");
				// Only these commands set expiration headers here; page actions get theirs in
				// onActionGen when the engine result has not set caching headers.
				if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd) || 
					START.equalsIgnoreCase(cmd) || VIEWCONFIG.equalsIgnoreCase(cmd) 
					|| VIEWSPROP.equalsIgnoreCase(cmd) || USERPROFILE.equalsIgnoreCase(cmd) || 
					EXPIRE.equalsIgnoreCase(cmd) || LOGOUT.equalsIgnoreCase(cmd))
					authenticator.setExpiration(sessionProps, response);

				// Dispatch is a case-insensitive match on cmd; a null or unknown cmd falls through
				// to onAction, which is how ordinary page requests are served.
				if (LOGIN.equalsIgnoreCase(cmd))
					onLogin(authenticator, req, response, queryString, requestNum, 
							false, true);
				else if (LOGOUT.equalsIgnoreCase(cmd))
				{
					// Logout holds the session lock, the same one page actions use, so it cannot
					// interleave with an action on that session.
					synchronized(session)
					{
						authenticator.onLogout(req, response);
					}
				}
				else if (ERROR.equalsIgnoreCase(cmd))
					authenticator.handleException(req, response);
				else if (RELOADCONFIG.equalsIgnoreCase(cmd))
					authenticator.onReloadConfig(req, response, config);
				else if (RESETTIMEOUT.equalsIgnoreCase(cmd))
					authenticator.onResetTimeout(req, response);
				else if (VIEWCONFIG.equalsIgnoreCase(cmd))
					authenticator.onViewConfig(req, response, configDir);
				else if (VIEWSPROP.equalsIgnoreCase(cmd))
					authenticator.onViewSessionProp(req, response);
				else if (START.equalsIgnoreCase(cmd))
					onStart(authenticator, req, response, queryString, requestNum);
				else if (USERPROFILE.equalsIgnoreCase(cmd))
					onUserProfile(authenticator, req, response, queryString, 
						requestNum);
				else if (EXPIRE.equalsIgnoreCase(cmd))
					authenticator.onExpire(req, response);
				else if (ATTACH.equalsIgnoreCase(cmd))
					onAttach(authenticator, req, response, queryString,
						requestNum);
				else if (VIEWATTACH.equalsIgnoreCase(cmd))
					onViewAttach(authenticator, req, response, queryString,
						requestNum);
				else
				{
					// Page actions on one session are serialised by this lock; the optional sleep
					// also happens while it is held, so the next request on the session waits for
					// it as well.
					synchronized(session) 
					{
						onAction(authenticator, req, response, false, null, null, null);
						if (nThreadDelay != 0)
						{
							try { 
 								// threadDelay is parsed on each request; for example "500" pauses
 								// this thread for 500 milliseconds.
 								Thread.sleep((Integer.valueOf(threadDelay).intValue()));
							} catch(InterruptedException ie){}

						}
					}
				}				
			}
		}
		catch (JoltException e)
		{
			// Jolt failures produce a message naming host and port, such as "Web Server last
			// connected h:8080<br>", followed by the shared time-out text from NetUtils.
			String crashServerInfo = "Web Server last connected " +
							   request.getServerName() + ":" +
							   request.getServerPort() + "<br>";
							   
			crashServerInfo += NetUtils.authorizedTimeOutMsg;
			
		
			// The static text is cleared after use, so a later failure does not repeat this one's
			// message.
			NetUtils.authorizedTimeOutMsg = null;			

			sessionProps.put("crashServerInfo", crashServerInfo);
			
		// Portal sessions are redirected to cmd=error with the message in the URL; otherwise
		// handleException writes the error response directly.
		if (((Boolean)sessionProps.get("RunningInPortal")).booleanValue())
				response.sendRedirect(PSHttpUtil.getServletFullLoc(req, sessionProps) +"?cmd=" +
						  ERROR + "&crashServerInfo"+ "=" + crashServerInfo);
			else
				authenticator.handleException(req, response);
			return;
		}
		catch (java.net.SocketException se)
	    {
			/* when browser pull down, ignore */
            return;
        }
		catch (Exception e)
		{
		    String crashServerInfo = "Web Server last connected " +
			               request.getServerName() + ":" +
			               request.getServerPort() + "<br>";
				   
		                  StringBuffer tmpbuf = new StringBuffer(crashServerInfo);
		                  tmpbuf.append(e.toString());
		                  crashServerInfo = tmpbuf.toString();
		// Any other failure is reported through handleException and ends the request.
		authenticator.handleException(req, response);
		return;
		}

		try 
		{
			// Reached only after a dispatched command finished without exception; uploads and all
			// error paths return before this point.
			sessionProps.put("lastAccess", new java.util.Date());

			// psHome is set again if a handler left the properties without it.
			if (sessionProps.getProperty("psHome") == null) {
				authenticator.setPSHome(sessionProps, req);
			}

			String clusteringConfigured = PSHttpUtil.getFieldValue(sessionProps, "isClusteringConfigured");

			// With clustering configured the same object is stored again under its attribute name
			// after this request changed it; exceptions in this block are ignored so they cannot
			// disturb a response that is already written.
			if (clusteringConfigured.equalsIgnoreCase("true")) 
				session.putValue(sessionPropIndex, sessionProps);
		} catch (Exception se )
		{/* do nothing, just block exception throwing */ }
	}

	/**
	 * This method tries to authenticate the user against the peoplesoft
	 * appserver. After the user is successfully authenticated it either
	 * redirects to the start location or serves the start page.
	 * @param authenticator   The authenticator to be used
	 * @param req             The request object
	 * @param res             The response object
	 * @param queryString     The query string found in the request header
	 * @param requestNum      Used in PDL to uniquely identify the request
	 * @param fromAttach      True if invoked by a filesystem attachment
     * @param checkExp        True if we need to check expiry depending on password policy
	 * @return true if the caller should go on processing the request
	 */

	private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest req, HttpServletResponse res, String queryString, String requestNum, boolean fromAttach, boolean checkExp)
	throws IOException, ServletException {

		// The session was created in service(), so getSession(false) returns it; the properties
		// are found under the authenticator's attribute name or the default one.
		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);
		String pathInfo = req.getPathInfo();
		String currpsHome = PSHttpUtil.getCurrpsHome(req); 
		/* forget previous path */
		if (pathInfo != null && !pathInfo.equalsIgnoreCase(currpsHome))	
		{
			int i;
			if ((i=pathInfo.indexOf(currpsHome))!= -1)
				pathInfo = pathInfo.substring(i + 1 + currpsHome.length(), 
						pathInfo.length());
		}
		else
			pathInfo = null;

		/* if authentication fails, process request first, then abandon session */ 
		if (authenticator.authenticate(req, res, this.serverinfo, fromAttach, checkExp) == false)
		{
			// On failure the original query and path are parked under AfterLoginQS and
			// AfterLoginPI, but only when no cmd was given, so a later successful login can resume
			// the page first asked for.
			if (queryString != null && session != null && sessionProps != null && cmd == null)
				sessionProps.put("AfterLoginQS", queryString);

			// A one-character path such as "/" is not worth keeping.
			if (pathInfo != null && pathInfo.length() > 1 && session != null && sessionProps != null && cmd == null)
				sessionProps.put("AfterLoginPI", pathInfo);

			// Failed authentication also removes the logged-in marker, so loggedIn() reports false
			// until a later success.
			if (sessionProps.getProperty("iclientloggedin") != null)
				sessionProps.remove("iclientloggedin");		

			//------------------------------------------------------------
			//  important that we return here
			//------------------------------------------------------------
			return false;	/* need to return false so service() returns as well */
		}

		// A successful login resets the remembered query string; onActionGen stores a new one
		// after each non-login request.
		sessionProps.put("QueryString", "");

		//-------------------------------------------
        // We will mark the session as 
        // Running inside portal if we find a header
        // related to PortalRegistryName
        //-------------------------------------------
		boolean runningInPortal = false;
		// Unlike service(), this stores false as well as true, so each successful login recomputes
		// the portal flag from the current request.
		if (req.getParameter("PortalRegistryName") != null)
                runningInPortal = true;
		else if (req.getHeader("PortalRegistryName") != null)
                runningInPortal = true;
		sessionProps.put("RunningInPortal", new Boolean(runningInPortal));

		session= req.getSession(false);
		
		// A parked query or path from an earlier failed attempt replaces the current one and is
		// then emptied, so it is replayed only once.
		String afterLoginQS = sessionProps.getProperty("AfterLoginQS");
		String afterLoginPI = sessionProps.getProperty("AfterLoginPI");
		if (afterLoginPI != null) 
		{
			pathInfo = afterLoginPI;
			sessionProps.put("AfterLoginPI", "");
		}
		if (afterLoginQS != null) 
		{
			queryString = afterLoginQS;
			sessionProps.put("AfterLoginQS", "");
		}
		               
		// Telling the session that we are all fine with logging in. 
		// Just passed though the authentication gateway.
		if (session != null) {
			sessionProps.put("iclientloggedin", "true");
		} else {
			return false;
		}

		// Password-policy pages are only served outside a portal: an expired password shows the
		// expired page with a link to cmd=userprofile, and a positive pwdDaysLeft shows the
		// warning page with links to the profile and to cmd=start.
		if (!runningInPortal)
		{
			String psHomePath = null;
			String accessMsg = null;
 
			
			psHomePath = PSHttpUtil.getFieldValue(sessionProps, "passwordexpired_page");
			accessMsg = PSHttpUtil.getFieldValue(sessionProps, "passwordwarning_page");

			if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true"))
			{
				sessionProps.put("userprofilelink", sessionProps.getProperty("servletLoc") + "?cmd=" + USERPROFILE);
				psHttpUtil.readFile(sessionProps, req, res, psHomePath);
				return false;	/* need to return false so service() returns as well */
            }
			else
			{
				// pwdDaysLeft is parsed as an integer; zero or less means no warning is due and
				// login continues.
				if (Integer.valueOf(sessionProps.getProperty("pwdDaysLeft")).intValue() > 0)
				{
					sessionProps.put("userprofilelink", sessionProps.getProperty("servletLoc") + "?cmd=" + USERPROFILE);
					sessionProps.put("homelink", sessionProps.getProperty("servletLoc") + "?cmd=" + START);
					psHttpUtil.readFile(sessionProps, req, res, accessMsg);
					return false;	/* need to return false so service() returns as well */
				}
			}
		}

		/* build server url */
		String servletFullLoc = PSHttpUtil.getServletFullLoc(req, sessionProps);
		String defaultContentType = PSHttpUtil.getFieldValue(sessionProps, "defaultContentType");
		String general_page = PSHttpUtil.getFieldValue(sessionProps, "start_page");

		String gseLoc = null;
		// gseQuery becomes the query of the post-login redirect: "cmd=start" when the query is
		// missing, one character long or contains cmd=login; otherwise the query followed by "&",
		// e.g. "a=1" gives "a=1&", unless a sessionId parameter is present.
		String gseQuery = queryString;

		/* take care of "&cmd=login" in server query string, otherwise, cause problem */
		if (gseQuery != null && gseQuery.length() > 1)
		{
			if (gseQuery.indexOf("cmd=login") == -1)
			{
				if (req.getParameter("sessionId") == null)
				{
					if (gseQuery.length() > 0) 
						gseQuery += "&";
				}
			}
			else
				gseQuery = "cmd=" +START;
		}
		else
			gseQuery = "cmd=" +START;

		// With a path, a known content ID plus the bare start query redirects to the path alone;
		// otherwise the query is kept, e.g. path "P/n" with "a=1&" gives servletFullLoc +
		// "P/n?a=1&".
		if (pathInfo != null && pathInfo.length() > 0)
		{
			if (psHttpUtil.getContentID(currpsHome + "/" + pathInfo) != null && gseQuery.equalsIgnoreCase("cmd=" +START))
				gseLoc = servletFullLoc + pathInfo;
			else
				gseLoc = servletFullLoc + pathInfo + "?" + gseQuery;
		}
		else
			gseLoc = servletFullLoc + "?" + gseQuery;

		// No redirect is made for PIA-direct or portal sessions.
		boolean callGSE = true;
		String piaDirect = sessionProps.getProperty ("PIADirect");
		if ((piaDirect != null && piaDirect.equalsIgnoreCase ("true")) || runningInPortal) 
			callGSE = false;
		
		// if this is called from proctlet, no need call GSE
		String byPassSignOn = PSHttpUtil.getFieldValue(sessionProps, "byPassSignOn");
		// disconnect=y anywhere in the query skips the sign-on redirect just as the configured
		// byPassSignOn does.
		boolean bByPassSignOn = (queryString != null && queryString.indexOf ("disconnect=y") != -1);

		// The redirect is also skipped when the query lacks cmd=login and either carries both
		// userid= and pwd= or a bypass applies; for example "userid=a&pwd=b" falls through without
		// a redirect.
		if ( (queryString == null || 
		     queryString.indexOf ("cmd=login") == -1) && 
		     ((queryString != null &&
		       queryString.indexOf ("userid=") != -1 &&
		       queryString.indexOf ("pwd=") != -1)   ||
		      byPassSignOn.equalsIgnoreCase("true") ||
		      bByPassSignOn))
			callGSE = false;

		// Only HTML sessions are redirected; a "?" or "&" is appended so the target ends with a
		// separator, and returning false stops the caller from processing the request itself.
		if (callGSE && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html"))) 
		{
			if (gseLoc.indexOf ("?") == -1)
				res.sendRedirect(gseLoc + "?");
			else
				res.sendRedirect(gseLoc + "&");
			return false; // gse will carry this request to eventhandler
		}
		// not call GSE, read the start page by default to get each page correctly refreshed
		// so for the proctlet usage, this part is only used to process the error page
		else if (LOGIN.equalsIgnoreCase(req.getParameter("cmd")))
		{
			// For an explicit cmd=login whose path has no known content type, the start page is
			// served directly and processing stops; in every other case true tells the caller to
			// go on with the request.
			if (psHttpUtil.getContentType(req.getPathInfo()) == null)
			{
				psHttpUtil.readFile(sessionProps, req, res, general_page);
				return false; // onAction will be redirected by GSE
			}
		}
		
		return true;
	}

	/**
	* Clear the session
	* @param authenticator the authenticator to be used
	* @param req the request
	* @param res the response
	**/
	private void clearSession(PSAuthenticator authenticator, PSHttpServletRequest req, HttpServletResponse res)
	throws IOException, ServletException {
		// Disconnects and forgets the session's JBEntry and drops the whole property object; a
		// missing or new session is instead redirected to the logout page under the psHome field.
		HttpSession session = req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps = (Properties)session.getValue(sessionPropIndex);
		String logout_page = PSHttpUtil.getFieldValue(sessionProps, "logout_page");

		if (session == null || session.isNew()) 
			res.sendRedirect(this.psHome + "/" + logout_page);	
		else
		{
		
		    JBEntry active = (JBEntry)sessionProps.get("JBridge");
            if (active != null) 
			{
                active.disconnect();
				sessionProps.remove("JBridge");
			}
            session.removeValue(sessionPropIndex);
		}
	}

	/**
	 * This method is called when cmd=start is received on the command line.
	 */
	private void onStart(PSAuthenticator authenticator, PSHttpServletRequest req, HttpServletResponse res, String queryString, String requestNum)
	throws IOException, ServletException {

		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);
		// expire_page is served when the session has no JBEntry; start_page is served after a
		// valid or renewed login.
		String psHomePath = PSHttpUtil.getFieldValue(sessionProps, "expire_page");
		String general_page = PSHttpUtil.getFieldValue(sessionProps, "start_page");
		JBEntry active = (JBEntry)sessionProps.get("JBridge");

		if (active == null) 
		{
			psHttpUtil.readFile(sessionProps, req, res, psHomePath);
			return;
		}

		// The re-login runs under the session lock with fromAttach true and checkExp false, so a
		// stale session signs in again without the password-expiry check; a false result means
		// onLogin already wrote a response.
		synchronized (session) 
		{
			if (session.isNew() || !loggedIn(authenticator, req)) 
			{	/* Expire session */
				sessionProps.put("lan", "");
				sessionProps.put("lanDir", "");	
				if (!onLogin(authenticator, req, res, queryString, requestNum, true, false))
					return;	
			}
		}

		psHttpUtil.readFile(sessionProps, req, res, general_page);
	}

	/**
	 * This method is called when cmd=userprofile is received on the command 
	 * line.
	 */
	private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest req, HttpServletResponse res, String queryString, String requestNum)
	throws IOException, ServletException {

		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);
		// Same guard and re-login as onStart, but the page served at the end is userprofile_page.
		String expirePage = PSHttpUtil.getFieldValue(sessionProps, "expire_page");
		String userProfilePage = PSHttpUtil.getFieldValue(sessionProps, "userprofile_page");
		JBEntry active = (JBEntry)sessionProps.get("JBridge");

		if (active == null) 
		{
			psHttpUtil.readFile(sessionProps, req, res, expirePage);
			return;
		}

		synchronized (session) 
		{
			if (session.isNew() || !loggedIn(authenticator, req)) 
			{	/* Expire session */
				sessionProps.put("lan", "");
				sessionProps.put("lanDir", "");	
				if (!onLogin(authenticator, req, res, queryString, requestNum, true, false))
					return;	
			}
		}

		/* re-store AUTH_EXPIRE cookie */
		authenticator.SetAuthExpireCookie(req, res, false);

		// Unlike onStart, this refreshes the AUTH_EXPIRE cookie before serving the page.
		psHttpUtil.readFile(sessionProps, req, res, userProfilePage);
	}

	/**
	* Processes the current request through onActionGen and writes the
	* result, or a redirect, to the response.
	*
	* @param fromAttach True if invoked by a filesystem attachment.
	* @param attachRetCode Attach return code
	* @param attachDir     Attachment directory
	* @param attach        Attach object
	*
	*/

	private void onAction(PSAuthenticator authenticator, PSHttpServletRequest request, 
						  HttpServletResponse response, boolean fromAttach, 
						  String attachRetCode, String attachDir, FileAttach attach)
	throws IOException, ServletException, Exception
	{
		// onActionGen returns null when it has already answered, for example with a login redirect
		// or the expired-password page; nothing more is written then.
		PIAResult piaResult = onActionGen (authenticator, request, response, null, fromAttach, attachRetCode,
										   attachDir, attach);
		if (piaResult != null)
		{
			// A redirect result takes precedence over any page content.
			if (piaResult.getRedirectURL() != null)
			{
				response.sendRedirect (piaResult.getRedirectURL());
			}
			else
			{
				HttpSession  session     = request.getSession(false);
				String       sessionPropIndex = authenticator.getSessionPropName();
				if (sessionPropIndex == null)
					sessionPropIndex = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
				Properties   sessionProps= (Properties)session.getValue(sessionPropIndex);
			
				byte[] bytes = piaResult.getHTMLResponseBin();
				// Byte content, used for UTF-8 pages, goes through writeResponseBin with the
				// engine response's content type; otherwise the text is printed as is.
				if (bytes != null)
				{
					PSHttpUtil.writeResponseBin(request, response, sessionProps, 
							bytes, piaResult.getResponse().getContentType());
				}
				else
				{
					ServletOutputStream	servletOutputStream = response.getOutputStream();
					servletOutputStream.print(piaResult.getHTMLResponse());
				}

				// disconnect=y closes the engine session only after the page has been written, and
				// the properties record the disconnect.
				if (request.getParameter("disconnect") != null && 
				    request.getParameter("disconnect").equalsIgnoreCase("y"))
				{
					sessionProps.put ("disconnect", "true");
					authenticator.CleanUp(request, response, "");
				}
			}
		}
	}

	/**
	* Processes a request given as a full url, so the caller can call
	* the core engine directly without going through service().
	*
	* @param wrappedAuth the authenticator to be used, or null to create one
	* @param request     The request object.
	* @param response    The response object.
	* @param urlLoc      The url of the requested content.
	*/
	public PIAResult onActionDirect(PSAuthenticator wrappedAuth, PSHttpServletRequest request, HttpServletResponse response, String urlLoc) 
		throws IOException, ServletException, Exception {
		
		// A caller-supplied authenticator means session properties already exist; without one,
		// this method builds and configures them as service() does and marks the session as
		// portal-hosted.
		PSAuthenticator authenticator = wrappedAuth; 
		// Records whether the authenticator came from the caller; error handling later writes to
		// the response for a supplied one and returns bytes otherwise.
		int nAuthenticatorProvided = 0;
		if (authenticator != null)
			nAuthenticatorProvided = 1;
		
		PIAResult piaResult = null;
		PSHttpServletRequest req = new PSHttpServletRequest(request);
		HttpServletResponse res	= response;
		// No existing session means no result: null is returned and no session is created.
		HttpSession session = req.getSession(false);
		if (session == null)				
			return piaResult;	
		// Rebuilding the request and processing it both run under the session lock, as page
		// actions in service() do.
		synchronized (session) 
		{					
			int i, j, k;
			// extract the query string out of urlLoc
			j = urlLoc.indexOf("?");
			if (j == -1)
				j = urlLoc.length();
			String fileName =  (j < urlLoc.length()) ? urlLoc.substring (j+1, urlLoc.length()) : "";
			req.setQueryString( fileName );
			// note: no need to restore query string, for it should be set as new one
			// set up file name in the uri
			i = urlLoc.indexOf ("iclientservlet");
			String newPath = "";
			if (i != -1 && i < j)
				newPath = urlLoc.substring (i + 14, j); 
			else 
			{
			  i = urlLoc.indexOf ("/psc/");
			  if ( i != -1 && i < j)
				newPath = urlLoc.substring (i + 4, j); 
			}
			// Cutting from the first "/" leaves a path that already starts with one unchanged.
			if (newPath.length() != 0)
			{
				// note: /site/XWUPT801/ => PathInfo=/XWUPT801/PT_PROC
				req.setPathInfo ( newPath.substring (newPath.indexOf ("/"),
														  newPath.length() ) );
			}
			
			// note: no need to restore path info, for it should be set as new
			// skip to the third '/' of the url
			i = k = 0;
			while (k++ < 3 && i >= 0) 
				i = urlLoc.indexOf ("/", i + 1);
			req.setRequestURI(urlLoc.substring (i, j));
			// note: no need to restore requestURI, for it should be set as new
			
			/*
			 * Begin, configure web sessions if its already not configured
			 */	
		
			Properties sessionProps = null;
			
			
			// No authenticator? - portal authenticator is not plugged in and had not plugged just now 
			// Also User is creating a new session...
			// first access?
			if (authenticator == null) 
			{
				String sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
				sessionProps = (Properties)session.getValue(sessionPropIndex);
				// Properties are created and stored under the default attribute name if this
				// session has none yet.
				if (sessionProps == null)
				{
					if (PSHttpUtil.getFieldValue(sessionProps, "serverInfo") == null ||
						PSHttpUtil.getFieldValue(sessionProps, "serverInfo").toLowerCase().startsWith("apachejserv"))
						sessionProps = new Properties();
					else
						sessionProps = new PSSessionProp();
					session.putValue(sessionPropIndex, sessionProps);
				}
				
				// create a new auth based on the configuration...
				authenticator = new PSAuthenticator(true, sessionPropIndex);
				authenticator.setClientDN(req, sessionProps);
			
				if (sessionProps.getProperty("psHome") == null) {
					authenticator.setPSHome(sessionProps, req);
				}
					
				// ask this auth to configure itself
                if ( authenticator.isConfigured (sessionProps, req) == false) {
					authenticator.setSessionConfig(req, res);
                }
										
				// Mark this as Running In Portal
				sessionProps.put("RunningInPortal", new Boolean(true));
			}
			else
			{
					// configuration exists...
					// store specific session props
					sessionProps = (Properties)session.getValue(authenticator.getSessionPropName());
					// Marking iclientloggedin makes loggedIn() true, so onActionGen re-runs login
					// only for a new session or a missing JBEntry.
					sessionProps.put("iclientloggedin", "true");
			}
			/*
			 * end, configure web sessions 
			 */
				
			// check cmd is "logout", then just clean jb and return redirect page
			cmd = req.getParameter("cmd");
			// Logout is handled without the engine: the session is cleaned up and the logout page
			// is returned as bytes in a new PIAResult.
			if (cmd != null && LOGOUT.equalsIgnoreCase(cmd))
			{
				authenticator.CleanUp(req, response, "");
				String logout_page = PSHttpUtil.getFieldValue(sessionProps, "logout_page");
				
				byte[] bytes = psHttpUtil.readFileRetBin(sessionProps, req, logout_page);
				piaResult = new PIAResult(req, new CPSHttpResponse(response));
				piaResult.setHTMLResponseBin(bytes);
				return piaResult;
			}
			
			// when return redirect, come into the processing that are same as what PeopleBooks does
			String bRedirected = sessionProps.getProperty("bRedirected");
			// After the previous call answered with a redirect, the request is forced back to GET
			// with the query from this URL before processing.
			if (bRedirected != null && bRedirected.equalsIgnoreCase("true"))
			{
				// set as GET again that is cleaned when redirect
				req.setMethod ("GET");
				// set query string to the session properties
				req.setQueryString (fileName);
			}
				
			try
			{
				// Passing fileName as queryString tells onActionGen this is a direct call, which
				// marks the properties PIADirect and portal-hosted.
				piaResult = onActionGen (authenticator,	req, res, fileName, false, null,
								   null, null);
				// Path info is cleared right after processing so the rebuilt path does not outlive
				// this call on the wrapper.
				req.setPathInfo(null);
				if (piaResult == null)
					return piaResult;
				// A redirect is reported through a Location header and remembered as bRedirected,
				// which the next call uses to reset the method; otherwise an empty Location is
				// set.
				if (piaResult.getRedirectURL() != null)
				{
					sessionProps.put ("bRedirected", "true");
					piaResult.getResponse().setHeader("Location", piaResult.getRedirectURL());
				}
				else
				{
					sessionProps.put ("bRedirected", "false");
					piaResult.getResponse().setHeader("Location", "");
				}
				return piaResult;
			}
			catch (JoltException e)
			{
                String crashServerInfo = "Web Server last connected " +
                                   req.getServerName() + ":" +
                                   req.getServerPort() + "<br>";
		
		
			crashServerInfo +=NetUtils.authorizedTimeOutMsg;
			
		
			NetUtils.authorizedTimeOutMsg = null;			
                sessionProps.put("crashServerInfo", crashServerInfo);
				piaResult = new PIAResult(req, new CPSHttpResponse(response));
				// A caller-supplied authenticator writes the error page to the response itself;
				// otherwise the page bytes are placed in the returned result.
				if (nAuthenticatorProvided == 1)
				authenticator.handleException(req, response);
				else
				piaResult.setHTMLResponseBin(authenticator.handleExceptionBin(req, response));
                return piaResult;		
			}
			catch (java.net.SocketException se)
			{
				// A broken client connection yields an empty result rather than an error page.
				piaResult = new PIAResult(req, new CPSHttpResponse(response));
				return piaResult;
			}
			catch (Exception e)
			{
                String crashServerInfo = "Web Server last connected " +
                                   req.getServerName() + ":" +
                                   req.getServerPort() + "<br>";
                                   
                                      StringBuffer tmpbuf = new StringBuffer(crashServerInfo);
                                      tmpbuf.append(e.toString());
                                      crashServerInfo = tmpbuf.toString();
				piaResult = new PIAResult(req, new CPSHttpResponse(response));
				if (nAuthenticatorProvided == 1)
				authenticator.handleException(req, response);
				else
				piaResult.setHTMLResponseBin(authenticator.handleExceptionBin(req, response));
                return piaResult;
			}
		}
	}

	/**
	* This routine fills in various objects used for core,
	* Process entries from attachments.
	*
	* @param request        The request object.
	* @param response       The response object.
	* @param queryString    The query string found in the request header
	* @param fromAttach     True if invoked by a filesystem attachment, false
	*                       from a session
	* @param attachRetCode  Attach return code
	* @param attachDir      Attachment directory
	* @param attach         Attach object
	* @param authenticator  PSAuthenticator
	*/

	private PIAResult onActionGen(PSAuthenticator authenticator, PSHttpServletRequest request, 
			HttpServletResponse response, String queryString, boolean fromAttach, 
			String attachRetCode, String attachDir, FileAttach attach)
	throws IOException, ServletException, Exception 
	{
		String psHomePath, serverName;
		String requestNum, sessionTimeout, warningTimeout, expirePageContentName, startPageScript, timeoutWarningScript;
		PIAResult piaResult;
		String helpUrl, noExitHelp, imagefilesys, imageURL, cssfilesys, cssURL, jsfilesys, jsURL;
		String chartfilesys, chartURL, maxSavedState, contentID;
		String byPassSignOn;
		String options, compressResponse, disableSingleSignon,enableBrowserCache,saveConfirmDisplayTime;
		String enableNoVersion, enableNewWindow;
		String basePhysicalPath, baseFullPath;
		String sslRequired, relativeURL;

		// Only one of these is built: the filter for attachment requests, the plain wrapper
		// otherwise.
		CPSHttpRequestFilter filterRequest = null;
		CPSHttpRequest	realRequest = null;

		// All engine output goes through this response wrapper, which is also marked PIA-direct
		// for direct calls.
		CPSHttpResponse	filterResponse = new CPSHttpResponse(response);

		/* get Servlet session props */
		HttpSession session = request.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(request, 
						SESSIONPROPS);
		Properties sessionProps = (Properties)session.getValue(sessionPropIndex);
		requestNum  = request.getParameter("ICElementNum");

		/* Set flag in session to indicate whether in running portal adapter	*/
		boolean runningInPortal = false;
		// This check also reads the wrapper's extra headers; it only forces relativeURL below,
		// while the engine is given the stored RunningInPortal property.
		if (request.getHeader("PortalRegistryName") != null || request.getExtraHeader("PortalRegistryName") != null) 
			runningInPortal = true;
		
		// A null queryString marks a call from service(), which takes the request's own query and
		// clears PIADirect; a non-null one comes from onActionDirect.
		if (queryString == null) 
		{
			queryString = request.getQueryString();
			/*
			 * specify whether this is pia instance or not
			 */
			sessionProps.put("PIADirect", "");
		}
		else 
		{
			sessionProps.put ("RunningInPortal", new Boolean(true));
			sessionProps.put ("PIADirect", "true");
			filterResponse.setPIADirect(true);
		}

		psHomePath 	= PSHttpUtil.getFieldValue(sessionProps, "psHome");
		String contextPath = PSHttpUtil.getFieldValue(sessionProps, "psCtxPath");
		serverName 	= request.getServerName();
		PSHttpUtil.getServletFullLoc(request, sessionProps);

		helpUrl 	         = PSHttpUtil.getFieldValue(sessionProps, "helpURL");
		noExitHelp           = PSHttpUtil.getFieldValue(sessionProps, "noExitHelp");
		enableNewWindow      = PSHttpUtil.getFieldValue(sessionProps, "enableNewWindow");
		sslRequired          = PSHttpUtil.getFieldValue(sessionProps, "SSLRequired");
		byPassSignOn         = PSHttpUtil.getFieldValue(sessionProps, "byPassSignOn");
		basePhysicalPath     = PSHttpUtil.getBasePhysicalPath(request, psHomePath);
		imagefilesys         = PSHttpUtil.getFieldValue(sessionProps, "imagefilesys");
		baseFullPath         = PSHttpUtil.getFieldValue(sessionProps, "baseFullPath");
		imageURL             = PSHttpUtil.getFieldValue(sessionProps, "imageURL");
		cssfilesys           = PSHttpUtil.getFieldValue(sessionProps, "cssfilesys");
		cssURL               = PSHttpUtil.getFieldValue(sessionProps, "cssURL");
		jsfilesys            = PSHttpUtil.getFieldValue(sessionProps, "jsfilesys");
		jsURL                = PSHttpUtil.getFieldValue(sessionProps, "jsURL");
		chartfilesys         = PSHttpUtil.getFieldValue(sessionProps, "chartfilesys");
		chartURL             = PSHttpUtil.getFieldValue(sessionProps, "chartURL");
		maxSavedState        = PSHttpUtil.getFieldValue(sessionProps, "maxSavedState");
		// getFieldValue2 serves the settings that are parsed with Integer.valueOf further down.
		sessionTimeout       = PSHttpUtil.getFieldValue2(sessionProps, "sessionTimeout");
		warningTimeout       = PSHttpUtil.getFieldValue2(sessionProps, "warningTimeout");
		saveConfirmDisplayTime   = PSHttpUtil.getFieldValue2(sessionProps, "saveConfirmDisplayTime");
		expirePageContentName= PSHttpUtil.getFieldValueByType(sessionProps, "expirePage_ContentName");
		startPageScript      = PSHttpUtil.getFieldValue(sessionProps, "startPageScript");
		timeoutWarningScript = PSHttpUtil.getFieldValue(sessionProps, "timeoutWarningScript");
		options              = PSHttpUtil.getFieldValue2(sessionProps, "options"); // workaround-return string
		compressResponse     = PSHttpUtil.getFieldValue(sessionProps, "compressResponse");
		disableSingleSignon  = PSHttpUtil.getFieldValue(sessionProps, "disableSingleSignon");
		enableBrowserCache   = PSHttpUtil.getFieldValue(sessionProps, "enableBrowserCache");
		enableNoVersion      = PSHttpUtil.getFieldValue(sessionProps, "enableNoVersion");
		relativeURL          = PSHttpUtil.getFieldValue(sessionProps, "relativeURL");

		// Portal requests never use relative URLs
		if (runningInPortal)
		{
			relativeURL = "false";
		}

		// The request URI cut at the portal name, handed to the engine as the request location.
		String uri = getURLLoc(request, sessionProps);

		JBEntry active = null;

		/* Has session terminated? */
		synchronized (session)
		{
			/* If new, or (expired and cmd != login),	*/
			if (session.isNew()		// new session
				|| !loggedIn(authenticator, request))
			{
				// Both login checks run under one lock, so only one request at a time can run the
				// login for a session; lan and lanDir are emptied before a re-login.
				sessionProps.put("lan", "");
				sessionProps.put("lanDir", "");	// clear lan and lanDir for new session
				if (!onLogin(authenticator, request, response, queryString, requestNum,
						 true, false))
					return null;
			}

			// A logged-in session can still lack a JBEntry, so login is forced again to create
			// one; null means onLogin already answered the request.
			if (((active = (JBEntry)sessionProps.get("JBridge")) == null))
			{
				if (!onLogin(authenticator, request, response, queryString, requestNum, 
						 true, false))
					return null;
				active = (JBEntry)sessionProps.get("JBridge");
			}
		}

		/*  Update the expiration time of the peoplesoft cookie based on the
			most recent request; this cookie is updated each time a request
			is processed */
		authenticator.SetAuthExpireCookie(request, response, false);

		/* check if user logged in, but password expired	*/
		String passwordExpiredPage = PSHttpUtil.getFieldValue(sessionProps, "passwordexpired_page");

		// onLogin always stores a Boolean under RunningInPortal, and this value is unboxed
		// directly below.
		Boolean IsInPortal = (Boolean)sessionProps.get ("RunningInPortal");

		// With an expired password outside a portal, only content whose ID contains
		// CHANGE_PASSWORD or the menu-header IScript is served; anything else gets no-cache
		// headers and the expired-password page, and null is returned.
		if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true")
			&& !IsInPortal.booleanValue()) 
		{
			contentID = psHttpUtil.getContentID(request.getPathInfo());
			contentID=(contentID !=null)?contentID:"";

			
			/* For certain pages we don't expire password immediately, if they were cached already.
			we need to allow them back to change password later if he wants */
			
			if (contentID.indexOf("CHANGE_PASSWORD")== -1 &&
				// tab page is running in the background
				!contentID.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
			{

				authenticator.setExpiration(sessionProps, response);
				authenticator.setExpirationNoCache(sessionProps, response);
				psHttpUtil.readFile(sessionProps, request, response, passwordExpiredPage);
				return null;
			}
		}

		// A missing ICElementNum counts as element 0.
		if (requestNum == null)
			requestNum = "0";
		String requestHome = null;

		// For attachments the psHome parameter comes from the form data parsed by FileAttach
		// rather than from the request.
		if ((fromAttach) ? (attach.getParameter("psHome") != null) : (request.getParameter("psHome") != null))
			requestHome = (fromAttach) ? (attach.getParameter("psHome")) : (request.getParameter("psHome"));

		// Without a configured home or a psHome parameter, the home prefix is derived from the
		// current path instead.
		if ((psHomePath == null) || (requestHome == null)) 
		{
			if (request.getPathInfo() != null) 
			{
				requestHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil.getCurrpsHome(request));
			}
		}

		if (fromAttach) 
		{
			// The attach filter carries the return code and attachment directory chosen by
			// onAttach through to the engine.
			filterRequest = new CPSHttpRequestFilter(request, attach, 
									m_bJRUN, customHeaders);
			filterRequest.setReturnCode(attachRetCode);
			filterRequest.setAttachDir(attachDir);
			/* pass in real server name */
			filterRequest.setWebServerName(serverName);
			filterRequest.setServerPort(String.valueOf(request.getServerPort()));
		}
		else 
		{
			realRequest = new CPSHttpRequest(request, m_bJRUN, customHeaders);
			/* pass in real server name */
			realRequest.setWebServerName(serverName);
			realRequest.setServerPort(String.valueOf(request.getServerPort()));
		}

		// Initialize data members in active with values from user configuration file
		active.setHelpUrl 	(helpUrl);
		// These flags are strings compared case-insensitively with "true"; any other value counts
		// as false.
		active.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
		active.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
		active.setSSLRequired(sslRequired.equalsIgnoreCase("true"));
		active.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));

		String strPSHomePath = "", strURLPath = "", startValue;
		String tmpPSHomePath = "";

		// Content URLs start at the context path when relative URLs are on and at baseFullPath
		// otherwise; for contextPath "/ctx" and requestHome "/h", startValue is "/ctx/cs/h" and
		// images are then under startValue plus imageURL.
		if (relativeURL.equalsIgnoreCase("true"))
			startValue = contextPath + "/cs" + requestHome;
		else
			startValue = baseFullPath + "/cs" + requestHome;

		tmpPSHomePath = startValue;
		
		
		/*---------------------------------------------
		 * This initialization should be based on content 
		 * base URL and user configurations 
		 * Example :Content base url is set as http://content.example/cs	*		  		
		 *	   http://<content_base_url>/<PS_HOME>/imagefilesys/
		 *	   http://<content_base_url>/<PS_HOME>/cssfilesys/
		 *	   http://<content_base_url>/<PS_HOME>/jsfilesys/
         *	   http://<content_base_url>/<PS_HOME>/chartfilesys/	    
		 *-------------------------------------------- */

		active.setContentDir(
		basePhysicalPath+imagefilesys, startValue+imageURL,                        
		basePhysicalPath+cssfilesys, startValue+cssURL,
		basePhysicalPath+jsfilesys, startValue+jsURL, 					   	   
		basePhysicalPath+chartfilesys, startValue+chartURL,
		enableNoVersion.equalsIgnoreCase("true"),
		relativeURL.equalsIgnoreCase("true"));
			
		active.setMaxStateSaved(maxSavedState);
		// The timeout strings are parsed here; a non-numeric sessionTimeout, warningTimeout or
		// saveConfirmDisplayTime throws NumberFormatException at this point.
		active.setSessionTimeout(Integer.valueOf(sessionTimeout), 
							     Integer.valueOf(warningTimeout), Integer.valueOf(saveConfirmDisplayTime));
		active.setContentNames(expirePageContentName, startPageScript, timeoutWarningScript);

		// prepare request and response with the parameter 
		ICRequestInfo icRequestInfo = active.SetRequestInfo ( (fromAttach) ? filterRequest :
							  realRequest,
							  filterResponse, uri,
							  sessionProps.getProperty("browserType"),
							  sessionProps.getProperty("browserVersion"),
							  sessionProps.getProperty("browserPlatform"),
							  psHttpUtil.getBrowserCompression(request, sessionProps),
							  Integer.valueOf(options),	// workaround - string
							  PSAuthenticator.getAuthTokenDomain(sessionProps), 
							  ((Boolean)sessionProps.get ("RunningInPortal")).booleanValue(),
							  sessionProps.getProperty("USERID"),
							  request.getHeader("accept-language")
							);

		// A path containing "_newwin" is not sent to the engine; the result only redirects to a
		// new-window URL built from the next element number.
		if (request.getPathInfo().indexOf("_newwin") != -1)
		{
			PIAResult piaResult1 = new PIAResult (request, icRequestInfo.getResponseObj());
			String newWinUrlLoc = PSHttpUtil.getNewWinUrlLoc (active.getNextElementNum(), sessionProps, request);
			piaResult1.setRedirectURL (newWinUrlLoc);
			return piaResult1;
		}
		else
		{
			// A resent state number can be answered from the saved page; only a null result sends
			// the request to the engine.
			piaResult = CheckSaveResumbit(request, sessionProps, icRequestInfo, active);
			if (piaResult == null)
			{
				piaResult = new PIAResult(request, icRequestInfo.getResponseObj());
				ICService serviceResult = active.processRequest(icRequestInfo, new JBResult());
	
				// Expiration headers are added only when the engine set no caching headers, and
				// the portal-relative header only when the engine did not set it.
				if (! serviceResult.isCachingHeaderSet())
					authenticator.setExpiration(sessionProps, response);
	
				if (! serviceResult.isPortalRelativeURLSet())
					filterResponse.setHeader("UsesPortalRelativeURL", "true");
	
				// A non-empty redirect URL from the engine wins over the page body.
				if (serviceResult.getRedirectURL().length() > 0)
					piaResult.setRedirectURL(serviceResult.getRedirectURL());
				else
				{
					String charSet = serviceResult.getCharSet();
					// UTF-8 pages are copied as bytes and any other charset as a String, which
					// decides how onAction writes them.
					if (charSet.equalsIgnoreCase("UTF-8"))
					{
						// UTF-8 responses are passed on as binary
						byte[] binchar = serviceResult.getHTMLResponseBin();
						piaResult.setHTMLResponseBin(binchar);
					}	
					else
					{
						String response1 = serviceResult.getHTMLResponse();
						piaResult.setHTMLResponse(response1);
					}
				}
			}		
		}		
			
		if (request.getParameter("ICElementNum") != null)
			requestNum = request.getParameter("ICElementNum");
		
		// The last non-login query is kept in the properties; a successful login resets it to
		// empty.
		String reqqueryString = (String)request.getQueryString();
		if (reqqueryString != null && reqqueryString.indexOf("cmd=login") == -1)
				sessionProps.put("QueryString", reqqueryString);

		// Check whether the content is the one used to change an expired password
		contentID=psHttpUtil.getContentID(request.getPathInfo());
		if(contentID==null)
			contentID="";
		
		// Only the content named by chgPwdOnExpire refreshes pwdExpired from the engine, so that
		// page is where the expired state is turned back off.
		if (contentID != null && contentID.indexOf(PSHttpUtil.getFieldValue(sessionProps, "chgPwdOnExpire")) != -1)
		{
			if (active.isPwdExpired() == true) 
				sessionProps.put("pwdExpired", "true");
			else 
				sessionProps.put("pwdExpired", "false");
		}

		String jbUSERID = sessionProps.getProperty("USERID");
		try
		{
			// When the engine reports a different operator ID, USERID is updated and, unless
			// single sign-on is disabled, the authentication cookie is set and a refresh of all
			// tabs is requested. A null USERID or engine session makes this throw, and the catch
			// leaves everything as it was.
			if (!jbUSERID.equals (active.getSession().getOprId()))
			{
				sessionProps.put("USERID", active.getSession().getOprId());
				if (!disableSingleSignon.equalsIgnoreCase("true"))
				{
					//Set the appserver authentication cookie based on site configuration.
					authenticator.SetCookie(sessionProps, request.getScheme(),
							response, active.getAuthToken());
					
					//Refresh the portal session when we have a new user creds entered and the user could be single signed on.
					StringBuffer simpleURLStart = new StringBuffer();
					// The refresh target is the servlet location plus any portal and node segments
					// of the path.
					getSimpleURLStart(sessionProps, request, simpleURLStart);
					Refresher refresher = new Refresher(request, response,sessionProps, simpleURLStart.toString());
					refresher.setRefreshCookie("?tab=refresh_all_tabs",true);
					refresher.resetRefreshCookie();
				}
			}
		}
		catch (NullPointerException npe)
		{}

		return piaResult;
	} // end of onActionGen

	/**
	 * This method is called when cmd=attach is received on the command line.
	 */
	private void onAttach (PSAuthenticator authenticator, PSHttpServletRequest  req,
						   HttpServletResponse	res, String queryString, String requestNum)
	throws IOException, ServletException, Exception {

		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);
		JBEntry active = (JBEntry)sessionProps.get("JBridge");

		if (active == null) {
			psHttpUtil.readFile(sessionProps, req, res, this.expirePage);
			return;
		}

		// The lock is the interned session ID string, one shared object per ID, so attachment
		// handlers on one session exclude each other; page actions lock the session object
		// instead.
		synchronized (session.getId().intern()) 
		{
			if (session.isNew() || !loggedIn(authenticator, req)) 
			{	/* Expire session */
				sessionProps.put("lan", "");
				sessionProps.put("lanDir", "");	
				if (!onLogin(authenticator, req, res, queryString, requestNum, true, false))
					return;	
			}
		}

		/* re-store AUTH_EXPIRE cookie */
		authenticator.SetAuthExpireCookie(req, res, false);

		if (req == null)
			return;

		String cgiQueryTranslated = new String(req.getPathTranslated());
		String cgiFilePath = cgiQueryTranslated + "\\psft";
		DirRemover dRemover = new DirRemover(cgiFilePath);
		
		String serverName = req.getServerName();
		String psHomePath = PSHttpUtil.getFieldValue(sessionProps, "expire_page");
		String options    = PSHttpUtil.getFieldValue2(sessionProps, "options"); //workaround ,return string
		// FileAttach parses the multipart body into form fields and saved files; its parameters
		// stand in for the request's for the rest of this method.
		FileAttach	attach = new FileAttach(req, session, sessionProps);
		String comm = attach.getParameter("ICAction");
		String cmdName = attach.getParameter("cmd");

		/* Check the filesystemName of each file to ensure the file exists */
		boolean notExist = false;
		// Every uploaded field must have a filesystem name; a single missing one sets notExist and
		// sends the request down the cancel branch.
		Enumeration fileNames = attach.getFileNames();
		File saveFile = attach.getFileAttachment();
		// For later calling onAction() method
		String saveDir = attach.getSaveDirectory();

		while (fileNames.hasMoreElements()) 
		{
			String file = (String)fileNames.nextElement();
			String filesystemName = attach.getFilesystemName(file);

			if (filesystemName == null)
				notExist = true;
		}

		// The file given to the engine is the one saved for the #ICOrigFileName field.
		String filesystemName = attach.getFilesystemName("#ICOrigFileName");

		if (notExist == false)
		{
			// we have a saved file, check it for an empty file
			File localSave = new File(saveFile, filesystemName);

			if (localSave.exists())
			{
				// An empty upload is deleted together with the save location and answered with the
				// error text stored under key "117".
				if(localSave.length() == 0)
				{
					//File exists but zero length
					localSave.delete();
					saveFile.delete();
					String errMsg = new String(PSHttpUtil.getError(sessionProps, session, "117"));
					res.setContentType("text/html");
					PrintWriter out = res.getWriter();
					out.println("<HTML>");
					out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
					out.println("<BODY>");
					out.println(errMsg);
					out.println("<BR>");
					out.println("</BODY></HTML>");
					return;
				}
			}
		}
					
		// Upload proceeds only when ICAction is not #ICCancel, cmd is exactly "attach"
		// (case-sensitive) and every file was saved.
		if((comm.compareTo("#ICCancel")!=0) && (cmdName.compareTo("attach")==0) && !notExist) // proceed if cmd is not cancel and the files exist
		{
			// maxfilesize is multiplied by 1024 before comparison, so "10" allows sizes up to
			// 10240 as reported by getFilesize; zero or less means no limit, and an oversize file
			// goes back to the page with return code "6".
			String nSizeStr = attach.getParameter("maxfilesize");
			if(nSizeStr != null) 
			{
				Integer nSize = new Integer(nSizeStr);
				if (nSize.intValue() > 0) 
				{
					nSize = new Integer(nSize.intValue() * 1024);
					Integer nAttSize = new Integer(attach.getFilesize());
					if (nAttSize.intValue() > nSize.intValue()) 
					{
						onAction(authenticator, req, res, true, "6", "", attach);
						return;
					}
				}
			}

			int nAttSizeInt;
			nAttSizeInt = attach.getFilesize();
			// The filter request exposes the parsed attachment data to the engine.
			CPSHttpRequest realRequestWithFileAttach = new CPSHttpRequestFilter(req, attach, m_bJRUN, customHeaders);
			/* pass in real server name */
			if (sessionProps != null) 
			{
				realRequestWithFileAttach.setWebServerName(serverName);
				realRequestWithFileAttach.setServerPort(String.valueOf(req.getServerPort()));
			}

			CPSHttpResponse	filterResponse = new CPSHttpResponse(res);

			// prepare request and response with the parameter
			active.SetRequestInfo ((CPSHttpRequest)realRequestWithFileAttach,
										        filterResponse, 
												getURLLoc(req, sessionProps),
												sessionProps.getProperty("browserType"),
												sessionProps.getProperty("browserVersion"),
												sessionProps.getProperty("browserPlatform"),
												psHttpUtil.getBrowserCompression(req, sessionProps),
												Integer.valueOf(options), // workaround-string
												PSAuthenticator.getAuthTokenDomain(sessionProps), 
  												((Boolean)sessionProps.get("RunningInPortal")).booleanValue(),
												sessionProps.getProperty("USERID"),
												req.getHeader("accept-language")
																		  );
        	// fileUpload receives the saved file, its size, its name and the save directory.
        	JBResult fileUploadResult = active.fileUpload(saveFile, nAttSizeInt, filesystemName, saveDir);

			if (!fileUploadResult.getSucceeded())
			{
				// Only the last error item's text is kept; "1", "3" and "4" are replaced by the
				// messages under keys "123", "124" and "119", and any other text is shown as is.
				ErrorItem errorItems[] = fileUploadResult.getErrorItems();
				String	errMsg = "";
				for (ErrorItem errorItem : errorItems)
				errMsg = errorItem.getText();

				//conversion for various error msgs returned from psserver
				if (errMsg.equals("1"))
					errMsg = new String(PSHttpUtil.getError(sessionProps, session, "123"));
				if (errMsg.equals("3"))
					errMsg = new String(PSHttpUtil.getError(sessionProps, session, "124"));
				if (errMsg.equals("4"))
					errMsg = new String(PSHttpUtil.getError(sessionProps, session, "119"));

				//Generate the error message and display it to the end user
				res.setContentType("text/html");
				PrintWriter out = res.getWriter();
				out.println("<HTML>");
				out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
				out.println("<BODY>");
				out.println(errMsg);
				out.println("<BR>");
				out.println("</BODY></HTML>");
				return;
			}
			else
				onAction(authenticator, req, res, true, "0", (new String(active.getAttachDir())), attach);

		}
		else // This is for Cancel button on the attachment page, or missing files
		{
			// Cancel or a missing file removes the save location if it exists and returns code "2"
			// with no directory.
			if (saveFile != null && saveFile.exists())
				saveFile.delete();
			onAction(authenticator, req, res, true, "2", "", attach);
		}

		return;
	}

	/**
	 * This method is invoked when cmd=viewattach is received on the command
	 * line. This servlet method is to be used to view an uploaded
	 * attachment.
	 * <P>
	 * The file to be viewed must be in the directory specified by sdirname
	 * parameter and has a name equal to the specified userfile parameter
	 * value.
	 * <P>
	 * The server web service must have permission for the specified
	 * directory.
	 * <P>
	 */

	private void onViewAttach(	PSAuthenticator authenticator, PSHttpServletRequest  req,
								HttpServletResponse	res, String queryString,
								String requestNum)
	throws IOException, ServletException, Exception
	{
		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);
		JBEntry active = (JBEntry)sessionProps.get("JBridge");

		if (active == null)
		{
			psHttpUtil.readFile(sessionProps, req, res, this.expirePage);
			return;
		}

		synchronized (session.getId().intern())
		{
			if (session.isNew() || !loggedIn(authenticator, req)) 
			{	/* Expire session */
				sessionProps.put("lan", "");
				sessionProps.put("lanDir", "");
				if (!onLogin(authenticator, req, res, queryString, requestNum, true, false))
					return;
			}
		}

		//re-store AUTH_EXPIRE cookie
		authenticator.SetAuthExpireCookie(req, res, false);

		/*----------------------------------------------------------------------------
		 *   Setup item for a new request
		 *-------------------------------------------------------------------------- */

		String serverName = req.getServerName();
		String psHomePath = PSHttpUtil.getFieldValue(sessionProps, "expire_page");

		/*------------------------------------------------------------------------------
		 *  Beginning of new Attach Request
		 * ------------------------------------------------------------------------- */

		String options   = PSHttpUtil.getFieldValue2(sessionProps, "options");
		String baseFullPath = PSHttpUtil.getFieldValue(sessionProps, "baseFullPath");
		// sdirname is required; without it the request ends with the message under key "117".
		String saveDir = req.getParameter("sdirname");

		if(saveDir == null)
		{
			String errMsg = new String(PSHttpUtil.getError(sessionProps, session, "117"));
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errMsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		// userfile names the file inside the attachment directory; it is joined to both the
		// directory path and the URL below.
		String pathInfo = req.getParameter("userfile");

		CPSHttpRequest realRequestWithFileAttach =	
					new CPSHttpRequest(req, m_bJRUN, customHeaders);
		/* pass in real server name */
		if (sessionProps != null) 
		{
			realRequestWithFileAttach.setWebServerName(serverName);
			realRequestWithFileAttach.setServerPort(String.valueOf(req.getServerPort()));
		}

		CPSHttpResponse	filterResponse = new CPSHttpResponse(res);

		// Initialize based on request details
		urlLoc = getURLLoc(req, sessionProps);

		// Setup the IC Request Object parameters
		ICRequestInfo icRequestInfo = active.SetRequestInfo ( 
					(CPSHttpRequest)realRequestWithFileAttach,	filterResponse, urlLoc,
					sessionProps.getProperty("browserType"),		
					sessionProps.getProperty("browserVersion"),
					sessionProps.getProperty("browserPlatform"),
					psHttpUtil.getBrowserCompression(req,sessionProps),
					Integer.valueOf(options), // workaround -string
					PSAuthenticator.getAuthTokenDomain(sessionProps), 
  					((Boolean)sessionProps.get ("RunningInPortal")).booleanValue(),
				    sessionProps.getProperty("USERID"),
					req.getHeader("accept-language")
														      		);

		// The psHome field is replaced by the current home whenever there is path info, and the
		// URL below is built from that field.
		if( req.getPathInfo() != null )
			psHome = PSHttpUtil.getCurrpsHome(req);

		// The translated path is passed to fileView and also prefixes the directory checked below.
		String pathTranslated = req.getPathTranslated();
		// send down the service (this will then send a call down to the
		// backend to copy the file to the viewattach dir if it is available)
		JBResult icServiceResult = active.fileView (icRequestInfo, saveDir, pathInfo, pathTranslated);

		ErrorItem errorItems[] = null;
		// A null result is not treated as failure; the error mapping matches onAttach and also
		// turns "9" into the message under key "117".
		if (icServiceResult != null && !icServiceResult.getSucceeded())
		{
			errorItems = icServiceResult.getErrorItems();
			String	errMsg = "";

			for (ErrorItem errorItem : errorItems)
				errMsg = errorItem.getText();

			//conversion for various error msgs returned from psserver
			if (errMsg.equals("1"))
				errMsg = new String(PSHttpUtil.getError(sessionProps, session, "123"));
			if (errMsg.equals("3"))
				errMsg = new String(PSHttpUtil.getError(sessionProps, session, "124"));
			if (errMsg.equals("4"))
				errMsg = new String(PSHttpUtil.getError(sessionProps, session, "119"));
			if (errMsg.equals("9"))
				errMsg = new String(PSHttpUtil.getError(sessionProps, session, "117"));

			//Generate the error message and display it to the end user
			res.setContentType("text/html");
			PrintWriter out = res.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errMsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		// Check the file exists on the web server filesystem
		String fileOnWebServer = new StringBuffer().append(pathTranslated).append(active.getAttachDir()).toString();

		// The file is resolved inside pathTranslated followed by the attachment directory.
		File	file1 = new File(fileOnWebServer, pathInfo);

		// File does not exist, or lies outside the attachment directory
		if (!isInDirectory(new File(fileOnWebServer), file1) || !file1.exists())
		{
			// A name that resolves outside that directory, such as one containing "../", is
			// rejected like a missing file; the IOException carries the message under key "116"
			// and reaches the generic handler in service().
			String errMsg = new String(PSHttpUtil.getError(sessionProps, session, "116"));
			throw new IOException(errMsg);
		}

		// The browser URL is baseFullPath, then psHome, then the attachment directory and the file
		// name; backslashes are turned into slashes.
		String urlStr = baseFullPath
						+		psHome + active.getAttachDir() + "/" + pathInfo;

		// replace any \ with /
		urlStr.trim();
		urlStr = urlStr.replace('\\', '/');
		
		// Each space becomes %20 by copying the pieces between spaces; "a b c" gives "a%20b%20c",
		// and a trailing space leaves an empty last piece, so "a " gives "a%20".
		int spaceIndex;
		// replace any empty spaces with %20
		if ((spaceIndex = urlStr.indexOf((int)' ')) != -1)
		{
			String tempString = new String();
			int index = 0;
			while (spaceIndex != -1)
			{
				tempString = tempString+urlStr.substring(index,spaceIndex);
				tempString = tempString+"%20";
				index = spaceIndex + 1;
				if (index < urlStr.length())
					spaceIndex = urlStr.indexOf((int)' ', index);
				else
					spaceIndex = -1;
			}
			String lastString = urlStr.substring(index,urlStr.length());
			tempString = tempString+lastString;
			urlStr = tempString;
		}
		
		// Text properties are reloaded into the shared textProp field, and key "140" supplies the
		// heading; a missing key leaves it empty.
		this.textProp = psHttpUtil.loadTextProp(sessionProps, session);
		String nTextProp = new String("140");
		String viewMsg = "";

		if (this.textProp != null)
		{
			if (this.textProp.getProperty(nTextProp) != null)
				viewMsg = new String(textProp.getProperty(nTextProp));
		}

		// The page sends the browser on at once through a meta refresh to the escaped URL.
		res.setContentType("text/html");
		PrintWriter out = res.getWriter();
		out.println("<HTML>");
		out.println ("<META HTTP-EQUIV='REFRESH' ");
		out.println ("CONTENT='0;url=");
		out.println (escapeHtml(urlStr));
		out.println("'");
		out.println (">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(viewMsg) ;
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");

		// delete file since we are done
		new FileRemover(fileOnWebServer, pathInfo);

		return;
	}

   /**
    * Returns true if the given file lies inside the given directory.
    */
   private static boolean isInDirectory(File dir, File file) throws IOException
   {
	  // Both paths are made canonical, resolving "." and "..", and the directory gets a trailing
	  // separator so "/a/att" does not accept "/a/attx/f"; the directory itself does not count as
	  // inside.
	  String dirPath = dir.getCanonicalPath();
	  if (!dirPath.endsWith(File.separator))
		 dirPath = dirPath + File.separator;
	  return file.getCanonicalPath().startsWith(dirPath);
   }

   /**
    * Returns the given text with HTML special characters replaced by entities.
    */
   private static String escapeHtml(String s)
   {
	  // null passes through as null; the five characters < > & " ' become entities, e.g. "a<b"
	  // gives "a&lt;b".
	  if (s == null)
		 return null;
	  StringBuffer buf = new StringBuffer(s.length());
	  for (int n = 0; n < s.length(); n++)
	  {
		 char c = s.charAt(n);
		 switch (c)
		 {
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '&': buf.append("&amp;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
		 }
	  }
	  return buf.toString();
   }

   /**
    * getURLLoc - returns the current url location
    *
    * @param pReq - incoming request
    * @param pSessionProps - session properties
    *
    * @return String - containing current urlLocation
    */
   private String getURLLoc(PSHttpServletRequest pReq, Properties pSessionProps)
   {
	  // The URI is cut just before the first occurrence of the portal name taken from the path
	  // info; with portal "P" and URI "/psc/s/P/n/c" the result is "/psc/s/". Without a portal
	  // name, or if the URI lacks it, the whole URI is returned.
	  String uri = pReq.getRequestURI();
	  String pathInfo = pReq.getPathInfo();
	  String pName = psHttpUtil.getPortalName(pathInfo);


   	  if (pName != null)
	  {
	 	 //------------------------------------
		 // Cut the uri at the portal name if
		 // it is found there.
		 //------------------------------------
		 
		 int nPName = uri.indexOf(pName);

		 if (nPName != -1)
        	uri = uri.substring(0, nPName);
	  }

	  return uri;
   }
   
   /**
	* CheckSaveResumbit - detection of resend from browser and get response
	* for the time-being, if we get a parameter "ICStateNum" from user and 
	* this time is the same as previous time, then we have got to be smart 
	* to retain consistency with browser. Otherwise, we resend the request 
	* to iScript and everything will be the same as before. Since any iScript 
	* will go through this filter, we even need to trap them before any 
	* iscripts can handle this problem
	*
	* @param request HttpServletRequest obtained from iclient servlet
	* @param sessionProps Properties obtained from user session
	* @param icRequestInfo is the object that carries request and response
	* @param active is the jbridge entry object obtained from user session
	*/
	private PIAResult CheckSaveResumbit(PSHttpServletRequest request, Properties sessionProps, ICRequestInfo icRequestInfo, JBEntry active)
	{
		// A saved page is replayed only when the browser resends the state number of the page just
		// produced; otherwise the saved number is reset to -1 or left alone, and null lets the
		// engine process the request.
		PIAResult piaResult = new PIAResult (request, icRequestInfo.getResponseObj());
		if (sessionProps == null)
			return null;

		/* update savedPageStateNum in JBStatusBlock */
		int l_currentStateNum; 
		
		JBStatusBlock saveObj = active.getRequestedStatusBlock (icRequestInfo);
		
		// A target of "empty" means there is no saved state to compare, so tracking is reset.
		if (saveObj.getTarget().equalsIgnoreCase("empty"))
		{
			saveObj.setSavedPageStateNum (-1, icRequestInfo.getICType());
			return null;
		}

		l_currentStateNum = saveObj.getSavedPageStateNum (icRequestInfo.getICType());

		/* position to the begin of template */
		String requestStr = request.getParameter("ICElementNum");

		requestStr = request.getQueryString();

		// Without ICStateNum the request is not a resend, and the saved number is reset.
		String stateNumStr = request.getParameter("ICStateNum");

		/* take from STATE BLOCK STUCTURES of current saved session */                                        
		if (stateNumStr == null)
		{
			saveObj.setSavedPageStateNum (-1, icRequestInfo.getICType());
			return null;
		}

		// ICStateNum is parsed as an integer; a state found in history means the browser went
		// back, so the request is processed normally.
		JBStateBlob historyState = saveObj.getStateBlob (Integer.valueOf(stateNumStr), icRequestInfo.getICType());

		if (historyState != null)	// in HISTORY BACK
		{
			saveObj.setSavedPageStateNum (-1, icRequestInfo.getICType());
			return null;
		}

		// get current saved state
		JBStateBlob currStateBlob = saveObj.getCurrStateBlob (icRequestInfo.getICType());

		// know immediate state number AND has got to be not the specific ones...
		if (l_currentStateNum != -1 && l_currentStateNum == Integer.valueOf(stateNumStr).intValue() )
		{
			piaResult.setHTMLResponse (currStateBlob.getHTMLResponse ());
			piaResult.setHTMLResponseBin( currStateBlob.getHTMLResponseBin( ) );
			return piaResult;
		}

		return null;
	}   

	/**
	* CheckResumbit - detection of resend from browser and get response
	* for the timebeing, if we get a parameter "ICStateNum" from user and
	* this time is the same as previous time, then we have got to be smart
	* to retain consistency with browser. Otherwise, we resend the request
	* to iScript and everything will be the same as before. Since any iScript
	* will go through this filter, we even need to trap them before any
	* iscripts can handle this problem
	*/
	private PIAResult CheckResumbit(PSHttpServletRequest request, Properties sessionProps, ICRequestInfo icRequestInfo, JBEntry active)
	{	
		// Tracks the last ICStateNum in the properties under lastStateNum; requests without a
		// state number and script types (Script, ICScript, s) clear it.
		PIAResult piaResult 	= new PIAResult (request, icRequestInfo.getResponseObj());
			
		/* check if there is a parameter "ICStateNum" */	
		String l_stateNum = request.getParameter("ICStateNum");
	
		if (l_stateNum == null)
		{
			/* remove last state number */
			sessionProps.remove("lastStateNum");
			return null;
		}

		String	l_icType = icRequestInfo.getICType();
		if (l_icType.equalsIgnoreCase("Script") ||
			l_icType.equalsIgnoreCase("ICScript") ||
			l_icType.equalsIgnoreCase("s"))
		{
			/* remove last state number */
			sessionProps.remove("lastStateNum");
			return null;
		}

		String	lastStateNum = PSHttpUtil.getFieldValue(sessionProps, "lastStateNum");
		// A repeat of the last number replays the current state blob only when the blob's own
		// number differs from it; otherwise null is returned and nothing is stored.
		if (lastStateNum != null && lastStateNum.equalsIgnoreCase(l_stateNum))
		{
			/* Check to see if browser resubmitted */ 
			JBStatusBlock saveObj = active.getRequestedStatusBlock (icRequestInfo);
			JBStateBlob currStateBlob = saveObj.getCurrStateBlob (icRequestInfo.getICType());
			if (currStateBlob != null &&
			    currStateBlob.getstateNum() != Integer.valueOf(l_stateNum).intValue())
			{
				piaResult.setHTMLResponse (currStateBlob.getHTMLResponse ());
				piaResult.setHTMLResponseBin(currStateBlob.getHTMLResponseBin( ));
				return piaResult;
			}
			return null;
			}
	
		/* Save last State Number */
		sessionProps.setProperty("lastStateNum", l_stateNum);
	
		return null;
	}

   private void getSimpleURLStart(Properties sessionProps, PSHttpServletRequest req, StringBuffer loc)
   {
	  loc.append(PSHttpUtil.getFieldValue(sessionProps, "servletFullLoc"));
	  PSPathUtil pathUtil = new PSPathUtil (req.getPathInfo());

	  //Check if the 'portal' has been set.
	  if (pathUtil.getPortal() != null)
	  {
		loc.append((pathUtil.getPortal()));
		loc.append("/");
	  }

	  //if the node name is set then deal with it.
	  if (pathUtil.getNode() != null)
	  {
		loc.append((pathUtil.getNode()));
		loc.append("/");
	  }
	}

	/**
	 * Check if user is loggedin
	 */
	private boolean loggedIn(PSAuthenticator authenticator, PSHttpServletRequest req){

		// Logged in means only that iclientloggedin is present; onLogin sets it on success and
		// removes it on failure, and service() and onActionDirect set it when adopting existing
		// properties.
		boolean loggedIn = false;
		HttpSession session=req.getSession(false);
		String sessionPropIndex = authenticator.getSessionPropName();
		if (sessionPropIndex == null)
			sessionPropIndex = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties sessionProps=(Properties)session.getValue(sessionPropIndex);

		if (session != null && sessionProps.getProperty("iclientloggedin") != null){
			loggedIn = true;
		}
		
		return loggedIn;
	}
}

/*
 * Front-controller servlet that handles every HTTP request by its cmd parameter. Each session
 * keeps one Properties object as its shared state: configuration, login flags, the JBEntry bridge
 * and page-state bookkeeping. service wraps the request, finds or creates those Properties
 * (falling back to a portal-owned set), and makes sure configuration has been copied into them. It
 * then routes to the login, start, expire, profile, attach or view handlers, or by default to
 * onAction and then doOutput. onAction checks login and session state again, pushes paths and
 * timeouts into the bridge, and either replays a saved response or has the bridge build a new one.
 * Any work that touches the bridge is serialized per session by locking on the interned session
 * id.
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
import psft.pt8.util.Randomizer;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 *	The ClientServlet class provides the servlet extension of the
 *  application clients. <p>
 *
 *	  The ClientServlet is called using a number of HTTP query
 *	  command parameters:<p>
 *
 *		<ul><li>cmd=login										login form
 *		<li>cmd=logout										log out
 *		<li>cmd=error										login error
 *		<li>cmd=start										start page
 *		<li>cmd=userprofile									change password
 *	  <li>cmd=expire										session expired
 *		<li>cmd=resettimeout								reset session timeout period
 *		</ul>
 */


public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {

/**
 * Lower-case prefix matched against the container's server info; init uses it to set m_bJRUN, and
 * onLogin stores it as webServerType.
 */
public static final String JRUN  = "jrun";
/**
 * Value stored as webServerType when the lower-cased server info starts with apachejserv.
 */
public static final String APACHE  = "apache";
	/**
	 * Makes init run its body only once per instance; the synchronized init checks it and sets it
	 * before doing anything else.
	 */
	private boolean init=false;
	private String appServer = null;
	private String expirePage = null;
	private String exceptionPage = null;
	private String headerPage=null;
	private String signonPage=null;
	private String signonErrorPage=null;
	/**
	 * Combined with psHome by clearSession to build the redirect sent when there is no established
	 * session to clear.
	 */
	private String logoutPage = null;
	/**
	 * Written by setConfiguration, which also copies the value into the session props; onLogin and
	 * onStart read the per-session copy through locals of the same name.
	 */
	private String startPage = null;
	private String restartPage = null;
	/**
	 * Filled lazily by onViewAttach from the request path info and then kept on the instance, so
	 * every later request and session sees the first value found.
	 */
	private String psHome=null;
	/**
	 * Filled by setConfiguration from config with defaults when a key is missing; one servlet
	 * instance serves all sessions, so these hold whatever the most recent configuration wrote.
	 * onAction reads the per-session copies from props instead.
	 */
	private String imagefilesys=null;
	private String imageURL =null;
	private String cssfilesys=null;
	private String cssURL =null;
	private String jsfilesys=null;
	private String jsURL =null;
	/**
	 * Assigned by onViewAttach; onAction declares a local with the same name rather than using
	 * this field.
	 */
	private String urlLoc;

	private String servletLoc = "";
	/**
	 * Parsed from the semicolon-separated customHeaders config entry only when m_bJRUN is true,
	 * otherwise left null; it is passed to every CPSHttpRequest and CPSHttpRequestFilter built
	 * here.
	 */
	private String[] customHeaders = null;

	/**
	 * Static, so one Randomizer is shared by all instances; init creates it only when it is still
	 * null.
	 */
	private static Randomizer random = null;

	/**
	 * Replaced by loadTextProp in onViewAttach, which looks up message key 140 in it for the
	 * refresh text.
	 */
	Properties textProp = new Properties();
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	/**
	 * Bit flags that setConfiguration ORs into options; each is a separate power of two so they
	 * combine, e.g. debug_showlayout and debug_savefile both true give 0x0002 | 0x0080 = 130.
	 */
	static final int HTMLOPT_SHOWLAYOUT 		= 0x0002;
	static final int HTMLOPT_INLINESTYLESHEET	= 0x0004; /**<Puts style sheet into HTML code*/
	static final int HTMLOPT_INLINEJAVASCRIPT	= 0x0008; /**< Puts Javascript into HTML code*/
	static final int HTMLOPT_TESTING			= 0x0010;
	static final int HTMLOPT_DEBUGOVERLAP		= 0x0020;
	static final int HTMLOPT_SHOWCONNECTINFO	= 0x0040; /*Show connection information*/
	static final int HTMLOPT_SAVEFILE			= 0x0080;

	/**
	 * Rebuilt from zero on every setConfiguration call and stored as a decimal string under
	 * options in the session props; onAction, onAttach and onViewAttach parse it back with
	 * Integer.valueOf for SetRequestInfo.
	 */
	private int options;
	/**
	 * Shared instance field set by service to ":" plus the port whenever the request port is not
	 * 80; it keeps the last value written.
	 */
	private String port="";
	/**
	 * True when the container's server info starts with jrun; it decides whether customHeaders is
	 * parsed and is handed to every request wrapper.
	 */
	private boolean m_bJRUN = false;
	/**
	 * Full server-info string, lower-cased by onLogin to derive webServerType.
	 */
	private String serverinfo = "";

	/**
	 * Singleton logger; service calls isEnabled once per request to decide whether to time and log
	 * it.
	 */
	Logger log = null;

	/**
	 * Base attribute name; PSHttpUtil.getSessionPropName turns it into the per-request session key
	 * for this servlet's Properties.
	 */
	public static final String SESSIONPROPS = "icSessionProp";
	/**
	 * Base name of a Properties set owned by a portal; service adopts it when the servlet's own
	 * set is missing.
	 */
	public static final String SESSIONPROPPORTALNAME = "portalSessionProps";
	/**
	 * Marker put into the session props as the last step of setConfiguration; while it is absent,
	 * service and reloadConfig run setConfiguration again.
	 */
	public static final String ICCONFIGURED = "icConfigured";
	// Script injection
	private ScriptGenerator m_script = new ScriptGenerator();
/**
 * Servlet init
 */
	
	public synchronized void init(ServletConfig config) throws ServletException {

		// A repeat call returns here, so the logger and Randomizer are set up only on the first
		// call.
		if (init)
			return;
		init = true;

		super.init(config);

		ServletContext servletContext = config.getServletContext();

		// m_bJRUN is true when the server info starts with jrun in any letter case; serverinfo
		// keeps the full string for onLogin.
		if (config != null) {
			m_bJRUN =
				servletContext.getServerInfo().toLowerCase().startsWith(JRUN);
			serverinfo = servletContext.getServerInfo();
		}
		log = Logger.getSingleton();
		// The Randomizer is static, so it survives across instances and is only created when none
		// exists yet.
		if (random == null) {
			random = new Randomizer();
		}
				
	}

	/***
	*  Called by the servlet engine for every HTTP request.
	*/
	
	public void service(HttpServletRequest r, HttpServletResponse response)
		throws ServletException, IOException {
	
		// The wrappers supply getCharset, getConverter and the perf-test timers used throughout;
		// the raw r is still used for logging.
		PSHttpServletRequest request = new PSHttpServletRequest(r);
		PSHttpServletResponse httpresponse = new PSHttpServletResponse(response);
		// PUT is answered with 405 and an Allow header before any session is created or touched.
		if (request.getMethod().equalsIgnoreCase("PUT")){
		
	 		httpresponse.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		  httpresponse.setHeader("Allow","GET,POST");
		  return;
		}// PUT requests are rejected
		// Start of the B1 perf timer; it is cleared below unless this request turns out to be a
		// perf-test page.
		request.set_B1Timer(new java.util.Date());

		// Creates the session when needed; every handler later calls getSession(false) and relies
		// on it being there.
		HttpSession session = request.getSession(true);

		Properties props = null;

		// Lookup order: this servlet's own props first, then the portal's set. When the portal set
		// is adopted it is marked RunningInPortal and logged in, and sessionPropName switches to
		// it so the authenticator uses the same key.
		String sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		boolean isNew = false;
		props = (Properties) session.getValue(sessionPropName);
		if (props == null) {
			String portalPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPPORTALNAME);
			props = (Properties) session.getValue(portalPropName);
			if (props != null) {
				props.put("RunningInPortal", new Boolean(true));
				props.put("iclientloggedin", "true");	
				sessionPropName = portalPropName;
			}
		}
		// Neither set exists yet: a new empty Properties is stored under this servlet's key, to be
		// filled by the configuration step below.
		if (props == null) {
			props = new Properties();

			isNew = true;
			session.putValue(sessionPropName, props);
		}
		// Increments the session's request counter; the finally block decrements it, so the two
		// calls must stay paired around all request work.
		PSHttpUtil.updateSessionCounter(props, request, true);

		PSAuthenticator Authenticator = null;
		long startTime = 0;
		boolean debug = log.isEnabled();
		if (debug) {
			startTime = System.currentTimeMillis();
			log.log(">>>> psc.service, remote=" + r.getRemoteAddr() + ", qs=" + r.getQueryString());
		}

		try {

			boolean singleThread = false;
			String qs = "";
			
			// sessionId is recorded only on the session's first request.
			if (session.isNew()) {
				props.put("sessionId", session.getId());
			}
			// Built with the key chosen above, so getSessionPropName in every handler returns the
			// same session attribute that service used.
			Authenticator =
				new PSAuthenticator(
					true,
					sessionPropName);

			Authenticator.setClientDN(request, props);
		
			// A perf-test page needs the PTPERF_TEST value somewhere after the first character of
			// the query string. With value PTP, the query "a=1&PTP" gives index 4 and counts,
			// while "PTP=1" gives index 0 and does not.
			String perfTest = props.getProperty("PTPERF_TEST");
			qs = request.getQueryString();
			request.set_B2Timer(null);

			if (perfTest==null || qs==null || (qs.indexOf(perfTest) <=0)) {
				request.set_PerfTestPage(false);
				request.set_B1Timer(null);
			}
			else 
				request.set_PerfTestPage(true);

			try {
				String cmd = request.getParameter("cmd");
				String elementNum =
					request.getParameter("ICElementNum");
				
				qs = request.getQueryString();

				// Non-default ports are kept, e.g. 8080 becomes ":8080"; on port 80 the field
				// keeps its previous value.
				if (request.getServerPort() != 80)
					port = ":" + Integer.toString(request.getServerPort());

				String contentType = request.getContentType();
				
				// Multipart posts go straight to onAttach. They skip the configuration check, the
				// content-type default, command dispatch and the lastAccess update below.
				if (contentType!=null && contentType.toLowerCase().startsWith("multipart/form-data")){
					onAttach(Authenticator, request, httpresponse, qs, elementNum);
					
				}
				else{

					// If the authenticator is not yet configured, its setConfiguration must
					// succeed first; a false return stops the request. If it is configured but
					// ICCONFIGURED is missing, as with an adopted portal set, the settings are
					// copied once.
					if (!Authenticator.isConfigured(props, request)) {
						if (!Authenticator.setConfiguration(request, httpresponse))
							return;

						setConfiguration(Authenticator, request, httpresponse);

					} else {
						if (props.get(ICCONFIGURED) == null) {
							setConfiguration(Authenticator, request, httpresponse);
						}

					}
					// singleThreadNS is only read when browserType is NETSCAPE; both must then be
					// "true"-valued for the post-action delay to apply.
					if ((props.getProperty("browserType") != null)
						&& ((props.getProperty("browserType")).equalsIgnoreCase("NETSCAPE")
							&& (props.getProperty("singleThreadNS")).equalsIgnoreCase("true")))
						singleThread = true;

					// The default type gets the request charset appended, e.g. text/html and UTF-8
					// give "text/html; charset=UTF-8".
					if (props.getProperty("defaultContentType") != null) {
						String defaultType = props.getProperty("defaultContentType");
						String charset = request.getCharset();
						String Type = defaultType + "; charset=" + charset;
						
						httpresponse.setContentType(Type);
					}
					
					// Only these page commands get expiration headers here; other commands leave
					// caching headers to their handlers.
					if ("login".equalsIgnoreCase(cmd)
						|| "error".equalsIgnoreCase(cmd)
						|| "start".equalsIgnoreCase(cmd)
					  || "expire".equalsIgnoreCase(cmd)
						|| "logout".equalsIgnoreCase(cmd)){

						PSAuthenticator.setExpiration(props, httpresponse);
					
					}

					// Plain login: not treated as a direct link, and fromLink true for the
					// authenticator.
					if ("login".equalsIgnoreCase(cmd)) {
						onLogin(Authenticator, request, httpresponse, qs, elementNum,
						  false, true);
					}
					else if ("logout".equalsIgnoreCase(cmd)) {
						// Waits on the session's in-flight processing first, then logs out while
						// holding the session lock.
						PSHttpUtil.waitProcess(request, props);
						synchronized (session.getId().intern()) {
							Authenticator.onLogout(request, httpresponse);
						}
					}
					else if ("error".equalsIgnoreCase(cmd)) {
						 Authenticator.handleException(request, httpresponse);
					}
					else if ("start".equalsIgnoreCase(cmd)) {
						onStart(Authenticator, request, httpresponse, qs, elementNum);
					}
				 	else if ("userprofile".equalsIgnoreCase(cmd)) {
						 onUserProfile(Authenticator, request, httpresponse, qs, elementNum);
					}
					else if ("expire".equalsIgnoreCase(cmd)) {
						PSHttpUtil.waitProcess(request, props);
						onExpire(Authenticator, request, httpresponse);
					}
					else if ("attach".equalsIgnoreCase(cmd)) {
						// onAttach and onViewAttach lock the same interned id again; Java monitors
						// are reentrant, so the nested lock does not block.
						synchronized (session.getId().intern()) {
							onAttach(Authenticator, request, httpresponse, qs, elementNum);
						}
					}
					else if ("viewattach".equalsIgnoreCase(cmd)) {
						synchronized (session.getId().intern()) {
							onViewAttach(Authenticator, request, httpresponse, qs, elementNum);
						}
					}
					else if ("resettimeout".equalsIgnoreCase(cmd)) {
						Authenticator.onResetTimeout(request, httpresponse);
					}
					else if ("resetLog".equalsIgnoreCase(cmd) && loggedIn(Authenticator, request)) {
						String contentTypeNew = "text/html; charset=" + request.getCharset();
		
						httpresponse.setContentType(contentTypeNew);
						PrintWriter pw = httpresponse.getWriter();
						pw.write("<html><head><title>Log Output on " + (new Date()).toString() + "</title></head><body>");
						String logoutput = log.resetLog(r.getQueryString());
						pw.write(escapeHtml(logoutput));
						pw.write("</body></html>");
					}
					else {
						// An unknown cmd value gets message 124; only a missing cmd goes to the
						// normal onAction path.
						if (cmd != null){
								httpresponse.getOutputStream().println(
								 PSHttpUtil.getError(props, session, "124"));
						}else{
							PIAResult result = null;
							synchronized (session.getId().intern()) {
								// onAction runs under the session lock, but doOutput below runs
								// outside it.
								result = onAction(Authenticator, request, httpresponse, qs, elementNum, false, null, null, null);
							}
							// The delay applies only with singleThread: threadDelay is read as
							// milliseconds, and a non-numeric value or an interrupt skips it.
							// doOutput runs either way, because the nested if covers only the
							// block.
							if(singleThread)	
		   					if (props != null) {
		   						String sessionLockTime = props.getProperty("threadDelay");
		   						if (sessionLockTime != null) {
		   							try {
		   								int i = Integer.parseInt(sessionLockTime);
		   								Thread.sleep(i);
		   							} catch (InterruptedException ie) {
		   							} catch(NumberFormatException nfe) {
		   							}
		   						}
		   					}
		   					doOutput(result, Authenticator, request, httpresponse);
						} // end if (cmd != null) else
					}// end if "login".equalsIgnoreCase(cmd)
					 // Cache last access date and time
					try {
						// lastAccess is left as it was for requests whose query string contains
						// the timeout-warning script name (default TIMEOUTWARNING) and for logout
						// or expire, so those requests do not count as activity.
						String queryString = request.getQueryString();
						String timeoutWarningScript = null;
						if (props != null) {
							timeoutWarningScript = props.getProperty("timeoutWarningScript");
		        }
            if (timeoutWarningScript == null || timeoutWarningScript.length() == 0) {
							timeoutWarningScript = "TIMEOUTWARNING";
            }
						if ((queryString != null && (queryString.indexOf(timeoutWarningScript) != -1)) || (cmd != null && ("logout".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd)))) {
							//Do nothing, make sure the last accessed time is left alone
						}
						else {
							(props).put("lastAccess", new Date());
						}
					}
					catch (Exception e) {
						// A failure to update lastAccess is only logged; the response has already
						// been produced.
						System.err.println("skipping update of lastAccess, caught " + e.toString());
					}
				}// end if multipart/form-data else
			} catch (JoltException e) {
				// A JoltException from any handler becomes a redirect to the servlet's full
				// location with cmd=error.
				String errorUrl = props.getProperty("servletFullLoc") + "?cmd=error";
				httpresponse.sendRedirect(errorUrl);	
			} catch (Exception e) {
				// If the failing request was already cmd=error, the exception text is written
				// directly rather than redirecting again, which avoids a redirect loop.
				if (request != null && 
				    request.getQueryString() != null && 
						request.getQueryString().indexOf("cmd=error") != -1) {
						httpresponse.getOutputStream().print("[" + new Date() + "] " + e.toString());
				}
				else {
					System.err.println("[" + new Date() + "] " + e.toString());
					e.printStackTrace();

					String errorUrl = props.getProperty("servletFullLoc") + "?cmd=error";
					
					httpresponse.sendRedirect(errorUrl);
				}
			}
		} finally {
			// Runs even after the early return for an unconfigured authenticator, so the counter
			// decrement always matches the increment above.
			if (debug) {
				log.log("<<<< psc.service, remote=" + r.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - startTime) + ", qs=" + r.getQueryString());
			}
			PSHttpUtil.updateSessionCounter(props, request, false);
		}
	}

	/**
	*  Called by service for cmd=expire.
	*
	*/
	private boolean onExpire(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse)
		throws ServletException, IOException {

		// With no session, reloadConfig creates and configures one before the authenticator
		// produces the expire page; the method always returns true.
		HttpSession session = request.getSession(false);
		
		if (session == null) {
		
			reloadConfig(request, httpresponse, Authenticator);
		
			session = request.getSession(false);
		}

		Authenticator.onExpire(request, httpresponse);

		return true;
	}

	/**
	*	Called by service params cmd=login
	*
	*/
	private boolean onLogin(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse response,
		String qs,
		String elementNum,
		boolean bFromDirectLink, boolean fromLink) 
		throws ServletException, IOException{

		// The caller's direct-link flag is kept for authenticate, because bFromDirectLink may be
		// cleared below.
		boolean origDirectLink = bFromDirectLink;

		HttpSession session = request.getSession(false);

		if (session == null) {
			reloadConfig(request, response, Authenticator);
			session = request.getSession(false);
		}
			
		String sessionPropName = Authenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		if (psHttpUtil != null)
		  psHttpUtil.setTextPros();
				
		// On failed authentication, direct links count only when enableDirectLink is "true". The
		// query string is saved as AfterLoginQS only when no cmd parameter is present, so the
		// first successful login can go back to it.
		if (!Authenticator.authenticate(request, response, serverinfo, origDirectLink, fromLink )) {
			if (props.getProperty("enableDirectLink") == null
				|| !props.getProperty("enableDirectLink").equalsIgnoreCase("true"))
				bFromDirectLink = false;
			String cmd = request.getParameter("cmd");
			// Keep the direct link query string for use after the login
			if (session != null && bFromDirectLink && qs != null && props != null && cmd == null)
				props.put("AfterLoginQS", qs);
			return false;
		}
		
		// The session has just authenticated, so the previous used and QueryString values are
		// cleared.
		props.put("used", "");
		props.put("QueryString", "");

		session = request.getSession(false);
		// A saved direct-link query replaces qs for this login and is then blanked so it is used
		// once.
		String AfterLoginQS = props.getProperty("AfterLoginQS");
		if (AfterLoginQS!=null){
			qs=AfterLoginQS;
			props.put("AfterLoginQS", "");
		}
		session = request.getSession(false);
		if (session==null)
			return false;
		// webServerType is apache or jrun for those server prefixes, otherwise the whole
		// lower-cased server info.
		if ((serverinfo.toLowerCase()).startsWith("apachejserv"))
			(props).put("webServerType", APACHE);
		else if ((serverinfo.toLowerCase()).startsWith(JRUN))
			(props).put("webServerType", JRUN);
		else
			(props).put("webServerType", serverinfo.toLowerCase());

		(props).put("iclientloggedin", "true");
		
		// Outside a portal, three cases answer with their own page and return false, in this
		// order: a non-empty sign-on result document, an expired password, then a password that
		// expires within pwdDaysLeft days. pwdDaysLeft must parse as an integer.
		if (!Authenticator.runningInPortal(request)) {
			String signonResultPage = props.getProperty("singonresultdoc_page");
			String passWordExpPage = props.getProperty("passwordexpired_page");
			String passWordWarningPage = props.getProperty("passwordwarning_page");
			String signonResultDoc;
			int pwdDaysLeft;
			
			 (props).put("userprofilelink", props.getProperty("servletLoc")+ "?cmd=userprofile");
			 (props).put("homelink", props.getProperty("servletLoc") + "?cmd=start");

			 signonResultDoc = props.getProperty("resultDoc");
			 pwdDaysLeft = Integer.valueOf(props.getProperty("pwdDaysLeft")).intValue();

			if (signonResultDoc.length() > 0) {
				psHttpUtil.readFile(props, request, response, signonResultPage);
				return false;
			}
			if ((props.getProperty("pwdExpired")).equalsIgnoreCase("true")) {
				psHttpUtil.readFile(props, request, response, passWordExpPage);
				return false;
			}
			if (pwdDaysLeft > 0) {
				psHttpUtil.readFile(props, request, response, passWordWarningPage);
				return false;
			}
		}
		// The redirect target reuses the query string unless it is empty or contains cmd=login.
		// For example "ICType=Panel&Menu=X" is kept, while "cmd=login" or no query becomes
		// "cmd=start", both prefixed with servletFullLoc and "?".
		String 	target = (props).getProperty("servletLoc") + "?";
		String qs1;
		qs1 = qs;
		if (qs1 !=null){
			if (qs1.length()>0  && ((qs1.indexOf("cmd=login")==-1))){
				target = qs;
			} else 
				target = "cmd=start";
		}else{ 
			target="cmd=start";
		}
		target = props.getProperty("servletFullLoc") + "?" + target;
		// No sign-on page is needed when the query holds both userid= and pwd=, when byPassSignOn
		// is "true", or when an ICType parameter arrives with an empty query string, as with a
		// form post.
		boolean needSignOnPage=true;
    String ICType = request.getParameter("ICType");
		if (qs!= null && (qs.indexOf("userid=")!=-1 && qs.indexOf("pwd=")!=-1) ||  props.getProperty("byPassSignOn").equalsIgnoreCase("true") ) {
			needSignOnPage = false;
		} else {
				if ((ICType != null && ICType.length() > 0 ) && (qs == null || qs.length() == 0)){
					needSignOnPage = false;
				}
		}
		String contentType = props.getProperty("defaultContentType");
		// Only HTML-type sessions are redirected, with a trailing "&", and false tells the caller
		// the response is done.
		if (needSignOnPage && (contentType == null || contentType.equalsIgnoreCase("text/html"))) {
			 target += "&";
			 response.sendRedirect(target);
			 return false;
		}

		String cmd = request.getParameter("cmd");
		// needLogin stays true only when there is neither a query string nor an ICType parameter.
		boolean needLogin = true;
		if (qs!= null && (qs.length() != 0)) {
			needLogin = false;
		} else {
	
				if ((ICType != null && ICType.length() > 0 ))
					needLogin = false;
		}
		// The start page is written for explicit logins, non-direct-link calls or bare requests;
		// true tells callers such as onAction that they may go on with the request.
		if( "login".equalsIgnoreCase(cmd) || !bFromDirectLink || needLogin){
			String startPage = props.getProperty("startPage");
			psHttpUtil.readFile(props, request, response, startPage);
		}

		return true;
	}


	private void setConfiguration(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse response)
		throws ServletException, IOException {

		// Settings come from the config Properties stored in the session props. If it is absent,
		// the method returns before ICCONFIGURED is set, so the next request tries again.
		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties) session.getValue(sessionPropName);

		Properties config = (Properties) props.get("config");

		if (config == null)
			return;

		// Each page name falls back to a default, is trimmed, and is stored in the session props
		// under its own key.
		headerPage = config.getProperty("header_page");
		if (headerPage == null)
			headerPage = "header.html";

		(props).put("headerPage",headerPage.trim());

		startPage = config.getProperty("start_page");
		if (startPage==null){
				startPage = "start.html";
		}
		(props).put("startPage",startPage.trim());

		restartPage=config.getProperty("restart_page");
		if (restartPage==null)
				restartPage="restart.html";

		 (props).put("restartPage",restartPage.trim());
		 
	
		 // Physical directories get '/' turned into File.separatorChar (on a backslash platform
		 // "../cache/images" becomes "..\cache\images"), while the matching web URLs keep '/'.
		 imagefilesys=config.getProperty("imagedirphys");
		 if (imagefilesys==null)
			 imagefilesys="../cache/images";
		 imagefilesys = imagefilesys.replace('/', File.separatorChar);
		
		 (props).put("imagefilesys",imagefilesys.trim());
		 imageURL=config.getProperty("imagedirweb");
		 if (imageURL==null)
		 	imageURL="../cache/images";
		 (props).put("imageURL",imageURL.trim());
	
		 cssfilesys=config.getProperty("cssdirphys");
		 if (cssfilesys==null)
			 cssfilesys="../cache/CSS";
		 cssfilesys = cssfilesys.replace('/', File.separatorChar);
	
		 (props).put("cssfilesys",cssfilesys.trim());
		 cssURL=config.getProperty("cssdirweb");

		 if (cssURL==null)
			 cssURL="../cache/css";
		 (props).put("cssURL",cssURL.trim());
	
		 jsfilesys=config.getProperty("jsdirphys");
		 if (jsfilesys==null)
		 	jsfilesys="../cache/js";
		 jsfilesys = jsfilesys.replace('/', File.separatorChar);
	
		 (props).put("jsfilesys",jsfilesys.trim());
		 jsURL=config.getProperty("jsdirweb");

		 if (jsURL==null)
			 jsURL="../cache/js";
		 (props).put("jsURL",jsURL.trim());
	
		 (props).put("relativeURL", config.getProperty("relativeURL", "false"));

		// options starts from the numeric debug_flags (0 if missing or not a number), then each
		// boolean setting ORs in its bit. For example debug_flags "16" with debug_overlap true
		// gives 16 | 32 = 48.
		options = 0;

		String value = config.getProperty("debug_flags");

		if (value != null) {
	    	try {
		    	options = Integer.parseInt(value);
        } catch (NumberFormatException e) {
		    	options = 0;
        }
	}
	
		value = config.getProperty("debug_showlayout");
		if ((value != null) && value.equalsIgnoreCase("true"))
	    	options |= HTMLOPT_SHOWLAYOUT;
	
		value = config.getProperty("debug_inlinestylesheet");
		if ((value != null) && value.equalsIgnoreCase("true"))
	    	options |= HTMLOPT_INLINESTYLESHEET;
	
		value = config.getProperty("debug_inlinejavascript");
		if ((value != null) && value.equalsIgnoreCase("true"))
	    	options |= HTMLOPT_INLINEJAVASCRIPT;

		value = config.getProperty("testing");
		if ((value != null) && value.equalsIgnoreCase("true"))	
		  options |= HTMLOPT_TESTING;
	
		value = config.getProperty("debug_overlap");
		if ((value != null) && value.equalsIgnoreCase("true"))	
		  options |= HTMLOPT_DEBUGOVERLAP;
	
		value = config.getProperty( "connectionInformation" );
		if ((value != null) && value.equalsIgnoreCase("true"))	
		  options |= HTMLOPT_SHOWCONNECTINFO;
	
		value = config.getProperty("debug_savefile");
		if ((value != null) && value.equalsIgnoreCase("true"))	
		  options |= HTMLOPT_SAVEFILE;
		
		(props).put("options", String.valueOf(options).trim());

		

		// Defaults: maxSavedState 5, compressResponse false, compressQuery true. Each value is
		// trimmed before storing.
		if (config.getProperty("maxSavedState")!=null){
			(props).put("maxSavedState", config.getProperty("maxSavedState").trim());
		}else{
			(props).put("maxSavedState", "5");
		}
	
		// noProcessingWait is stored under the noExitHelp key, which onAction passes to
		// setNoExitHelp.
		if (config.getProperty("noProcessingWait")!=null){
			(props).put("noExitHelp", config.getProperty("noProcessingWait").trim());
		}else{
			(props).put("noExitHelp", "false");
		}
		
		if (config.getProperty("compressResponse")!=null){
			(props).put("compressResponse", config.getProperty("compressResponse").trim());
		}else{
			(props).put("compressResponse", "false");
		}
		
		if (config.getProperty("compressQuery")!=null){
			(props).put("compressQuery", config.getProperty("compressQuery").trim());
		}else{
			(props).put("compressQuery", "true");
		}

		if (config.getProperty("exitHelp_page")!=null){
			(props).put("exitHelp_page", config.getProperty("exitHelp_page").trim());
		}else{
			(props).put("exitHelp_page", "exithelp.html");
		}

		
		if (config.getProperty("main_page")!=null){
			(props).put("main_page", config.getProperty("main_page").trim());
		}else{
			(props).put("main_page", "main.html");
		}
		
		if (config.getProperty("menu_page")!=null){
			(props).put("menu_page", config.getProperty("menu_page").trim());
		}else{
			(props).put("menu_page", "menu.html");
		}
	
		
		if (config.getProperty("expirePage_ContentName")!=null){
			(props).put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
		}else{
			(props).put("expirePage_ContentName", "");
		}

		if (config.getProperty("startPageScript")!=null){
			(props).put("startPageScript", config.getProperty("startPageScript").trim());
		}else{
			(props).put("startPageScript", "");
		}

		// Custom headers are parsed only on jrun. StringTokenizer skips empty tokens, so "A;;B"
		// yields two entries; the array is sized by countTokens before it is filled.
		if (config.getProperty("customHeaders")!=null){
			if (m_bJRUN ) {
				String pList = config.getProperty("customHeaders");
				StringTokenizer st = new StringTokenizer(pList, ";");
				customHeaders = new String[st.countTokens()];
				int i = 0;
				while(st.hasMoreTokens()) {
					customHeaders[i++] = st.nextToken();
				}
			}
		}
	
		// enableDirectLink defaults to "false"; onStart, onUserProfile, onAttach and onViewAttach
		// compare it with "true" case-insensitively.
		if (config.getProperty("enableDirectLink")==null)
			(props).put("enableDirectLink", "false");
		else
			(props).put("enableDirectLink", config.getProperty("enableDirectLink").trim());
		
		 (props).put(ICCONFIGURED, "true");
	}

	

	/**
	 * Drops a session's bridge and properties so that a later onLogin starts over, as onAction
	 * does when the site segment of the path changes.
	 */
	private void clearSession(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse)
		throws ServletException, IOException {

		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties) session.getValue(sessionPropName);
	
		// For an established session, the bridge is disconnected and the props attribute is
		// removed; a new session is redirected to the logout page instead.
		if (session != null && !session.isNew()) {

			JBEntry jbridge =
				(JBEntry) (props.get("JBridge"));
			if (jbridge != null) {
				jbridge.disconnect();
				props.remove("JBridge");
			} //end if

			session.removeValue(sessionPropName);
		} else { // Send user to the logout page
			httpresponse.sendRedirect(psHome + "/" + logoutPage);

		} //end if-else

	}

 	/**
	* 	onStart
	*
	*
	*/
	private void onStart(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse,
		String qs,
		String elementNum)
		throws ServletException, IOException {

		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties) session.getValue(sessionPropName);

		//Check the session every time we start
		JBEntry jbridge = (JBEntry) props.get("JBridge");

		// The start page is served only for a non-new session that has a bridge, or when
		// byPassSignOn is "true". byPassSignOn must be present, and anything else gets the
		// expirePage document.
		if ((jbridge != null
			&& !session.isNew())
			|| props.getProperty("byPassSignOn").equalsIgnoreCase("true")) {

			// An expired session gets the authenticator's expire response instead of the start
			// page.
			if (Authenticator.isSessionExpired(props, session)){
				 Authenticator.onExpire(request, httpresponse);
				 return;
			}
			boolean directLink = false;

			if (props.getProperty("enableDirectLink")!=null){
				if (props.getProperty("enableDirectLink").equalsIgnoreCase("true")){
						directLink=true;
				}
			}
	
			// Login is checked and done under the session lock; a false from onLogin means it has
			// already written the response.
			synchronized (session.getId().intern()) {
				if (session.isNew() || !loggedIn(Authenticator, request)) {
			 
					(props).put("lan", "");
					(props).put("lanDir", "");
				
					if (!onLogin(Authenticator, request, httpresponse, qs, elementNum, directLink, false))
						return;
					}

			}// end synchronized (session.getId().intern()
			
			String startPage = props.getProperty("startPage");
					
			psHttpUtil.readFile(props, request, httpresponse, startPage);
		}// end if (jbridge != null ...
		else {
			String expirePage = props.getProperty("expirePage");
			psHttpUtil.readFile(props, request, httpresponse, expirePage);
		}
	} // end onStart

	private void onUserProfile(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse,
		String qs,
		String elementNum)
		throws ServletException, IOException {
		
		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties) session.getValue(sessionPropName);


		// Note the keys expire_page and userprofile_page, which differ from the expirePage key
		// onStart reads.
		String expirePage = props.getProperty("expire_page");
		String userProfile = props.getProperty("userprofile_page");
		JBEntry jbridge = (JBEntry) props.get("JBridge");
	
		// With no bridge in the session, the session is treated as expired.
		if (jbridge == null) {
	    psHttpUtil.readFile(props, request, httpresponse, expirePage);
			return;
		}
		boolean directLink = false;
				
		if (props.getProperty("enableDirectLink")!=null){
			if (props.getProperty("enableDirectLink").equalsIgnoreCase("true")){
					directLink=true;
			}
		}
	
		synchronized (session.getId().intern()) {
			if (session.isNew() || !loggedIn(Authenticator, request)) {
		 
				props.put("lan", "");
				props.put("lanDir", "");
				
				if (
					!onLogin(Authenticator, request, httpresponse, qs, elementNum, directLink,
						false))
					return;
				}

		}
		// The auth-expiry cookie is refreshed only once the session is known to be logged in.
		Authenticator.SetAuthExpireCookie(request, httpresponse, false);
		psHttpUtil.readFile(props, request, httpresponse, userProfile);
	}//End onUserProfile

	/**
	 * Returns a PIAResult for doOutput, or null when it already answered itself: login page,
	 * expiry, password-expired page or failed verification. attach, returnCode, dirname and
	 * fileAttach are used only on the upload path from onAttach, where fileAttach must be
	 * non-null.
	 */
	private PIAResult onAction(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse,
		String qs,
		String elementNum,
		boolean attach,
		String returnCode,
		String dirname,
		FileAttach fileAttach)
		throws Exception,ServletException, IOException {

		PIAResult r = new PIAResult();

		String lan="";

		String urlLoc = request.getRequestURI();
		//keep the URL location for use throughout the servlet
	
		CPSHttpRequest jhttprequest = null;
		CPSHttpRequestFilter jhttpfilereq = null;
		
		HttpSession session = request.getSession(false);
		String sessionPropName = Authenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);

		
		JBEntry jbridge = null;
		
		// Login is re-checked under the session lock with direct-link handling on, and retried
		// once more if no bridge was stored.
		synchronized (session.getId().intern()){
			if (session.isNew()
				 || !loggedIn(Authenticator, request)) {
		 
				props.put("lan","");
				props.put("lanDir","");
				if (!onLogin(Authenticator, request, httpresponse, qs,
					elementNum, true, false)) {
					return null;
				}
			}
			
			jbridge = (JBEntry) props.get("JBridge");
			if (jbridge == null) { // once again
				if (!onLogin(Authenticator, request, httpresponse, qs, elementNum,
					true, false)) {
					return null;
				}
			}
		}//end synchronized
			
		// An expired session is let through only when it is new; otherwise the expire response
		// ends the request.
		if (Authenticator.isSessionExpired(props, session)){
			 if (session.isNew()){
			 //allow
			 }else{
				 Authenticator.onExpire(request, httpresponse);
				return null;
			 }
		}
		// The authenticator checks the request against the bridge's own session object and writes
		// its own response when that fails.
		if (!Authenticator.verifySession(request, httpresponse, jbridge.getSession())){
 			return null;
		}

		Authenticator.SetAuthExpireCookie(request, httpresponse, false);
		
		// When the password has expired outside a portal, everything is sent to the
		// password-expired page except the USERMAINT_SELF page group and the menu-header IScript,
		// which stay reachable.
		String pwdExpiredPage = props.getProperty("passwordexpired_page");

		String panelGroupName  	= request.getParameter("PanelGroupName");
    if (panelGroupName == null) {
  		panelGroupName="";
    }
  	String scriptProgramName  	= request.getParameter("ICScriptProgramName");
    if (scriptProgramName == null) {
  		scriptProgramName="";
    }

		if ((props.getProperty("pwdExpired")) != null
	  	  && (props.getProperty("pwdExpired").equalsIgnoreCase("true"))
			  && (!Authenticator.runningInPortal(request))
		    && (!panelGroupName.equalsIgnoreCase("USERMAINT_SELF"))
        && (!scriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))) {       

	    PSAuthenticator.setExpiration(props, httpresponse);
			PSAuthenticator.setExpirationNoCache(props, httpresponse);
	     	
			psHttpUtil.readFile(props, request, httpresponse, pwdExpiredPage);
			return null;
		}// if the password expired and we are not in portal mode
		// A missing element number defaults to "0" and is stored back into props at the end.
		if (elementNum == null){
			elementNum = "0";
		}
		String pshome = null;
		String currPshome = null;
		
	

		// The site segment is first taken from a psHome parameter, read from the multipart form
		// when attaching. If that is missing, it comes from the path info and is compared with the
		// one stored in props.
		boolean checkPSHome = attach ? fileAttach.getParameter("psHome") != null : request.getParameter("psHome") != null;
		
		if (checkPSHome) {
			// psHome is sent in by the query string
			pshome = props.getProperty("psHome");
			currPshome = attach ? fileAttach.getParameter("psHome") : request.getParameter("psHome");

		}
		if ((pshome == null || currPshome == null) && request.getPathInfo() != null) {
			pshome = props.getProperty("psHome");
			currPshome = PSHttpUtil.getCurrpsHome(request);
		}
  //******************************************************************************
  //******** psHome has been changed. Clear the session and log in again. ********
  //******************************************************************************
		if (pshome != null
			&& currPshome != null
			&& (!currPshome.equalsIgnoreCase(pshome))) {
			// A different site segment (ignoring case) clears the session and logs in again before
			// the request goes on.
			clearSession(Authenticator, request, httpresponse);
			if (
				!onLogin(Authenticator, request, httpresponse, qs, elementNum, true, false))
				return null;
		}
		
		
		//If this is an attach file request
		if (attach) {
			// Uploads wrap the FileAttach so the bridge reads multipart fields, plus the upload
			// return code and attach directory from onAttach.
			jhttpfilereq = new CPSHttpRequestFilter( request, fileAttach, m_bJRUN, customHeaders );
			jhttpfilereq.setReturnCode(returnCode);
			jhttpfilereq.setAttachDir(dirname);
			//Set the webserver name and the port number.
			jhttpfilereq.setWebServerName(props.getProperty("psWebServerName"));
			jhttpfilereq.setServerPort(props.getProperty("defaultPort"));
		} else {
			jhttprequest = new CPSHttpRequest( request, m_bJRUN, customHeaders );
			jhttprequest.setWebServerName(props.getProperty("psWebServerName"));
			jhttprequest.setServerPort(props.getProperty("defaultPort"));
		}

		CPSHttpResponse jhttpresponse = new CPSHttpResponse(httpresponse);

		String currTab = "";
		
    // Set HelpURL    
    jbridge.setHelpUrl(props.getProperty("helpURL"));
    
    // noExitHelp, enableNewWindow, sslrequiredPage, relativeURL and hostInPSPortal must all be
    // present in props. A missing one throws NullPointerException, which service turns into a
    // cmd=error redirect.
    String noExitHelp = props.getProperty("noExitHelp");
    jbridge.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
    
    String enableNewWindow = props.getProperty("enableNewWindow");
    jbridge.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
    
    String sslrequiredPage = props.getProperty("sslrequiredPage");
    jbridge.setSSLRequired(sslrequiredPage.equalsIgnoreCase("true"));

  	String relativeURL = props.getProperty("relativeURL");
	
		String basePhysicalPath = props.getProperty("basePhysicalPath");
		String baseFullPath = props.getProperty("baseFullPath");
		String imagefilesys = props.getProperty("imagefilesys");
		String imageURL = props.getProperty("imageURL");

		String cssfilesys = props.getProperty("cssfilesys");
		String cssURL = props.getProperty("cssURL");

		String jsfilesys = props.getProperty("jsfilesys");
		String jsURL = props.getProperty("jsURL");
	// relative url 
  String cStoragePath ="";
  String nStoragePath ="";
  String ServletPath = request.getServletPath();
								 
  // The servlet path must contain /iclientservlet. For example "/app/iclientservlet" with site
  // "/s1" gives "/app/cs/s1" when relative, or baseFullPath followed by "/app/cs/s1" otherwise.
  if (relativeURL.equalsIgnoreCase("true")){
 
  	ServletPath=ServletPath.substring(0,ServletPath.indexOf("/iclientservlet"));
  	cStoragePath = ServletPath +"/cs";
	  cStoragePath += currPshome;
    nStoragePath =cStoragePath;

  }else{
  	ServletPath=ServletPath.substring(0,ServletPath.indexOf("/iclientservlet"));
  	cStoragePath = baseFullPath;
	  cStoragePath +=ServletPath +"/cs"+currPshome;
    nStoragePath =cStoragePath;
  }
	// Physical directories always use basePhysicalPath. Web URLs use the storage path only when
	// relativeURL is "true", and plain baseFullPath otherwise.
	if (relativeURL.equalsIgnoreCase("true")){
 
		jbridge.setContentDir(basePhysicalPath + imagefilesys, nStoragePath + imageURL,
		basePhysicalPath + cssfilesys, cStoragePath + cssURL,
		basePhysicalPath + jsfilesys, cStoragePath + jsURL, relativeURL.equalsIgnoreCase("true"));
	}else{
		jbridge.setContentDir(basePhysicalPath + imagefilesys, baseFullPath + imageURL,
		basePhysicalPath + cssfilesys, baseFullPath + cssURL,
		basePhysicalPath + jsfilesys, baseFullPath + jsURL, relativeURL.equalsIgnoreCase("true"));
 
	}
		jbridge.setMaxStateSaved(props.getProperty("maxSavedState"));
		
		// The three timeouts are parsed with Integer.valueOf, so each must be a valid integer
		// string.
		String sessionTimeOut = props.getProperty("sessionTimeout");
		String timeoutWarning = props.getProperty("warningTimeout");
		String saveConfirmDisplayTime = props.getProperty("saveConfirmDisplayTime");
		//SetRequestInfo includes all the request information.
	
		jbridge.setSessionTimeout(Integer.valueOf(sessionTimeOut), Integer.valueOf (timeoutWarning), Integer.valueOf (saveConfirmDisplayTime));
		jbridge.setContentNames(props.getProperty("expirePage_ContentName"), props.getProperty("startPageScript"), props.getProperty("breadCrumbScript"), props.getProperty("timeoutWarningScript"));

		String hostInPSPortal = props.getProperty("hostInPSPortal");
		jbridge.setHostInPSPortal(hostInPSPortal.equalsIgnoreCase("true"));
		
		// Request info is built from the upload filter or the plain wrapper, with options parsed
		// back from its decimal string.
		ICRequestInfo reqInfo = jbridge.SetRequestInfo(attach? jhttpfilereq : jhttprequest, 
                                                  jhttpresponse,
								    				                  urlLoc,
							 		        			              props.getProperty("browserType"),
					 	    			                      props.getProperty("browserVersion"),
				     	 		  		                 	  props.getProperty("browserPlatform"),
							      			              Integer.valueOf (props.getProperty("options")).intValue(),
                                                          PSAuthenticator.getAuthTokenDomain(props),
                                                           Authenticator.runningInPortal( request ));
		byte [] content = null;
	
		 // A non-null result is a saved response for a resubmitted page state, and it skips the
		 // bridge processing below.
		 content= CheckResubmit(request, props, reqInfo, jbridge);
		if (content == null) {
			JBResult jbresult = new JBResult();
			ICService jbservice = null;
			jbservice = jbridge.processRequest(reqInfo, jbresult, request.isPerfTestPage());
			// Perf-test pages keep the bridge's C1/C2 timer strings for stamping into the page
			// below.
			if (request.isPerfTestPage()){
				request.set_StrC1Timer(jbservice.getPtp_C1TimerStr());
				request.set_StrC2Timer(jbservice.getPtp_C2TimerStr());
				}
	
			String NoCache;
			NoCache=props.getProperty("noCache");
			// The service's saved page-state number is remembered so that CheckResubmit can spot a
			// repeat of it on the next request.
			props.setProperty("savedPageStateNum",String.valueOf(jbservice.getSavedPageStateNum()));
	
			// Expiration headers are added when the service did not set caching headers, or when
			// noCache is "true".
			if (!jbservice.isCachingHeaderSet() || (NoCache!=null && (NoCache.equalsIgnoreCase("true")))){
				PSAuthenticator.setExpiration(props, httpresponse);
			}

			// A non-empty redirect URL is the whole result; doOutput sends it and nothing else.
			if (jbservice.getRedirectURL().length()>0){
				r.setRedirectURL(jbservice.getRedirectURL());
			}else{			
				// Content type falls back from the service's type to the session default, then to
				// text/html.
				String contentType =jbservice.getContentType();
				String defaultContentType = props.getProperty("defaultContentType");
			
				if (contentType == null)
					contentType = defaultContentType;
				
        if (contentType == null)
					contentType = "text/html";

				if (jbservice.isbinEncoded() == true) {
					byte[] htmlBin = jbservice.getHTMLResponseBin();

					// Script insertion decodes the binary response as UTF-8 and re-encodes it, so
					// the bytes must be UTF-8 at this point.
					if (m_script.isReady()) {
							String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
							String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
							String te = new String(htmlBin, "UTF-8");
							String pagep = m_script.insertScriptIntoPage(te, sc1, sc2);
							htmlBin = pagep.getBytes("UTF-8");
					}

					// When the request charset is not UTF-8 and the type matches the default, the
					// bytes are converted to that charset. If conversion fails, the unconverted
					// bytes are labelled with the service's charset.
					if (!PSConverter.IsValidUTF8(request.getCharset()) && contentType.toLowerCase().startsWith(defaultContentType)) {
					try {
						htmlBin = request.getConverter().fromUTF8Bytes(htmlBin);
						contentType = contentType +  "; charset=" + request.getCharset();
					} catch(Exception con) {
						con.printStackTrace();
						contentType = contentType +  "; charset=" + jbservice.getCharSet();
					}
					} else
							contentType = contentType +  "; charset=" + jbservice.getCharSet();

					// The format is 23 characters long, and subsituteTimestamp only writes strings
					// of exactly that length. The bytes are overwritten in place, so the array
					// length stays the same. B2 is taken just before its own substitution.
					if (request.isPerfTestPage()) {
						String ptpDateFormat = "yyyy-MM-dd-HH.mm.ss.SSS";
						int ptpDateFormatLen = ptpDateFormat.length();
						//format B1 timer
						SimpleDateFormat sdf1 = new SimpleDateFormat(ptpDateFormat);
						String B1TimerStr = new String(sdf1.format(request.get_B1Timer()));
						subsituteTimestamp(htmlBin, ptpDateFormatLen, "ID='DERIVED_PTP_PTP_TIME_B1'", B1TimerStr);
					
						//substitute C1 timers
						subsituteTimestamp(htmlBin, ptpDateFormatLen, "ID='DERIVED_PTP_PTP_TIME_C1'", request.get_StrC1Timer());
						subsituteTimestamp(htmlBin, ptpDateFormatLen, "ID='DERIVED_PTP_PTP_TIME_C2'", request.get_StrC2Timer());

						//set the B2 timer and format it
						request.set_B2Timer(new java.util.Date());
						String B2TimerStr = new String(sdf1.format(request.get_B2Timer()));
						subsituteTimestamp(htmlBin, ptpDateFormatLen, "ID='DERIVED_PTP_PTP_TIME_B2'", B2TimerStr);
					}

					
					
					httpresponse.setContentType(contentType);
		
					String compressResponse = (String) props.get("compressResponse");
					String compressQuery = (String) props.get("compressQuery");
		
		
					// Output stays uncompressed unless compressResponse is "true". Even then it
					// stays uncompressed for a query starting with ICType=Query when compressQuery
					// is "false" and the browser is IE, because && binds tighter than ||.
					if ((compressResponse==null) || !(compressResponse.equals("true")) ||  (compressResponse.equals("true") && (qs!=null) && qs.startsWith("ICType=Query") &&  ((String) props.get("compressQuery")).equals("false")) && props.getProperty("browserType").equalsIgnoreCase("IE") ){
			 			byte[] responseBin = htmlBin;
                    httpresponse.getOutputStream();
                 
                    // Content-Length is the raw byte count; doOutput writes these same bytes
                    // later.
                    httpresponse.setContentLength(responseBin.length);
                    r.setHTMLResponseBin(htmlBin);
                    
					} // HTMLzip not allowed
					else  {
						// Compressed bytes come from GetHtmlRespBinZip, and Content-Length is set
						// to their length, not the original size.
						byte[] responseBin =psHttpUtil.GetHtmlRespBinZip(htmlBin, request, httpresponse); 
			 			httpresponse.setContentLength(responseBin.length);
                    r.setHTMLResponseBin(responseBin);
	
			 		
					}//HTMLzip allowed
				} else {
					// The text path labels the type with the service's charset; doOutput prints
					// the string through the writer.
					httpresponse.setContentType(contentType +  "; charset=" + jbservice.getCharSet());
			 		
					String httpResponse= jbservice.getHTMLResponse();
					if (m_script.isReady()) {
							String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
							String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
							String te = httpResponse;
							String pagep = m_script.insertScriptIntoPage(te, sc1, sc2);
							httpResponse = pagep;
					}
					r.setHTMLResponse(httpResponse);
          
					
				}
			} 
		} // if (content == null)
		else {
			// Resubmitted page: send the saved response again
			if (m_script.isReady()) {
					// The replay path uses the platform default charset for both decoding and
					// re-encoding during script insertion.
					String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
					String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
					String te = new String(content);
					String pagep = m_script.insertScriptIntoPage(te, sc1, sc2);
					content = pagep.getBytes();
			}

			// As on the live path, saved bytes are converted from UTF-8 when the request charset
			// differs; a failure leaves them unchanged.
			if (!PSConverter.IsValidUTF8(request.getCharset())) {
				try {
					content = request.getConverter().fromUTF8Bytes(content);
				} catch(Exception con) {
					con.printStackTrace();
				}
			}

			String contentType = props.getProperty("defaultContentType");
			if (contentType == null)
				contentType = "text/html";
			// Replayed pages always carry the request charset, and their compression depends only
			// on compressResponse.
			contentType = contentType + "; charset=" + request.getCharset();
			httpresponse.setContentType(contentType);

			String compressResponse = (String) props.get("compressResponse");
			if (compressResponse != null && compressResponse.equals("true")) {
				byte[] responseBin = psHttpUtil.GetHtmlRespBinZip(content, request, httpresponse);
				httpresponse.setContentLength(responseBin.length);
				r.setHTMLResponseBin(responseBin);
			} else {
				httpresponse.setContentLength(content.length);
				r.setHTMLResponseBin(content);
			}
		}
		// The latest element number and non-login query string are kept in props for later
		// requests.
		if (request.getParameter("ICElementNum")!=null){
			elementNum=request.getParameter("ICElementNum");
		}

		(props).put("ICElementNum", elementNum);
		qs = request.getQueryString();
		
 
		if (qs != null) {
			if ((qs.indexOf("cmd=login")== -1))
					(props).put("QueryString", qs);
		}
		// After the password-change page, pwdExpired is refreshed from the bridge, which lifts or
		// keeps the password-expired gate above.
		if (request.getParameter("PanelGroupName")!=null) {
			  if (request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF")) {
        if (jbridge.isPwdExpired()) 
          (props).put("pwdExpired", "true");
        else
          (props).put("pwdExpired", "false");
        }
		}
	
		// If the bridge's operator id differs from USERID, the stored id and password are updated
		// and a new auth cookie is set unless single sign-on is disabled. NullPointerException
		// from missing values is ignored.
		String userId = (props).getProperty("USERID");
		String DisableSSO = props.getProperty("disableSingleSignon");
		
		try {
			if (!userId.equals(jbridge.getSession().getOprId())) {
				(props).put("USERID", jbridge.getSession().getOprId());
			  (props).put("PWD", jbridge.getSession().getOprPswd());
			  if (!(DisableSSO.equalsIgnoreCase("true")))
			    Authenticator.SetCookie(httpresponse,jbridge.getAuthToken());
			}
		}catch (NullPointerException en) {
		
		}
		return r;
	}//end onAction

	
	/**
	* psc.onAttach()
	*
	* 
	*/
	private void  onAttach(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse,
		String qs,
		String elementNum) throws Exception, ServletException, IOException {
			
		// The session must already exist, as service created it; the bridge must be present, or
		// the expire page is shown.
		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties)session.getValue(sessionPropName);


		JBEntry jbridge = (JBEntry) props.get("JBridge");
		
		if (jbridge == null) {
	    psHttpUtil.readFile(props, request, httpresponse, props.getProperty("expire_page"));
			return;
		}

		boolean directLink = false;
		
		if (props.getProperty("enableDirectLink")!=null){
			if (props.getProperty("enableDirectLink").equalsIgnoreCase("true")){
					directLink=true;
			}
		}
	
		// The lock is reentrant when service already holds it for cmd=attach; on the multipart
		// path it is taken here first.
		synchronized (session.getId().intern()) {
			if (session.isNew() ||
	  	  		!loggedIn(Authenticator, request)) {
		 
				props.put("lan", "");
				props.put("lanDir", "");
				
				if (
					!onLogin(Authenticator, request, httpresponse, qs, elementNum, directLink,
						false))
					return;

				}
		}
		Authenticator.SetAuthExpireCookie(request, httpresponse, false);
		
		FileAttach fileAttach = null;
		// FileAttach reads the multipart body; with no file it returns without writing anything.
		fileAttach = new FileAttach(request, session, props);
		File fl = fileAttach.getFileAttachment();

		if (fl == null) return;

		// An oversized upload gets HTTP 413 with message 123 and is not passed to the bridge.
		if (fileAttach.bTooBig) {
			String htmlError = PSHttpUtil.getError(props, session, "123");
			httpresponse.sendError(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, htmlError);
			return;
		}

		String attachDir = null;
		String ICAction = fileAttach.getParameter("ICAction");
		String cmd = fileAttach.getParameter("cmd");
		Enumeration formNames=fileAttach.getFileNames();
		String formName;
		String filename = null;
		String dirname = fileAttach.getSaveDirectory();
		boolean noFileName = false;

		// noFileName becomes true if any file field lacks a stored name, which turns the request
		// into the cancel branch.
		while (formNames.hasMoreElements()) {
	 		formName=(String)formNames.nextElement();
			filename = fileAttach.getFilesystemName(formName);
		  if (filename==null){
		 		noFileName = true;
			}
		}
		  
		String origFilename = fileAttach.getFileorigName("#ICOrigFileName");
		String	formFilename = fileAttach.getFilesystemName("#ICOrigFileName");
		// An upload proceeds only when ICAction is not #ICCancel, cmd is attach, and every field
		// has a file; ICAction and cmd must be present in the form.
		if (ICAction.compareTo("#ICCancel") != 0 && (cmd.compareTo("attach") == 0 ) 
	      && !noFileName) {
		
			origFilename = fileAttach.getFileorigName("#ICOrigFileName");
			int filesize = fileAttach.getFilesize();
  
			CPSHttpRequestFilter jhttpreqfilter = new CPSHttpRequestFilter( request, fileAttach, m_bJRUN, customHeaders );
			//Set the webserver name and the port number.
			if( props != null ) {
				jhttpreqfilter.setWebServerName(props.getProperty("psWebServerName"));
				jhttpreqfilter.setServerPort(props.getProperty("defaultPort"));
			}
	
			CPSHttpResponse jhttpresponse = new CPSHttpResponse(httpresponse);
			String urlLoc = request.getRequestURI();
			// set up the Req Info necessary for the file upload
			jbridge.SetRequestInfo(jhttpreqfilter, jhttpresponse,
						urlLoc,
					 	props.getProperty("browserType"),
					 	props.getProperty("browserVersion"),
				 		props.getProperty("browserPlatform"),
					 	Integer.valueOf (props.getProperty("options")).intValue() , 
                        PSAuthenticator.getAuthTokenDomain(props), 
                                     Authenticator.runningInPortal( request ));
			String checkNum = fileAttach.getCheckNum();
	
			// On success onAction runs with return code "0" and the bridge's attach directory. On
			// failure it gets the first error item's text, so the error list must not be empty.
			JBResult jbresult = 
				jbridge.fileUpload(fl, filesize, origFilename, formFilename, dirname, checkNum);
			
			if (jbresult.getSucceeded()) {
		    attachDir = new String(jbridge.getAttachDir());
		    PIAResult r = onAction(Authenticator, request, httpresponse, qs, elementNum, true, "0", attachDir, fileAttach);

        doOutput(r, Authenticator, request, httpresponse);
    	} else {
				// error during attach occurred
				ErrorItem[] ei = jbresult.getErrorItems();
		    PIAResult r = onAction(Authenticator, request, httpresponse, qs, elementNum, true, ei[0].getText(), "", fileAttach);
        doOutput(r, Authenticator, request, httpresponse);
			}
    }// end if

    else {
			// Attach cancelled or no file given.  In this case, just remove the file
			// from the file system if it exists and call onAction
		   
			if (origFilename!=null){
				// Only the last path element of the original name is used, e.g. "dir/a.txt"
				// becomes "a.txt", so the file deleted is inside the save directory.
				File fn = new File(dirname, new File(origFilename).getName());

				if (fn.exists()) {
		    	fn.delete();
				}
			}
			// The directory is removed after its file; File.delete does nothing to a directory
			// that still has entries.
			File deleteDir = new File(dirname);	
			deleteDir.delete();
		
			// Return code "2" tells the bridge the attach was cancelled or empty, with no attach
			// directory.
			PIAResult r = onAction(Authenticator, request, httpresponse, qs, elementNum, true, "2", "", fileAttach);
			
			doOutput(r, Authenticator, request, httpresponse);
		} //end if

	} // end void onAttach()

	/**
	* Handles cmd=viewattach: prepares the attached file and sends a page
	* that redirects the browser to it.
	*/
	private void  onViewAttach(
		PSAuthenticator Authenticator,
		PSHttpServletRequest request,
		HttpServletResponse httpresponse,
		String qs,
		String elementNum) throws Exception, ServletException, IOException {
	
		// Same bridge and login checks as onAttach before any file is looked up.
		HttpSession session = request.getSession(false);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties)session.getValue(sessionPropName);
		
		JBEntry jbridge = (JBEntry) props.get("JBridge");
		
		if (jbridge == null) {
	    psHttpUtil.readFile(props, request, httpresponse, props.getProperty("expire_page"));
			return;
		}
		
		boolean directLink = false;
		
		if (props.getProperty("enableDirectLink")!=null){
			if (props.getProperty("enableDirectLink").equalsIgnoreCase("true")){
					directLink=true;
			}
		}
	
		synchronized (session.getId().intern()) {
			if (session.isNew() ||
	  	  		!loggedIn(Authenticator, request)) {
		 
				(props).put("lan", "");
				(props).put("lanDir", "");
				
				if (!onLogin(Authenticator, request, httpresponse, qs, elementNum, directLink, false))
					return;

					
     		}

		}
		Authenticator.SetAuthExpireCookie(request, httpresponse, false);
		
		String sdirname;
		
		// A missing sdirname parameter gets an HTML page with message 117.
		if ((sdirname=request.getParameter("sdirname"))==null) {
		
			String error = new String(PSHttpUtil.getError(props, session, "117"));
			httpresponse.setContentType("text/html");
		
			PrintWriter commwriter = httpresponse.getWriter();
		
			commwriter.println("<HTML>");
			commwriter.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			commwriter.println("<BODY>");
			commwriter.println("<H1>");
			commwriter.println(error);
			commwriter.println("</H1><BR>");
			commwriter.println("</BODY></HTML>");
			return;
        }

		String userfile = request.getParameter("userfile");
	  
		CPSHttpRequest jhttprequest = new CPSHttpRequest( request, m_bJRUN, customHeaders );
		if( props != null ) {
			jhttprequest.setWebServerName(props.getProperty("psWebServerName"));
			jhttprequest.setServerPort(props.getProperty("defaultPort"));
		}
	
		CPSHttpResponse jhttpresponse = new CPSHttpResponse(httpresponse);
	  
		// Sets the shared urlLoc field, which other sessions' onViewAttach calls also write.
		urlLoc = request.getRequestURI();
    
		ICRequestInfo reqInfo = jbridge.SetRequestInfo(jhttprequest, 
							    				jhttpresponse, 
								    			urlLoc,
							 					props.getProperty("browserType"),
					 					props.getProperty("browserVersion"),
				     	 			props.getProperty("browserPlatform"),
							      	 		Integer.valueOf (props.getProperty("options")).intValue(), 
                                                                          PSAuthenticator.getAuthTokenDomain(props), 
                                                           Authenticator.runningInPortal( request ));
		
		// psHome is set only once per servlet instance, from the first request that has path info.
		if (psHome == null)
      if (request.getPathInfo() != null)
		    psHome = PSHttpUtil.getCurrpsHome(request);  

	    // fileView gets the translated path of the request
		String home = request.getPathTranslated();
		// On failure every error item's text is written and nothing else; a null result counts as
		// success.
		JBResult jbresult = jbridge.fileView(reqInfo, sdirname, userfile, home);
   
		if (jbresult != null && (!jbresult.getSucceeded())) {
	    ErrorItem[] ei = jbresult.getErrorItems();
	    int len = ei.length;
	    httpresponse.setContentType("text/html");
	    for (int i=0; i < len; i++) {
	    	httpresponse.getOutputStream().println(ei[i].getText());
			} //end for
	    return;
		} //end if

		// Success so send the file to the browser so the user can view it.
		File fl;

		// The file is looked for under the translated path plus the attach directory. A missing
		// file throws IOException with message 116, which service turns into an error redirect.
		home+=jbridge.getAttachDir();

		String name = jbridge.getAttachFile();

		fl = new File(home, name); 
		
		if (!fl.exists()) {
 	    	String error = new String (PSHttpUtil.getError(props, session, "116"));
	    	throw new IOException(error);
		}

		String pslocation = props.getProperty("baseFullPath");
		pslocation +=jbridge.getAttachDir() +"/"+name;

	  pslocation.trim();

	  // The browser URL is baseFullPath plus attach dir and name, with backslashes turned into
	  // '/'.
	  pslocation = pslocation.replace('\\', '/'); // make sure we have URL syntax

	int idx;
	// Spaces become %20 one at a time, e.g. "a b c" becomes "a%20b%20c". A trailing space sets i
	// equal to the length, which ends the loop with "ab " becoming "ab%20".
	if ((idx = pslocation.indexOf(' '))!=-1){
		// encode the spaces as %20
		String encoded= new String();
		int i=0;
		
		while (idx !=(-1)){
				String part=pslocation.substring(i, idx);
				encoded=encoded+part;
				encoded=encoded+"%20";
				i=idx+1;
				if (i<pslocation.length())
					idx =pslocation.indexOf(' ',i);
				else
					idx=(-1);
	  };
		
		String part=pslocation.substring(i, pslocation.length());
		encoded=encoded+part;
		pslocation=encoded;
	}

   
    textProp = psHttpUtil.loadTextProp(props, session);
		
		String refreshText;
		String textKey = new String("140");
		
		// Refresh text is message 140, or empty when the messages or that key are missing.
		if (textProp!=null){
			if (textProp.getProperty(textKey)!=null)
				refreshText = new String(textProp.getProperty(textKey));
			else
				refreshText	= new String(	"");
		}else{
			refreshText	= new String(	"");
		}
   
	
		// The response is a page whose meta refresh sends the browser to the file URL after 0
		// seconds.
		httpresponse.setContentType("text/html");
   
		PrintWriter out1 = httpresponse.getWriter();
   
		out1.println("<HTML>");
		out1.println("<META HTTP-EQUIV='REFRESH' ");
		out1.println("CONTENT='0;url=");
		out1.println(pslocation);
		out1.println("'");
		out1.println(">");
		out1.println("<HEAD></HEAD>");
		out1.println("<BODY>");
		out1.println("<H1>");
		out1.println(refreshText);
		out1.println("</H1>");
		out1.println("<BR></BODY></HTML>");
   
    //Set file to remove in a specific amount of time
		FileRemover fr = new FileRemover(home, name, props.getProperty("viewFileTTL"));

  } //end onViewAttach()


  /**
   * Returns true after writing the resubmit-error page. That happens when the requested ICStateNum
   * has no blob in the status block but equals the saved number. Otherwise it resets
   * savedPageStateNum to -1 and returns false.
   */
  private boolean IsResubmitErrorPage(PSAuthenticator Authenticator,
   					PSHttpServletRequest request,
						HttpServletResponse response,
						ICRequestInfo reqInfo, 
						JBEntry jbridge) throws Exception, ServletException, IOException {

		HttpSession session = request.getSession(false);
	
		String sessionPropName = Authenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
  
		String savedPageStateNum = props.getProperty("savedPageStateNum");
		String elementNum = request.getParameter("ICElementNum");
  	String qs = request.getQueryString();
		
		String stateNum = request.getParameter("ICStateNum");

    if (stateNum == null) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		JBStatusBlock statb = jbridge.getRequestedStatusBlock(reqInfo);
	
		// An empty status-block target means no saved state, so the request is handled normally.
		if (statb.getTarget().equalsIgnoreCase("empty")) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		JBStateBlob sb = statb.getStateBlob( Integer.valueOf(stateNum));

		if (sb != null) {
			props.setProperty("savedPageStateNum", "-1");
			return false;
		}

		sb = statb.getCurrStateBlob();

		if (savedPageStateNum != null && savedPageStateNum.equalsIgnoreCase(stateNum)) {

			// For example, saved "7", ICStateNum=7 and current blob 9 give resumeLink
			// "<qs>&ICElementNum=<n>&ICStateNum=9".
			String resumeLink = qs + "&ICElementNum=" + elementNum + "&ICStateNum=" + sb.getstateNum();
			props.setProperty("resumeLink", resumeLink);

			psHttpUtil.readFile(props, request, response,
				props.getProperty("resubmiterror_page"));

			return true;
		}

		return false;
	}

	/**
	* CheckResubmit
	*
	* Returns the saved response when the request resubmits the saved page state,
	* otherwise null.
	*/
	private byte[] CheckResubmit(PSHttpServletRequest request,
						 Properties props,
						 ICRequestInfo reqInfo,
						 JBEntry jbridge) {

		
		// Without ICStateNum the saved number is dropped, so the next request cannot match it.
		String stateNum = request.getParameter("ICStateNum");

		if (stateNum == null) {
			props.remove("savedPageStateNum");
			return null;
		}

		String savedPageStateNum = props.getProperty("savedPageStateNum");
	
		// The current blob is replayed only when the requested number equals the saved one and the
		// blob's own number differs. For example, saved "4" with current blob 5 returns blob 5's
		// bytes, while current blob 4 returns null. ICStateNum must parse as an integer.
		if (savedPageStateNum != null
	    		&& stateNum.equalsIgnoreCase(savedPageStateNum)) {
			JBStatusBlock statb = jbridge.getRequestedStatusBlock(reqInfo);

			JBStateBlob sb = statb.getCurrStateBlob();

			if (sb != null
				 && sb.getstateNum() != Integer.valueOf(stateNum).intValue() ) {
			
	    return sb.getHTMLResponseBin();
			}
		}

		return null;
	}

	/**
	 * True only when the session exists and its props carry iclientloggedin, which onLogin sets
	 * after authentication and service sets for adopted portal props.
	 */
	private boolean loggedIn( PSAuthenticator Authenticator,
														PSHttpServletRequest request) {

		boolean result = false;
		
		HttpSession session = request.getSession(false);
	
		if (session == null)
			return result;
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties)session.getValue(sessionPropName);
		
		if ((session != null)
			&& (props.getProperty("iclientloggedin") != null))
			result = true;
	
		return result;
	}
	/**
	* reloadConfig
	*
	* Makes sure the session has configured properties.
	*/
	private void reloadConfig(PSHttpServletRequest request,
					HttpServletResponse response,
					PSAuthenticator Authenticator) throws ServletException, IOException {

	
		// Same configuration steps as service, but it creates the session and its props itself,
		// for handlers that found no session.
		HttpSession session = request.getSession(true);
		
		String sessionPropName = Authenticator.getSessionPropName();
	
		Properties props = (Properties) session.getValue(sessionPropName);
	
		if (props == null) {
		    props = new Properties();
	     	session.putValue(sessionPropName, props);
		}
	
		if (!Authenticator.isConfigured(props, request)) {

			if (!Authenticator.setConfiguration(request,response))
				return;
	    	setConfiguration(Authenticator, request, response);
         
        } else {
	    	if (props.get(ICCONFIGURED) == null)
				setConfiguration(Authenticator, request, response);
	    }
    }

	
	/**
	 * Overwrites, in place, the first VALUE="…" after the first match of pattern, only if the
	 * value is non-empty. A match at index 0 is ignored, and replacement must have exactly
	 * requiredLen characters or nothing changes.
	 */
	private void subsituteTimestamp(byte[] bytes, int requiredLen, String pattern, String replacement) {
			
		if (replacement != null && (requiredLen == replacement.length())) {
			try{
				byte[] patternBytes = pattern.getBytes("UTF-8");
				String valueDelim = new String("VALUE=\"");
				byte[] valueDelimBytes = valueDelim.getBytes("UTF-8");
				int idx = byteIndexOf(bytes, patternBytes, 0);
				if (idx > 0) {
					int limit = byteIndexOf(bytes, valueDelimBytes, idx); //search for VALUE="
					if (limit > 0) {
						String qt = "\"";
						byte[] quoteBytes = qt.getBytes("UTF-8");
						// An empty VALUE="" is left alone. Otherwise the first replacement-length
						// bytes after VALUE=" are overwritten and the array length stays the same.
						if (bytes[limit + valueDelimBytes.length] != quoteBytes[0]) {
							byte[] replacementBytes = replacement.getBytes("UTF-8");
							for (int i = 0; i < replacementBytes.length; i++) {
								bytes[limit + i + valueDelimBytes.length] = replacementBytes[i];
							}
						}
					}
				}
			}
			catch (UnsupportedEncodingException ane) {
				System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
			}
		}
	}
	
	
	/**
	 * Escapes the five markup characters and returns "" for null, e.g. "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;".
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
	 * Naive byte search that returns the first index at or after start where sub begins, or -1;
	 * sub must be non-empty.
	 */
	private int byteIndexOf(byte[] total, byte[] sub, int start) {
		int i;
		for (i = start; i < total.length; i++) {
			if (total[i] == sub[0]) {
				if (matchRest(i, total, sub)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Compares sub from its second byte onward against total starting at pos + 1; the caller has
	 * already matched the first byte.
	 */
	private boolean matchRest(int pos, byte[] total, byte[] sub) {
		int i;

		for (i = 1; i < sub.length; i++) {
			if (total[pos + i] != sub[i]) return false;
		}
		return true;
	}
	
	/**
	* doOutput
	*
	* Writes the result to the response, or redirects.
	*/
	private void doOutput(PIAResult r, PSAuthenticator Authenticator,
			PSHttpServletRequest request, HttpServletResponse httpresponse)
			throws Exception, ServletException, IOException {
		// A null result means the handler already wrote its own response.
		if (r==null)
			return;
		if (r.getRedirectURL()!=null){
			httpresponse.sendRedirect(r.getRedirectURL());
			return;
		}
		HttpSession session = request.getSession(false);
		String sessionPropName = Authenticator.getSessionPropName();
		Properties props = (Properties) session.getValue(sessionPropName);
		
		// Without a bridge nothing is written, even for a non-redirect result.
		JBEntry jbridge = (JBEntry) props.get("JBridge");
		if (jbridge == null)
			return;
	
		// Binary results go through the bridge's writer to the output stream; text results go
		// through the response writer.
		if (r.getHTMLResponseBin() != null) {
			jbridge.writeHtmlRespBin(httpresponse.getOutputStream(),
							r.getHTMLResponseBin());
		} else {
			httpresponse.getWriter().print(r.getHTMLResponse());
		}
	
		// disconnect=y cleans up the session under its lock, only after the page has been written.
		if (request.getParameter("disconnect")!=null &&  request.getParameter("disconnect").equalsIgnoreCase("y")){
			
			synchronized (session.getId().intern()){
				props.put("disconnect","true");
				Authenticator.CleanUp(request, httpresponse,"");
			}	    	
		}
	}//end doOutput

}

import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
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
 * This class contains all methods required to process an HTTP request.  This class
 * is the starting point for iClient servlet.
 */

public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {
	
    //Servlet Commands
	public final static String LOGIN = "login"; // display application login screen
	public final static String LOGOUT = "logout"; // close JBridge session, optional clear authentication cookie
	public final static String START = "start"; // start page called any time from the iClient application
	public final static String EXPIRE = "expire"; // called after a login expires.
	public final static String STATUS = "status"; // display the status page
	public final static String CHANGEPWD = "changepwd"; // display password change screen
	public final static String MAIN = "main"; //main console screen
	public final static String MENU = "menu"; //display the menu page
	public final static String ATTACH = "attach"; //upload an attachment
	public final static String VIEWATTACH = "viewattach"; // view attachment in browser
	public final static String ERROR = "error"; // to: handle exception, sends user to an error screen
	public final static String USERPROFILE = "userprofile"; // go to user profile screen
	public final static String RESETTIMEOUT = "resettimeout"; // block out for automatic logout after a period of time while at the expire screen
	
	public final static String APACHE = "apache"; // what web server we support
	public final static String JRUN = "jrun"; 

	//Instance Fields
	private boolean init = false; // the init() method has NOT been called
	private String appServer = null; // Name of the application server
	
	//Page mapping variables
	private String expirePage = null; // Page to display when a login has expired
	private String exceptionPage = null; // Page to display when an exception has occurred
	private String headerPage = null; // Header page of console
	private String signonPage = null; // Signon process page
	private String signonErrorPage = null; // Error page if a signon process page has an error
	private String logoutPage = null;
	private String startPage = null;
	private String restartPage = null;
	private String psHome = null;

	//Used for locating physical versions of images, cascading style sheets, and javascripts
	private String imagefilesys = null; // Physical image file system location, no trailing backslash
	private String imageURL = null; // Image file web location
	private String cssfilesys = null;
	private String cssURL = null;
	private String jsfilesys = null;
	private String jsURL = null;

	private String urlLoc;
	private String browserType = "Others";

	private String[] customHeaders = null; // array of strings to be passed to CPSHttpRequest
	static private Randomizer random = null;

	Properties textProp = new Properties(); // Locale Texts
	private PSHttpUtil psHttpUtil = new PSHttpUtil();

	// options for HTML formatting.  How the server returns content to the client
	static final int HTMLOPT_SHOWLAYOUT = 0x0002; 
	static final int HTMLOPT_INLINESTYLESHEET = 0x0004;
	static final int HTMLOPT_INLINEJAVASCRIPT = 0x0008;

	static final int HTMLOPT_TESTING = 0x0010; // is currently used for testing
	static final int HTMLOPT_DEBUGOVERLAP = 0x0020; // is currently used for overlaps
	static final int HTMLOPT_SHOWCONNECTINFO = 0x0040; // is currently used for connection information
	static final int HTMLOPT_SAVEFILE = 0x0080; // is currently used for saving file

	private int options; // flag for output formatting options
	private String port = "";    
	private boolean m_bJRUN = false;
	private String serverinfo = "";

	// get logger
	Logger log = null;

	// name of session context variable for servlet
	public final static String SESSIONPROPS = "icSessionProp";

	// generator of DHTML JS scripts
	private ScriptGenerator m_script = new ScriptGenerator();

	/**
	 * Initialize the servlet.
	 * @param	config A servlet configuration object
	 * @exception ServletException If anything goes wrong
	 */
	public synchronized void init(ServletConfig servletconfig)
	throws ServletException {
		// Check if the init() method has been called before
		if (init == true) return; // return without doing anything
		init = true; // set the init flag
		super.init(servletconfig);

		ServletContext servletcontext = servletconfig.getServletContext();

		if (servletconfig != null) {
			m_bJRUN = servletcontext.getServerInfo().toLowerCase().startsWith(JRUN);
			serverinfo = servletcontext.getServerInfo();
		}

		log = Logger.getSingleton();

		if (random == null) random = new Randomizer();
	}

	/**
	 * Handle communications with http client
	 *
	 * @param req Represents the incomming client request
	 * @param resp Contains information for the response data
	 * @exception IOException Input or output error
	 * @exception ServletException Servlet error
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {

		PSHttpServletRequest request = new PSHttpServletRequest(req);
		PSHttpServletResponse response = new PSHttpServletResponse(resp);

		if (request.getMethod().equalsIgnoreCase("PUT")) {
			response.setStatus(405);
			response.setHeader("Allow", "GET,POST");
			return;
		}

		HttpSession session = request.getSession(true);

		long startTime = 0;

		boolean logEnabled = log.isEnabled();

		if (logEnabled) {
			startTime = System.currentTimeMillis();
			log.log(new StringBuffer().append(">>>> psc.service, remote=")
					.append(req.getRemoteAddr())
					.append(", qs=")
					.append(req.getQueryString()).toString());
		}

		String qs = "";

		try {
			//Called on all requests
			Properties p = null; // session properties

			iclientservlet psc = this;
			String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
			boolean resubmitPage = false; // true: resumit page
			boolean singleThreadNS = false; // true: external - single thread NS;

			p = ((Properties)session.getValue(varname));
			if (p == null) {
				p = new Properties();	    
				resubmitPage = true;
				session.putValue(varname, p);
			}
			if (session.isNew()) {
				p.put("sessionId", session.getId());
			}

			// create authenticator
			PSAuthenticator auth = new PSAuthenticator(true, varname);
			auth.setClientDN(request, p);

			String contentType;
			String command;
			String icElement;

			try {
				command = request.getParameter("cmd");
				icElement = request.getParameter("ICElementNum");
				qs = request.getQueryString();

				if (request.getServerPort() != 80) {
					port = ":" + Integer.toString(request.getServerPort());
				}

				//Check for attachment processing
				contentType = request.getContentType();
				if ((contentType != null) && (contentType.toLowerCase().startsWith("multipart/form-data"))) {
					onAttach(auth, request, response, qs, icElement);
					return;
				}

				if(!auth.isConfigured(p, request)){
					if (!auth.setConfiguration(request, response))
						return;
					psc.setConfiguration(request, response);		
				}

				//Check of netscape browser
				if (p.getProperty("browserType") != null && p.getProperty("browserType").equalsIgnoreCase("NETSCAPE")) {
					if (p.getProperty("singleThreadNS").equalsIgnoreCase("true")) {
						singleThreadNS = true;
					}	
				}

				if (p.getProperty("defaultContentType") != null)
					response.setContentType(p.getProperty("defaultContentType")+"; charset="
						+ request.getCharset());

				if (LOGIN.equalsIgnoreCase(command) || ERROR.equalsIgnoreCase(command)
					|| START.equalsIgnoreCase(command) || EXPIRE.equalsIgnoreCase(command)
					|| LOGOUT.equalsIgnoreCase(command)) {
					auth.setExpiration(p, response);
				}

				if (LOGIN.equalsIgnoreCase(command)) onLogin(auth, request, response, qs, icElement, false, true);
				else if (LOGOUT.equalsIgnoreCase(command)) {
					synchronized (session.getId().intern()) {
						auth.onLogout(request, response);
					}
				}
				else if (ERROR.equalsIgnoreCase(command)) auth.handleException(request, response);
					else if (START.equalsIgnoreCase(command)) onStart(auth, request, response, qs, icElement);
						else if (USERPROFILE.equalsIgnoreCase(command)) onUserProfile(auth,request, response, qs, icElement);
							else if (EXPIRE.equalsIgnoreCase(command)) auth.onExpire(request, response);
								else if (MAIN.equalsIgnoreCase(command)) onMain(request, response);
									else if (MENU.equalsIgnoreCase(command)) psHttpUtil.echoFile(p, request, response, "menu_page");
										else if (STATUS.equalsIgnoreCase(command)) psHttpUtil.echoFile(p, request, response, "status.html");
											else if (ATTACH.equalsIgnoreCase(command)) onAttach(auth, request, response, qs, icElement);
												else if (VIEWATTACH.equalsIgnoreCase(command)) onViewAttach(auth, request, response, qs, icElement);
													else if (RESETTIMEOUT.equalsIgnoreCase(command)) auth.onResetTimeout(request, response);
														else if ("resetLog".equalsIgnoreCase(command) && loggedIn(request)) {
															response.setContentType("text/html; charset=" + request.getCharset());
															PrintWriter out = response.getWriter();
															out.write("<html><head><title>Log Output on "
																+ new Date().toString() + "</title></head><body>");
															out.write(escapeHtml(log.resetLog(req.getQueryString())));
															out.write("</body></html>");
														} else {
															PIAResult result = null;

															synchronized (session.getId().intern()) {
																result = onAction(auth, request, response, qs, icElement, false,
																	null, null, null);
															}
															doOutput(result, auth, request, response);

															String str = null;
															if (singleThreadNS && p != null && ((str = p.getProperty("threadDelay")) != null)) {
																try {
																	Thread.sleep(Integer.parseInt(str));
																} catch (InterruptedException ie) {}
																catch (NumberFormatException nfe) {}
															}
														}
			} catch (JoltException je) {
				String url = new StringBuffer().append(p.getProperty("servletFullLoc")).append("?cmd=")
					.append(ERROR).toString();
				response.sendRedirect(url);
				return;
			} catch (Exception e) {
				if (req != null && req.getQueryString() != null && req.getQueryString().indexOf("cmd=error") != -1) {
					response.getOutputStream().print(new StringBuffer().append("[").append(new Date()).append("] ")
						.append(e.toString()).toString());
					return;
				} else {
					System.err.println(new StringBuffer().append("[").append(new Date()).append("] ")
						.append(e.toString()).toString());
					e.printStackTrace();
					String url = new StringBuffer().append(p.getProperty("servletFullLoc")).append("?cmd=")
						.append(ERROR).toString();
					response.sendRedirect(url);
					return;
				}

			}	

			try {
				// update session timer
				String queryString = request.getQueryString();

				String timeoutWarningScript = null;
				if (p != null) {
					timeoutWarningScript = p.getProperty("timeoutWarningScript");
				}

				if (timeoutWarningScript == null || timeoutWarningScript.length() == 0) {
					timeoutWarningScript = "TIMEOUTWARNING";
				}

				if (!((queryString != null && queryString.indexOf(timeoutWarningScript) != -1)
						|| (command != null && command.equals(EXPIRE)))) {
					Date now = new Date();
					p.put("lastAccess", now);
				}
			} catch (Exception e) {
				System.err.println(new StringBuffer().append("skipping update of lastAccess, caught ")
					.append(e.toString()).toString());
			}

		} finally {
			if (logEnabled) log.log(new StringBuffer().append("<<<< psc.service, remote=")
					.append(req.getRemoteAddr())
					.append(", duration=")
					.append(System.currentTimeMillis() - startTime)
					.append(", qs=")
					.append(req.getQueryString()).toString());
		}
	}

	private boolean onLogin(PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response, String qs,
		String icElement, boolean enableDirectLink, boolean doLogin) throws IOException, ServletException {
		// if not logged in then authenticate and sign into application
		HttpSession session = request.getSession(false);

		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		if (!auth.authenticate(request, response, serverinfo, enableDirectLink, doLogin)) { // if login has failed
			//Set the URL to go to upon login if we are using enableDirectLink

			if (p.getProperty("enableDirectLink") == null ||
				!p.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
				enableDirectLink = false;
			}

			String cmd = request.getParameter("cmd");

			if (session != null && enableDirectLink && qs != null && p != null && cmd == null) {
				p.put("AfterLoginQS", qs);
			}

			return false;
		} else {
			//The following block of code is for setting up the next after login destination

			p.put("used", "");
			p.put("QueryString", ""); // declare QueryString storage

			session = request.getSession(false);

			String AfterLogin;

			if ((AfterLogin = p.getProperty("AfterLoginQS")) != null)  {
				qs = AfterLogin;
				p.put("AfterLoginQS", "");
			}

			//Check if the session is valid
			if ((session = request.getSession(false)) == null) {
				return false;
			}

			//Check if we are using an Apache web server
			if (serverinfo.toLowerCase().startsWith("apachejserv")) {
				p.put("webServerType", APACHE);
			} else if (serverinfo.toLowerCase().startsWith("jrun")) {
				p.put("webServerType", JRUN);
			} else {
				p.put("webServerType", serverinfo.toLowerCase());
			}

			p.put("iclientloggedin", "true");

			String passwordexpired_page;
			String passwordwarning_page;

			if (auth.runningInPortal(request)) {
				//We don't support this when using the portal
			} else {
				passwordexpired_page = p.getProperty("passwordexpired_page");
				passwordwarning_page = p.getProperty("passwordwarning_page");

				//Check if the password is actually expired, if so then force the
				//user to go to the change password page or log out
				if (p.getProperty("pwdExpired").equalsIgnoreCase("true")) {
					//Send the user to the change password page
					p.put("userprofilelink", p.getProperty("servletLoc")+"?cmd="
						+USERPROFILE);
					//send the user to the password expired page
					psHttpUtil.readFile(p, request, response, passwordexpired_page);
					return false;
				}

				int pwdDaysLeft = Integer.valueOf(p.getProperty("pwdDaysLeft")).intValue();

				//Check if the password is about to expire. If so then force the
				//user to go to the change password page or log out through the
				//password warning page. We caught the last warning with our check
				//pwdExpired so make sure days left is > 0.

				if (pwdDaysLeft > 0) {
					//Send the user to the change password page
					p.put("userprofilelink", p.getProperty("servletLoc")+"?cmd="
						+USERPROFILE);
					//send the user to the password warning page
					p.put("homelink",  p.getProperty("servletLoc")+"?cmd="
						+START);
					psHttpUtil.readFile(p, request, response, passwordwarning_page);
					return false;
				}
			}

			String urlString = new StringBuffer().append(p.getProperty("servletLoc")).append("?").toString();
			String qs_new = qs;

			if (qs_new != null) {
				if ((qs_new.length() > 0) && (qs_new.indexOf("cmd=" + LOGIN) == -1)) {
					// use qs_new as it is
				} else {
					qs_new = "cmd=" + START;
				}
			} else {
				qs_new = "cmd=" + START;
			}

			urlString = p.getProperty("servletFullLoc") + "?" + qs_new;
			String ICType = request.getParameter("ICType");

			String contentType = p.getProperty("defaultContentType");
			boolean bIsToRedirect = true;

			if ((qs != null && qs.indexOf("userid=") != -1 && qs.indexOf("pwd=") != -1) ||
				p.getProperty("byPassSignOn").equalsIgnoreCase("true")) {
				bIsToRedirect = false;
			} else if ((ICType != null && ICType.length() > 0) && (qs == null || qs.length() == 0)) {
				// user requested a non-html page: direct to login screen;
				bIsToRedirect = false;
			}

			//send "REDIRECT" for loading start page
			//otherwise, return response for loading non-html content
			if (bIsToRedirect && (contentType == null || contentType.equalsIgnoreCase("text/html"))) {
				response.sendRedirect(urlString + "&");
				return false; //need to return false
			} else {
				//default to start page on login, without direct linking,
				//or when nothing was requested
				if ("login".equalsIgnoreCase(request.getParameter("cmd")) || !enableDirectLink
					|| ((qs == null || qs.length() == 0) && (ICType == null || ICType.length() == 0))) {
					psHttpUtil.readFile(p, request, response, p.getProperty("startPage"));
				}
			}
		}

		return true;
	}

	@SuppressWarnings("deprecation")
	private void setConfiguration(PSHttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException  {
		//Get Session Variable
		HttpSession session = request.getSession(false);
		String value;
		iclientservlet psc = this;

		//Get Session Properties
		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		Properties config = (Properties)p.get("config");

		if(config == null)  {
			return;
		} else {

			headerPage = config.getProperty("header_page");
			if (headerPage == null) headerPage = "header.html";
			p.put("headerPage", headerPage.trim());

			startPage = config.getProperty("start_page");
			if (startPage == null) startPage = "start.html";
			p.put("startPage", startPage.trim());

			restartPage = config.getProperty("restart_page");
			if (restartPage == null) restartPage = "restart.html";
			p.put("restartPage", restartPage.trim());

			// set default values
			imagefilesys = config.getProperty("imagedirphys");
			if (imagefilesys == null) imagefilesys = "../cache/images";
			imagefilesys = imagefilesys.replace('/', File.separatorChar); // appropriate to the Platform
			p.put("imagefilesys", imagefilesys.trim());

			imageURL = config.getProperty("imagedirweb");
			if (imageURL == null) imageURL = "../cache/images";
			p.put("imageURL", imageURL.trim());

			cssfilesys = config.getProperty("cssdirphys");
			if (cssfilesys == null) cssfilesys = "../cache/CSS";
			cssfilesys = cssfilesys.replace('/', File.separatorChar); // appropriate to the Platform
			p.put("cssfilesys", cssfilesys.trim());

			cssURL = config.getProperty("cssdirweb");
			if (cssURL == null) cssURL = "../cache/css";
			p.put("cssURL", cssURL.trim());

			jsfilesys = config.getProperty("jsdirphys");
			if (jsfilesys == null) jsfilesys = "../cache/js";
			jsfilesys = jsfilesys.replace('/', File.separatorChar); // appropriate to the Platform
			p.put("jsfilesys", jsfilesys.trim());

			jsURL = config.getProperty("jsdirweb");
			if (jsURL == null) jsURL = "../cache/js";
			p.put("jsURL", jsURL.trim());

			p.put("relativeURL", config.getProperty("relativeURL", "false"));

			options = 0; // default; show nothing

			value = config.getProperty("debug_flags");
			if (value != null) {
				try {
					options = Integer.parseInt(value);
				} catch(NumberFormatException e) {
					options = 0;
				}
			}

			// HTMLOPT_SHOWLAYOUT
			value = config.getProperty("debug_showlayout");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_SHOWLAYOUT;

			// HTMLOPT_INLINESTYLESHEET; use inline style sheet;
			value = config.getProperty("debug_inlinestylesheet");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_INLINESTYLESHEET;

			// HTMLOPT_INLINEJAVASCRIPT; use inline java script for validation;
			value = config.getProperty("debug_inlinejavascript");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_INLINEJAVASCRIPT;

			//HTMLOPT_TESTING;
			value = config.getProperty("testing");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_TESTING;

			// HTMLOPT_DEBUGOVERLAP
			value = config.getProperty("debug_overlap");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_DEBUGOVERLAP;

			// HTMLOPT_SHOWCONNECTINFO; show connectionInformation
			value = config.getProperty("connectionInformation");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_SHOWCONNECTINFO;

			// HTMLOPT_SAVEFILE; save work page into file
			value = config.getProperty("debug_savefile");
			if (value != null && value.equalsIgnoreCase("true")) options = options | HTMLOPT_SAVEFILE;

			p.put("options", String.valueOf(options).trim());

			if (config.getProperty("maxSavedState") != null)
				p.put("maxSavedState", config.getProperty("maxSavedState").trim());
			else
				p.put("maxSavedState", "5");

			if (config.getProperty("noProcessingWait") != null)
				p.put("noExitHelp", config.getProperty("noProcessingWait").trim());
			else
				p.put("noExitHelp", "false");

			if (config.getProperty("compressResponse") != null)
				p.put("compressResponse", config.getProperty("compressResponse").trim());
			else
				p.put("compressResponse", "false");

			if(config.getProperty("exitHelp_page") != null)
				p.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
			else
				p.put("exitHelp_page", "exithelp.html");

			if (config.getProperty("main_page") != null)
				p.put("main_page", config.getProperty("main_page").trim());
			else
				p.put("main_page", "main.html");

			if (config.getProperty("menu_page") != null)
				p.put("menu_page", config.getProperty("menu_page").trim());
			else
				p.put("menu_page", "menu.html");

			if (config.getProperty("expirePage_ContentName") != null) {
				p.put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
			} else {
				p.put("expirePage_ContentName", "");
			}

			if (config.getProperty("startPageScript") != null) {
				p.put("startPageScript", config.getProperty("startPageScript").trim());
			} else {
				p.put("startPageScript", "");
			}

			if (config.getProperty("enableDirectLink") == null) {
				p.put("enableDirectLink", "false");
			} else {
				p.put("enableDirectLink", config.getProperty("enableDirectLink").trim());
			}

			if (config.getProperty("customHeaders") != null && m_bJRUN) {
				String str = config.getProperty("customHeaders"); // http header name(name list, separated by ';')
				StringTokenizer st = new StringTokenizer(str, ";");
				customHeaders = new String[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					customHeaders[i++] = st.nextToken();
				};	
			}
		}
	}

	private void clearSession(PSHttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException  {
		//Get Session Variable
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		//Get Session Properties
		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		if (session == null || session.isNew()) {
			//Already logged out just go to log in page
			response.sendRedirect(psHome + "/" + this.logoutPage);
			return;
		} else {
			//Otherwise, remove JBridge, delete session
			//Check if Jbridge is null
			JBEntry jbs = ((JBEntry) p.get("JBridge"));
			if (jbs != null) {
				//JBridge is not null, disconnect and clear session
				jbs.disconnect();
				p.remove("JBridge");
			}
			session.removeValue(varname);
		}
	}

	private void onStart(PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response, String qs, String icElement)
	throws IOException, ServletException {
		// if not logged in then authenticate and sign into application
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null  && !p.getProperty("byPassSignOn").equalsIgnoreCase("true")) { // If not logged in then go to expire page
			psHttpUtil.readFile(p, request, response, p.getProperty("expirePage"));
			return;
		}

		if (auth.isSessionExpired(p, session)) {
			//Page has expired, alert user
			auth.onExpire(request, response);
			return;

		}

		boolean enableDirectLink = false;

		if (p.getProperty("enableDirectLink") != null &&
			p.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
			enableDirectLink = true;
		}

		synchronized (session.getId().intern()) {
			if (session.isNew() || !(loggedIn(request))) {
				// if not logged in then login
				((Properties)session.getValue(varname)).put("lan", "");
				((Properties)session.getValue(varname)).put("lanDir", "");
				if (!onLogin(auth, request, response, qs, icElement, enableDirectLink, false)) {
					return; // unable to login
				}
			}
		}

		psHttpUtil.readFile(p, request, response, p.getProperty("startPage"));
	}

	private void onUserProfile(PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response, String qs, String icElement)
	throws IOException, ServletException  {
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		String expire_page = p.getProperty("expire_page");
		String userprofile_page = p.getProperty("userprofile_page");

		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null) { // If not logged in then go to expire page
			psHttpUtil.readFile(p, request, response, expire_page);
			return;
		}

		boolean enableDirectLink = false;

		if (p.getProperty("enableDirectLink") != null &&
			p.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
			enableDirectLink = true;
		} 

		synchronized (session.getId().intern()) {
			if (session.isNew() || !(loggedIn(request))) {
				// if not logged in then login
				p.put("lan", "");
				p.put("lanDir", "");
				if (!onLogin(auth, request, response, qs, icElement, enableDirectLink, false)) {
					return; // unable to login
				}
			}
		}

		auth.SetAuthExpireCookie(request, response, false);

		psHttpUtil.readFile(p, request, response, userprofile_page);

	}

	@SuppressWarnings({ "deprecation", "unused" })
	private PIAResult onAction(PSAuthenticator auth, PSHttpServletRequest req, 
		HttpServletResponse resp, String qs, String icElement, boolean isAttach, 
		String retCode, String attachDir, FileAttach fileattach)
	throws IOException, ServletException, Exception {

		PIAResult result = new PIAResult();
		String qs_resp = "";

		String reqURI = req.getRequestURI();

		CPSHttpRequestFilter request = null;
		CPSHttpRequest orgRequest = null;
		CPSHttpResponse response;
		HttpSession session = req.getSession(false);
		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		JBEntry jbs = null;

		synchronized (session.getId().intern()) {
			if (session.isNew() || !(loggedIn(req))) { // if not logged in then login

				p.put("lan", "");
				p.put("lanDir", "");
				if (!onLogin(auth, req, resp, qs, icElement, true, false)) {
					return null; // unable to login or return to start screen
				}
			}
			jbs = ((JBEntry) p.get("JBridge"));
			if (jbs == null) { // If not logged in then go to expire page
				if (!onLogin(auth, req, resp, qs, icElement, true, false)){
					return null; // unable to login or return to start screen
				}
				jbs = ((JBEntry) p.get("JBridge"));
				if (jbs == null) {
					return null;
				}
			}
		}

		if (auth.isSessionExpired(p, session) && !session.isNew()) { //Session has expired go to warning page
			auth.onExpire(req,resp);
			return null;
		}

		if (!auth.verifySession(req, resp, jbs.getSession())) {
			// JBridge is different than the session, redirect to start page and login
			return null;
		}

		auth.SetAuthExpireCookie(req, resp, false);

		String passwordexpired_page = p.getProperty("passwordexpired_page");
		String panelgroup = req.getParameter("PanelGroupName");

		if (panelgroup == null) {
			panelgroup = "";
		}

		String program = req.getParameter("ICScriptProgramName");

		if (program == null) {
			program = "";
		}

		if (p.getProperty("pwdExpired") != null && p.getProperty("pwdExpired").equalsIgnoreCase("true") &&
			!auth.runningInPortal(req) && (!panelgroup.equalsIgnoreCase("USERMAINT_SELF") &&
				!program.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))) {

			auth.setExpiration(p, resp);
			auth.setExpirationNoCache(p, resp);
			psHttpUtil.readFile(p, req, resp, passwordexpired_page);
			return null;
		}

		if (icElement == null) {
			icElement = "0";
		}

		String currpsHome = null, psHome = null;
		if ((isAttach)? fileattach.getParameter("psHome") != null : req.getParameter("psHome") != null) {
			psHome = p.getProperty("psHome");
			currpsHome = (isAttach)? fileattach.getParameter("psHome") : req.getParameter("psHome");
		}

		if (((psHome == null) || (currpsHome == null)) && req.getPathInfo() != null) {
			psHome = p.getProperty("psHome");
			currpsHome = PSHttpUtil.getCurrpsHome(req);
		}

		if (psHome != null && currpsHome != null && !currpsHome.equalsIgnoreCase(psHome)) {
			this.clearSession(req,resp);
			if (!onLogin(auth, req, resp, qs, icElement, true, false)) {
				return null; // unable to login or return to start screen
			}
			p = ((Properties)session.getValue(varname));
			jbs = ((JBEntry) p.get("JBridge"));
		}

		//replace PSCRequest with
		if (isAttach) {
			request = new CPSHttpRequestFilter(req, fileattach, m_bJRUN, customHeaders);
			request.setReturnCode(retCode);
			request.setAttachDir(attachDir);
			request.setWebServerName(p.getProperty("psWebServerName"));
			request.setServerPort(p.getProperty("defaultPort"));
		} else {
			orgRequest = new CPSHttpRequest(req, m_bJRUN, customHeaders);
			orgRequest.setWebServerName(p.getProperty("psWebServerName"));
			orgRequest.setServerPort(p.getProperty("defaultPort"));
		}

		response = new CPSHttpResponse(resp);

		String strHelpUrl = "";

		jbs.setHelpUrl(p.getProperty("helpURL"));

		String noExitHelp = p.getProperty("noExitHelp");
		jbs.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));

		String enableNewWindow = p.getProperty("enableNewWindow");
		jbs.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));

		String sslrequired = p.getProperty("sslrequiredPage");
		jbs.setSSLRequired(sslrequired.equalsIgnoreCase("true"));

		String urlrelative = (String)p.getProperty("relativeURL");
		String phydir = p.getProperty("basePhysicalPath");
		String url = p.getProperty("baseFullPath");
		String imagefilesys = p.getProperty("imagefilesys"); //physical file system location
		String imageURL = p.getProperty("imageURL"); //image location for browser use

		String cssfilesys = p.getProperty("cssfilesys"); //physical file system location
		String cssURL = p.getProperty("cssURL"); //style sheet location for browser use

		String jsfilesys = p.getProperty("jsfilesys"); //physical file system location
		String jsURL = p.getProperty("jsURL"); //script location for browser use

		String contentUrlDir = "";
		String imgUrlDir = "";

		if (urlrelative.equalsIgnoreCase("true")) {
			// for relative url
			contentUrlDir = "/servlets/cs";
			contentUrlDir += currpsHome;
			imgUrlDir = contentUrlDir;
		} else {
			contentUrlDir = url;
			contentUrlDir += "/servlets/cs" + currpsHome;
			contentUrlDir += currpsHome;
			imgUrlDir = contentUrlDir;
		}

		if (urlrelative.equalsIgnoreCase("true")) {
			jbs.setContentDir(phydir + imagefilesys, imgUrlDir + imageURL,
				phydir + cssfilesys, contentUrlDir + cssURL,
				phydir + jsfilesys, contentUrlDir + jsURL,
				urlrelative.equalsIgnoreCase("true") ? true : false);
		} else {
			jbs.setContentDir(phydir + imagefilesys, url + imageURL,
				phydir + cssfilesys, url + cssURL,
				phydir + jsfilesys, url + jsURL,
				urlrelative.equalsIgnoreCase("true") ? true : false);
		}

		jbs.setMaxStateSaved(p.getProperty("maxSavedState"));

		String sessionTimeout = p.getProperty("sessionTimeout");
		String warningTimeout = p.getProperty("warningTimeout");
		String saveConfirmDisplayTime = p.getProperty("saveConfirmDisplayTime");

		jbs.setSessionTimeout(Integer.valueOf(sessionTimeout), Integer.valueOf(warningTimeout),
			Integer.valueOf(saveConfirmDisplayTime));

		jbs.setContentNames(p.getProperty("expirePage_ContentName"),p.getProperty("startPageScript"),
			p.getProperty("breadCrumbScript"), p.getProperty("timeoutWarningScript")
		);

		String strHostInPSPortal = p.getProperty("hostInPSPortal");
		boolean isHostInPSPortal = strHostInPSPortal.equalsIgnoreCase("true");
		jbs.setHostInPSPortal(isHostInPSPortal);

		ICRequestInfo pRequestInfo = jbs.SetRequestInfo(((isAttach)? (CPSHttpRequest)request : orgRequest),
			response, reqURI, p.getProperty("browserType"), p.getProperty("browserVersion"),
			p.getProperty("browserPlatform"), Integer.valueOf(p.getProperty("options")),
			PSAuthenticator.getAuthTokenDomain(p), auth.runningInPortal(req));

		// Checks if a saved page state is resubmitted. If so the current
		// page is returned again instead of processing the request.

		byte[] HTMLResponseBin = CheckResubmit(req, p, pRequestInfo, jbs);
		if (HTMLResponseBin != null) {
			if (m_script.isReady()) {
				String L1 = m_script.getScriptStr(ScriptGenerator.SS_1);
				String L2 = m_script.getScriptStr(ScriptGenerator.SS_2);
				String strTmpPage = new String(HTMLResponseBin, "UTF-8");
				strTmpPage = m_script.insertScriptIntoPage(strTmpPage, L1, L2);
				HTMLResponseBin = strTmpPage.getBytes("UTF-8");
			} // JavaScript is ready
			String charset = req.getCharset();
			if(!PSConverter.IsValidUTF8(charset)) {
			// convert to default charset;
				try {
					HTMLResponseBin = req.getConverter().fromUTF8Bytes(HTMLResponseBin);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// use the configured default content type with the request charset
			String contentType = p.getProperty("defaultContentType");
			if (contentType == null) contentType = "text/html";
			contentType += "; charset=" + req.getCharset();
			resp.setContentType(contentType);

			String compressResponse;
			if ((compressResponse = (String)p.get("compressResponse")) != null &&
				compressResponse.equals("true")) {

				byte[] bRespZip = psHttpUtil.GetHtmlRespBinZip(HTMLResponseBin, req, resp); 
				resp.setContentLength(bRespZip.length);
				result.setHTMLResponseBin(bRespZip);
			} else {
				resp.setContentLength(HTMLResponseBin.length);
				result.setHTMLResponseBin(HTMLResponseBin);
			}
		}
		else	{

			ICService webLib;
			JBResult r = new JBResult();
			webLib = jbs.processRequest(pRequestInfo, r);

			String noCache = p.getProperty("noCache");

			p.setProperty("savedPageStateNum",
				String.valueOf(webLib.getSavedPageStateNum()));

			//Check if the 2.x style caching needs to be turned on
			if (!webLib.isCachingHeaderSet() || (noCache != null &&
				noCache.equalsIgnoreCase("true"))) {
				auth.setExpiration(p, resp);
			}

			if (webLib.getRedirectURL().length() > 0) {
				result.setRedirectURL(webLib.getRedirectURL());
			} else {
				String contentType = webLib.getContentType();
				String defaultContentType = p.getProperty("defaultContentType");
				if(contentType == null) {
					contentType = defaultContentType;
				}
				if(contentType == null) {
					contentType = "text/html";
				}

				if (PSConverter.IsValidUTF8(webLib.getCharSet())) {

					HTMLResponseBin = webLib.getHTMLResponseBin();
					if (HTMLResponseBin != null && m_script.isReady()) {
						String L1 = m_script.getScriptStr(ScriptGenerator.SS_1);
						String L2 = m_script.getScriptStr(ScriptGenerator.SS_2);
						String strTmpPage = new String(HTMLResponseBin, "UTF-8");
						strTmpPage = m_script.insertScriptIntoPage(strTmpPage, L1, L2);
						HTMLResponseBin = strTmpPage.getBytes("UTF-8");
					}
					String charset = req.getCharset();
					if(!PSConverter.IsValidUTF8(charset)) {
					// convert to default charset;
						if(contentType.toLowerCase().startsWith(defaultContentType)) {
						// TEXT file & convert to default charset;
							try {
								HTMLResponseBin = req.getConverter().fromUTF8Bytes(HTMLResponseBin);
								contentType += "; charset=" + req.getCharset();
							} catch(Exception e) {
								e.printStackTrace();
								contentType += "; charset=" + webLib.getCharSet(); // UTF8
							}
						} else { // Non-text file;
							contentType += "; charset=" + webLib.getCharSet(); // UTF8
						}
					} else {
						contentType += "; charset=" + webLib.getCharSet(); // UTF8
					}
					resp.setContentType(contentType);
					String compressResponse;
					if ((compressResponse = (String)p.get("compressResponse")) != null &&
						compressResponse.equals("true")) {

						byte[] bRespZip = psHttpUtil.GetHtmlRespBinZip(HTMLResponseBin, req, resp); 
						resp.setContentLength(bRespZip.length);
						result.setHTMLResponseBin(bRespZip);
					} else {
						resp.getOutputStream();
						resp.setContentLength(HTMLResponseBin.length);
						result.setHTMLResponseBin(HTMLResponseBin);
					}
				} else {
					String HTMLResponseStr = new String(webLib.getHTMLResponse());
					if (HTMLResponseStr != null && m_script.isReady()) {
						String L1 = m_script.getScriptStr(ScriptGenerator.SS_1);
						String L2 = m_script.getScriptStr(ScriptGenerator.SS_2);
						HTMLResponseStr = m_script.insertScriptIntoPage(HTMLResponseStr, L1, L2);
					}
					resp.setContentType(contentType + "; charset=" + webLib.getCharSet());
					result.setHTMLResponse(HTMLResponseStr);
				}
			}
		}

		if (req.getParameter("ICElementNum") != null) {
			icElement = req.getParameter("ICElementNum");
		}

		p.put("ICElementNum", icElement);

		qs = req.getQueryString();
		if (qs != null && qs.indexOf("cmd=login") == -1) {
			p.put("QueryString", qs);
		}

		if (req.getParameter("PanelGroupName") != null &&
			(req.getParameter("PanelGroupName")).equalsIgnoreCase("USERMAINT_SELF")) {
			//You have actually been at the user profile page
			if (jbs.isPwdExpired()) {
				//The user's password is expired, so reset login flag
				p.put("pwdExpired", "true");
			} else {
				p.put("pwdExpired", "false");
			}
		}

		//If the user of the JBridge session has changed since the last run,
		//update the user id and password in the session properties

		String puserid = p.getProperty("USERID");
		String dsignon = p.getProperty("disableSingleSignon");

		try {
			if (!puserid.equals(jbs.getSession().getOprId()))
			{
				p.put("USERID", jbs.getSession().getOprId());
				p.put("PWD", jbs.getSession().getOprPswd());
				//set the authentication cookie unless single signon is disabled
				if (!dsignon.equalsIgnoreCase("true")) {
					auth.SetCookie(resp, jbs.getAuthToken());
				}
			}
		}
		catch(NullPointerException e) {
		}

		return result;
	}
	@SuppressWarnings({ "deprecation" })

	private void onAttach(PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response, String qs, String icElement)
	throws IOException, ServletException, Exception {
		// get current session;
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		// See if session is expired;
		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null) { // If not logged in then go to expire page
			psHttpUtil.readFile(p, request, response, p.getProperty("expirePage"));
			return;
		}

		boolean enableDirectLink = false;

		if (p.getProperty("enableDirectLink") != null &&
			p.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
			enableDirectLink = true;
		}

		synchronized (session.getId().intern()) {
			if (session.isNew() || !(loggedIn(request))) {
				// if not logged in then login
				p.put("lan", "");
				p.put("lanDir", "");
				if (!onLogin(auth, request, response, qs, icElement, enableDirectLink, false)) {
					return; // unable to login
				}
			}
		}

		auth.SetAuthExpireCookie(request, response, false);

		FileAttach fAttach = new FileAttach(request, session, p);

		File attachment = fAttach.getFileAttachment();

		// Continue processing cancel, normal or error
		if (attachment == null) {
			return;
		}

		// What action did the user choose on the file upload page?
		String ICAction = fAttach.getParameter("ICAction");
		String cmd = fAttach.getParameter("cmd");

		String fsName; // the filesystem name of the file
		String fsNameOrig; // the filesystem name of the original file

		// Grab file names of the files uploaded
		Enumeration files = fAttach.getFileNames();
		String dirname = fAttach.getSaveDirectory();

		// Check if there is a missing attachment parts. If so delete attachment
		// and return page is returned. Form fields should be correct.
		boolean missingpart = false;
		while (files.hasMoreElements()) {
			fsName = fAttach.getFilesystemName((String)files.nextElement());
			if (fsName == null) {
				missingpart = true;
			}
		}

		String userfile;
		userfile = fAttach.getFileorigName("#ICOrigFileName");
		fsNameOrig = fAttach.getFilesystemName("#ICOrigFileName");

		// Check if this action is not cancel. Check also if ATTACH
		// functions are required or not. Check not incomplete transfer.
		if (ICAction.compareTo("#ICCancel") != 0 && cmd.compareTo("attach") == 0 && !missingpart) {
			//First check if ther is a limit on the file size.  If so
			//then ensure the file will not exceed the maximum allowed
			String filelimit = fAttach.getParameter("maxfilesize");

			if (filelimit != null) {
				//Filesize is limited, get size from request
				Integer maxsize = new Integer(filelimit);
				//Convert kilobytes to bytes
				if (maxsize.intValue() > 0) {

					maxsize = new Integer(maxsize.intValue() * 1024);
					Integer filesize = new Integer(fAttach.getFilesize());

					if (filesize.intValue() > maxsize.intValue()) {
						//Delete the file
						if (userfile!=null) {
							File dfile = new File(dirname, userfile);
							if (dfile.exists() && isInsideDir(new File(dirname), dfile)) dfile.delete();
						}

						//Remove the attachment directory
						File f = new File(dirname);
						f.delete();

						//Report the error back to the App Server
						PIAResult p_p_PIAResult = onAction (auth, request, response, qs,icElement,true,"6","",fAttach);

						doOutput(p_p_PIAResult, auth, request, response);
						return;
					}
				}
			}

			userfile = fAttach.getFileorigName("#ICOrigFileName");

			int filesize = fAttach.getFilesize();

			CPSHttpRequestFilter filterRequest = new CPSHttpRequestFilter(request, fAttach, m_bJRUN, customHeaders);

			if (p != null) {
				filterRequest.setWebServerName(p.getProperty("psWebServerName"));
				filterRequest.setServerPort(p.getProperty("defaultPort"));
			}

			CPSHttpResponse pResponse = new CPSHttpResponse(response);

			String strReqUrl = request.getRequestURI();

			jbs.SetRequestInfo (filterRequest,
				pResponse, strReqUrl, p.getProperty("browserType"),
				p.getProperty("browserVersion"), p.getProperty("browserPlatform"),
				Integer.valueOf(p.getProperty("options")),
				PSAuthenticator.getAuthTokenDomain(p),
				auth.runningInPortal(request));

			//Grab the checknum
			String checknum = fAttach.getCheckNum();

			//Upload the file
			JBResult jbResult = jbs.fileUpload(attachment, filesize, userfile, fsNameOrig, dirname, checknum);

			//Report the upload result
			if (jbResult.getSucceeded() == true) {
				String attachDir = new String(jbs.getAttachDir());
				PIAResult p_PIAResult = onAction (auth, request, response, qs,icElement,true,"0",attachDir,fAttach);
				doOutput(p_PIAResult, auth, request, response);
			} else {
				ErrorItem[] jic = jbResult.getErrorItems();
				PIAResult p_p_PIAResult;
				p_p_PIAResult = onAction (auth, request, response, qs,icElement, true,jic[0].getText(),"",fAttach );
				doOutput(p_p_PIAResult, auth, request, response);
			}
		}
		else // delete file from web server since the upload was cancelled or incomplete
		{
			//Delete the file
			if (userfile != null) {
				File dfile = new File(dirname, userfile);
				if (dfile.exists() && isInsideDir(new File(dirname), dfile)) dfile.delete();
			}

			//Remove the attachment directory
			File f = new File(dirname);
			f.delete();
			PIAResult p_PIAResult = onAction (auth, request, response, qs,icElement,true,"2", "",fAttach );
			doOutput(p_PIAResult, auth, request, response);
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	// escapes the characters that have a meaning in HTML markup
	private static String escapeHtml(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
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

	@SuppressWarnings({ "deprecation" })
	private void onViewAttach(PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response, String qs, String icElement)
	throws IOException, ServletException, Exception {
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		//Make sure the session is not expired
		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null) { // If not logged in then go to expire page
			psHttpUtil.readFile(p, request, response, p.getProperty("expirePage"));
			return;
		}

		boolean enableDirectLink = false;

		if (p.getProperty("enableDirectLink") != null &&
			p.getProperty("enableDirectLink").equalsIgnoreCase("true")) {
			enableDirectLink = true;
		}

		synchronized (session.getId().intern()) {
			if (session.isNew() || !(loggedIn(request))) {
				// if not logged in then login
				p.put("lan", "");
				p.put("lanDir", "");
				if (!onLogin(auth, request, response, qs, icElement, enableDirectLink, false)) {
					return; // unable to login
				}
			}
		}

		auth.SetAuthExpireCookie(request, response, false);

		String url; // URL for file

		String sdirname = request.getParameter("sdirname");

		if (sdirname == null) {
			String sErrMsg = new String(PSHttpUtil.getError(p, session, "117"));

			response.setContentType("text/html");

			// Send page
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println("<H1>");
			out.println(sErrMsg);
			out.println("</H1><BR>");
			out.println("</BODY>" + "</HTML>");

			return;
		}

		String userfile = request.getParameter("userfile");

		//Need to get jbridge
		CPSHttpRequest orgRequest = new CPSHttpRequest(request, m_bJRUN, customHeaders);
		if (p != null) {
			orgRequest.setWebServerName(p.getProperty("psWebServerName"));
			orgRequest.setServerPort(p.getProperty("defaultPort"));
		}
		CPSHttpResponse pResponse = new CPSHttpResponse(response);
		this.urlLoc = request.getRequestURI();

		ICRequestInfo pRequestInfo = jbs.SetRequestInfo(orgRequest, pResponse,
			urlLoc, p.getProperty("browserType"), p.getProperty("browserVersion"),
			p.getProperty("browserPlatform"), Integer.valueOf(p.getProperty("options")),
			PSAuthenticator.getAuthTokenDomain(p),auth.runningInPortal(request));

		// we need to get the PsHome
		if (psHome == null && request.getPathInfo() != null) {
			psHome = PSHttpUtil.getCurrpsHome(request);
		}

		String targetdir = request.getPathTranslated();

		// fetch the attachment to the web server
		JBResult JInfoErr = jbs.fileView(pRequestInfo, sdirname, userfile, targetdir);
		if ((JInfoErr != null) && !(JInfoErr.getSucceeded())) {
			ErrorItem[] errItems = JInfoErr.getErrorItems();
			int errItemCnt = errItems.length;

			response.setContentType("text/html");

			for (int i =0; i < errItemCnt; i++) {
				response.getOutputStream().println(errItems[i].getText());
			}
			return;
		}

		targetdir += jbs.getAttachDir();
		userfile = jbs.getAttachFile();

		File whatnow = new File(targetdir, userfile);

		if (!whatnow.exists()) {
			String sErrMsg = new String(PSHttpUtil.getError(p, session, "116"));

			throw new IOException(sErrMsg);
		}

		url = p.getProperty("baseFullPath");
		url += jbs.getAttachDir() + "/" + userfile;

		url.trim();
		url = url.replace('\\', '/'); // Java file name always uses '/';

		//Encode any spaces in the file name as %20
		int result = -1;
		if ((result = url.indexOf(' ')) != -1) {
			String newurl = new String();
			int pos = 0;
			do {
				newurl += url.substring(pos, result);
				newurl += "%20";
				pos = result + 1;
				if(pos < url.length()) result = url.indexOf(' ', pos);
				else result = -1;
			} while (result != -1);
			newurl += url.substring(pos, url.length());
			url = newurl;
		}

		textProp = psHttpUtil.loadTextProp(p, session);

		String text = new String("140");
		String sErrMsg;
		if(textProp != null) {
			if(textProp.getProperty(text) != null)
				sErrMsg = new String(textProp.getProperty(text));
			else
				sErrMsg = new String("");
		} else {
			sErrMsg = new String("");
		}

		//Send Header
		response.setContentType("text/html");

		// Send page that refreshes to the file

		PrintWriter out = response.getWriter();

		out.println("<HTML>");
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		out.println(escapeHtml(url));
		out.println("'");
		out.println(">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(sErrMsg);
		out.println("</H1>");
		out.println("<BR>" + "</BODY>" + "</HTML>");

		new FileRemover(targetdir, userfile);
	}

	private void onMain(PSHttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException  {
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		//Make sure the session is not expired
		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null) { // If not logged in then go to expire page
			psHttpUtil.readFile(p, request, response, p.getProperty("expirePage"));
			return;
		}

		//Send the header page
		psHttpUtil.readFile(p, request, response, p.getProperty("headerPage"));

		String noExitHelp = p.getProperty("noExitHelp");
		if (noExitHelp.equalsIgnoreCase("false")) {
			//Display the help link for the exit confirmation message
			p.put("curHelpURL", jbs.replaceNamedBindString((String)p.getProperty("helpURL"),"LANG_CD", "ENG"));
			p.put("curHelpURL", jbs.replaceNamedBindString((String)p.getProperty("curHelpURL"),"CONTEXT_ID", "MAIN"));
			psHttpUtil.readFile(p, request, response, p.getProperty("exitHelp_page"));
		}

		psHttpUtil.readFile(p, request, response, p.getProperty("main_page"));
	}

	@SuppressWarnings({ "deprecation", "unused" })
	private boolean IsResubmitErrorPage(PSHttpServletRequest request,
		HttpServletResponse response, ICRequestInfo pRequestInfo, JBEntry jbs)
	throws IOException, ServletException, Exception {

		String savedPageStateNum, elementNum;

		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		//Get Session Properties
		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		savedPageStateNum = p.getProperty("savedPageStateNum");
		elementNum = request.getParameter("ICElementNum");
		String queryString = request.getQueryString();

		String ProcessibleStateNum = request.getParameter("ICStateNum");

		if (ProcessibleStateNum == null) { // no state#, no resubmit
			p.setProperty("savedPageStateNum", "-1");
			return false;
		}

		JBStatusBlock statusBlock = jbs.getRequestedStatusBlock(pRequestInfo);

		if (statusBlock.getTarget().equalsIgnoreCase("empty")) {
			p.setProperty("savedPageStateNum", "-1");
			return false;
		}

		JBStateBlob stateBlob = statusBlock.getStateBlob(Integer.valueOf(ProcessibleStateNum));
		if (stateBlob != null) { // state found state is in order, no resubmit
			p.setProperty("savedPageStateNum", "-1");
			return false;
		}

		stateBlob = statusBlock.getCurrStateBlob();

		if (savedPageStateNum != null && savedPageStateNum.equalsIgnoreCase(ProcessibleStateNum)) {
			// displays the error + resume link page

			String resumeLink = new StringBuffer().append(queryString).append("&ICElementNum=")
				.append(elementNum).append("&ICStateNum=")
				.append(stateBlob.getstateNum()).toString();
			p.setProperty("resumeLink", resumeLink);

			psHttpUtil.readFile(p, request, response, p.getProperty("resubmiterror_page"));
			return true;
		}

		return false;
	}

	private byte[] CheckResubmit( PSHttpServletRequest request,  Properties p, ICRequestInfo pRequestInfo,JBEntry jbs ) {

		String ProcessibleStateNum = request.getParameter("ICStateNum");
		if (ProcessibleStateNum == null) { // no state#, no resubmit
			p.remove("savedPageStateNum");
			return null;
		}

		String savedPageStateNum = p.getProperty("savedPageStateNum");
		if (savedPageStateNum == null || !ProcessibleStateNum.equalsIgnoreCase(savedPageStateNum)) { // cached, no resubmit;
			return null;
		}

		// return the current page if its state differs from the resubmitted one
		JBStatusBlock statusBlock = jbs.getRequestedStatusBlock(pRequestInfo);
		JBStateBlob stateBlob = statusBlock.getCurrStateBlob();
		if (stateBlob != null && (stateBlob.getstateNum() != Integer.valueOf(ProcessibleStateNum).intValue())) {
			return stateBlob.getHTMLResponseBin();
		}

		return null;
	}

	private boolean loggedIn(PSHttpServletRequest request) {
		boolean loggedIn = false;
		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		if (session == null) {
			return loggedIn;
		}

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		if ((session != null)
			&& (p.getProperty("iclientloggedin") != null)) {
			loggedIn = true;
		}

		return loggedIn;
	}

	@SuppressWarnings("deprecation")
	private void doOutput(PIAResult result, PSAuthenticator auth, PSHttpServletRequest request, HttpServletResponse response) 
	throws IOException, ServletException, Exception { 

		if(result == null)
			return;

		if(result.getRedirectURL() != null) {
			response.sendRedirect(result.getRedirectURL());
			return;
		}

		HttpSession session = request.getSession(false);
		iclientservlet psc = this;

		String varname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		Properties p = ((Properties)session.getValue(varname));

		JBEntry jbs = ((JBEntry) p.get("JBridge"));
		if (jbs == null) { // not logged in, nothing to send
			return;
		}

		byte[] binResponse = result.getHTMLResponseBin();

		if (binResponse != null) {
			jbs.writeHtmlRespBin(response.getOutputStream(), binResponse);
		} else {
			response.getWriter().print(result.getHTMLResponse());
		}

		if (request.getParameter("disconnect") != null && (request.getParameter("disconnect")).equalsIgnoreCase("y")) {
			synchronized(session.getId().intern()) {
				p.put("disconnect", "true");
				auth.CleanUp(request, response, "");
			}
		} 
	}
}

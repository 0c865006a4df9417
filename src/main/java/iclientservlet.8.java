/*
 * Handles every HTTP request for a session-backed web front end. service() reads the cmd parameter
 * and sends the request to login, start, profile, upload, download, main-page or generic action
 * handlers, and most paths end in onAction. All per-user state lives in one Properties object
 * stored in the HttpSession under a name built from SESSIONPROPS. setConfiguration copies
 * configuration values into it, and the handlers later read them back as strings. Handlers that
 * use the JBEntry kept there under "JBridge" lock on the interned session id, so one session's
 * requests run one at a time. onLogin must set "iclientloggedin" before onAction forwards a
 * request through the bridge and writes the response bytes, which may be wrapped with generated
 * script and compressed.
 */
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

/**
 * The container shares one instance across all sessions. Instance fields such as port, options,
 * customHeaders and the page names therefore hold whatever the most recent request or
 * setConfiguration call wrote, for every user. Per-user values are read from the session
 * Properties instead.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants
{
    //  Servlet actions
    public static final String LOGIN = "login";
    /**
     * These are values of the cmd request parameter. service compares them case-insensitively, so
     * cmd=LOGIN and cmd=login select the same branch. EXPIRE is also compared case-sensitively
     * when deciding whether to update lastAccess.
     */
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
    //  Application servers
    public static final String APACHE = "apache";
    /**
     * These are compared against the lower-cased server info. init sets m_bJRUN when that info
     * starts with JRUN, and onLogin stores one of these two values as webServerType when the
     * server info starts with them.
     */
    public static final String JRUN = "jrun";

    //  Initialization
	private boolean init = false;

	//  Configuration properties
	private String appServer = null;
    /**
     * setConfiguration overwrites the header, start and restart page names and the image, CSS and
     * JS locations here with the values it also copies into the session. The handlers read the
     * per-session copies from sessionProp, not these fields.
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
	private String urlLoc;
    private String browserType = "Others";
	/**
	 * Filled from the semicolon-separated customHeaders configuration value, but only when m_bJRUN
	 * is set; otherwise it stays null. It is passed to every CPSHttpRequest and
	 * CPSHttpRequestFilter built in this class.
	 */
	private String[] customHeaders = null;

    /**
     * onViewAttach replaces this with psHttpUtil.loadTextProp on each download, then reads key
     * "140" from it for the heading of the redirect page.
     */
    Properties textProp = new Properties();
    /**
     * A single helper shared by all requests. It echoes and reads page templates against the
     * session properties, and it compresses response bodies.
     */
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

	// Debug options
	static final int HTMLOPT_SHOWLAYOUT = 2;
	/**
	 * Each flag is a distinct power of two that setConfiguration ORs into options. For example,
	 * debug_flags=6 already has SHOWLAYOUT (2) and INLINESTYLESHEET (4) set before the individual
	 * true/false switches add further bits.
	 */
	static final int HTMLOPT_INLINESTYLESHEET = 4;
	static final int HTMLOPT_INLINEJAVASCRIPT = 8;
	static final int HTMLOPT_TESTING = 16;
	static final int HTMLOPT_DEBUGOVERLAP = 32;
	static final int HTMLOPT_SHOWCONNECTINFO = 64;
	static final int HTMLOPT_SAVEFILE = 128;
    /**
     * Rebuilt from zero on every setConfiguration call and stored in the session as a decimal
     * string under "options". onAction and the attachment handlers parse it back with
     * Integer.valueOf before passing it to SetRequestInfo.
     */
    private int options;

    /**
     * service sets this to ":" plus the port whenever a request arrives on a port other than 80. A
     * request on port 80 leaves it unchanged, so it keeps any earlier non-80 value.
     */
    private String port = "";
	/**
	 * True when the container's server info starts with the JRUN constant. It decides whether
	 * customHeaders is parsed, and it is forwarded to every request wrapper.
	 */
	private boolean m_bJRUN = false;
    /**
     * The raw server info string from init, in its original case. onLogin passes it to
     * authenticate and maps its lower-cased form to webServerType.
     */
    private String serverinfo = "";

	/**
	 * Obtained in init. service calls log.isEnabled() without a null check, so init must run
	 * before the first request.
	 */
	Logger log = null;

	/**
	 * The base name passed to PSHttpUtil.getSessionPropName. Every handler uses the resulting name
	 * to find the session attribute that holds the per-user Properties.
	 */
	public static final String SESSIONPROPS = "icSessionProp";
    /**
     * When isReady() reports true, its SS_1 and SS_2 strings are placed before and after every
     * response body that onAction writes.
     */
    private ScriptGenerator m_script = new ScriptGenerator();
	/**
	 * Servlet initialization.
	 */
	public synchronized void init(ServletConfig config) throws ServletException
	{
		// The synchronized modifier plus this flag make the body run at most once per instance,
		// even if the container calls init again.
		if (init)
			return;

		// The flag is set before super.init, so if configuration throws, a later call still
		// returns here without retrying.
		init = true;

		// Configure
        super.init( config );
		ServletContext context = config.getServletContext();

		// get server type
		if (config != null)
		{
			// The prefix test is case-insensitive because the string is lower-cased first. This
			// local shadows the field, so the next lines store the original casing through
			// this.serverinfo.
			String serverinfo = context.getServerInfo().toLowerCase();
			m_bJRUN = serverinfo.startsWith(JRUN);
			this.serverinfo = context.getServerInfo();
		}

		log = Logger.getSingleton();
	}

	  /**
	   * Process an HTTP request.
	   */
	  public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
		  throws ServletException, IOException
	  {
		// requestStart stays 0 when logging is off. It is only read in the finally block, under
		// the same flag.
		long requestStart = 0;
		// The flag is read once so the entry and exit log lines come as a pair, even if logging
		// changes during the request.
		boolean isLoggingEnabled = log.isEnabled();
		String qs = "";

	  	// Create request and get session
		PSHttpServletRequest request = new PSHttpServletRequest(httpRequest);

		// PUT is not supported
		if (request.getMethod().equalsIgnoreCase("PUT"))
		{
			// PUT is rejected before any session is created. The response is a 405 with an Allow
			// header listing GET and POST.
			httpResponse.setStatus(httpResponse.SC_METHOD_NOT_ALLOWED);
			httpResponse.setHeader("Allow", "GET,POST");
			return;
		}
		// getSession(true) guarantees a session exists. The handlers below therefore call
		// getSession(false) and dereference the result directly.
		HttpSession session = request.getSession(true);

		Date now = null;

		// Begin logging...
		if (isLoggingEnabled)
		{
			requestStart = System.currentTimeMillis();
				log.log(">>>> psc.service, remote=" + httpRequest.getRemoteAddr() + ", qs=" + httpRequest.getQueryString());
		}

		// Pull some session properties out of the session
		Properties sessionProp = null;
		// The try/finally ensures the exit log line and its duration are written even when a
		// handler throws something the inner catches do not handle.
		try
		{
			// Get session properties
			sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
				// The first request of a session creates an empty Properties and stores it, so
				// code after this point never sees a null sessionProp.
				if (sessionProp == null)
				{
					sessionProp = new Properties();
					session.putValue( PSHttpUtil.getSessionPropName(request, SESSIONPROPS), sessionProp );
				}

			// The session id is recorded only on the request that created the session.
			if ( session.isNew() )
			{
				sessionProp.put( "sessionId", session.getId() );
			}

			// A new authenticator is built for each request. It is given the same session
			// attribute name that the handlers use, so both see the same Properties.
			PSAuthenticator authenticator = new PSAuthenticator(true, PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
			authenticator.setClientDN(request, sessionProp);

			try
			{
				// Get parameters
				String action = request.getParameter("cmd");
				// elementNum is passed down unchanged. onAction replaces a null value with "0".
				String elementNum = request.getParameter("ICElementNum");

				qs = request.getQueryString();

				//  Set the port
				if (request.getServerPort() != 80)
					port = ":" + Integer.toString(request.getServerPort());

				// Handle form response
				String contentType = request.getContentType();

				// Multipart bodies go straight to onAttach, skipping configuration, the cmd
				// dispatch and the lastAccess update below. onAttach reads the cmd of such a
				// request from the parsed form through FileAttach.
				if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data"))
				{
					onAttach(authenticator, request, httpResponse, qs, elementNum);
				}
				else
				{
					// authenticate before we process commands
					// Configure session
					if (!authenticator.isConfigured(sessionProp, request))
					{
						// When the authenticator cannot configure the session, service returns
						// without writing anything itself. Otherwise setConfiguration copies the
						// "config" entry into the session before any command runs.
						if (! authenticator.setConfiguration(request, httpResponse))
							return;
					 	setConfiguration( request, httpResponse );
					}

					// get singleThreadNS
					boolean singleThreadNS = false;

					// The post-action delay below is enabled only when both the browserType and
					// singleThreadNS session values match.
					if ( sessionProp.getProperty("browserType") != null &&
						sessionProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE") &&
						sessionProp.getProperty("singleThreadNS").equalsIgnoreCase("true") )
					{
						singleThreadNS = true;
					}

					// Set content type if not set already
					if ( sessionProp.getProperty("defaultContentType") != null ) {
						// The charset always comes from the request, whatever the configured
						// default content type is.
						httpResponse.setContentType(sessionProp.getProperty("defaultContentType") + "; charset=" + request.getCharset());
					}

					// handle authentication control code here

					if ( LOGIN.equalsIgnoreCase(action) || ERROR.equalsIgnoreCase(action) ||
						  START.equalsIgnoreCase(action) || EXPIRE.equalsIgnoreCase(action) ||
						  LOGOUT.equalsIgnoreCase(action) )
					{
						// if we get any of the above action ...
						// set the authentication token with the expiration

						authenticator.setExpiration(sessionProp, httpResponse);
					}

					// Exactly one branch runs. A missing or unknown cmd falls to the final else
					// and goes through onAction.
					if ( LOGIN.equalsIgnoreCase(action) )  //  Login screen was requested
					{
						// directLink is false and localLogin is true here. onLogin's boolean
						// result is ignored because nothing else happens after it in this request.
						onLogin(authenticator, request, httpResponse, qs, elementNum, false, true);
					}
					else if ( LOGOUT.equalsIgnoreCase(action) )  //  Logout requested
					{
						// logout is synchronized on the same lock as onAction()
						synchronized ( session.getId().intern() )
						{
							// This is the same lock onAction uses, so a logout cannot interleave
							// with an action of the same session. intern() makes equal id strings
							// the same monitor object.
							authenticator.onLogout(request, httpResponse);
						}
					}
					else if ( ERROR.equalsIgnoreCase(action) )   //  General exception was thrown
					{
						authenticator.handleException(request, httpResponse);
					}
					else if ( START.equalsIgnoreCase(action) )   //  Right after successful login
					{
						onStart(authenticator, request, httpResponse, qs, elementNum);
					}
					else if ( USERPROFILE.equalsIgnoreCase(action) )   //  Request for user profile screen
					{
						onUserProfile(authenticator, request, httpResponse, qs, elementNum);
					}
					else if ( EXPIRE.equalsIgnoreCase(action) )  //  Session expired
					{
						authenticator.onExpire(request, httpResponse);
					}
					else if ( MAIN.equalsIgnoreCase(action) )  //  Main screen was requested
					{
						// onMain only assembles static pages from the session properties. It does
						// not pass through the login check the other handlers run.
						onMain(request, httpResponse);
					}
					else if ( MENU.equalsIgnoreCase(action) )  //  Menu pagelet for ActiveX controls
					{
						// "menu_page" is a literal name passed to echoFile. It is not the
						// session's menu_page property value.
						psHttpUtil.echoFile( sessionProp,
											 request,
											 httpResponse,
											 "menu_page");
					}
					else if ( STATUS.equalsIgnoreCase(action) )  //  Saving message screen
					{
						psHttpUtil.echoFile(sessionProp,
											request,
											httpResponse,
											"status.html");
					}
					else if ( ATTACH.equalsIgnoreCase(action) )     // File upload response
					{
						// This is an attach command without a multipart body. It follows the same
						// upload path as a multipart request.
						onAttach(authenticator, request, httpResponse, qs, elementNum);
					}
					else if ( VIEWATTACH.equalsIgnoreCase(action) ) // File download request
					{
						onViewAttach(authenticator, request, httpResponse, qs, elementNum);
					}
					else if ( RESETTIMEOUT.equalsIgnoreCase(action) )
					{
						authenticator.onResetTimeout(request, httpResponse);
					}
					else if ( "resetLog".equalsIgnoreCase(action) && loggedIn(request) )
					{
						// This branch is reached only for logged-in sessions. Otherwise the
						// request falls through to onAction.
						httpResponse.setContentType("text/html; charset=" +  request.getCharset());
						PrintWriter pw = httpResponse.getWriter();

	   					pw.write( "<html><head><title>Log Output on " + new Date().toString() + "</title></head><body>" );
						// escapeHtml turns <, >, & and double quotes into entities, so the log
						// text is shown as text rather than markup.
						pw.write( escapeHtml( log.resetLog( httpRequest.getQueryString() ) ) ); // Don't use request for this one
						pw.write( "</body></html>" );
					}
					else // Some action other than login, logout, attach
					{
						// Actions of one session are serialized on the interned session id, the
						// same monitor that logout and the handlers' login checks use.
						synchronized ( session.getId().intern() )
						{
							// These arguments mark a normal, non-upload request: fileAttach is
							// false, and there is no attach return code, attach directory or
							// parsed form.
							onAction(authenticator, request, httpResponse, qs, elementNum, false, null, null, null);
							if (singleThreadNS == true && sessionProp != null)
							{
								String threadDelay = sessionProp.getProperty("threadDelay");
								if (threadDelay != null)
								{
									try
									{
										// threadDelay is a count of milliseconds for Thread.sleep.
										// A non-numeric value or an interruption skips the delay
										// silently. The sleep runs while the session lock is held,
										// so the session's next request waits as well.
										Thread.sleep( Integer.parseInt(threadDelay) );
									}
									catch (InterruptedException ex1)
									{
									}
									catch (NumberFormatException ex1)
									{
									}
								}
							}
						}
					}

					// Update last access time, except for timeout warnings and expire requests
					try
					{
						// A timeout warning poll must not count as user activity. lastAccess is
						// skipped when the query string contains the warning script name
						// (TIMEOUTWARNING if none is configured) or when cmd is exactly "expire",
						// compared case-sensitively here.
						String warningScript = null;
						if (sessionProp != null)
							warningScript = sessionProp.getProperty("timeoutWarningScript");
						if (warningScript == null || warningScript.length() == 0)
							warningScript = "TIMEOUTWARNING";

						if (!(qs != null && qs.indexOf(warningScript) != -1 ||
							  action != null && action.equals("expire")))
						{
							//  Set the last access date of the session
							now = new Date();
							sessionProp.put("lastAccess", now);
						}
					}
					catch ( Exception e2 )
					{
						// Failing to record lastAccess is only logged. The response already
						// written is left as it is.
						System.err.println("skipping update of lastAccess, caught " + e2.toString());
					}
					// End of updating last access time
				}
			}
			catch ( JoltException je )
			{
				// Bridge connection failures redirect to the error command on servletFullLoc,
				// which authenticator.handleException then serves.
				String url = sessionProp.getProperty("servletFullLoc") + "?cmd=error";
				httpResponse.sendRedirect (url);
			}
			catch ( Exception e )
			{
				// When the failing request was itself cmd=error, the exception text is written
				// directly to the response instead of redirecting. Without this, a failing error
				// page would keep redirecting to itself.
				if (null != httpRequest && null != httpRequest.getQueryString() && 
					httpRequest.getQueryString().indexOf("cmd=error") != -1 )
				{
					httpResponse.getOutputStream().print("[" + new Date() + "] " +
														 e.toString());
				}
				else
				{
					System.err.println("[" + new Date() + "] " + e.toString());
					e.printStackTrace();

					String url = sessionProp.getProperty("servletFullLoc") + "?cmd=error";
					httpResponse.sendRedirect (url);
				}
			}
		} //  end of try
		finally
		{
			if (isLoggingEnabled)
			{
				// The duration is the current time minus requestStart, taken at entry under the
				// same flag.
				log.log("<<<< psc.service, remote=" + httpRequest.getRemoteAddr() + ", duration=" + (System.currentTimeMillis() - requestStart) + ", qs=" + httpRequest.getQueryString());
			}
		}
	} // end of service

    /**
     * Authenticates the request and sends the user on after login.
     * Returns false if authentication failed or a response page was already written.
     */
    private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest request,
							HttpServletResponse response, String qs,
							String elementNum, boolean directLink,
							boolean localLogin)
        throws ServletException, IOException
    {
        // This initial true is always overwritten by authenticate. The value is returned unchanged
        // only when none of the early returns below fire.
        boolean authenticated = true;
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));

		String gotoURL;
		String action;

		// directLink and localLogin are passed through. For the start, profile and attachment
		// handlers, directLink follows the session's enableDirectLink, while onAction always
		// passes true.
		authenticated = authenticator.authenticate(request, response, serverinfo, directLink, localLogin);
		if (!authenticated)
		{
		   	// directLink is honoured only when the session enables it. Otherwise a failed login
		   	// never saves the query for replay.
		   	if (sessionProp.getProperty("enableDirectLink") == null ||
		   		!sessionProp.getProperty("enableDirectLink").equalsIgnoreCase("true") )
		   	{
		   		directLink = false;
		   	}

			action = request.getParameter("cmd");

		    // A failed login from a direct link with no cmd saves the query in AfterLoginQS, so
		    // the next successful login can send the user back to it.
		    if (session != null && directLink == true &&
		    	qs != null && sessionProp != null && action == null )
		   	{
   				sessionProp.put("AfterLoginQS", qs);
   	   		}
		}
		else
		{
			//  The user is authenticated; reset the last "used" state
			sessionProp.put( "used", "" );
			// Clearing these on success stops a stale last-used query from being replayed.
			// onAction stores QueryString again after each non-login request.
			sessionProp.put( "QueryString", "" );

			//  Check for user-defined redirection
			session = request.getSession(false);
	        // A saved AfterLoginQS replaces qs and is then blanked. The empty string is still
	        // non-null, so a later login sets qs to "" and takes the cmd=start path below.
	        String query = sessionProp.getProperty("AfterLoginQS");
			if (query != null)
			{
				qs = query;
   				sessionProp.put("AfterLoginQS", "");
			}

			session = request.getSession(false);
			if (null != session)
			{
				// For example, server info "ApacheJServ/1.1" stores the APACHE constant, and any
				// other string is stored lower-cased as it is.
				if (serverinfo.toLowerCase().startsWith("apachejserv"))
					sessionProp.put("webServerType", APACHE);
				else if (serverinfo.toLowerCase().startsWith("jrun"))
					sessionProp.put("webServerType", JRUN);
				else
					sessionProp.put("webServerType", serverinfo.toLowerCase());

				// loggedIn() checks this flag. It is set before the password and redirect checks,
				// so the user already counts as logged in when a password page is shown.
				sessionProp.put( "iclientloggedin", "true" );
				// user has been authenticated ...
				// before we redirect to the location ...
				// we need to check to see if the user's password is expired or is about
				// to be expired.  We have to check the flag in the session object that is
				// updated when onAction() is called.
                if (!authenticator.runningInPortal(request))
                {
                    // Password expiry pages apply only outside the portal. In the portal the flow
                    // continues straight to the redirect logic.
                    String passwordexpiredpage = sessionProp.getProperty("passwordexpired_page");
                    String passwordwarningpage = sessionProp.getProperty("passwordwarning_page");
                    // pwdExpired must already be present in the session here. onAction refreshes
                    // it after a USERMAINT_SELF request.
                    boolean expired = (sessionProp.getProperty("pwdExpired").equalsIgnoreCase("true")) ? true : false;

                    if (expired)
                    {
                        sessionProp.put( "userprofilelink", sessionProp.getProperty("servletLoc") + "?cmd=userprofile");
                        psHttpUtil.readFile(sessionProp, request, response, passwordexpiredpage);
                        return false;
                    }
                    else
                    {
                        // check whether the password is about to expire
                        int daysLeft = Integer.valueOf(sessionProp.getProperty("pwdDaysLeft")).intValue();

                        if (daysLeft > 0)
                        {
                            // display passwordwarning_page and return
                            sessionProp.put( "userprofilelink", sessionProp.getProperty("servletLoc") + "?cmd=userprofile");
                            sessionProp.put( "homelink", sessionProp.getProperty("servletLoc") + "?cmd=start");
                            psHttpUtil.readFile(sessionProp, request, response, passwordwarningpage);
                            return false;
                        }
                    }
                }

				// The servletLoc value is always replaced below. For example, qs "cmd=main" gives
				// servletFullLoc?cmd=main, while a null, empty or cmd=login query gives
				// servletFullLoc?cmd=start.
				gotoURL = sessionProp.getProperty("servletLoc") + "?";
				if (qs != null)
				{
					if (qs.length() > 0 &&
						qs.indexOf("cmd=login") == -1)
						gotoURL = qs;
					else
						gotoURL = "cmd=start";
				}
				else
				{
					gotoURL = "cmd=start";
				}

				gotoURL = sessionProp.getProperty("servletFullLoc") + "?" + gotoURL;

				// no redirect when the user id and password are passed in the query string,
				// when signon is bypassed, or when ICType is given without a query string
				boolean noLogin = true;
				String ICType = request.getParameter("ICType");

				if ((qs != null && (qs.indexOf("userid=") != -1 && qs.indexOf("pwd=") != -1)) ||
						sessionProp.getProperty("byPassSignOn").equalsIgnoreCase("true") )
				{
					noLogin = false;
				}
				else
				{
					//  url should also check to see if qs is empty or not ...
					if (ICType != null && ICType.length() > 0 &&
						(qs == null || qs.length() == 0 ) )
					{
						noLogin = false;
					}
				}

				String defaultContentType = sessionProp.getProperty("defaultContentType");

				// The redirect happens only for an HTML or unset default content type, with a
				// trailing & added. It returns false so the caller writes nothing more.
				if (noLogin == true && (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html")))
				{
					response.sendRedirect (gotoURL + "&");
					return false;
				}

				// show the start page unless this is a deep link
				action = request.getParameter("cmd");
				// For example, cmd=login, a non-direct login, or an empty query with no ICType
				// each show the start page and end the request.
				if ( LOGIN.equalsIgnoreCase(action)          ||
				       directLink == false                     ||
					   ((qs == null ||
						qs.length() == 0) &&
						(ICType == null || ICType.length() == 0))  )
				{
					psHttpUtil.readFile(sessionProp, request, response, sessionProp.getProperty("startPage"));
					return false;
				}
			}
			else
			{
				// There is no session, so the caller stops.
				return false;
			}
		}

        // Reached only for a failed authentication or for a logged-in direct link that passed
        // every check. A true result lets the caller go on to process the original request.
        return authenticated;
    }

    /**
     * Copies page names, directory locations, debug flags and switches from the session's "config"
     * Properties into the session itself, filling in a default for each value that is missing.
     * Callers run it once, when the authenticator reports the session is not yet configured.
     */
    private void setConfiguration( PSHttpServletRequest request, HttpServletResponse response )
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		// When there is no "config" entry, nothing is copied, and earlier session values and
		// instance fields stay as they were.
		Properties configProp = (Properties)sessionProp.get("config");

		if (configProp == null)
		{
			return;
		}

        // Copy page names, directory locations and options from the
        // configuration into the session properties.

        // Find the name of the HTML header file
        headerPage = configProp.getProperty("header_page");
        // Every page name falls back to a fixed default and is trimmed before it is stored, so
        // later readFile calls always get a non-null name.
        if ( headerPage == null )
        {
            headerPage = "header.html";
        }
        sessionProp.put( "headerPage", headerPage.trim() );

        startPage = configProp.getProperty("start_page");
        if ( startPage == null )
        {
            startPage = "start.html";
        }
  		sessionProp.put( "startPage", startPage.trim() );

		restartPage = configProp.getProperty("restart_page");
        if ( restartPage == null )
        {
            restartPage = "restart.html";
        }
  		sessionProp.put( "restartPage", restartPage.trim() );

		imagefilesys = configProp.getProperty("imagedirphys");
		if (imagefilesys == null)
		{
			imagefilesys = "../cache/images";
		}
		// Physical paths have '/' replaced by the platform separator, so ../cache/images becomes
		// ..\cache\images on Windows. The web URL values keep '/'.
		imagefilesys = imagefilesys.replace('/', File.separatorChar);
		sessionProp.put("imagefilesys", imagefilesys.trim());

		imageURL = configProp.getProperty("imagedirweb");
		if (imageURL == null)
		{
			imageURL = "../cache/images";
		}
		sessionProp.put("imageURL", imageURL.trim());

		cssfilesys = configProp.getProperty("cssdirphys");
		if (cssfilesys == null)
		{
			cssfilesys = "../cache/CSS";
		}
		cssfilesys = cssfilesys.replace('/', File.separatorChar);
		sessionProp.put("cssfilesys", cssfilesys.trim());

		cssURL = configProp.getProperty("cssdirweb");
		if (cssURL == null)
		{
			cssURL = "../cache/css";
		}
		sessionProp.put("cssURL", cssURL.trim());

		jsfilesys = configProp.getProperty("jsdirphys");
		if (jsfilesys == null)
		{
			jsfilesys = "../cache/js";
		}
		jsfilesys = jsfilesys.replace('/', File.separatorChar);
		sessionProp.put("jsfilesys", jsfilesys.trim());

		jsURL = configProp.getProperty("jsdirweb");
		if (jsURL == null)
		{
			jsURL = "../cache/js";
		}
		sessionProp.put("jsURL", jsURL.trim());

		// Defaults to "false" because onAction calls equalsIgnoreCase on this value without a null
		// check.
		sessionProp.put("relativeURL", configProp.getProperty("relativeURL", "false"));

		//  Bit-wise flags for HTML option settings

		String eof = null;
		// options starts from zero on every call, so bits from an earlier configuration do not
		// carry over.
		this.options = 0;
		eof = configProp.getProperty("debug_flags");
		if (eof != null)
		{
			// A non-numeric debug_flags value gives 0 rather than failing.
			try { this.options = Integer.parseInt(eof); }
			catch (NumberFormatException ee) { this.options = 0; }
		}

		//  Show layout
		eof = configProp.getProperty("debug_showlayout");
		// These switches can only add bits. For example, debug_flags=2 together with
		// debug_showlayout=false still keeps bit 2.
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_SHOWLAYOUT;
			}
		}

		//  Inline style sheets
		eof = configProp.getProperty("debug_inlinestylesheet");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_INLINESTYLESHEET;
			}
		}

		//  Inline Java script
		eof = configProp.getProperty("debug_inlinejavascript");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_INLINEJAVASCRIPT;
			}
		}

		eof = configProp.getProperty("testing");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_TESTING;
			}
		}

		//  Debugging overlapping DIVs
		eof = configProp.getProperty("debug_overlap");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_DEBUGOVERLAP;
			}
		}

		//  Show connection information
		eof = configProp.getProperty("connectionInformation");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_SHOWCONNECTINFO;
			}
		}

		eof = configProp.getProperty("debug_savefile");
		if (eof != null)
		{
			if (eof.equalsIgnoreCase("true"))
			{
				this.options |= HTMLOPT_SAVEFILE;
			}
		}

		// Stored as text because session values are read back with getProperty, which only returns
		// String values.
		sessionProp.put("options", String.valueOf(this.options).trim());

        // Defaults to "5". onAction passes the value to setMaxStateSaved as it is.
        if ( configProp.getProperty("maxSavedState") != null )
			sessionProp.put("maxSavedState", configProp.getProperty("maxSavedState").trim());
		else
			sessionProp.put("maxSavedState", "5");

		if ( configProp.getProperty("noProcessingWait") != null )
		{
			// The configuration key noProcessingWait is stored under the session key noExitHelp,
			// which onAction and onMain read.
			sessionProp.put("noExitHelp", configProp.getProperty("noProcessingWait").trim());
		}
		else
		{
			sessionProp.put("noExitHelp", "false");
		}

		if ( configProp.getProperty("compressResponse") != null )
		{
			sessionProp.put("compressResponse", configProp.getProperty("compressResponse").trim());
		}
		else
		{
			sessionProp.put("compressResponse", "false");
		}

		if ( configProp.getProperty("exitHelp_page") != null )
		{
			sessionProp.put("exitHelp_page", configProp.getProperty("exitHelp_page").trim());
		}
		else
		{
			sessionProp.put("exitHelp_page", "exithelp.html");
		}

		if ( configProp.getProperty("main_page") != null )
		{
			sessionProp.put("main_page", configProp.getProperty("main_page").trim());
		}
		else
		{
			sessionProp.put("main_page", "main.html");
		}

		if ( configProp.getProperty("menu_page") != null )
		{
			sessionProp.put("menu_page", configProp.getProperty("menu_page").trim());
		}
		else
		{
			sessionProp.put("menu_page", "menu.html");
		}

		// PeopleSoft Content Portlet* Properties
		if ( configProp.getProperty("expirePage_ContentName") != null )
		{
			sessionProp.put("expirePage_ContentName", configProp.getProperty("expirePage_ContentName").trim());
		}
		else
		{
			sessionProp.put("expirePage_ContentName", "");
		}

		if ( configProp.getProperty("startPageScript") != null )
		{
			sessionProp.put("startPageScript", configProp.getProperty("startPageScript").trim());
		}
		else
		{
			sessionProp.put("startPageScript", "");
		}

		if ( configProp.getProperty("enableDirectLink") == null )
		{
			sessionProp.put("enableDirectLink", "false");
		}
		else
		{
			sessionProp.put("enableDirectLink", configProp.getProperty("enableDirectLink").trim());
		}

		// Headers are parsed only when m_bJRUN is set. Otherwise customHeaders keeps its previous
		// value.
		if (configProp.getProperty("customHeaders") != null && m_bJRUN)
		{
			String headers = configProp.getProperty("customHeaders");
			StringTokenizer st = new StringTokenizer(headers, ";");
			// The array is sized by countTokens before iterating. StringTokenizer skips empty
			// tokens, so "a;;b" yields two headers.
			customHeaders = new String[st.countTokens()];
			int i = 0;
			while (st.hasMoreTokens())
				customHeaders[i++] = st.nextToken();
		}
    }

    /**
     * Disconnects the session's bridge and removes the whole session Properties attribute, so the
     * next lookup finds nothing until a login rebuilds it.
     */
    private void clearSession( PSHttpServletRequest request,
							   HttpServletResponse response )
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
		JBEntry jbridge;

		// A brand-new session has nothing to clear, so the user is redirected to psHome plus
		// logoutPage instead.
		if (null == session  ||  session.isNew() )
		{
			response.sendRedirect( psHome + "/" + logoutPage );
			return;
		}

        jbridge = (JBEntry)sessionProp.get( "JBridge" );
		if ( null != jbridge )
		{
			// disconnect is called before the reference is dropped, so the bridge's connection is
			// closed rather than left orphaned in a discarded Properties object.
			jbridge.disconnect();
			sessionProp.remove("JBridge");
		}
		session.removeValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
    }

    private void onStart(PSAuthenticator authenticator, PSHttpServletRequest request,
	  					 HttpServletResponse response, String qs, String elementNum)
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        // Without a bridge, and unless byPassSignOn is "true", the expire page is shown.
        // byPassSignOn must be present in the session.
        JBEntry jbridge = (JBEntry)sessionProp.get( "JBridge" );

        if ( null == jbridge && !sessionProp.getProperty("byPassSignOn").equalsIgnoreCase("true"))
        {
            psHttpUtil.readFile( sessionProp,
                                 request,
                                 response,
                                 sessionProp.getProperty("expirePage"));
            return;
       }

		// The expiry check runs before the login check, so an expired session never reaches
		// onLogin here.
		if (authenticator.isSessionExpired(sessionProp, session) )
		{
			authenticator.onExpire(request, response);
			return;
		}

		boolean directLink = false;
		if ( sessionProp.getProperty("enableDirectLink") != null &&
			 sessionProp.getProperty("enableDirectLink").equalsIgnoreCase("true") )
		{
			directLink = true;
		}

		// The login check runs under the same session lock as onAction, so two concurrent start
		// requests do not both log in.
		synchronized ( session.getId().intern() )
		{
			if ( session.isNew() || !loggedIn(request))
			{
				// Language settings are blanked before onLogin, so authentication sets them again.
				sessionProp.put("lan", "");
				sessionProp.put("lanDir","");
				// A false result means onLogin already wrote a page or redirect, or failed, so
				// nothing more is written.
				if (! onLogin(authenticator, request, response, qs, elementNum, directLink, false) )
					return;
			}
		}

        psHttpUtil.readFile(sessionProp,
		                    request,
		                    response,
                            sessionProp.getProperty("startPage"));
    }

    private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request,
	  					 HttpServletResponse response, String qs, String elementNum)
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        // The page names are read from the expire_page and userprofile_page session keys, which
        // setConfiguration does not write.
        String expirePage = sessionProp.getProperty("expire_page");
        String userprofilePage = sessionProp.getProperty("userprofile_page");
        JBEntry jbridge = (JBEntry)sessionProp.get( "JBridge" );

        if ( null == jbridge )
        {
            psHttpUtil.readFile(sessionProp, request, response, expirePage);
            return;
       }

		boolean directLink = false;
		if ( sessionProp.getProperty("enableDirectLink") != null &&
			 sessionProp.getProperty("enableDirectLink").equalsIgnoreCase("true") )
		{
			directLink = true;
		}

		synchronized ( session.getId().intern() )
		{
			if ( session.isNew() || !loggedIn(request))
			{
				sessionProp.put("lan", "");
				sessionProp.put("lanDir","");
				if ( ! onLogin(authenticator, request, response, qs, elementNum, directLink, false) )
					return;
			}
		}

		// The auth expiry cookie is refreshed with false after the login check, in the same order
		// as the other handlers.
		authenticator.SetAuthExpireCookie(request, response, false);

        psHttpUtil.readFile(sessionProp, request, response, userprofilePage);
    }



    /**
     * Forwards one request to the session's bridge and writes its response. It first ensures
     * login, expiry and session checks, then blocks expired passwords, handles a psHome change,
     * and configures the bridge from session values. It either replays a saved page or calls
     * processRequest. Afterwards it stores the element number, query and password state and
     * updates single sign-on.
     */
    private void onAction(PSAuthenticator authenticator, PSHttpServletRequest request,
	  					 HttpServletResponse response, String qs, String elementNum,
	  					 boolean fileAttach, String attachReturn, String attachURL, FileAttach ia)
		throws Exception, ServletException, IOException
    {

        String returnPage = "";
        JBEntry jbridge = null;
        String panelGroupName = null;
     	String scriptProgramName = null;
		// This local shadows the urlLoc field, so this method never reads or changes the field.
		String urlLoc = request.getRequestURI();

        CPSHttpRequestFilter req = null;
        CPSHttpRequest PSReq = null;
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));

		// The login check and bridge lookup run under the session lock, so two concurrent requests
		// of one session do not both log in.
		synchronized ( session.getId().intern() )
		{
			if ( session.isNew() || !loggedIn(request))
			{
				sessionProp.put("lan", "");
				sessionProp.put("lanDir","");
				// directLink is always true here, unlike the other handlers, so a failed login
				// saves the query when the session enables direct links.
				if ( ! onLogin(authenticator, request, response, qs, elementNum, true, false) )
					return;
			}

       		jbridge = (JBEntry)sessionProp.get("JBridge");
			// A logged-in session without a bridge logs in again and reads the bridge that login
			// stored.
			if (null == jbridge)
			{
				// no JBridge in the session yet, so log in again
				if (!onLogin(authenticator, request, response, qs, elementNum, true, false) )
					return;
				jbridge = (JBEntry)sessionProp.get("JBridge");
			}
		}

		// Expiry is not enforced on a session created by this request.
		if ( authenticator.isSessionExpired(sessionProp, session) &&
			 !session.isNew() )
		{
			authenticator.onExpire(request, response);
			return;
		}

		// this will refresh the jbridge.userSession
		if ( !authenticator.verifySession(request,
								response,
								jbridge.getSession()))
			return;

		authenticator.SetAuthExpireCookie(request, response, false);
        String passwordexpiredpage = null;
        passwordexpiredpage = sessionProp.getProperty("passwordexpired_page");

		// Absent parameters become empty strings so the equalsIgnoreCase checks below cannot meet
		// null.
		if ( request.getParameter("PanelGroupName") != null )
		{
			panelGroupName = request.getParameter("PanelGroupName");
		}
		else
		{
			panelGroupName = "";
		}

		if ( request.getParameter("ICScriptProgramName") != null )
		{
			scriptProgramName = request.getParameter("ICScriptProgramName");
		}
		else
		{
			scriptProgramName = "";
		}

        String strPwdExpired = "";
        if (sessionProp.getProperty("pwdExpired") != null)
            strPwdExpired = sessionProp.getProperty("pwdExpired");

        // An expired password blocks every request except the USERMAINT_SELF component and the
        // named menu header script, so the change-password page can still load. Portal sessions
        // are exempt.
        if (strPwdExpired.equalsIgnoreCase("true") &&
			!authenticator.runningInPortal(request)   &&
            !panelGroupName.equalsIgnoreCase("USERMAINT_SELF") &&
            !scriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))
        {
			authenticator.setExpiration(sessionProp, response);
			//  Disable caching for specified MIME types (e.g., 'text/html')
			authenticator.setExpirationNoCache(sessionProp,response);
			//  Password expired
            psHttpUtil.readFile(sessionProp, request, response, passwordexpiredpage);
            return;
        }

        // A missing element number becomes "0". The value may still be replaced by the request
        // parameter before it is stored.
        if (elementNum == null)
        {
            elementNum = "0";
        }

		String reqPsHome = null;
		String currPsHome = null;

		// For uploads, the multipart body cannot be read through getParameter, so psHome comes
		// from the parsed form.
		if ( fileAttach == false )
		{
			if ( request.getParameter("psHome") != null )
			{
				reqPsHome = request.getParameter("psHome");
			}
		}
		else
		{
			if ( ia.getParameter("psHome") != null )
			{
				reqPsHome = ia.getParameter("psHome");
			}
		}

		if ( reqPsHome != null )
		{
			currPsHome = sessionProp.getProperty("psHome");
		}

		// When either value is missing and the request has path info, psHome is taken from the
		// path and compared with the session's psHome.
		if ( (currPsHome == null || reqPsHome == null) && request.getPathInfo() != null )
		{
			currPsHome = sessionProp.getProperty("psHome");
			reqPsHome = PSHttpUtil.getCurrpsHome(request);
		}

		// a different psHome requires a new login
		if ( reqPsHome != null && currPsHome != null &&
			 !reqPsHome.equalsIgnoreCase(currPsHome))
		{
			// A different psHome drops the bridge and session properties and forces a fresh login.
			// sessionProp and jbridge are read again afterwards because the old objects were
			// removed from the session.
			this.clearSession(request, response);

			if ( !onLogin(authenticator, request, response, qs, elementNum, true, false) )
			{
				return;
			}
			sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
			jbridge = (JBEntry)sessionProp.get("JBridge");
		}

		// A plain request is wrapped in CPSHttpRequest. An upload uses CPSHttpRequestFilter, which
		// also carries the return code and attach directory chosen by onAttach.
		if ( fileAttach == false)
		{
			req = null;
			PSReq = new CPSHttpRequest(request, m_bJRUN, customHeaders);
			PSReq.setWebServerName(sessionProp.getProperty("psWebServerName"));
			PSReq.setServerPort(sessionProp.getProperty("defaultPort"));
		}
		else
		{
			req = new CPSHttpRequestFilter(request, ia, m_bJRUN, customHeaders);
			req.setReturnCode(attachReturn);
			req.setAttachDir(attachURL);
			req.setWebServerName(sessionProp.getProperty("psWebServerName"));
			req.setServerPort(sessionProp.getProperty("defaultPort"));
		}

		CPSHttpResponse res = new CPSHttpResponse(response);
		String url = "";

		jbridge.setHelpUrl(sessionProp.getProperty("helpURL"));

		String strNoExitHelp = sessionProp.getProperty("noExitHelp");
		// noExitHelp, enableNewWindow, sslrequiredPage and hostInPSPortal must be present in the
		// session. Each becomes a boolean by a case-insensitive comparison with "true".
		jbridge.setNoExitHelp(strNoExitHelp.equalsIgnoreCase("true") ? true:false);

		String strEnablenewwin = sessionProp.getProperty("enableNewWindow");
		jbridge.setEnableNewWindow(strEnablenewwin.equalsIgnoreCase("true") ? true:false);

		String strReqSSL = sessionProp.getProperty("sslrequiredPage");
		jbridge.setSSLRequired(strReqSSL.equalsIgnoreCase("true") ? true:false);

		String relativeURL = sessionProp.getProperty("relativeURL");
		String physicalRoot = sessionProp.getProperty("basePhysicalPath");
		String fullURLRoot  = sessionProp.getProperty("baseFullPath");
		String imageDirFilesys = sessionProp.getProperty("imagefilesys");
		String imageDirURL = sessionProp.getProperty("imageURL");
		String cssDirFilesys = sessionProp.getProperty("cssfilesys");
		String cssDirURL = sessionProp.getProperty("cssURL");
		String jsDirFilesys = sessionProp.getProperty("jsfilesys");
		String jsDirURL = sessionProp.getProperty("jsURL");
		String cssDirURL2 = "";

		String servletRelURL = "";

		// In relative mode, the servlet prefix is /servlets/cs followed by reqPsHome, with no
		// host. Otherwise it starts from baseFullPath.
		if (relativeURL.equalsIgnoreCase("true"))
		{
  			servletRelURL = "/servlets/cs";
			servletRelURL += reqPsHome;
			cssDirURL2 = servletRelURL;
		}
		else
		{
			servletRelURL = fullURLRoot;
			servletRelURL += "/servlets/cs";
			servletRelURL += reqPsHome;
			servletRelURL += reqPsHome;
			cssDirURL2 = servletRelURL;
		}

		// With relativeURL true, image URLs get servletRelURL as their prefix and CSS and JS URLs
		// get cssDirURL2, which holds the same value. Otherwise all three use baseFullPath.
		// Physical directories are always prefixed with basePhysicalPath.
		if (relativeURL.equalsIgnoreCase("true"))
		{
			jbridge.setContentDir(
			  physicalRoot + imageDirFilesys, servletRelURL + imageDirURL,
			  physicalRoot + cssDirFilesys, cssDirURL2 + cssDirURL,
			  physicalRoot + jsDirFilesys, cssDirURL2 + jsDirURL,
			  relativeURL.equalsIgnoreCase("true") ? true : false);
		}
		else
		{
			jbridge.setContentDir(
			  physicalRoot + imageDirFilesys, fullURLRoot + imageDirURL,
			  physicalRoot + cssDirFilesys, fullURLRoot + cssDirURL,
			  physicalRoot + jsDirFilesys, fullURLRoot + jsDirURL,
			  relativeURL.equalsIgnoreCase("true") ? true : false);
		}

		jbridge.setMaxStateSaved(sessionProp.getProperty("maxSavedState"));

		String sessionTimeout = sessionProp.getProperty("sessionTimeout");
		String warningTimeout = sessionProp.getProperty("warningTimeout");
		String confirmTimeout = sessionProp.getProperty("saveConfirmDisplayTime");

		// Integer.valueOf throws NumberFormatException if any of the three timeouts is missing or
		// not numeric. service's generic catch then redirects to cmd=error.
		jbridge.setSessionTimeout(Integer.valueOf(sessionTimeout),Integer.valueOf(warningTimeout),Integer.valueOf(confirmTimeout));
		jbridge.setContentNames(
							  sessionProp.getProperty("expirePage_ContentName"),
							  sessionProp.getProperty("startPageScript"),
							  sessionProp.getProperty("breadCrumbScript"),
							  sessionProp.getProperty("timeoutWarningScript"));

		String hostInPSPortal = sessionProp.getProperty("hostInPSPortal");
		jbridge.setHostInPSPortal(hostInPSPortal.equalsIgnoreCase("true") ? true : false);
		// set the request info
		ICRequestInfo rqInfo=
		jbridge.SetRequestInfo(
							fileAttach == false? PSReq : req,       // PeopleSoft Request
							res,									// PeopleSoft Response
							urlLoc,
							sessionProp.getProperty("browserType"),
							sessionProp.getProperty("browserVersion"),
							sessionProp.getProperty("browserPlatform"),
							Integer.valueOf(sessionProp.getProperty("options")),
							PSAuthenticator.getAuthTokenDomain(sessionProp),
							authenticator.runningInPortal(request));

		// CheckResubmit returns saved bytes when this ICStateNum equals the last one served and
		// the bridge's current state has moved on. Those bytes are sent instead of calling
		// processRequest again.
		byte[] asResponse = CheckResubmit (request, sessionProp, rqInfo, jbridge);
		if (null != asResponse)
		{
			// The saved page is decoded as UTF-8, wrapped with the two script strings, and
			// re-encoded, so both paths produce the same wrapped output.
			if ( m_script.isReady() )
			{
				String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
				String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
				String te  = new String (asResponse, "UTF-8");
				String pagep = new String ( sc1 + te + sc2);
				asResponse = pagep.getBytes("UTF-8");
			}
			// The bytes are converted from UTF-8 only when the request charset is not UTF-8. If
			// conversion fails, the error is printed and the UTF-8 bytes are sent unchanged.
			if (! PSConverter.IsValidUTF8(request.getCharset()))
			{
				try
				{
					asResponse = request.getConverter().fromUTF8Bytes(asResponse);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			String contentType = sessionProp.getProperty("defaultContentType");
			if (null == contentType)
				contentType = "text/html";

			contentType +="; charset=" + request.getCharset();
			response.setContentType(contentType);

			String strCompressResponse = (String)sessionProp.get("compressResponse");
			if ( strCompressResponse != null && strCompressResponse.equals("true") )
			{
				// Content-Length is set to the compressed size, because the compressed bytes are
				// what is written.
				byte[] asResponseZip = psHttpUtil.GetHtmlRespBinZip( asResponse, request, response);
				response.setContentLength(asResponseZip.length);
				jbridge.writeHtmlRespBin(response.getOutputStream(), asResponseZip);
			}
			else
			{
				response.setContentLength(asResponse.length);
				jbridge.writeHtmlRespBin(response.getOutputStream(), asResponse);
			}
		}
		else
		{
			JBResult jbResult = new JBResult();
			ICService icservice = jbridge.processRequest(rqInfo, jbResult);

			String noCache = sessionProp.getProperty("noCache");
			// savedPageStateNum records the state number just served. CheckResubmit compares the
			// next request's ICStateNum against it.
			sessionProp.setProperty("savedPageStateNum",String.valueOf((icservice.getSavedPageStateNum())));

			// Expiration headers are added when the bridge set no caching header, or when the
			// session forces noCache.
			if ( !icservice.isCachingHeaderSet() ||
				 (noCache != null && noCache.equalsIgnoreCase("true")))
			{
				//  Disable caching for specified MIME types (e.g., 'text/html')
				authenticator.setExpiration(sessionProp,response);
			}

			// A non-empty redirect URL replaces the body entirely, and no content type is set.
			if ( icservice.getRedirectURL().length() > 0 )
			{
	             response.sendRedirect (icservice.getRedirectURL());
			}
			else
			{
				//  Set the MIME content type of the response

				String contentType = icservice.getContentType();
				String defaultContentType = sessionProp.getProperty("defaultContentType");

				// The content type falls back from the bridge's value, to the session default, to
				// text/html.
				if (null == contentType)
				{
					contentType = defaultContentType;
				}
				if (null == contentType)
				{
					contentType = "text/html";
				}

				// When the bridge produced UTF-8, the binary body is used, so it can be wrapped,
				// converted and compressed as bytes.
				if ( PSConverter.IsValidUTF8(icservice.getCharSet()))
				{
					byte[] temp = icservice.getHTMLResponseBin();
					if ( m_script.isReady() )
					{
						String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
						String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
						String te  = new String (temp, "UTF-8");
						String pagep = new String ( sc1 + te + sc2);
						temp = pagep.getBytes("UTF-8");
					}
					// The body is converted to the request charset only when that charset is not
					// UTF-8 and the content type starts with the default (or text/html). For
					// example, a text/xml response with a text/html default keeps its UTF-8
					// charset.
					if (! PSConverter.IsValidUTF8(request.getCharset()) && contentType.toLowerCase().startsWith(defaultContentType == null ? "text/html" : defaultContentType))
					{
						try
						{
							temp = request.getConverter().fromUTF8Bytes(temp);
							contentType +="; charset=" + request.getCharset();
						}
						catch (Exception ex)
						{
							// When conversion fails, the body stays UTF-8, so the declared charset
							// is the bridge's rather than the request's.
							ex.printStackTrace();
							contentType +="; charset=" + icservice.getCharSet();
						}
					}
					else
					{
						contentType +="; charset=" + icservice.getCharSet();
					}
					response.setContentType(contentType);
					String strCompressResponse = (String)sessionProp.get("compressResponse");
					if ( strCompressResponse != null && strCompressResponse.equals("true") )
					{
						byte[] asResponseZip = psHttpUtil.GetHtmlRespBinZip( temp, request, response);
						response.setContentLength(asResponseZip.length);
						jbridge.writeHtmlRespBin(response.getOutputStream(), asResponseZip);
					}
					else
					{
						ServletOutputStream out = response.getOutputStream();
						response.setContentLength(temp.length);
						jbridge.writeHtmlRespBin(out, temp);
					}
				}
				else
				{
					// A non-UTF-8 bridge charset uses the string body and the writer. Compression
					// is not applied on this path.
					String tempi = icservice.getHTMLResponse();
					if ( m_script.isReady() )
					{
						String sc1 = m_script.getScriptStr(ScriptGenerator.SS_1);
						String sc2 = m_script.getScriptStr(ScriptGenerator.SS_2);
						tempi = new String ( sc1 + tempi + sc2);
					}
					response.setContentType(contentType +"; charset=" + icservice.getCharSet());
					response.getWriter().print(tempi);
				}
			}
		} // end else if (null != asResponse)

		// Store the current element number so that it can be retrieved later.
		if (request.getParameter("ICElementNum")!= null ) elementNum = request.getParameter("ICElementNum");
		// The request's ICElementNum takes precedence. Otherwise the handler's value is stored,
		// which is "0" when none was given.
		sessionProp.put("ICElementNum", elementNum);

		//  Set the last "used" query string
		qs = request.getQueryString();
		// Login queries are not stored, so a later login never replays cmd=login.
		if (qs != null && qs.indexOf("cmd=login") == -1 )
			sessionProp.put("QueryString", qs);

		// pwdExpired is refreshed from the bridge only after a USERMAINT_SELF request, so a
		// password change there unblocks later requests.
		if ( request.getParameter("PanelGroupName") != null &&
			 request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
		{
			if (jbridge.isPwdExpired())
				sessionProp.put("pwdExpired","true");
			else
				sessionProp.put("pwdExpired", "false");
		}

		// handle single signon here ..
		String oprid = sessionProp.getProperty("USERID");
		String disableSingleSignon = sessionProp.getProperty("disableSingleSignon");

		try
		{
			// If the bridge's operator id differs from USERID, the session credentials are
			// replaced. Unless disableSingleSignon is "true", a new auth token cookie is also set.
			if (!oprid.equals (jbridge.getSession().getOprId()))
			{
				// oprid has been changed after onAction():
				// update the session properties and set a new cookie
				sessionProp.put("USERID", jbridge.getSession().getOprId());
				sessionProp.put("PWD", jbridge.getSession().getOprPswd());

				if ( !disableSingleSignon.equalsIgnoreCase("true") )
				{
    				authenticator.SetCookie(response, jbridge.getAuthToken());
    			}
    		}
    	}
 		catch (NullPointerException nepe)
     	{
     		// a missing value leaves the single signon state unchanged
     	}

		// blow the cookie away
		if ((null != request.getParameter("disconnect")) && request.getParameter("disconnect").equalsIgnoreCase("y"))
		{
			// set the flag that disconnect was requested and clean up
			sessionProp.put("disconnect","true");
			// disconnect=y marks the session and calls CleanUp after the response has already been
			// written.
			authenticator.CleanUp(request, response, "");
		}
  	}

    /**
     * Parses an upload, checks its size and outcome, and hands the result to onAction as a return
     * code on a filtered request.
     */
    private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request,
	  					 HttpServletResponse response, String qs, String elementNum)
	throws Exception, ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));

        // An upload without a bridge gets the page named by the expirePage field.
        JBEntry jbridge = (JBEntry)sessionProp.get( "JBridge" );

        if ( null == jbridge )
        {
            psHttpUtil.readFile(sessionProp,
                                 request,
                                 response,
                          		 expirePage);
            return;
       	}

		boolean directLink = false;
		if ( sessionProp.getProperty("enableDirectLink") != null &&
			 sessionProp.getProperty("enableDirectLink").equalsIgnoreCase("true") )
		{
			directLink = true;
		}

		// This is the same session-locked login check as the other handlers, with directLink taken
		// from the session's enableDirectLink.
		synchronized ( session.getId().intern() )
		{
			if ( session.isNew() || !loggedIn(request))
			{
				sessionProp.put("lan", "");
				sessionProp.put("lanDir","");
				if ( ! onLogin(authenticator, request, response, qs, elementNum, directLink, false) )
					return;
			}
		}

		authenticator.SetAuthExpireCookie(request, response, false);

        //  Parse the uploaded form
        FileAttach ia = new FileAttach(request, session, sessionProp);
        String action = "";
        String cmd = "";
        String fileName = "";
        String fileSystemName = "";
        String origName = "";
		File file = null;
		String saveDir = "";
		int    fileSize = 0;
        // noErrors turns false when any uploaded file lacks a file system name.
        boolean noErrors = true;

		//  Any uploaded file without a file system name marks the upload as failed.
		Enumeration FileNames = ia.getFileNames();
		file = ia.getFileAttachment();
		saveDir = ia.getSaveDirectory();

		// Only the last file name survives this loop, and fileSystemName is overwritten again just
		// after it.
		while (FileNames.hasMoreElements())
		{
			fileName = (String)FileNames.nextElement();
			fileSystemName = ia.getFilesystemName(fileName);

			if (fileSystemName == null)
				noErrors = false;
		}
		//  origName contains the original name of the uploaded file.
		origName = ia.getFileorigName("#ICOrigFileName");
		fileSystemName = ia.getFilesystemName("#ICOrigFileName");
		action = ia.getParameter("ICAction");
		cmd = ia.getParameter("cmd");

		// The upload proceeds only when ICAction is not #ICCancel, the form's cmd is exactly
		// "attach", and every file got a system name.
		if ((0 != action.compareTo("#ICCancel")) && (0 == cmd.compareTo("attach")) && noErrors)
		{
			// maxfilesize is in kilobytes. For example, 100 gives a limit of 102400 bytes, so a
			// 102401-byte upload is rejected with return code "6". A value of zero or less
			// disables the check.
			String temp = ia.getParameter("maxfilesize");
			if (temp != null)
			{
				Integer maxSize = new Integer(temp);
				if (maxSize.intValue() > 0)
				{
					// maxSize in k
					Integer maxSize2 = new Integer(maxSize.intValue() * 1024);
					Integer currSize2 = new Integer(ia.getFilesize());
					if (currSize2.intValue() > maxSize2.intValue())
					{
						if (origName != null)
						{
							// The saved file is deleted only when its canonical path lies inside
							// saveDir. An origName such as ../x therefore cannot remove a file
							// outside that directory.
							File file2 = new File( saveDir, origName);
							if (file2.exists() && isInDirectory(saveDir, file2))
							{
								file2.delete();
							}
						}

						// Remove the dir
						File tempDir = new File(saveDir);
						// File.delete on a directory succeeds only when the directory is empty. A
						// failed delete is ignored.
						tempDir.delete();

						// onAction reports the outcome through the filter's return code. "6" means
						// the size limit was exceeded, "0" means success with the attach
						// directory, the first error's text means failure, and "2" means cancel or
						// missing file names.
						this.onAction(
							authenticator,
	   						request,
			  				response,
     						qs,
	 	    				elementNum,
    						true,
    						"6",
    						"",
    						ia);

						return;
					}
				}
			}

			//  origName contains the original name of the uploaded file.
			origName = ia.getFileorigName("#ICOrigFileName");
			// The original name and size are read again after the size check, just before the
			// upload.
			fileSize = ia.getFilesize();

			CPSHttpRequestFilter req = new CPSHttpRequestFilter(request, ia, m_bJRUN, customHeaders);

			if (sessionProp != null)
			{
				req.setWebServerName(sessionProp.getProperty("psWebServerName"));
				req.setServerPort(sessionProp.getProperty("defaultPort"));
			}

			CPSHttpResponse res = new CPSHttpResponse(response);

			String urlLoc = request.getRequestURI();
			jbridge.SetRequestInfo(
				req,                                    // PeopleSoft Request
				res,                                    // PeopleSoft Response
				urlLoc,
				sessionProp.getProperty("browserType"),
				sessionProp.getProperty("browserVersion"),
				sessionProp.getProperty("browserPlatform"),
				Integer.valueOf(sessionProp.getProperty("options")),
				PSAuthenticator.getAuthTokenDomain(sessionProp),
				authenticator.runningInPortal(request) );

			//  Upload the file to the application server
			JBResult jbResult = jbridge.fileUpload(file, fileSize, origName, fileSystemName, saveDir);
			// On success, the bridge's attach directory is passed to onAction so the page can
			// refer to the uploaded file.
			if (jbResult.getSucceeded())
			{
				String tempAttachDir = new String ( jbridge.getAttachDir() );
				this.onAction(
							authenticator,
	   						request,
			  				response,
     						qs,
	 	    				elementNum,
    						true,
    						"0",
    						tempAttachDir,
    						ia);
			}
			else //  fileUpload failed.  jbResult contains error item.
			{
				// Only the first error item's text is passed to onAction as the return code.
				ErrorItem[] ei = jbResult.getErrorItems();
				this.onAction(
							authenticator,
	   						request,
			  				response,
     						qs,
	 	    				elementNum,
    						true,
    						ei[0].getText(),
    						"",
    						ia);
			}
		} // end if (0 != action.compareTo("#ICCancel"))
		else // Cancel action was requested or noErrors = false
		{
			// On cancel or error, the saved file and its directory are removed under the same
			// containment check as above.
			if (origName != null)
			{
				File file2 = new File( saveDir, origName);
				if (file2.exists() && isInDirectory(saveDir, file2))
				{
					file2.delete();
				}
			}

			// Remove the dir
			File tempDir = new File(saveDir);
			tempDir.delete();

			this.onAction(
				authenticator,
	   			request,
			  	response,
     			qs,
	 	    	elementNum,
    			true,
    			"2",
    			"",
    			ia);
		}
   }

    /**
     * Asks the bridge to place a file in a web-visible attach directory, then writes a page that
     * immediately redirects the browser to that file's URL.
     */
    private void onViewAttach(PSAuthenticator authenticator, PSHttpServletRequest request,
	  					 HttpServletResponse response, String qs, String elementNum)
	throws Exception, ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        // A download without a bridge gets the page named by the expirePage field.
        JBEntry jbridge = (JBEntry)sessionProp.get( "JBridge" );

        if ( null == jbridge )
        {
            psHttpUtil.readFile(sessionProp,
                                 request,
                                 response,
                                 expirePage);
            return;
       	}

		boolean directLink = false;
		if ( sessionProp.getProperty("enableDirectLink") != null &&
			 sessionProp.getProperty("enableDirectLink").equalsIgnoreCase("true") )
		{
			directLink = true;
		}

		synchronized ( session.getId().intern() )
		{
			if ( session.isNew() || !loggedIn(request) )
			{
				sessionProp.put("lan", "");
				sessionProp.put("lanDir","");
				if ( ! onLogin(authenticator, request, response, qs, elementNum, directLink, false) )
					return;
			}
		}

		authenticator.SetAuthExpireCookie(request, response, false);

		// Retrieve the directory and file parameters from the request
		// Check to see if we have sdir param in the URL ... if not
		// return err
		String sdirName = request.getParameter("sdirname");
        // A missing sdirname returns a plain HTML page showing the message found under key "117"
        // for this session.
        if (sdirName == null)
        {
        	String strError = new String(PSHttpUtil.getError(sessionProp, session, "117"));

			// Return an error page back to the user
            response.setContentType("text/html");

            PrintWriter printout = response.getWriter();
            printout.println("<HTML>");
            printout.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            printout.println("<BODY>");
            printout.println("<H1>");
            printout.println(strError);
            printout.println("</H1><BR>");
            printout.println("</BODY></HTML>");
            return;
        }
        String userFile = request.getParameter("userfile");

		CPSHttpRequest req = new CPSHttpRequest(request, m_bJRUN, customHeaders);
		if (sessionProp != null)
		{
			req.setWebServerName(sessionProp.getProperty("psWebServerName"));
			req.setServerPort(sessionProp.getProperty("defaultPort"));
		}

		CPSHttpResponse res = new CPSHttpResponse(response);

		// This writes the shared urlLoc field, unlike onAction, which uses a local.
		urlLoc = request.getRequestURI();
		ICRequestInfo rqInfo =
		jbridge.SetRequestInfo(
						   req,                                    // PeopleSoft Request
						   res,                                    // PeopleSoft Response
						   urlLoc,
						   sessionProp.getProperty("browserType"),
						   sessionProp.getProperty("browserVersion"),
						   sessionProp.getProperty("browserPlatform"),
						   Integer.valueOf(sessionProp.getProperty("options")),
						   PSAuthenticator.getAuthTokenDomain(sessionProp),
						   authenticator.runningInPortal(request) );

		// The psHome field is filled from the path info only once, while it is still null.
		if ( psHome == null &&
			 request.getPathInfo() != null )
		{
			psHome = PSHttpUtil.getCurrpsHome(request);
		}
		// The translated path is the base to which the bridge's attach directory is appended
		// below.
		String currDirectory = request.getPathTranslated();

        //  Retrieve a file from the download directory on the application server.
		//  On success the attach directory and file name are read from the JBridge.
		String temp;

		JBResult jbResult2 = jbridge.fileView(rqInfo, sdirName, userFile, currDirectory);
		// A null result is treated as success and the method continues.
		if (jbResult2 != null && !jbResult2.getSucceeded())
		{
			ErrorItem[] ei2 = jbResult2.getErrorItems();
			int n = ei2.length;
			response.setContentType("text/html");
			for (int i = 0; i < n; i++)
			{
				response.getOutputStream().println(ei2[i].getText());
			}
			return;
		}
		currDirectory += jbridge.getAttachDir();
		userFile = jbridge.getAttachFile();
		File file = new File(currDirectory, userFile);

		// A missing file raises IOException with the text for key "116". service catches it and
		// redirects to cmd=error.
		if ( !file.exists() )
		{
			String strError = new String(PSHttpUtil.getError(sessionProp, session, "116"));
			throw( new IOException( strError ) );
		}

        String strWebServerName = sessionProp.getProperty("baseFullPath");
        // The URL is baseFullPath plus the attach directory and file name. Backslashes become
        // slashes, so a path from the file system works as a URL.
        temp = strWebServerName + jbridge.getAttachDir() + "/" +
               userFile;
        temp.trim();
		temp = temp.replace( '\\', '/' );

		// Encode spaces in the URL
		int ii = 0;
		int jj = 0;
		// Only spaces are percent-encoded. For example, "a b.txt" becomes "a%20b.txt", with jj
		// marking the start of the next unencoded run.
		if ( (ii = temp.indexOf(' ')) != -1 )
		{
			String temp2 = new String();
			while ( ii != -1 )
			{
				temp2 += temp.substring(jj, ii);
				temp2 += "%20";
				jj = ii + 1;

				// Checking jj against the length stops the search when the last character is a
				// space. The final substring is then empty.
				if ( jj < temp.length() )
		            ii = temp.indexOf(' ', jj);
		        else
		            ii = -1;
			}

			temp2 += temp.substring( jj, temp.length() );
			temp = temp2;
		}

		textProp = psHttpUtil.loadTextProp( sessionProp, session );
        String strPath = new String( "140" );
		// The heading is the text for key "140", or empty when the text table or the key is
		// missing.
		if (textProp != null)
		{
			if (textProp.getProperty(strPath) != null)
			{
				strPath = new String(textProp.getProperty(strPath));
			}
			else
			{
				strPath = new String("");
			}
		}
		else
		{
			strPath = new String("");
		}

		//  Use the file URL to link to the file, then delete it.
		response.setContentType("text/html");
		// The page is a zero-second meta refresh to the file URL, so the browser then fetches the
		// file directly from the web server.
		PrintWriter printout = response.getWriter();
		printout.println("<HTML>");
		printout.println("<META HTTP-EQUIV='REFRESH' ");
		printout.println("CONTENT='0;url=");
		printout.println(temp);
		printout.println("'");
		printout.println(">");
		printout.println("<HEAD></HEAD>");
		printout.println("<BODY>");
		printout.println("<H1>");
		printout.println(strPath);
		printout.println("</H1>");
		printout.println("<BR></BODY></HTML>");
		FileRemover remover = new FileRemover(currDirectory, userFile);
    }

	/**
	 * Writes the header page, then the exit-help page when enabled, then the main page, all to the
	 * same response and in that order.
	 */
	private void onMain(PSHttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        HttpSession session = request.getSession(false);
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
        JBEntry jbridge = (JBEntry)sessionProp.get( "JBridge" );

        if ( null == jbridge )
        {
            psHttpUtil.readFile(sessionProp,
                                 request,
                                 response,
                                 sessionProp.getProperty("expirePage"));
            return;
       }


        // The three readFile calls share one response, so their order decides the order of the
        // page parts.
        psHttpUtil.readFile(sessionProp, request, response, sessionProp.getProperty("headerPage"));

		String strNoExitHelp = sessionProp.getProperty("noExitHelp");
		// Exit help is written only when noExitHelp is exactly "false", ignoring case.
		if ( strNoExitHelp.equalsIgnoreCase("false") )
		{
			// LANG_CD in helpURL is replaced by ENG, then CONTEXT_ID by MAIN in that result. The
			// second call reads curHelpURL as written by the first.
			sessionProp.put("curHelpURL", jbridge.replaceNamedBindString(sessionProp.getProperty("helpURL"), "LANG_CD", "ENG"));

			sessionProp.put("curHelpURL", jbridge.replaceNamedBindString(sessionProp.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN"));
			psHttpUtil.readFile(sessionProp, request, response, sessionProp.getProperty("exitHelp_page"));
		}

        psHttpUtil.readFile(sessionProp, request, response, sessionProp.getProperty("main_page"));
    }

    /**
     * Returns true after showing resubmiterror_page with a resume link when ICStateNum equals the
     * saved number and the status block has no blob for it. The three early exits reset
     * savedPageStateNum to "-1" and return false.
     */
    private boolean IsResubmitErrorPage(PSHttpServletRequest request, HttpServletResponse response,
										ICRequestInfo rqInfo, JBEntry jbridge )
	throws Exception, ServletException, IOException
	{
   	    HttpSession session = request.getSession(false);
   	    Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));
   	    String saveStateNum = sessionProp.getProperty("savedPageStateNum");
   	    String elementNum = request.getParameter("ICElementNum");
   	    String qs = request.getQueryString();
   	    String currentStateNum = request.getParameter("ICStateNum");
   	    if ( currentStateNum == null )
   	    {
			sessionProp.setProperty("savedPageStateNum","-1");
			return false;
		}

   		JBStatusBlock statusBlock = jbridge.getRequestedStatusBlock(rqInfo);
   		// An "empty" target means the status block has no state, so there is nothing to resubmit.
   		if ( statusBlock.getTarget().equalsIgnoreCase("empty") )
   		{
			sessionProp.setProperty("savedPageStateNum","-1");
			return false;
   		}

		JBStateBlob stateBlob = statusBlock.getStateBlob(Integer.valueOf(currentStateNum));
   		if ( stateBlob != null )
   		{
			sessionProp.setProperty("savedPageStateNum","-1");
			return false;
		}

		stateBlob = statusBlock.getCurrStateBlob();

		if ( saveStateNum != null && saveStateNum.equalsIgnoreCase(currentStateNum) )
		{
   	    	// For example, qs "a=1", element "3" and current blob state 7 give the resume link
   	    	// "a=1&ICElementNum=3&ICStateNum=7".
   	    	String link = qs + "&ICElementNum=" + elementNum + "&ICStateNum=" + stateBlob.getstateNum();
			sessionProp.setProperty("resumeLink", link);
			psHttpUtil.readFile(sessionProp, request, response, sessionProp.getProperty("resubmiterror_page"));
			return true;
		}

		return false;
	}

    /**
     * Returns the saved page response when a page state is resubmitted, otherwise null.
     */
    private byte[] CheckResubmit(PSHttpServletRequest request,
     								   Properties sessionProp,
     								   ICRequestInfo rqInfo,
     								   JBEntry jbridge )
	{
   	    String currentStateNum = request.getParameter("ICStateNum");

		if ( currentStateNum == null )
   	    {
			// Without ICStateNum, the saved number is removed, so a later request cannot match a
			// stale value.
			sessionProp.remove("savedPageStateNum");
			return null;
		}
		String saveStateNum = sessionProp.getProperty("savedPageStateNum");
   		// For example, if the saved number is "5", the request sends 5 and the current blob is
   		// state 6, that blob's bytes are returned. If the blob is still state 5, null is returned
   		// and processRequest runs.
   		if ( saveStateNum != null && currentStateNum.equalsIgnoreCase(saveStateNum))
   		{
			JBStatusBlock sb = jbridge.getRequestedStatusBlock(rqInfo);
			JBStateBlob sblob = sb.getCurrStateBlob();
			if ( null == sblob)
				return null;
            if (sblob.getstateNum() != Integer.valueOf(currentStateNum).intValue())
            {
				return sblob.getHTMLResponseBin();
			}
		}

   		return null;
    }



	/**
	 * Canonical paths resolve ".." and symbolic links. Appending a separator stops /tmp/ab from
	 * counting as inside /tmp/a.
	 */
	private static boolean isInDirectory(String dir, File file) throws IOException
	{
		String base = new File(dir, ".").getCanonicalPath();
		if (!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * A null input gives "". Each <, >, & and double quote becomes its entity, and every other
	 * character is copied as it is.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return "";
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A user counts as logged in when the session Properties hold any iclientloggedin value, even
	 * an empty one. clearSession's removal of the whole Properties also removes the flag.
	 */
	private boolean loggedIn(PSHttpServletRequest request)
	{
		boolean loggedIn = false;
        HttpSession session = request.getSession(false);
        // Without a session there is nothing to check, so the result is false.
        if (session == null) return loggedIn;
        Properties sessionProp = (Properties)session.getValue(PSHttpUtil.getSessionPropName(request, SESSIONPROPS));

        if (session != null)
        {
			if ( sessionProp.getProperty("iclientloggedin") != null )
			{
				loggedIn = true;
			}
        }
		return loggedIn;
	}
}

/*
 * Routes every browser request for pages, file attachments and sign-in commands to a JBEntry
 * connection kept in the user's session. service() wraps the request and finds or creates the
 * session Properties object. It then dispatches on the cmd parameter, sends multipart posts to the
 * upload handler, serves a cached page, or falls back to onAction. onAction signs in through
 * onLogin when needed, configures the JBEntry from session settings and lets it build the page.
 * doOutput then inserts generated scripts, fills timing fields on the performance test page,
 * writes the bytes and stores cacheable responses. All work on one session's JBEntry is serialized
 * by locking on the interned session id string, and the session Properties object carries state
 * between these steps and across requests.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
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
import psft.pt8.util.Randomizer;
import psft.pt8.util.Refresher;
import psft.pt8.wl.FileAttach;
import psft.pt8.wl.PIAResult;

/**
 * A single instance answers all requests, so instance fields such as port and m_script are shared
 * by concurrent threads; per-user state lives in the session Properties object instead.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants {
	/*
	 ** Commands (panels)
	 */
	public static final String LOGIN = "login";
	public static final String LOGOUT = "logout";
	public static final String START = "start";
	public static final String EXPIRE = "expire";
	public static final String CHANGEPWD = "changepwd";
	public static final String ATTACH = "attach";
	public static final String VIEWCONFIG = "viewconfig";
	public static final String VIEWSPROP = "viewsprop";
	public static final String VIEWATTACH = "viewattach";
	/*
	 ** Exception
	 */
	public static final String ERROR = "error"; // error panel
	public static final String USERPROFILE = "userprofile"; // User Profile
															// panel
	public static final String RELOADCONFIG = "reloadconfig";
	public static final String RESETTIMEOUT = "resettimeout";
	public static final String RESETLOG = "resetLog";

	public static final String APACHE = "apache";
	public static final String JRUN = "jrun";

	/**
	 * Name of the cookie whose value onActionGen uses as the base of the switch-user URL after a
	 * user switch.
	 */
	public static final String m_ExpirePageCookieName = "ExpirePage";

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
	private String chartfilesys = null;
	private String chartURL = null;
	private String urlLoc;
	private String servletLoc = "";
	/**
	 * Handed unchanged to every CPSHttpRequest and CPSHttpRequestFilter built in this class;
	 * nothing here assigns it after construction.
	 */
	private String customHeaders[] = null;
	/**
	 * Static, so the first init() call creates one Randomizer and every instance of this servlet
	 * reuses it.
	 */
	private static Randomizer random = null;
	Properties textProp = new Properties();
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	/**
	 * Set by service() to a colon followed by the server port for any request whose port is not
	 * 80.
	 */
	private String port = "";
	/**
	 * True when the container's server info starts with jrun, compared in lower case; passed to
	 * every request wrapper.
	 */
	private boolean m_bJRUN = false;
	/**
	 * Raw container server info captured in init() and passed to PSAuthenticator.authenticate
	 * during sign-in.
	 */
	private String serverinfo = "";
	/**
	 * The configDir init parameter; when present init() loads authenticator configuration from it,
	 * and cmd=viewconfig passes it to onViewConfig.
	 */
	private String configDir;
	/**
	 * Kept from init() so cmd=reloadconfig can hand the original ServletConfig to onReloadConfig.
	 */
	private ServletConfig config;
	ServletContext context = null;

	/**
	 * Obtained in init(); service() writes its entry and exit lines only when this logger reports
	 * itself enabled.
	 */
	Logger log = null;

	/*
	 ** Store the Session Object Properties
	 */
	public static final String SESSIONPROPS = "icSessionProp";
	/**
	 * Base name under which a portal session keeps its Properties; service() adopts that object
	 * when the servlet's own attribute is missing.
	 */
	public static final String SESSIONPROPPORTALNAME = "portalSessionProps";

	/**
	 * Shared generator of two script strings; whenever isReady() is true, doOutput inserts both
	 * into every page it writes, binary or text.
	 */
	private ScriptGenerator m_script = new ScriptGenerator();

	// Returns the last saved page instead of reprocessing the request when
	// the request is a resubmission.
	private PIAResult CheckResubmit(PSHttpServletResponse response,
			PSHttpServletRequest psrequest, Properties icSessionProp,
			ICRequestInfo jbRequest, JBEntry jb) {
		// The result is built up front but returned only when a saved page is replayed; every
		// other path returns null so the caller processes the request normally.
		PIAResult piaResult = new PIAResult(psrequest,
				jbRequest.getResponseObj());

		// should only apply for component
		if (icSessionProp == null)
			return null;

		// The status block keeps saved page states per IC type; a target of empty marks an
		// unusable block, so the saved state number is reset to -1 and no replay is tried.
		JBStatusBlock statusBlock = jb.getRequestedStatusBlock(jbRequest);
		if (statusBlock.getTarget().equalsIgnoreCase("empty")) {
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null; // bad status block, skip exception handling
		}

		// -1 means no page is saved for this IC type, which blocks the replay below.
		int savedPageStateNum = statusBlock.getSavedPageStateNum(jbRequest
				.getICType());

		String icElementNum = psrequest.getParameter("ICElementNum");
		String queryString = psrequest.getQueryString();
		String stateNum = psrequest.getParameter("ICStateNum");
		String icResubmit = psrequest.getParameter("ICResubmit");
		String contentType = psrequest.getContentType();

		boolean bSavePostBin = false;
		// The query string is upper-cased only for this test, so postdatabin=y and POSTDATABIN=Y
		// both count.
		if (queryString != null) {
			queryString = queryString.toUpperCase();
			if (queryString.indexOf("POSTDATABIN=Y") != -1)
				bSavePostBin = true;
		}

		// Without ICStateNum or ICElementNum there is no page action. The request still counts as
		// a resubmission when it is a POST, its IC type is not s, and its body is form-urlencoded
		// or binary post data was requested. For example, a form POST lacking both fields replays
		// the last page, while a GET resets the saved state and returns null.
		if (stateNum == null || icElementNum == null) {
			if (!psrequest.getMethod().equalsIgnoreCase("post")
					|| jbRequest.getICType().equalsIgnoreCase("s")
					|| (!bSavePostBin && (contentType == null || !contentType
							.startsWith("application/x-www-form-urlencoded")))) {
				// do nothing since there is no element to process
				statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
				return null;
			} else {
				// POST converted to GET: replay the last page
				icResubmit = "1";
			}
		}

		// Replay needs a positive ICResubmit count and a saved state; ICResubmit must parse as an
		// integer. The current state blob's HTML, binary HTML and content type are copied, so the
		// browser gets the same page without the request reaching the JBEntry.
		if (icResubmit != null && Integer.valueOf(icResubmit).intValue() > 0
				&& savedPageStateNum != -1) {
			JBStateBlob stateBlob = statusBlock.getCurrStateBlob(jbRequest
					.getICType());
			piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
			piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());

			response.setContentType(stateBlob.getContentType());
			return piaResult;
		}

		return null;
	}

	/**
	 * Returns the current saved page when the posted ICStateNum equals the saved state number and
	 * the status block holds no blob for that number. It resets the saved number to -1 and returns
	 * null when there is no state number or a blob for it already exists.
	 */
	private PIAResult CheckSaveResubmit(PSHttpServletRequest psrequest,
			Properties icSessionProp, ICRequestInfo jbRequest, JBEntry jb) {
		PIAResult piaResult = new PIAResult(psrequest,
				jbRequest.getResponseObj());

		// should only apply for component
		if (icSessionProp == null)
			return null;

		JBStatusBlock statusBlock = jb.getRequestedStatusBlock(jbRequest);
		if (statusBlock.getTarget().equalsIgnoreCase("empty")) {
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null; // bad status block, skip exception handling
		}

		int savedPageStateNum = statusBlock.getSavedPageStateNum(jbRequest
				.getICType());

		psrequest.getParameter("ICElementNum");
		psrequest.getQueryString();
		String stateNum = psrequest.getParameter("ICStateNum");

		if (stateNum == null) {
			// do nothing since there is no element to process
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null;
		}

		JBStateBlob stateBlob = statusBlock.getStateBlob(Integer
				.valueOf(stateNum), jbRequest.getICType());
		if (stateBlob != null) {
			statusBlock.setSavedPageStateNum(-1, jbRequest.getICType());
			return null;
		}

		stateBlob = statusBlock.getCurrStateBlob(jbRequest.getICType());

		// Example: saved state 5 and ICStateNum=5 with no blob stored for 5 returns the current
		// blob's HTML; ICStateNum=4 returns null.
		if (savedPageStateNum != -1 && savedPageStateNum == Integer.valueOf(stateNum).intValue()) {
			piaResult.setHTMLResponse(stateBlob.getHTMLResponse());
			piaResult.setHTMLResponseBin(stateBlob.getHTMLResponseBin());

			return piaResult;
		}
		return null;
	}

	/**
	 * Left-to-right search for target inside source, starting at startPos: each position whose
	 * byte equals target[0] is confirmed by matchRest. Example: source bytes abcabd, target abd
	 * and start 0 give 3, because the candidate at 0 fails on c. Returns -1 when nothing matches;
	 * target must hold at least one byte.
	 */
	private int byteIndexOf(byte[] source, byte[] target, int startPos) {
		for (int i = startPos; i < source.length; i++) {
			if (source[i] == target[0] && matchRest(i, source, target))
				return i;
		}

		return (-1);
	}

	/**
	 * Ends the session's JBEntry connection and drops the session Properties attribute; a new
	 * session only gets a redirect to psHome plus the configured logout_page. The Properties are
	 * read before the session test, so a session and its attribute are expected to exist.
	 */
	private void clearSession(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response)
			throws IOException, ServletException {
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session
				.getValue(sessionPropName);
		String logoutPage = PSHttpUtil.getFieldValue(icSessionProp,
				"logout_page");
		if (session == null || session.isNew()) {
			response.sendRedirect(psHome + "/" + logoutPage);
			return;
		}
		// The connection is disconnected before its JBridge entry is removed, and the Properties
		// attribute is removed last.
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		if (jb != null) {
			jb.disconnect();
			icSessionProp.remove("JBridge");
		}
		session.removeValue(sessionPropName);
		return;
	}

	/**
	 * Writes a PIAResult to the client. A null result means the response was already produced
	 * elsewhere, and a redirect URL wins over any page content. Binary pages get script insertion,
	 * timing fields and caching; text pages get only script insertion. The disconnect parameter is
	 * checked after the page is written.
	 */
	private void doOutput(PIAResult piaResult, PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response)
			throws IOException, ServletException, Exception {
		if (piaResult == null)
			return;
		if (piaResult.getRedirectURL() != null) {
			response.sendRedirect(piaResult.getRedirectURL());
			return;
		}
		// The session and its Properties must already exist here; both the caching code and the
		// disconnect branch read them.
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session
				.getValue(sessionPropName);

		byte[] tmp = piaResult.getHTMLResponseBin();

		if (tmp != null) {

			// insert the generated scripts into the page
			if (m_script.isReady() == true) {
				// The page bytes are treated as UTF-8: decoded, given the two scripts, then
				// re-encoded, so tmp afterwards refers to a new array.
				String sc1 = m_script
						.getScriptStr(ScriptGenerator.SS_1);
				String sc2 = m_script
						.getScriptStr(ScriptGenerator.SS_2);
				String te = new String(tmp, "UTF-8");
				String pagep = m_script.insertScriptIntoPage(te,
						sc1, sc2);
				tmp = pagep.getBytes("UTF-8");
			}
			
                        // Timing fields are written into tmp in place after script insertion and
                        // before writeResponseBin, so the values sent are the ones in the final
                        // page.
                        if (psrequest.isPerfTestPage()) {                                     
                            String timeStampFormat = "yyyy-MM-dd-HH.mm.ss.SSS";                                                                                                                                              
                            // The pattern string is 23 characters, the same length as every value
                            // it formats, since each letter run yields that many digits;
                            // subsituteTimestamp writes only values of exactly this length.
                            int timeStampLength = timeStampFormat.length();
                            SimpleDateFormat psDateTimeFormatter = new SimpleDateFormat(timeStampFormat);
                            
                            // B1 was stamped when service() began, C1 and C2 come back as strings
                            // from request processing, and B2 is taken just before output, so the
                            // four fields bracket the server's time for this request.
                            String strB1Timer = new String(psDateTimeFormatter.format(psrequest.get_B1Timer()));                           
                            subsituteTimestamp(tmp,timeStampLength,"id='DERIVED_PTP_PTP_TIME_B1'",strB1Timer);
                            subsituteTimestamp(tmp,timeStampLength,"id='DERIVED_PTP_PTP_TIME_C1'",psrequest.get_StrC1Timer());
                            subsituteTimestamp(tmp,timeStampLength,"id='DERIVED_PTP_PTP_TIME_C2'",psrequest.get_StrC2Timer());
                            
                            psrequest.set_B2Timer(new Date());
                            String strB2Timer =  new String (psDateTimeFormatter.format(psrequest.get_B2Timer()));
                            subsituteTimestamp(tmp,timeStampLength,"id='DERIVED_PTP_PTP_TIME_B2'",strB2Timer);
                         }

			/********************
			 ** PSCHACHE BEGIN
			 ********************/
			Content content = PSHttpUtil.writeResponseBin(psrequest, response,
					icSessionProp, tmp, piaResult.getResponse()
							.getContentType());
			// Caching runs only when writeResponseBin returned a Content and a PSCache-Control
			// value is found, the request parameter taking precedence over the header set during
			// processing.
			if (content != null) {
				String pscache = psrequest
						.getParameter("PSCache-Control");
				if (pscache == null) {
					pscache = piaResult.getResponse().getHeader(
							"PSCache-Control");
				}
				if (pscache != null) {
					String pathInfo = psrequest.getPathInfo();
					PSPathUtil putil = new PSPathUtil(pathInfo);
					// The key is derived from the request the same way isPageInCache derives it,
					// so a later identical request finds this entry.
					String key = CacheManager.getCacheKey(psrequest);

					// Portal name, home path, session properties, browser language, user id and
					// the session's ROLES table are stored with the entry through
					// CacheManager.store.
					CacheInfoImpl cacheInfo = new CacheInfoImpl(
							psHttpUtil.getPortalName(pathInfo), putil
									.getPSHome(), icSessionProp, psrequest
									.getHeader("accept-language"),
							icSessionProp.getProperty("USERID"),
							(Hashtable) session.getValue("ROLES"));
					content.setContentType(piaResult.getResponse()
							.getContentType());
					// No entry is stored when getCacheFromHeader returns null; the cache scope is
					// also read from the same header value.
					Cache cache = CacheManager.getCacheFromHeader(content,
							pscache);
					if (cache != null) {
						CacheManager.store(key, CacheManager
								.getCacheScopeFromHeader(pscache), cache,
								cacheInfo);
					}
				}
			}
			/********************
			 ** PSCHACHE END
			 ********************/
		} else {

			String tempi = piaResult.getHTMLResponse();

			if (m_script.isReady() == true) {

				String sc1 = m_script
						.getScriptStr(ScriptGenerator.SS_1);
				String sc2 = m_script
						.getScriptStr(ScriptGenerator.SS_2);
				tempi = m_script.insertScriptIntoPage(tempi,
						sc1, sc2);

			}

			// Text responses are printed directly, skipping the caching and timing steps of the
			// binary branch.
			response.getOutputStream().print(tempi);
		}
		// disconnect=y, in any letter case, marks the session Properties and asks the
		// authenticator to clean up only after the page has been written, so the client still
		// receives it.
		if (psrequest.getParameter("disconnect") != null
				&& psrequest.getParameter("disconnect")
						.equalsIgnoreCase("y")) {
			icSessionProp.put("disconnect", "true");
			psAuthenticator.CleanUp(psrequest, response, "");
		}
	}

	/**
	 * Builds a zero-height, zero-width img tag pointing at src, so the browser requests that URL
	 * without showing anything; a null src yields an empty src attribute.
	 */
	private StringBuffer getHiddenImage(String src) {
		if (src == null)
			src = "";
		StringBuffer buf = new StringBuffer("<img src=\"").append(src).append(
				"\" ").append("height=\"0\" ").append("width=\"0\" ").append(
				"/>");
		return buf;
	}

	/**
	 * Builds a minimal page holding includeHTML plus a script that calls
	 * document.location.replace, which loads redirectURL while replacing the current history
	 * entry. The URL is inserted as-is inside a single-quoted script string.
	 */
	private String getJavaScriptRedirectHTML(String redirectURL,
			String includeHTML) {
		StringBuffer buf = new StringBuffer("<HTML><BODY>\n")
				.append(includeHTML).append("\n").append(
						"<script language=\"Javascript\">\n").append(
						"document.location.replace('").append(redirectURL)
				.append("');\n").append("</script>\n").append(
						"</BODY></HTML>");
		return buf.toString();
	}

	/**
	 * Appends servletFullLoc, then the portal and node from the path, each followed by a slash
	 * when present; e.g. servletFullLoc /psc/ps/ with portal EMPLOYEE and node HRMS gives
	 * /psc/ps/EMPLOYEE/HRMS/.
	 */
	private void getSimpleURLStart(Properties icSessionProp,
			PSHttpServletRequest request, StringBuffer buf) {
		buf.append(PSHttpUtil.getFieldValue(icSessionProp, "servletFullLoc"));
		PSPathUtil pathUtil = new PSPathUtil(request.getPathInfo());
		if (pathUtil.getPortal() != null) {
			buf.append(pathUtil.getPortal());
			buf.append("/");
		}
		if (pathUtil.getNode() != null) {
			buf.append(pathUtil.getNode());
			buf.append("/");
		}
	}

	/**
	 * Returns the request URI cut just before the first occurrence of the portal name; e.g. URI
	 * /psc/ps/EMPLOYEE/HRMS/c/X.GBL with portal EMPLOYEE gives /psc/ps/. With no portal name, or
	 * one not found in the URI, the whole URI is returned; sessionProp is not read.
	 */
	private String getURLLoc(PSHttpServletRequest psrequest,
			Properties sessionProp) {
		String urlLoc = psrequest.getRequestURI();
		String pathInfo = psrequest.getPathInfo();
		String portalName = psHttpUtil.getPortalName(pathInfo);

		if (portalName != null) {
			int pos = urlLoc.indexOf(portalName);
			if (pos != -1)
				urlLoc = urlLoc.substring(0, pos);
		}

		return urlLoc;
	}

	/**
	 * Must run before service(). It sets up the shared PIAContext, detects the container, loads
	 * configuration when configDir is given, configures pooling on LoginInfo and obtains the
	 * logger that service() reads on every request.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		PIAContext piaContext = PIAContext.getPIAContext();
		piaContext.init0(config);

		context = config.getServletContext();
		if (config != null) {
			m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
			serverinfo = context.getServerInfo();

		}

		configDir = config.getInitParameter("configDir");
		if (configDir != null)
			PSAuthenticator.initConfiguration(config);

		this.config = config;
		// Pooling defaults to the string false when the init parameter is absent; maxPoolSize is
		// applied only when given and must parse as an integer.
		String joltPooling = config.getInitParameter("joltPooling");
		if (joltPooling != null) {
			LoginInfo.setJoltPooling(joltPooling);
		} else {
			LoginInfo.setJoltPooling("false");
		}
		String sMaxPoolSize = config.getInitParameter("maxPoolSize");
		if (sMaxPoolSize != null) {
			LoginInfo.setMaxPoolSize(Integer.valueOf(sMaxPoolSize));
		}

		log = Logger.getSingleton();

		if (random == null)
			random = new Randomizer();
                        
	}

	/**
	 * Answers the request from the page cache when possible and returns true only if a page was
	 * written. Any exception is printed and treated as a miss, so the caller then processes the
	 * request normally.
	 */
	private boolean isPageInCache(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response) {
		String pathInfo = psrequest.getPathInfo();
		PSPathUtil putil = new PSPathUtil(pathInfo);
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session
				.getValue(sessionPropName);
		String key = CacheManager.getCacheKey(psrequest);

		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");
		Hashtable roles = null;
		// Roles come from the JBEntry's login info; a NullPointerException anywhere in that chain,
		// such as when no JBridge is stored yet, leaves roles null instead of failing the lookup.
		try {
			roles = jb.getSession().getLoginInfo().getUserRoles();
		} catch (NullPointerException npe) {
		}

		CacheInfoImpl cacheInfo = new CacheInfoImpl(psHttpUtil
				.getPortalName(pathInfo), putil.getPSHome(), icSessionProp,
				psrequest.getHeader("accept-language"), icSessionProp
						.getProperty("USERID"), roles);
		try {
			Cache cache = null;
			// A scope of -1 means no scope is registered for this key, so nothing is fetched and
			// the method reports a miss.
			int nCacheScope = CacheManager.getCacheScopeForId(key);
			if (nCacheScope != -1) {
				cache = CacheManager.get(key, nCacheScope, cacheInfo);
			}

			if (cache == null)
				return false;

			// sendPageFromCache can still refuse a found entry, for example a stale one, and then
			// false is returned.
			boolean inCache = sendPageFromCache(key, psrequest, response,
					cache, nCacheScope, cacheInfo);
			if (!inCache)
				return false;
			return true;
		} catch (Exception exp) {
			exp.printStackTrace(System.out);
			return false;
		}
	}

	/**
	 * True when the session Properties hold any iclientloggedin value; onLogin sets it after a
	 * successful sign-in and removes it after a failed one. The Properties are read before the
	 * null test, so a session is expected.
	 */
	private boolean loggedIn(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest) {
		boolean bReturn = false;
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session
				.getValue(sessionPropName);
		if (session != null) {
			if (icSessionProp.getProperty("iclientloggedin") != null) {
				bReturn = true;
			}
		}
		return bReturn;
	}

	/**
	 * Compares target bytes from index 1 onward with source starting at index; byteIndexOf has
	 * already matched byte 0.
	 */
	private boolean matchRest(int index, byte[] source, byte[] target) {
		int i;

		for (i = 1; i < target.length; i++) {
			if (source[index + i] != target[i])
				return (false);
		}
		return (true);
	}

	// Processes a request taking the query string from the request itself.
	private PIAResult onAction(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			boolean bResume, String sReturn, String attachDir,
			FileAttach fileAttach) throws IOException, ServletException,
			Exception {
		// A null queryString makes onActionGen read the query from the request itself and treat
		// the call as a direct servlet request, not a portal call.
		PIAResult piaResult = onActionGen(psAuthenticator, psrequest, response,
				null, bResume, sReturn, attachDir, fileAttach);
		return piaResult;
	}

	/**
	 * Processes a URL for a caller in the same session, such as a portal, by copying the request
	 * and rewriting its query string, path info and URI from sURL. Returns null without a session.
	 * Jolt failures and other exceptions become a result carrying the authenticator's exception
	 * page; a SocketException gives a result with no content.
	 */
	public PIAResult onActionDirect(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String sURL, boolean bTargetContent, boolean bRedirect)
			throws IOException, ServletException, Exception {
		HttpSession session = psrequest.getSession(false);
		if (session == null)
			return null;

		PSHttpServletRequest psrequestcopy;
		PSHttpServletResponse responsecopy;

		// Interned equal strings are the same object, so locking on the interned session id gives
		// all requests of one session a shared monitor; service() and the on* handlers lock the
		// same way. The lock stays held while onActionGen runs, and Java monitors are reentrant,
		// so the same thread locking the same id again does not block.
		synchronized (session.getId().intern()) {
			psrequestcopy = new PSHttpServletRequest(psrequest);
			responsecopy = response;

			// Splits sURL at the first question mark; e.g. /psc/ps/X?a=1&b=2 gives a=1&b=2. A URL
			// without ? gives an empty query, because Math.min keeps the start index at the
			// string's length.
			int nPosQS = sURL.indexOf("?");
			if (nPosQS == -1)
				nPosQS = sURL.length();
			String queryString = sURL.substring(Math.min(nPosQS + 1, sURL.length()), sURL.length());
			psrequestcopy.setQueryString(queryString);
			// Unless the target is content, the original posted parameters are dropped, so only
			// the query string of sURL drives the copy.
			if (!bTargetContent)
				psrequestcopy.clearPostParams();

			int pos = sURL.indexOf("iclientservlet");
			String temp = "";
			if (pos != -1 && pos < nPosQS)
				temp = sURL.substring(pos + 14, nPosQS);
			else {
				pos = sURL.indexOf("/psc/");
				if (pos != -1 && pos < nPosQS)
					temp = sURL.substring(pos + 4, nPosQS);
			}
			if (temp.length() != 0) {
				pos = temp.indexOf("/");
				String pathInfo = temp.substring(pos, temp.length());
				psrequestcopy.setPathInfo(pathInfo);
			}

			int nPosURI = 0;
			int i = 0;
			while (i++ < 3 && nPosURI >= 0)
				nPosURI = sURL.indexOf("/", nPosURI + 1);
			String strURI = sURL.substring(nPosURI, nPosQS);
			psrequestcopy.setRequestURI(strURI);

			Properties sessionProp = null;
			// With no authenticator the method builds one itself. It creates and stores new
			// Properties if the session has none, sets the home path and configuration, and marks
			// the session as running in a portal.
			if (psAuthenticator == null) {
				String sessionPropName = PSHttpUtil.getSessionPropName(psrequestcopy, SESSIONPROPS);
				sessionProp = (Properties) session.getValue(sessionPropName);
				if (sessionProp == null) {
					if (PSHttpUtil.getFieldValue(sessionProp, "serverInfo") != null
							&& !PSHttpUtil.getFieldValue(sessionProp, "serverInfo").toLowerCase()
									.startsWith("apachejserv"))
						sessionProp = new PSSessionProp();
					else
						sessionProp = new Properties();
					session.putValue(sessionPropName, sessionProp);
				}
				psAuthenticator = new PSAuthenticator(true, sessionPropName);
				psAuthenticator.setClientDN(psrequestcopy, sessionProp);
				if (sessionProp.getProperty("psHome") == null) {
					psAuthenticator.setPSHome(sessionProp, psrequestcopy);
				}
				if (!psAuthenticator.isConfigured(sessionProp, psrequestcopy)) {
					psAuthenticator.setSessionConfig(psrequestcopy, responsecopy);
				}
				sessionProp.put("RunningInPortal", new Boolean(true));
			} else {
				// Setting iclientloggedin makes loggedIn() true in onActionGen, so no sign-in is
				// attempted for a session that is not new.
				String sessionPropName = psAuthenticator.getSessionPropName();
				sessionProp = (Properties) session.getValue(sessionPropName);
				sessionProp.put("iclientloggedin", "true");
			}

			// check if this is logout request
			String cmd = psrequestcopy.getParameter("cmd");
			// cmd=logout in sURL cleans up authenticator state and returns the logout page bytes
			// instead of processing the request.
			if (cmd != null && "logout".equalsIgnoreCase(cmd)) {
				psAuthenticator.CleanUp(psrequestcopy, response, "");
				String logoutPage = PSHttpUtil.getFieldValue(sessionProp, "logout_page");
				byte[] retBin = psHttpUtil.readFileRetBin(sessionProp,
						psrequestcopy, logoutPage);
				PIAResult piaResult = new PIAResult(psrequestcopy,
						new CPSHttpResponse(response));
				piaResult.setHTMLResponseBin(retBin);
				return piaResult;
			}

			// For a redirect the copy becomes a GET carrying only the query string of sURL.
			if (bRedirect) {
				psrequestcopy.setMethod("GET");
				psrequestcopy.setQueryString(queryString);
			}
			PIAResult piaResult;
			try {
				piaResult = onActionGen(psAuthenticator, psrequestcopy,
						responsecopy, queryString, false, null, null, null);
				// Path info is cleared after processing. The Location header then records the
				// redirect URL or an empty value, and bRedirected in the session Properties
				// records which case happened.
				psrequestcopy.setPathInfo(null);
				if (piaResult != null) {
					if (piaResult.getRedirectURL() != null) {
						sessionProp.put("bRedirected", "true");
						piaResult.getResponse().setHeader("Location",
								piaResult.getRedirectURL());
					} else {
						sessionProp.put("bRedirected", "false");
						piaResult.getResponse().setHeader("Location", "");
					}
				}
			} catch (JoltException joltEx) {
				// The network message is appended to the crash details and then cleared on
				// NetUtils.
				String crashServerInfo = "Web Server last connected "
						+ psrequestcopy.getServerName() + ":"
						+ psrequestcopy.getServerPort() + "<br>";
				crashServerInfo += NetUtils.getNetMsg();
				NetUtils.setNetMsg(null);
				sessionProp.put("crashServerInfo", crashServerInfo);
				PIAResult joltResult = new PIAResult(psrequestcopy,
						new CPSHttpResponse(response));
				byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy,
						response);
				joltResult.setHTMLResponseBin(retBin);
				return joltResult;
			} catch (SocketException socketEx) {
				// A SocketException returns a result with no content, so the caller has nothing to
				// write.
				PIAResult socketResult = new PIAResult(psrequestcopy,
						new CPSHttpResponse(response));
				return socketResult;
			} catch (Exception e) {
				String crashServerInfo = "Web Server last connected "
						+ psrequestcopy.getServerName() + ":"
						+ psrequestcopy.getServerPort() + "<br>";
				crashServerInfo += e.toString();
				PIAResult exceptionResult = new PIAResult(psrequestcopy,
						new CPSHttpResponse(response));

				byte[] retBin = psAuthenticator.handleExceptionBin(psrequestcopy,
						response);
				exceptionResult.setHTMLResponseBin(retBin);
				return exceptionResult;
			}
			return piaResult;
		}

	}

	// this will be called by the methods that process user requests.
	private PIAResult onActionGen(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, boolean bResume, String sReturn,
			String attachDir, FileAttach fileAttach) throws IOException,
			ServletException, Exception {
		// Core request processing. It ensures the session is signed in and owns a JBEntry, and
		// copies display, timeout and content-location settings from the session Properties onto
		// it. It then replays a saved page, redirects to a new window, or lets the JBEntry process
		// the request. It returns null whenever it has already written or redirected the response
		// itself.
		String output = "";
		CPSHttpRequestFilter requestWrapperFilter = null;
		CPSHttpRequest requestWrapper = null;

		ICRequestInfo reqInfo = null;
		CPSHttpResponse responseWrapper = new CPSHttpResponse(response);

		// get current session
		HttpSession session = psrequest.getSession(false);
		// Without a session the page has expired; the authenticator's logout handling writes the
		// response, and null tells the caller there is nothing more to output.
		if (session == null) {
			// page expired
			psAuthenticator.onLogout(psrequest, response);
			return null;
		}

		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);

		String icElementNum = psrequest.getParameter("ICElementNum");

		// A PortalRegistryName header, normal or extra, means the page is rendered into a portal
		// template; this forces relativeURL to false below, so absolute content paths are used.
		boolean bHtmlTemplate = false;
		if (psrequest.getHeader("PortalRegistryName") != null
				|| psrequest.getExtraHeader("PortalRegistryName") != null)
			bHtmlTemplate = true;

		// A null queryString means a direct browser request and clears PIADirect. A supplied one
		// comes from onActionDirect, so the session is marked as running in a portal and the
		// response wrapper is switched to PIADirect mode.
		if (queryString == null) {
			queryString = psrequest.getQueryString();

			icSessionProp.put("PIADirect", "");
		} else {
			icSessionProp.put("RunningInPortal", new Boolean(true));

			icSessionProp.put("PIADirect", "true");
			responseWrapper.setPIADirect(true);
		}

		String sAuthToken = null;

		String psHomeS = PSHttpUtil.getFieldValue(icSessionProp,
				"psHome");
		String psCtxPath = PSHttpUtil.getFieldValue(icSessionProp,
				"psCtxPath");
		String psWebServerName = psrequest.getServerName();
		PSHttpUtil.getServletFullLoc(psrequest, icSessionProp);

		// get urls from sessionProp
		String helpURL = PSHttpUtil.getFieldValue(icSessionProp, "helpURL");
		String noExitHelp = PSHttpUtil.getFieldValue(icSessionProp,
				"noExitHelp");
		String enableNewWindow = PSHttpUtil.getFieldValue(icSessionProp,
				"enableNewWindow");
		String SSLRequired = PSHttpUtil.getFieldValue(icSessionProp,
				"SSLRequired");
		String byPassSignOn = PSHttpUtil.getFieldValue(icSessionProp,
				"byPassSignOn");
		String basePhysicalPath = PSHttpUtil.getBasePhysicalPath(psrequest,
				psHomeS);
		String imagefilesys = PSHttpUtil.getFieldValue(icSessionProp,
				"imagefilesys");
		String baseFullPath = PSHttpUtil.getFieldValue(icSessionProp,
				"baseFullPath");
		String imageURL = PSHttpUtil.getFieldValue(icSessionProp,
				"imageURL");
		String cssfilesys = PSHttpUtil.getFieldValue(icSessionProp,
				"cssfilesys");
		String cssURL = PSHttpUtil.getFieldValue(icSessionProp,
				"cssURL");
		String jsfilesys = PSHttpUtil.getFieldValue(icSessionProp, "jsfilesys");
		String jsURL = PSHttpUtil.getFieldValue(icSessionProp, "jsURL");
		String chartfilesys = PSHttpUtil.getFieldValue(icSessionProp,
				"chartfilesys");
		String chartURL = PSHttpUtil.getFieldValue(icSessionProp,
				"chartURL");

		String maxSavedState = PSHttpUtil.getFieldValue(icSessionProp,
				"maxSavedState");
		// sessionTimeout, warningTimeout, saveConfirmDisplayTime, statusBlockTimeout and options
		// must hold integers, since each is later passed through Integer.valueOf.
		String sessionTimeout = PSHttpUtil.getFieldValue2(icSessionProp,
				"sessionTimeout");
		String warningTimeout = PSHttpUtil.getFieldValue2(icSessionProp,
				"warningTimeout");

		String processingWaitTime = PSHttpUtil.getFieldValue2(icSessionProp,
				"saveConfirmDisplayTime");
		String statusBlockTimeout = PSHttpUtil.getFieldValue2(icSessionProp,
				"statusBlockTimeout");
		String expirePage_ContentName = PSHttpUtil.getFieldValueByType(
				icSessionProp, "expirePage_ContentName");
		String startPageScript = PSHttpUtil.getFieldValue(icSessionProp,
				"startPageScript");
		String timeoutWarningScript = PSHttpUtil.getFieldValue(icSessionProp,
				"timeoutWarningScript");
		String options = PSHttpUtil.getFieldValue2(icSessionProp,
				"options");

		PSHttpUtil.getFieldValue(icSessionProp, "compressResponse");
		String disableSingleSignon = PSHttpUtil.getFieldValue(icSessionProp,
				"disableSingleSignon");
		PSHttpUtil.getFieldValue(icSessionProp, "enableBrowserCache");
		String makeAcopy = PSHttpUtil.getFieldValue(icSessionProp,
				"enableNoVersion");
		String relativeURL = PSHttpUtil.getFieldValue(icSessionProp,
				"relativeURL");
		if (bHtmlTemplate)
			relativeURL = "false";

		String urlLoc = getURLLoc(psrequest, icSessionProp);

		JBEntry jb = null;
		// Sign-in runs under the session lock, so parallel requests of one session sign in one at
		// a time. onLogin is called a second time when a signed-in session still has no JBridge,
		// and each false return means onLogin has already written the response.
		synchronized (session.getId().intern()) {
			if (!(session.isNew()) && loggedIn(psAuthenticator, psrequest)) {
			} else {
				// signon to jolt
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");

				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false)) // do not
					// display
					// details
					// info
					return null;
			}
			jb = (JBEntry) icSessionProp.get("JBridge");
			if (jb == null) {
				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false)) // do not
					// display
					// detail
					// info
					return null;
				jb = (JBEntry) icSessionProp.get("JBridge");
			}
		}

		// A false result from verifySession for the JBEntry's session stops processing with null.
		if (!psAuthenticator.verifySession(psrequest, response, jb
				.getSession()))
			return null;

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		// for pwdExpired
		String passwordexpiredPage = PSHttpUtil.getFieldValue(icSessionProp,
				"passwordexpired_page");
		// While the password is flagged as expired outside a portal, every page except a
		// change-password component or the menu header script is replaced by the password-expired
		// page, with expiration and no-cache headers set.
		if (icSessionProp.getProperty("pwdExpired") != null
				&& icSessionProp.getProperty("pwdExpired").equalsIgnoreCase(
						"true")
				&& !psAuthenticator.runningInPortal(psrequest)) { // not
																	// in
																	// portal
			String pathInfo = psHttpUtil.getContentID(psrequest.getPathInfo());
			if (pathInfo == null)
				pathInfo = "";
			if (pathInfo.indexOf("CHANGE_PASSWORD") == -1
					&& !pathInfo
							.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) {
				PSAuthenticator.setExpiration(icSessionProp, response);
				PSAuthenticator.setExpirationNoCache(icSessionProp, response);
				psHttpUtil.readFile(icSessionProp, psrequest, response,
						passwordexpiredPage);
				return null;
			}
		}

		if (icElementNum == null)
			icElementNum = "0";

		String psHome = null;

		// psHome comes from the psHome parameter, read from the upload parser when resuming after
		// an upload. When the session has no psHome or the parameter is missing, it is derived
		// from the request path instead.
		if (bResume ? fileAttach.getParameter("psHome") != null : psrequest
				.getParameter("psHome") != null)
			psHome = bResume ? fileAttach.getParameter("psHome") : psrequest
					.getParameter("psHome");
		if ((psHomeS == null || psHome == null)
				&& psrequest.getPathInfo() != null)
			psHome = PSHttpUtil.getPSHomePrefix(PSHttpUtil
					.getCurrpsHome(psrequest));

		// After an upload the request is wrapped in a filter that also carries the upload return
		// code and attachment directory; otherwise a plain wrapper is used. Both report the server
		// name and port of the incoming request.
		if (bResume) {
			requestWrapperFilter = new CPSHttpRequestFilter(psrequest,
					fileAttach, m_bJRUN, customHeaders);
			requestWrapperFilter.setReturnCode(sReturn);
			requestWrapperFilter.setAttachDir(attachDir);
			((CPSHttpRequest) requestWrapperFilter)
					.setWebServerName(psWebServerName);
			((CPSHttpRequest) requestWrapperFilter).setServerPort(String
					.valueOf(psrequest.getServerPort()));
		} else {
			requestWrapper = new CPSHttpRequest(psrequest, m_bJRUN,
					customHeaders);
			requestWrapper.setWebServerName(psWebServerName);
			requestWrapper.setServerPort(String
					.valueOf(psrequest.getServerPort()));
		}

		String ret = "";

		jb.setHelpUrl(helpURL);

		// Each flag is on only for the string true in any letter case.
		jb.setNoExitHelp(noExitHelp.equalsIgnoreCase("true") ? true : false);
		jb
				.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true") ? true
						: false);
		jb.setSSLRequired(SSLRequired.equalsIgnoreCase("true") ? true : false);
		jb.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true") ? true : false);

		String cacheDirPrefix = "";
		String cacheDirPrefix2 = "";
		// Web paths for cached content start from the context path when relativeURL is true,
		// otherwise from baseFullPath. E.g. psCtxPath /ctx and psHome /ps give /ctx/cs/ps, to
		// which imageURL, cssURL, jsURL and chartURL are appended; file system paths use
		// basePhysicalPath instead.
		if (relativeURL.equalsIgnoreCase("true")) {
			cacheDirPrefix = "/cs";
			cacheDirPrefix = psCtxPath + cacheDirPrefix + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		} else {
			cacheDirPrefix = baseFullPath;
			cacheDirPrefix += "/cs";
			cacheDirPrefix = cacheDirPrefix + psHome;
			cacheDirPrefix2 = cacheDirPrefix;
		}

		jb.setContentDir(basePhysicalPath + imagefilesys, cacheDirPrefix2
				+ imageURL, basePhysicalPath + cssfilesys, cacheDirPrefix
				+ cssURL, basePhysicalPath + jsfilesys, cacheDirPrefix + jsURL,
				basePhysicalPath + chartfilesys, cacheDirPrefix2 + chartURL,
				makeAcopy.equalsIgnoreCase("true") ? true : false, relativeURL
						.equalsIgnoreCase("true") ? true : false);

		jb.setMaxStateSaved(maxSavedState);
		jb.setSessionTimeout(Integer.valueOf(sessionTimeout), Integer
				.valueOf(warningTimeout), Integer.valueOf(processingWaitTime),
				Integer.valueOf(statusBlockTimeout));
		jb.setContentNames(expirePage_ContentName, startPageScript,
				timeoutWarningScript);
		// SetRequestInfo binds the wrapped request and response to the JBEntry for this call and
		// returns the request info used by the resubmit check and processRequest.
		reqInfo = jb.SetRequestInfo((bResume ? requestWrapperFilter
				: requestWrapper), responseWrapper, urlLoc,
				(String) icSessionProp.getProperty("browserType"),
				(String) icSessionProp.getProperty("browserVersion"),
				(String) icSessionProp.getProperty("browserPlatform"),
				psHttpUtil.getBrowserCompression(psrequest, icSessionProp),
				Integer.valueOf(options),
				PSAuthenticator.getAuthTokenDomain(icSessionProp),
				psAuthenticator.runningInPortal(psrequest), icSessionProp
						.getProperty("USERID"), psrequest
						.getHeader("accept-language"));

		// A path containing _newwin is not processed; the result only redirects to a new-window
		// URL built from the JBEntry's next element number.
		if (psrequest.getPathInfo().indexOf("_newwin") != -1) {
			PIAResult piaResult = new PIAResult(psrequest, reqInfo
					.getResponseObj());
			String redirectNewWinURL = PSHttpUtil.getNewWinUrlLoc(jb
					.getNextElementNum(), icSessionProp, psrequest);
			piaResult.setRedirectURL(redirectNewWinURL);
			return piaResult;
		}

		// A resubmitted form gets its saved page here and skips processRequest, so the request is
		// not sent to the JBEntry again.
		PIAResult piaResult = CheckResubmit(response, psrequest,
				icSessionProp, reqInfo, jb);

		ICService icService = null; // need to keep the object. To get the
									// content type
		if (piaResult == null) {
			piaResult = new PIAResult(psrequest, reqInfo.getResponseObj());
			JBResult result = new JBResult();
			// processRequest builds the page; the perf-test flag makes it record the C1 and C2
			// timer strings that doOutput later writes into the page.
			icService = jb.processRequest(reqInfo, result, psrequest
					.isPerfTestPage());

			// update IC timer strings if this is the perf test page
			if (psrequest.isPerfTestPage()) {
				psrequest.set_StrC1Timer(icService.getPtp_C1TimerStr());
				psrequest.set_StrC2Timer(icService.getPtp_C2TimerStr());				
			}	

			// Default expiration headers are set only when processing did not set its own caching
			// headers.
			if (icService.isCachingHeaderSet() == false) {
				PSAuthenticator.setExpiration(icSessionProp, response);
			}
			if (icService.isPortalRelativeURLSet() == false) {
				responseWrapper.setHeader("UsesPortalRelativeURL", "true");
			}
			// When processing cleared state and the request runs in a portal, refreshHomePage sets
			// the refresh cookie for the portal and node of this path.
			if (icService.isClearState() == true
					&& psAuthenticator.runningInPortal(psrequest) == true) {
				refreshHomePage(psrequest, response, icSessionProp);
			}
			// A non-empty redirect URL takes the place of page content, and doOutput will redirect
			// instead of writing bytes.
			if (icService.getRedirectURL().length() > 0)
				piaResult.setRedirectURL(icService.getRedirectURL());
			else {

				byte[] tmp = icService.getHTMLResponseBin();
				piaResult.setHTMLResponseBin(tmp);
			}
		}

		if (psrequest.getParameter("ICElementNum") != null
				&& psrequest.getParameter("ICElementNum") != null)
			icElementNum = psrequest.getParameter("ICElementNum");

		// for chgPwdOnExpire
		String contentID = psHttpUtil.getContentID(psrequest.getPathInfo());
		if (contentID == null)
			contentID = "";

		// When the content ID contains the configured chgPwdOnExpire value, pwdExpired is
		// refreshed from the JBEntry; the password-expired check above reads that flag on later
		// requests.
		if (contentID != null
				&& contentID.indexOf(PSHttpUtil.getFieldValue(icSessionProp,
						"chgPwdOnExpire")) != -1) {
			if (jb.isPwdExpired()) {
				icSessionProp.put("pwdExpired", "true");
			} else {
				icSessionProp.put("pwdExpired", "false");
			}
		}

		// for switch user
		icSessionProp.getProperty("USERID");
		// The switch-user handling sits in a try that swallows NullPointerException, so a missing
		// session or login object returns the page result unchanged.
		try {
			if (!jb.getSession().UserSwitched())
				return piaResult;

			// Update the userID in the session properties
			icSessionProp.put("USERID", jb.getSession().getOprId());
			if (disableSingleSignon.equalsIgnoreCase("true"))
				return piaResult;

			// The ExpirePage cookie, matched case-insensitively, supplies the base of the
			// switch-user URL; without it the URL starts empty.
			Cookie[] cookies = psrequest.getCookies();
			String strRedirect = "";
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					if (cookies[i].getName().equalsIgnoreCase(
							m_ExpirePageCookieName)) {
						strRedirect = cookies[i].getValue();
						break;
					}
				}
			}

			jb.getSession().getLoginInfo().setAuthToken(
					PSAuthenticator.getAuthTokenFromRequest(reqInfo));

			// Example: cookie value /psp/ps/ and switch info S give /psp/ps/?cmd=switchuser&S.
			strRedirect += "?cmd=switchuser&";
			strRedirect += jb.getSession().getSwitchInfo();

			// need to do something to make the home page obsolete
			refreshHomePage(psrequest, response, icSessionProp);
			// The switch flag is cleared so later requests do not repeat this handling.
			jb.getSession().SetSwitchUser(false);

			String redirectURL = null;
			String contentType = null;
			if (icService != null) {
				redirectURL = icService.getRedirectURL();
				contentType = icService.getContentType();
			}
			// For an HTML page without a redirect, the switch-user URL is requested through a
			// hidden image inserted before the closing body tag. The page is shown normally while
			// the browser fetches that URL.
			if ((redirectURL == null || "".equals(redirectURL))
					&& contentType != null
					&& contentType.toLowerCase().indexOf("text/html") != -1) {
				byte[] tmp = icService.getHTMLResponseBin();

				String refreshedHTML = refreshByHiddenImage(strRedirect, true,
						"</body>", new String(tmp));
				if (refreshedHTML != null) {
					tmp = refreshedHTML.getBytes();
					piaResult.setHTMLResponseBin(tmp);
				}

				return piaResult;
			}
			// Otherwise the browser is redirected to the switch-user URL, whose ruri holds either
			// the current servlet path plus path info or the URL-escaped redirect URL. Null is
			// returned because the response is already sent.
			strRedirect += "&ruri=";
			if (redirectURL == null || "".equals(redirectURL)) {
				strRedirect += psrequest.getURIServerPath("psc");
				strRedirect += psrequest.getPathInfo();
			} else {
				Escaper escaper = new Escaper(Escaper.URL);
				strRedirect += escaper.escape(redirectURL);
			}
			response.sendRedirect(strRedirect);
			return null;
		} catch (NullPointerException npe) {
		}
		return piaResult;
	}

	/**
	 * Handles a multipart file upload. After sign-in it parses the body with FileAttach, sends the
	 * file to the JBEntry, and resumes page processing through onAction with a return code, or
	 * writes an error page. Code 6 follows an oversized file, 0 a successful upload, and 2 a
	 * cancel or a missing file.
	 */
	private void onAttach(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, String icElementNum) throws IOException,
			ServletException, Exception {
		// get current session
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");

		// Without a JBEntry the expire page is written and the body is never parsed.
		if (jb == null) {
			psHttpUtil.readFile(icSessionProp, psrequest, response,
					PSHttpUtil.getFieldValue(icSessionProp, "expire_page"));
			return;
		}

		synchronized (session.getId().intern()) {
			if (!(session.isNew()) && loggedIn(psAuthenticator, psrequest)) {
				// logged in
			} else {
				// signon to jolt
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");

				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false)) // detail info
					return;
			}
		}

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		FileAttach fileAttach = null;

		if (psrequest == null)
			return;
		// A trailing separator is dropped from the translated path before its home prefix is
		// taken; e.g. C:\web\ps\ becomes C:\web\ps.
		String tempPath = psrequest.getPathTranslated();
		if (tempPath.endsWith(File.separator)) {
			int pos = tempPath.lastIndexOf(File.separator);
			tempPath = tempPath.substring(0, pos);
		}

		// The repository path is the home prefix plus a psft folder joined with a backslash; a
		// DirRemover is constructed on it before parsing.
		String repository = PSHttpUtil.getPSHomePrefix(tempPath) + "\\psft";
		new DirRemover(repository);
		String psWebServerName = psrequest.getServerName();
		PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
		String options = PSHttpUtil.getFieldValue2(icSessionProp,
				"options");

		// FileAttach reads the whole multipart body, so form fields such as ICAction and cmd are
		// read from it, not from the request.
		fileAttach = new FileAttach(psrequest, session, icSessionProp);
		File attachment = fileAttach.getFileAttachment();
		if (attachment == null)
			return;
		// An oversized file is not sent to the JBEntry; the page is reprocessed with return code
		// 6.
		if (fileAttach.bTooBig == true) {
			// file too big PIAResult
			new String(PSHttpUtil.getError(icSessionProp, session, "126"));
			PIAResult piaResult = onAction(psAuthenticator, psrequest,
					response, true, "6", "", fileAttach);
			doOutput(piaResult, psAuthenticator, psrequest, response);
			return;
		}

		String useraction = fileAttach.getParameter("ICAction");
		String panelaction = fileAttach.getParameter("cmd");
		Enumeration efilenames = fileAttach.getFileNames();
		String saveDir = fileAttach.getSaveDirectory();
		// bNoUpload becomes true when any file field has no stored file system name.
		boolean bNoUpload = false;
		while (efilenames.hasMoreElements()) {
			String tempname = (String) efilenames.nextElement();
			String username = fileAttach.getFilesystemName(tempname);
			if (username == null) {
				bNoUpload = true;
			}
		}
		String origFileName = fileAttach
				.getFileorigName("#ICOrigFileName");
		String sysFileName = fileAttach
				.getFilesystemName("#ICOrigFileName");

		// The upload runs only when the action is not #ICCancel, cmd is attach and every file
		// field has a file; any other case deletes the temporary file and resumes with return code
		// 2.
		if (useraction.compareTo("#ICCancel") != 0
				&& panelaction.compareTo(ATTACH) == 0 && !bNoUpload) {
			origFileName = fileAttach
					.getFileorigName("#ICOrigFileName");
			int fileSize = fileAttach.getFilesize();

			// A new wrapper built on FileAttach lets the JBEntry see the parsed form fields for
			// this upload call.
			CPSHttpRequestFilter requestWrapper = new CPSHttpRequestFilter(
					psrequest, fileAttach, m_bJRUN, customHeaders);
			if (icSessionProp != null) {
				((CPSHttpRequest) requestWrapper)
						.setWebServerName(psWebServerName);
				((CPSHttpRequest) requestWrapper).setServerPort(String
						.valueOf(psrequest.getServerPort()));
			}
			CPSHttpResponse responseWrapper = new CPSHttpResponse(response);

			String urlLoc = getURLLoc(psrequest, icSessionProp);

			jb.SetRequestInfo(requestWrapper, responseWrapper, urlLoc,
					(String) icSessionProp.getProperty("browserType"),
					(String) icSessionProp.getProperty("browserVersion"),
					(String) icSessionProp.getProperty("browserPlatform"),
					psHttpUtil.getBrowserCompression(psrequest, icSessionProp),
					Integer.valueOf(options),
					PSAuthenticator.getAuthTokenDomain(icSessionProp),
					psAuthenticator.runningInPortal(psrequest), icSessionProp
							.getProperty("USERID"), psrequest
							.getHeader("accept-language"));

			String checknum = fileAttach.getCheckNum();

			// fileUpload receives the temporary file, its size, original and system names, save
			// directory and the check number from the form.
			JBResult jbresult = jb.fileUpload(attachment, fileSize,
					origFileName, sysFileName, saveDir, checknum);
			// On success the attachment directory reported by the JBEntry is passed to onAction as
			// the filter's attach directory.
			if (jbresult.getSucceeded()) {
				String dirstring = new String(jb.getAttachDir());

				// success, PIAResult
				PIAResult piaResult = onAction(psAuthenticator, psrequest,
						response, true, "0", dirstring, fileAttach);
				doOutput(piaResult, psAuthenticator, psrequest, response);
			} else // display message that upload failed
			{
				ErrorItem[] errorItems = jbresult.getErrorItems();
				int count = errorItems.length;
				String error = "";

				// Each pass overwrites error, so only the last item's text is shown. Texts 1, 3
				// and 4 are replaced by the messages looked up under keys 123, 124 and 119, other
				// texts are shown as given, and no items leaves an empty message.
				for (int i = 0; i < count; i++) {
					error = errorItems[i].getText();
				}
				if (error.equals("1")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "123"));
				}
				if (error.equals("3")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "124"));
				}
				if (error.equals("4")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "119"));
				}

				response.setContentType("text/html; charset=UTF-8");
				PrintWriter out = response.getWriter();
				out.println("<HTML>");
				out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
				out.println("<BODY>");
				out.println(error);
				out.println("<BR>");
				out.println("</BODY></HTML>");
			}

		} else {
			// delete the temp file if it exists
			if (attachment != null && attachment.exists())
				attachment.delete();
			PIAResult piaResult = onAction(psAuthenticator, psrequest,
					response, true, "2", "", fileAttach);
			doOutput(piaResult, psAuthenticator, psrequest, response);
		}
	}

	// return true: process, go on; return false: the actual page is processed
	// by this method
	private boolean onLogin(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, String icElementNum, boolean bDirectLink,
			boolean bLogin) throws IOException, ServletException {
		// Signs the user in when needed and tells the caller whether to go on: true means keep
		// processing this request, false means a page or redirect has already been written. On
		// success it also restores a query string and path saved by an earlier failed attempt.
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);
		// pathInfo is made relative to the current psHome; e.g. /ps/EMPLOYEE/HRMS/c/X.GBL with
		// psHome /ps gives EMPLOYEE/HRMS/c/X.GBL, and a path equal to psHome becomes null.
		String pathInfo = psrequest.getPathInfo();
		String psHome = PSHttpUtil.getCurrpsHome(psrequest);
		if (pathInfo == null || pathInfo.equalsIgnoreCase(psHome))
			pathInfo = null;
		else {
			int pos = pathInfo.indexOf(psHome);
			if (pos != -1)
				pathInfo = pathInfo.substring(pathInfo.indexOf(psHome) + 1
						+ psHome.length(), pathInfo.length());
		}

		// On failed authentication, the original query and path are saved when no cmd was given,
		// so a later successful sign-in can resume them, and the signed-in flag is removed.
		if (!psAuthenticator.authenticate(psrequest, response, serverinfo,
				bDirectLink, bLogin)) {
			// handle for portal
			String cmd = psrequest.getParameter("cmd");
			if (queryString != null && session != null
					&& icSessionProp != null && cmd == null)
				icSessionProp.put("AfterLoginQS", queryString);
			if (pathInfo != null && pathInfo.length() > 1 && session != null
					&& icSessionProp != null && cmd == null)
				icSessionProp.put("AfterLoginPI", pathInfo);
			if (icSessionProp.getProperty("iclientloggedin") != null) {
				icSessionProp.remove("iclientloggedin");
			}
			return false;
		}

		// Portal mode is detected from a PortalRegistryName parameter first, then from the header,
		// and the result is stored on the session Properties.
		boolean bInPortal = false;
		String strPortal = psrequest.getParameter("PortalRegistryName");
		if (strPortal != null) {
			// in portal
			bInPortal = true;
		} else {
			strPortal = psrequest.getHeader("PortalRegistryName");
			if (strPortal != null)
				bInPortal = true;
		}
		icSessionProp.put("RunningInPortal", new Boolean(
				bInPortal));

		session = psrequest.getSession(false);
		// Saved values are used once: they replace the current query and path, and the stored
		// entries are set to empty strings.
		String strAfterLoginQS = (String) icSessionProp
				.getProperty("AfterLoginQS");
		String strAfterLoginPI = (String) icSessionProp
				.getProperty("AfterLoginPI");
		if (strAfterLoginPI != null) {
			pathInfo = strAfterLoginPI;
			icSessionProp.put("AfterLoginPI", "");
		}
		if (strAfterLoginQS != null) {
			queryString = strAfterLoginQS;
			icSessionProp.put("AfterLoginQS", "");
		}

		session = psrequest.getSession(false);
		if (session == null)
			return false;

		// This flag is what loggedIn() checks on later requests.
		icSessionProp.put("iclientloggedin", "true");

		// sign-in not in portal mode: show the result, password or start pages
		if (!psAuthenticator.runningInPortal(psrequest)) {
			// Outside a portal, a non-empty resultDoc, an expired password or a positive
			// pwdDaysLeft each show their own page and stop; resultDoc must be present and
			// pwdDaysLeft must parse as an integer.
			String singonresultdocPage = PSHttpUtil.getFieldValue(
					icSessionProp, "singonresultdoc_page");
			String passwordexpiredPage = PSHttpUtil.getFieldValue(
					icSessionProp, "passwordexpired_page");
			String passwordwarningPage = PSHttpUtil.getFieldValue(
					icSessionProp, "passwordwarning_page");
			// The profile and home links are stored as servletLoc followed by ?cmd=userprofile and
			// ?cmd=start.
			icSessionProp.put("userprofilelink", icSessionProp
					.getProperty("servletLoc")
					+ "?cmd=userprofile");
			icSessionProp.put("homelink", icSessionProp
					.getProperty("servletLoc")
					+ "?cmd=start");

			String strResultDoc = (String) icSessionProp.getProperty("resultDoc");
			if (strResultDoc.length() > 0) {
				psHttpUtil.readFile(icSessionProp, psrequest, response,
						singonresultdocPage);
				return false;
			} else if ((icSessionProp.getProperty("pwdExpired") != null && icSessionProp
					.getProperty("pwdExpired").equalsIgnoreCase("true"))) {
				psHttpUtil.readFile(icSessionProp, psrequest, response,
						passwordexpiredPage);
				return false;
			}

			int pwdDaysLeft = 0;
			if ((icSessionProp.getProperty("pwdDaysLeft")) != null)
				pwdDaysLeft = Integer.valueOf(((String) icSessionProp
						.getProperty("pwdDaysLeft")));
			if (pwdDaysLeft > 0) {
				psHttpUtil.readFile(icSessionProp, psrequest, response,
						passwordwarningPage);
				return false;
			}

		}

		String servletFullLoc = PSHttpUtil.getServletFullLoc(psrequest,
				icSessionProp);
		String defaultContentType = PSHttpUtil.getFieldValue(icSessionProp,
				"defaultContentType");
		String startPage = PSHttpUtil.getFieldValue(icSessionProp,
				"start_page");

		// The redirect keeps the original query: without sessionId it gets a trailing &, with
		// sessionId it is kept as is, and a cmd=login query or one of at most one character
		// becomes cmd=start.
		String redirect = "";
		String sQueryString = queryString;
		if (sQueryString != null && sQueryString.length() > 1) {
			if (sQueryString.indexOf("cmd=login") == -1) {
				if (psrequest.getParameter("sessionId") == null) {
					if (sQueryString.length() > 0)
						redirect = sQueryString + "&";
				} else {
					redirect = sQueryString;
				}
			} else {
				redirect = "cmd=start";
			}
		} else {
			redirect = "cmd=start";
		}

		// With a path, the result is servletFullLoc plus the path, followed by ? and the query,
		// unless the path yields a content ID and the query is just cmd=start. Example: /psc/ps/
		// with EMPLOYEE/HRMS/c/X.GBL and no query gives /psc/ps/EMPLOYEE/HRMS/c/X.GBL, which is
		// sent below with ? appended.
		if (pathInfo != null && pathInfo.length() > 0) {
			if (psHttpUtil
					.getContentID(psHome + "/" + pathInfo) != null
					&& redirect.equalsIgnoreCase("cmd=start"))
				redirect = servletFullLoc + pathInfo;
			else
				redirect = servletFullLoc + pathInfo + "?" + redirect;
		} else {
			redirect = servletFullLoc + "?" + redirect;
		}
		// No redirect is sent for portal or onActionDirect calls, for queries carrying both
		// userid= and pwd=, when sign-on is bypassed, or for disconnect=y requests; the method
		// then falls through to the checks below.
		boolean bRedirect = true;
		String PIADirect = (String) icSessionProp
				.getProperty("PIADirect");
		if (PIADirect != null && PIADirect.equalsIgnoreCase("true") || bInPortal)
			bRedirect = false;

		String byPassSignOn = PSHttpUtil.getFieldValue(icSessionProp,
				"byPassSignOn");

		boolean bxmllink = false;
		if (queryString != null && queryString.indexOf("disconnect=y") != -1) {
			bxmllink = true;
		}
		if ((sQueryString != null && sQueryString.indexOf("userid=") != -1 && sQueryString
				.indexOf("pwd=") != -1)
				|| byPassSignOn.equalsIgnoreCase("true") || bxmllink)
			bRedirect = false;

		// A redirect is sent only for a missing or text/html default content type; ? is appended
		// when the URL has none, otherwise &.
		if (bRedirect == true
				&& (defaultContentType == null || defaultContentType
						.equalsIgnoreCase("text/html"))) {
			if (redirect.indexOf("?") == -1)
				response.sendRedirect(redirect + "?");
			else
				response.sendRedirect(redirect + "&");
			return false;
		} else if ("login".equalsIgnoreCase(psrequest.getParameter("cmd"))
				&& psHttpUtil.getContentType(psrequest.getPathInfo()) == null) {
			psHttpUtil
					.readFile(icSessionProp, psrequest, response, startPage);
			return false;
		}

		return true;

	}

	/**
	 * Shows the configured start page to a signed-in user. A session without a JBEntry gets the
	 * expire page, a session not signed in goes through onLogin, and a timed-out session gets the
	 * authenticator's expire handling.
	 */
	private void onStart(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, String icElementNum) throws IOException,
			ServletException {
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);
		String expirePage = PSHttpUtil.getFieldValue(icSessionProp,
				"expire_page");
		String startPage = PSHttpUtil.getFieldValue(icSessionProp,
				"start_page");
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");

		if (jb == null) {
			psHttpUtil.readFile(icSessionProp, psrequest, response, expirePage);
			return;
		}

		synchronized (session.getId().intern()) {
			if (!(session.isNew()) && loggedIn(psAuthenticator, psrequest)) {
				// logged in

			} else {
				// signon to jolt
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");

				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false)) // detail info
					return;
			}
		}

		if (psAuthenticator.isSessionExpired(icSessionProp, session)) {
			psAuthenticator.onExpire(psrequest, response);
			return;
		}

		psHttpUtil.readFile(icSessionProp, psrequest, response, startPage);
	}

	// Description: The method does the actual action for the panel
	// UserProfile.
	private void onUserProfile(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, String icElementNum) throws IOException,
			ServletException {
		// Follows the same sign-in pattern as onStart, but refreshes the auth-expire cookie and
		// writes userprofile_page without a session-timeout check.
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);
		String expirePage = PSHttpUtil.getFieldValue(icSessionProp,
				"expire_page");
		String startPage = PSHttpUtil.getFieldValue(icSessionProp,
				"userprofile_page");
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");

		if (jb == null) {
			psHttpUtil.readFile(icSessionProp, psrequest, response, expirePage);
			return;
		}

		synchronized (session.getId().intern()) {

			// if user has been logged in already, just output the panel
			if (!(session.isNew()) && loggedIn(psAuthenticator, psrequest)) {
			} else {
				// signon to jolt
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");
				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false)) // detail info
					return;
			}
		}

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		psHttpUtil.readFile(icSessionProp, psrequest, response, startPage);
	}

	/**
	 * Lets the user view an attachment. After sign-in it asks the JBEntry to fetch the file named
	 * by sdirname and userfile, checks that it exists under the home prefix plus the attachment
	 * directory, and answers with a page that refreshes to the file's URL. A missing sdirname or a
	 * failed fetch writes an error page; a missing file throws IOException carrying message 116.
	 */
	private void onViewAttach(PSAuthenticator psAuthenticator,
			PSHttpServletRequest psrequest, PSHttpServletResponse response,
			String queryString, String icElementNum) throws IOException,
			ServletException, Exception {
		HttpSession session = psrequest.getSession(false);
		String sessionPropName = psAuthenticator.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
		Properties icSessionProp = (Properties) session.getValue(sessionPropName);
		JBEntry jb = (JBEntry) icSessionProp.get("JBridge");

		if (jb == null) {
			psHttpUtil.readFile(icSessionProp, psrequest, response, expirePage);
			return;
		}

		synchronized (session.getId().intern()) {
			if (!(session.isNew()) && loggedIn(psAuthenticator, psrequest)) {
				// logged in

			} else {
				// signon to jolt
				icSessionProp.put("lan", "");
				icSessionProp.put("lanDir", "");
				if (!onLogin(psAuthenticator, psrequest, response, queryString,
						icElementNum, true, false))
					return;
			}
		}

		psAuthenticator.SetAuthExpireCookie(psrequest, response, false);

		String psWebServerName = psrequest.getServerName();
		PSHttpUtil.getFieldValue(icSessionProp, "expire_page");
		String options = PSHttpUtil.getFieldValue2(icSessionProp,
				"options");
		String baseFullPath = PSHttpUtil.getFieldValue(icSessionProp,
				"baseFullPath");
		// sdirname is required; without it an HTML error page with message 117 is written and
		// nothing is fetched.
		String directory = psrequest.getParameter("sdirname");
		if (directory == null) {
			String errormsg = new String(PSHttpUtil.getError(icSessionProp,
					session, "117"));
			response.setContentType("text/html; charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errormsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
			return;
		}

		String userfile = psrequest.getParameter("userfile");

		CPSHttpRequest requestWrapper = new CPSHttpRequest(psrequest, m_bJRUN,
				customHeaders);
		if (icSessionProp != null) {
			requestWrapper.setWebServerName(psWebServerName);
			requestWrapper.setServerPort(String
					.valueOf(psrequest.getServerPort()));
		}
		CPSHttpResponse responseWrapper = new CPSHttpResponse(response);
		String urlLoc = getURLLoc(psrequest, icSessionProp);

		ICRequestInfo reqInfo = jb.SetRequestInfo(requestWrapper,
				responseWrapper, urlLoc, (String) icSessionProp
						.getProperty("browserType"), (String) icSessionProp
						.getProperty("browserVersion"), (String) icSessionProp
						.getProperty("browserPlatform"), psHttpUtil
						.getBrowserCompression(psrequest, icSessionProp),
				Integer.valueOf(options),
				PSAuthenticator.getAuthTokenDomain(icSessionProp),
				psAuthenticator.runningInPortal(psrequest), icSessionProp
						.getProperty("USERID"), psrequest
						.getHeader("accept-language"));

		String psHome = null;
		if (psrequest.getPathInfo() != null)
			psHome = PSHttpUtil.getCurrpsHome(psrequest);
		// As in onAttach, a trailing separator is removed from the translated path before the home
		// prefix is taken.
		String psTmp = psrequest.getPathTranslated();
		if (psTmp.endsWith(File.separator)) {
			int pos = psTmp.lastIndexOf(File.separator);
			psTmp = psTmp.substring(0, pos);
		}

		String psFileHome = PSHttpUtil.getPSHomePrefix(psTmp);
		JBResult jbresult = jb.fileView(reqInfo, directory, userfile,
				psFileHome);
		// A null result from fileView counts as success; only an explicit failure writes an error
		// page.
		if (jbresult != null) {
			if (!jbresult.getSucceeded()) {
				ErrorItem[] errorItems = jbresult.getErrorItems();
				int count = errorItems.length;
				String error = "";

				// As in onAttach, only the last error text counts, and text 9 is also mapped, to
				// message 117.
				for (int i = 0; i < count; i++) {
					error = errorItems[i].getText();
				}
				if (error.equals("1")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "123"));
				}
				if (error.equals("3")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "124"));
				}
				if (error.equals("4")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "119"));
				}
				if (error.equals("9")) {
					error = new String(PSHttpUtil.getError(icSessionProp,
							session, "117"));
				}

				response.setContentType("text/html; charset=UTF-8");
				PrintWriter out = response.getWriter();
				out.println("<HTML>");
				out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
				out.println("<BODY>");
				out.println(error);
				out.println("<BR>");
				out.println("</BODY></HTML>");
				return;
			}
		}

		// After fileView the JBEntry reports where it placed the file, and that file must exist
		// under psFileHome plus the attachment directory.
		psFileHome += jb.getAttachDir();
		userfile = jb.getAttachFile();
		File f = new File(psFileHome, userfile);
		if (!f.exists()) {
			String errormsg = new String(PSHttpUtil.getError(icSessionProp,
					session, "116"));
			throw new IOException(errormsg);
		}
		// The browser URL is baseFullPath plus the home prefix, the attachment directory and the
		// file name, with backslashes turned into slashes.
		String redirectString = baseFullPath
				+ PSHttpUtil.getPSHomePrefix(psHome);

		redirectString += jb.getAttachDir();
		redirectString += "/";
		redirectString += userfile;
		redirectString.trim();
		redirectString = redirectString.replace('\\', '/');
		int index;
		// encode spaces in the folder or file name
		if ((index = redirectString.indexOf(' ')) != -1) {
			// Each space becomes %20; e.g. /a b/c d.txt becomes /a%20b/c%20d.txt. No other
			// character is encoded.
			String newString = new String();
			int begin = 0;
			while (index != -1) {
				newString += redirectString.substring(begin, index);
				newString += "%20";

				begin = index + 1;
				if (begin < redirectString.length())
					index = redirectString.indexOf(' ', begin);
				else
					index = -1;
			}
			newString += redirectString.substring(begin,
					redirectString.length());

			redirectString = newString;
		}

		// The caption is text 140 from the loaded text properties, or empty when the properties or
		// that entry are missing.
		Properties textProp = psHttpUtil.loadTextProp(icSessionProp, session);

		String szLoading;
		String textindex = new String("140");
		if (textProp != null) {
			if (textProp.getProperty(textindex) != null)
				szLoading = new String(textProp.getProperty(textindex));
			else
				szLoading = new String("");
		} else {
			szLoading = new String("");
		}

		// A zero-delay meta refresh sends the browser to the file URL while the caption is shown.
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();

		out.println("<HTML>");
		out.println("<META HTTP-EQUIV='REFRESH' ");
		out.println("CONTENT='0;url=");
		out.println(redirectString);
		out.println("'");
		out.println(">");
		out.println("<HEAD></HEAD>");
		out.println("<BODY>");
		out.println("<H1>");
		out.println(szLoading);
		out.println("</H1>");
		out.println("<BR></BODY></HTML>");

		// A FileRemover is constructed for the served file only after the page has been written.
		new FileRemover(psFileHome, userfile);
	}

	/**
	 * Inserts a hidden image for src before or after the first occurrence of searchString, trying
	 * an exact match first and a case-insensitive one second; returns null when any argument is
	 * null or nothing matches. The result carries searchString as passed, so </BODY> matched by
	 * </body> comes back as </body>.
	 */
	private String refreshByHiddenImage(String src, boolean insertBefore,
			String searchString, String HTML) {
		if (src == null || searchString == null || HTML == null)
			return null;
		// For ordinary ASCII markup, lower-casing keeps the string length, so the index found in
		// the lower-cased copy is used directly on HTML.
		int index = HTML.indexOf(searchString);
		if (index == -1)
			index = HTML.toLowerCase().indexOf(searchString.toLowerCase());
		if (index == -1)
			return null;
		String before = HTML.substring(0, index);
		String after = HTML.substring(index + searchString.length());
		StringBuffer img = getHiddenImage(src);
		if (insertBefore)
			return new StringBuffer().append(before).append(img).append(
					searchString).append(after).toString();
		else
			return new StringBuffer().append(before).append(searchString)
					.append(img).append(after).toString();
	}

	/**
	 * Builds the portal and node base URL, has Refresher set a refresh cookie with the
	 * refresh_all_tabs value, then calls resetRefreshCookie on the same Refresher.
	 */
	private void refreshHomePage(PSHttpServletRequest psrequest,
			PSHttpServletResponse response, Properties icSessionProp) {
		StringBuffer sSimpleURLStart = new StringBuffer();
		getSimpleURLStart(icSessionProp, psrequest, sSimpleURLStart);
		Refresher refresher = new Refresher(psrequest, response,
				icSessionProp, sSimpleURLStart.toString());
		refresher.setRefreshCookie("?tab=refresh_all_tabs", true);
		refresher.resetRefreshCookie();
	}

	/**
	 * Writes the JavaScript redirect page only when the response is not yet committed. A null URL
	 * or response does nothing, and an IOException while writing is ignored. The content length is
	 * the byte count of the page in the platform default encoding, the same bytes that are
	 * written.
	 */
	private void sendJavaScriptRedirect(String redirectURL,
			PSHttpServletResponse response, String includeHTML)
			throws ServletException {
		if (includeHTML == null)
			includeHTML = "";
		if (redirectURL == null || response == null)
			return;
		String html = getJavaScriptRedirectHTML(redirectURL, includeHTML);
		byte[] arrBytes = html.getBytes();

		if (!response.isCommitted()) {
			try {
				response.setContentLength(arrBytes.length);
				response.getOutputStream().write(arrBytes);
			} catch (IOException _ex) {
			}
		}
	}

	/**
	 * Writes a cached Content entry and returns true, or returns false so the caller processes the
	 * request. A stale entry is invalidated first, and missing content or bytes count as a miss. A
	 * missing content type defaults to UTF-8 HTML, and a stored encoding is sent as
	 * Content-Encoding.
	 */
	private boolean sendPageFromCache(String key,
			PSHttpServletRequest request, PSHttpServletResponse response,
			Cache cache, int nCacheScope, CacheInfo info) throws IOException {
		if (cache.isStale()) {
			CacheManager.invalidate(key, nCacheScope, info, CacheManager
					.getNKey());
			return false;
		}
		Content content = (Content) cache.getObject();
		if (content == null)
			return false;
		byte[] arrBytes = content.bytes;
		if (arrBytes == null)
			return false;
		String contentType = content.contentType;
		if (contentType == null)
			contentType = "text/html; CHARSET=UTF-8";
		response.setContentType(contentType);
		String encoding = content.encoding;
		if (encoding != null)
			response.setHeader("Content-Encoding", encoding);
		response.setContentLength(arrBytes.length);
		response.getOutputStream().write(arrBytes);
		return true;
	}

	// Hides password values of a query string before it is logged.
	private String maskPassword(String queryString) {
		// Replaces every pwd value, in any letter case, up to the next & with ****, keeping the
		// name through group $1; e.g. userid=a&PWD=x1&cmd=login becomes
		// userid=a&PWD=****&cmd=login.
		return queryString.replaceAll("(?i)(pwd=)[^&]*", "$1****");
	}

	/**
	 * Order matters: the request is wrapped, the session Properties are found or created, the
	 * request is initialized with them, and configuration is checked before any command runs.
	 * Entry and exit log lines, with passwords masked, bracket everything through the finally
	 * block.
	 */
	public void service(HttpServletRequest request,
			HttpServletResponse responseInner) throws IOException,
			ServletException {
		PSHttpServletRequest psrequest = new PSHttpServletRequest(request);
		PSHttpServletResponse response = new PSHttpServletResponse(responseInner);

		// PUT is refused with 405 and an Allow header before a session is created or anything is
		// logged.
		if (psrequest.getMethod().equalsIgnoreCase("PUT")) {
			response.setStatus(405);
			response.setHeader("Allow", "GET,POST");
			return;
		}
		
		// B1 is stamped first so it covers all server work; it is cleared below when this is not
		// the performance test page.
		psrequest.set_B1Timer(new Date());

		// The session is created when missing, so the code below always has one.
		HttpSession session = psrequest.getSession(true);
		long entryTime = 0;
		boolean logEnabled = log.isEnabled();
		String queryString = psrequest.getQueryString();

		if (logEnabled) {
			entryTime = System.currentTimeMillis();

			if (queryString != null && queryString.length() > 0) {
				log.log(">>>> psc.service, remote=" + psrequest.getRemoteAddr()
						+ ", " + psrequest.getMethod() + " "
						+ psrequest.getRequestURI() + "?" + maskPassword(queryString));
			} else {
				log.log(">>>> psc.service, remote=" + psrequest.getRemoteAddr()
						+ ", " + psrequest.getMethod() + " "
						+ psrequest.getRequestURI());
			}
		}
		String cmd = psrequest.getParameter("cmd");
		try {
			Properties icSessionProp = null;
			String sessionPropName = PSHttpUtil.getSessionPropName(psrequest, SESSIONPROPS);
			boolean singleThreading = false;
			icSessionProp = (Properties) session.getValue(sessionPropName);
			// When the servlet's own attribute is absent, the portal's Properties are reused. The
			// session is marked as running in a portal, a portal login counts as a signed-in
			// servlet session, and the portal attribute name is used from then on, including by
			// the PSAuthenticator below.
			if (icSessionProp == null) {
				String sessionPropNamePortal = PSHttpUtil.getSessionPropName(psrequest,
						SESSIONPROPPORTALNAME);
				icSessionProp = (Properties) session.getValue(sessionPropNamePortal);
				if (icSessionProp != null) {
					icSessionProp.put("RunningInPortal", new Boolean(true));
					if (icSessionProp.getProperty("loggedin") != null) // portal
																		// session
																		// is
																		// logged
																		// in.
						icSessionProp.put("iclientloggedin", "true");
					sessionPropName = sessionPropNamePortal;
				}
			}

			// When neither attribute exists, a new object is stored: PSSessionProp when the
			// serverInfo field value does not start with apachejserv, plain Properties otherwise.
			if (icSessionProp == null) {
				if (PSHttpUtil.getFieldValue(icSessionProp, "serverInfo") != null
						&& !PSHttpUtil.getFieldValue(icSessionProp, "serverInfo").toLowerCase()
								.startsWith("apachejserv"))
					icSessionProp = new PSSessionProp();
				else
					icSessionProp = new Properties();
				session.putValue(sessionPropName, icSessionProp);
			}

			if (session.isNew())
				icSessionProp.put("sessionId", session.getId());

			PSAuthenticator psAuthenticator = new PSAuthenticator(true, sessionPropName);
			psAuthenticator.setClientDN(psrequest, icSessionProp);
			if (icSessionProp.getProperty("psHome") == null) {
				psAuthenticator.setPSHome(icSessionProp, psrequest);
			}
			RPSSettings settings = (RPSSettings) PSHttpUtil.get(icSessionProp,
					"RPSSettings");
			// A RuntimeException from init ends the request with a plain message saying the site
			// is not valid.
			try {
				psrequest.init(icSessionProp, settings);
			} catch (RuntimeException re) {
				response
						.getOutputStream()
						.println(
								"<b>This is not a valid site. The site name is case sensitive.");
				return;
			}

			// An unconfigured session is configured first; if setSessionConfig fails, the request
			// ends here.
			if (!psAuthenticator.isConfigured(icSessionProp, psrequest)) {
				if (!psAuthenticator.setSessionConfig(psrequest, response)) {
					return;
				}
			}

			//check portal name before cache lookup: for a new bookmark, there's none in
			//the session props (PORTAL attribute is not set), which makes
			//runninginportal fails.

			if (psrequest.getParameter("PortalRegistryName") != null
					|| psrequest.getHeader("PortalRegistryName") != null) {
				icSessionProp.put("RunningInPortal", new Boolean(
						true));
			}

			String defaultContentType = PSHttpUtil.getFieldValue(icSessionProp,
					"defaultContentType");
			String threadDelay = PSHttpUtil.getFieldValue(icSessionProp, "threadDelay");
			PSHttpUtil.getServletFullLoc(psrequest, icSessionProp);

			
			String singleThreadNS = PSHttpUtil.getFieldValue(icSessionProp, 
										"singleThreadNS");
			String ptpUniqueURL   = PSHttpUtil.getFieldValue(icSessionProp,
			                            "ptperf_test_page_url");
                        String thisURI = psrequest.getRequestURI();
                        
                     // Makes sure PTP timestamps are turned off at this point for all PTS requests  
			psrequest.set_B2Timer(null);    
                               
			// Only a URI containing ptperf_test_page_url after its first character is the
			// performance test page. Every other request has its B1 timer cleared, so doOutput
			// skips timestamp work; B2 is cleared for all requests and set again in doOutput.
			if ( thisURI.indexOf(ptpUniqueURL) > 0) { 	
                           psrequest.set_PerfTestPage(true);                          	                          	
                        }  
                        else {                        
                           psrequest.set_PerfTestPage(false);
                           psrequest.set_B1Timer(null);                                                       
			}
                  
			try {

				String icElementNum = psrequest
						.getParameter("ICElementNum");

				if (psrequest.getServerPort() != 80)
					port = ":" + Integer.toString(psrequest.getServerPort());

				// multipart posts are file attachments
				String content = psrequest.getContentType();
				// Multipart bodies always go to onAttach, whatever cmd says.
				if (content != null
						&& content.toLowerCase().startsWith("multipart/form-data")) {
					onAttach(psAuthenticator, psrequest, response,
							queryString, icElementNum);
					return;
				}

				//if netscape, single thread who enters a portal
				if (icSessionProp.getProperty("browserType") != null 
						&& icSessionProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE")
						&& singleThreadNS.equalsIgnoreCase("true")) {
					// Single threading applies only to the browser type matched here when
					// singleThreadNS is true; its only effect is the threadDelay sleep after
					// processing.
					singleThreading = true;
				}

				// The default content type is set up front except for the login, viewconfig and
				// viewsprop commands.
				if (defaultContentType != null
						&& !"login".equalsIgnoreCase(cmd)
						&& !"viewconfig".equalsIgnoreCase(cmd)
						&& !"viewsprop".equalsIgnoreCase(cmd)) {
					response.setContentType(defaultContentType
							+ ";charset=UTF-8");
				}

				psrequest.setDefaultContentType(defaultContentType);

				if (psAuthenticator.runningInPortal(psrequest)) {
					icSessionProp
							.put("framebreak",
									"if (top != self) top.location = location");
				}

				// These commands get expiration headers before dispatch; page requests get theirs
				// in onActionGen instead.
				if ("login".equalsIgnoreCase(cmd)
						|| "error".equalsIgnoreCase(cmd)
						|| "start".equalsIgnoreCase(cmd)
						|| "expire".equalsIgnoreCase(cmd)
						|| "viewconfig".equalsIgnoreCase(cmd)
						|| "viewsprop".equalsIgnoreCase(cmd)
						|| "userprofile".equalsIgnoreCase(cmd)
						|| "logout".equalsIgnoreCase(cmd)
						|| "resetLog".equalsIgnoreCase(cmd)) {
					PSAuthenticator.setExpiration(icSessionProp, response);
				}

				// Dispatch on cmd, case-insensitively. Without a known cmd the request is a page
				// request, served from the cache when possible and processed otherwise.
				if ("login".equalsIgnoreCase(cmd))
					onLogin(psAuthenticator, psrequest, response, queryString,
							icElementNum, false, true);
				else if ("logout".equalsIgnoreCase(cmd)) {
					// Logout runs under the session lock, so it cannot interleave with page
					// processing for the same session.
					synchronized (session.getId().intern()) {
						psAuthenticator.onLogout(psrequest, response);
					}
				} else if ("error".equalsIgnoreCase(cmd))
					psAuthenticator.handleException(psrequest, response);
				else if ("reloadconfig".equalsIgnoreCase(cmd))
					psAuthenticator.onReloadConfig(psrequest, response, config);
				else if ("resettimeout".equalsIgnoreCase(cmd))
					psAuthenticator.onResetTimeout(psrequest, response);
				else if ("viewconfig".equalsIgnoreCase(cmd))
					psAuthenticator.onViewConfig(psrequest, response, configDir);
				else if ("viewsprop".equalsIgnoreCase(cmd))
					psAuthenticator.onViewSessionProp(psrequest, response);
				else if ("start".equalsIgnoreCase(cmd))
					onStart(psAuthenticator, psrequest, response, queryString,
							icElementNum);
				else if ("userprofile".equalsIgnoreCase(cmd))
					onUserProfile(psAuthenticator, psrequest, response,
							queryString, icElementNum);
				else if ("expire".equalsIgnoreCase(cmd))
					psAuthenticator.onExpire(psrequest, response);
				else if ("attach".equalsIgnoreCase(cmd))
					onAttach(psAuthenticator, psrequest, response, queryString,
							icElementNum);
				else if ("viewattach".equalsIgnoreCase(cmd))
					onViewAttach(psAuthenticator, psrequest, response,
							queryString, icElementNum);
				else if ("resetLog".equalsIgnoreCase(cmd))
					psAuthenticator.onResetlog(psrequest, response, this.log);
				else if (!isPageInCache(psAuthenticator, psrequest, response)) {
					// Page processing first waits for any logout in progress; the session counter
					// is raised before and lowered after, and every catch below also lowers it.
					psHttpUtil.waitLogoutProcess(psrequest);
					psHttpUtil.updateSessionCounter(icSessionProp, psrequest,
													true);		
					PIAResult piaResult;
					// Only onAction runs under the lock; the optional delay and the output happen
					// after it is released.
					synchronized (session.getId().intern()) {
						piaResult = onAction(psAuthenticator, psrequest,
								response, false, null, null, null);
					} //synchronized (session.getId().intern())
					
					//single thread NS for threadDelay period
					if (singleThreading) {
						try {
							// threadDelay must parse as an integer; it is the sleep in
							// milliseconds, and an interruption just ends the sleep early.
							Thread.sleep(Integer.valueOf(threadDelay)
									.intValue());
						} catch (InterruptedException ie) {
						}
					}

					doOutput(piaResult, psAuthenticator, psrequest, response);
					psHttpUtil.updateSessionCounter(icSessionProp, psrequest,
													false);
				}

			} catch (JoltException joltEx) {
				// A Jolt failure records the web server and network message as crashServerInfo. In
				// a portal the user is redirected to cmd=error with the details URL-escaped;
				// otherwise the authenticator writes the exception page directly.
				psHttpUtil.updateSessionCounter(icSessionProp, psrequest, false);

				String crashServerInfo = "Web Server last connected "
						+ ((ServletRequest) request).getServerName() + ":"
						+ ((ServletRequest) request).getServerPort() + "<br>";
				crashServerInfo += NetUtils.getNetMsg();
				NetUtils.setNetMsg(null);
				icSessionProp.put("crashServerInfo", crashServerInfo);

				if (psAuthenticator.runningInPortal(psrequest)) {
					String redirectError = PSHttpUtil
							.getServletFullLoc(psrequest, icSessionProp)
							+ "?cmd=error&crashServerInfo="
							+ new Escaper(Escaper.URL).escape(crashServerInfo);
					response.sendRedirect(redirectError);
				} else {
					psAuthenticator.handleException(psrequest, response);
				}
				return;
			} catch (ProtocolException protocolEx) {
				// Protocol and interrupted I/O failures end the request silently after the counter
				// is lowered.
				psHttpUtil.updateSessionCounter(icSessionProp, psrequest, false);
				return;
			} catch (InterruptedIOException interruptedEx) {
				psHttpUtil.updateSessionCounter(icSessionProp, psrequest, false);
				return;
			} catch (IOException e) {
				psHttpUtil.updateSessionCounter(icSessionProp, psrequest, false);

				//This is due that the client quits before processing is over.
				//We should not log this error in this case.

				String sErr = e.toString().toLowerCase();
				// IOExceptions whose text shows the client went away, such as a reset connection
				// or broken pipe, end silently; any other is printed and falls through to the
				// exception page, written under the session lock.
				if (sErr.indexOf("connection reset by peer") == -1
						&& sErr.indexOf("broken pipe") == -1
						&& sErr
								.indexOf("there is no process to read data written to a pipe.") == -1
						&& sErr
								.indexOf("a connection with a remote socket was reset by that socket") == -1) {
					e.printStackTrace(System.out);
				} else {
					return;
				}

				// Fall through
				if (session != null) {
					synchronized (session.getId().intern()) {
						psAuthenticator.handleException(psrequest, response);
					}
				} else
					psAuthenticator.handleException(psrequest, response);
				return;
			} catch (Exception e) {
				psHttpUtil.updateSessionCounter(icSessionProp, psrequest, false);

				String crashServerInfo = "Web Server last connected "
						+ ((ServletRequest) request).getServerName() + ":"
						+ ((ServletRequest) request).getServerPort() + "<br>";
				crashServerInfo += e.toString();
				if (session != null) {
					synchronized (session.getId().intern()) {
						psAuthenticator.handleException(psrequest, response);
					}
				} else
					psAuthenticator.handleException(psrequest, response);
				return;
			}
			try {

				String uri = psrequest.getRequestURI();
				String timeoutWarningScript = PSHttpUtil.getFieldValue(icSessionProp, 
						"timeoutWarningScript");
				// lastAccess is refreshed on every other successful request; failures in this
				// closing bookkeeping are ignored.
				if ((uri != null && uri.indexOf(timeoutWarningScript) != -1) 
						|| (cmd != null && ("logout".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd)))) {
					//do not reset last access time on timeout warning or logout
				}
				else {
					Date lastAccess = new Date();
					icSessionProp.put("lastAccess", lastAccess);
				}
				if (icSessionProp.getProperty("psHome") == null) {
					psAuthenticator.setPSHome(icSessionProp, psrequest);
				}
				
				// With clustering configured, the Properties object is stored again under the same
				// name; setting the attribute again is how a container that replicates sessions
				// learns the value changed.
				if (PSHttpUtil.getFieldValue(icSessionProp, "isClusteringConfigured")
						.equalsIgnoreCase("true")) {
					session.putValue(sessionPropName, icSessionProp);
				}
				
			} catch (Exception ex) {
			}
		} finally {
			// The exit line gives the milliseconds since entryTime and is written even after an
			// early return or an exception.
			if (logEnabled) {
				if (queryString != null && queryString.length() > 0) {
					log.log("<<<< psc.service, remote="
							+ psrequest.getRemoteAddr() + ", duration="
							+ (System.currentTimeMillis() - entryTime) + ", "
							+ psrequest.getMethod() + " "
							+ psrequest.getRequestURI() + "?" + maskPassword(queryString));
				} else {
					log.log("<<<< psc.service, remote="
							+ psrequest.getRemoteAddr() + ", duration="
							+ (System.currentTimeMillis() - entryTime) + ", "
							+ psrequest.getMethod() + " "
							+ psrequest.getRequestURI());
				}
			}
		}
	}
 

	/**
	 * Overwrites in place the value of the element marked by aTargetStr with aTimestampStr. It
	 * finds aTargetStr, then the next value=" after it, and copies the timestamp bytes over what
	 * follows, so the array length never changes. Nothing is written when the timestamp is null or
	 * not exactly tmLength characters, when either search fails or lands at index 0, or when the
	 * value is empty.
	 */
	private void subsituteTimestamp(byte[] aHTMLByteStr, int tmLength, String aTargetStr, String aTimestampStr) {         
    try {        
        if (aTimestampStr != null && tmLength == aTimestampStr.length()) {
            
            byte[] aTargetByteStr =  aTargetStr.getBytes("UTF-8");        
            String aValueStr = new String("value=\"");        
            byte[] aValueByteStr =  aValueStr.getBytes("UTF-8");
                          
            int beginPos = byteIndexOf(aHTMLByteStr,aTargetByteStr,0);                                             
            if (beginPos > 0)  {
               int subPos = byteIndexOf(aHTMLByteStr,aValueByteStr,beginPos);
               if (subPos > 0) {                                             
                  String aDoubleQuoteStr = "\"";
                  byte[] aDoubleQuoteByte = aDoubleQuoteStr.getBytes("UTF-8");                                                                                                             
                  // A quote right after value=" means an empty value, which is left alone;
                  // otherwise the tmLength bytes after it are replaced, so the page must already
                  // hold a placeholder at least that long.
                  if (aHTMLByteStr[subPos+aValueByteStr.length] != aDoubleQuoteByte[0]) {                         
                     byte[] aByteTimestamp = aTimestampStr.getBytes("UTF-8");                            
                     for (int j=0; j<aByteTimestamp.length; j++)  {
                          aHTMLByteStr[subPos + j + aValueByteStr.length]=aByteTimestamp[j];
                     }                                         
                  }                  
               }
          }
        } 
     } catch (UnsupportedEncodingException ex) {
        // Only UnsupportedEncodingException is caught here, and every Java platform is required to
        // support UTF-8.
        System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
     }
 }

 }

/*
 * Acts as the front controller for a web client: service wraps each request, finds or creates a
 * per-session Properties bag stored under a request-derived attribute name, and picks a handler
 * from the "cmd" parameter, or sends multipart posts to the attachment upload path. Handlers share
 * state only through that bag. onLogin authenticates and calls setConfiguration to copy
 * configuration into it, and later handlers read keys such as "JBridge", "options" and
 * "browserType" from it. onAction is the general path: it wraps the request and response, passes
 * them to the session's JBEntry through SetRequestInfo and processRequest, and writes the result.
 * onAttach and the view-attachment path also go through JBEntry, and any failure is turned into a
 * redirect to "?cmd=error".
 */
import bea.jolt.JoltException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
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
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.gen.BuildConstants;
import psft.pt8.jb.ErrorItem;
import psft.pt8.jb.ICService;
import psft.pt8.jb.JBConstants;
import psft.pt8.jb.JBEntry;
import psft.pt8.jb.JBResult;
import psft.pt8.util.FileRemover;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.wl.FileAttach;

/**
 * The instance fields hold one servlet-wide state. service and setConfiguration write several of
 * them (cmd, port, urlLoc, options, customHeaders) on each request, so their values reflect the
 * most recent request that set them, whichever session it came from.
 */
public class iclientservlet extends HttpServlet implements BuildConstants, JBConstants {
	
    /**
     * service compares these command names case-insensitively with the "cmd" parameter. APACHE and
     * JRUN are also stored as "webServerType" values, and JRUN is matched as the lower-cased
     * server-info prefix.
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
    public static final String APACHE = "apache";
    public static final String JRUN = "jrun";

    /**
     * Set by init so that a second init call returns at once.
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
     * Overwritten with the request URI each time onViewAttach runs.
     */
    private String urlLoc;
    private String browserType = "Others";
    private String browserVersion = "0";
    private String defaultLanguageCode = null;
    private String servletLoc = "";
    /**
     * Filled by setConfiguration only when running on JRun and a "customHeaders" entry exists.
     * Until then it is null, and it is handed as is to every CPSHttpRequest and
     * CPSHttpRequestFilter built here.
     */
    private String[] customHeaders = null;
    /**
     * Holds the "cmd" parameter of the latest request. onLogin reads it and stores the query
     * string for replay only when this is null.
     */
    private String cmd = "";
    /**
     * Replaced in onViewAttach by the text properties loaded for the session, from which message
     * "140" is read.
     */
    Properties textProp = new Properties();
    private PSHttpUtil psHttpUtil = new PSHttpUtil();

    // Bits of the HTML options value, set from the debug settings in setConfiguration().
    static final  int HTMLOPT_SHOWLAYOUT = 0x0002;
    static final int HTMLOPT_INLINESTYLESHEET = 0x0004;
    static final int HTMLOPT_INLINEJAVASCRIPT = 0x0008;
    static final int HTMLOPT_TESTING = 0x0010;
    static final int HTMLOPT_DEBUGOVERLAP = 0x0020;
    static final int HTMLOPT_SHOWCONNECTINFO = 0x0040;
    static final int HTMLOPT_SAVEFILE = 0x0080;
    
    /**
     * Bitmask built in setConfiguration from the debug settings, then stored in the session bag as
     * a decimal string under "options". Every SetRequestInfo call parses it back with
     * Integer.valueOf.
     */
    private int options;
    /**
     * service sets it to ":" plus the server port when the port is not 80, and leaves it unchanged
     * otherwise.
     */
    private String port = "";
    /**
     * True when the container's server info starts with "jrun". It decides whether custom headers
     * are parsed and is passed to every request wrapper.
     */
    private boolean m_bJRUN = false;
	/**
	 * Raw server-info string captured in init. onLogin passes it to authenticate and derives
	 * "webServerType" from it.
	 */
	private String serverinfo = "";

	/**
	* The name of the session property this servlet uses.
	*/
	public static final String SESSIONPROPS = "icSessionProp";

	/**
	 * Drops the session's back-end connection: it disconnects the JBEntry under "JBridge", removes
	 * it, then removes the whole bag attribute. onAction re-puts the same Properties object right
	 * after calling this, so the bag survives without its JBEntry. For a new session it only
	 * redirects to psHome + "/" + logoutPage.
	 */
	private void clearSession(
		PSHttpServletRequest req,
		HttpServletResponse res)
		throws IOException, ServletException {
		Properties sessionProps = null;
		JBEntry entry = null;
		
		HttpSession session = req.getSession(false);

		// The attribute name comes from the request, so it must match the name service used when
		// it stored the bag.
		String propName = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
			sessionProps = (Properties)session.getValue(propName);
		
		if (session != null && !session.isNew()) {
			entry = (JBEntry)sessionProps.get("JBridge");
			if (entry != null) {
				entry.disconnect();
				sessionProps.remove("JBridge");
			}
			session.removeValue(propName);
		}
		else {
			res.sendRedirect(psHome + "/" + logoutPage);
		}
	}

    /**
     *Servlet initialization
     */
    public synchronized void init(ServletConfig config) throws ServletException {
		// init is synchronized, and the flag makes repeated calls return early. super.init must
		// still run once so the inherited config accessors work.
		if (init) {
			return;
		}
		init = true;
		super.init(config);
		
		ServletContext ctx = config.getServletContext();
		if (config != null) {
			// A server-info string beginning "JRun" lower-cases to start with "jrun" and sets
			// m_bJRUN to true. Any other container leaves it false.
			m_bJRUN = ctx.getServerInfo().toLowerCase().startsWith(JRUN);
			serverinfo = ctx.getServerInfo();
		}
    }

    /**
     * Handles every command not handled elsewhere and finishes every upload. It makes sure the
     * session is logged in, blocks work while the password is expired, reconnects when psHome
     * changes, builds the wrapped request, pushes session configuration into the JBEntry, runs
     * processRequest and writes the result, then updates session bookkeeping. status, dir and
     * attachment_request are used only when attachment is true.
     */
    private void onAction(
    	PSAuthenticator authenticator,
    	PSHttpServletRequest req, 
        HttpServletResponse res, 
        String queryS, 
        String elemNum,
        boolean attachment,
        String status,
        String dir,
        FileAttach attachment_request)
        throws IOException, ServletException, Exception {
        String curPanel = "";
        String requestObjStr = req.getRequestURI();
        CPSHttpRequestFilter request_filter = null;
        CPSHttpRequest request = null;
        CPSHttpResponse response = null;
        HttpSession session = req.getSession(false);
        Object jbTmp = null;
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));

        JBEntry entry;
        // Locking on the session keeps two concurrent requests of one session from both running
        // onLogin and creating two back-end connections.
        synchronized (session) {
             // "iclientloggedin" is set only by onLogin after authentication succeeds, so a new
             // session or one that never finished login goes through onLogin first.
             if (session.isNew() || sessionProps.getProperty("iclientloggedin") == null) {
				sessionProps.put("lan","");
				sessionProps.put("lanDir","");
                // onLogin returns false when it has already answered the request (a login form,
                // redirect or password page), so nothing more may be written.
                if (!onLogin(authenticator,req, res, queryS, elemNum, true, false)) {
                    return;
                }
            }
           // The flag can be set while "JBridge" is missing, for example after clearSession, so a
           // missing entry triggers a second login and a fresh read.
           entry = (JBEntry) sessionProps.get("JBridge");
           if (entry == null) {
              if (!onLogin(authenticator,req, res, queryS, elemNum, true, false)) {
                 return;
                 }
              entry = (JBEntry) sessionProps.get("JBridge");
            }
        } 

		String sPasswordExpiredPage = sessionProps.getProperty("passwordexpired_page");
		String sPanelGroupName = req.getParameter("PanelGroupName");
		
		if (sPanelGroupName == null) {
			sPanelGroupName = "";
		}
		
		String sICScriptProgramName = req.getParameter("ICScriptProgramName");
		
		if (sICScriptProgramName == null) {
			sICScriptProgramName = "";
		}
		
		// check if password is expired
		if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true") 
				&& ! ( sPanelGroupName.equalsIgnoreCase("USERMAINT_SELF") || sICScriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")))
		{
			authenticator.setExpiration(sessionProps, res);
			authenticator.setExpirationNoCache(sessionProps, res);
			psHttpUtil.readFile(sessionProps, req, res, sPasswordExpiredPage);			
			return;
		}

        // A missing element number defaults to "0". It is stored as "ICElementNum" later unless
        // the request itself carries one.
        if (elemNum == null) {
            elemNum = "0";
        }

        String requestPsHome = null;
        String sessionPsHome = null;

        // For uploads, psHome is read from the parsed multipart fields in attachment_request;
        // otherwise it is read from the ordinary request parameters.
        if (attachment ? attachment_request.getParameter("psHome") != null : req.getParameter("psHome") != null) {
            sessionPsHome = sessionProps.getProperty("psHome");
            requestPsHome = attachment ? attachment_request.getParameter("psHome") :
                            req.getParameter("psHome");
        }

        // When no psHome parameter was found, the value derived from the path info is used
        // instead.
        if ((sessionPsHome == null || requestPsHome == null) && req.getPathInfo() != null) {
            sessionPsHome = sessionProps.getProperty("psHome");
            requestPsHome = PSHttpUtil.getCurrpsHome(req);
        }

        // Session psHome "ps" and request psHome "hr" differ, so the connection is cleared, the
        // bag is put back and login runs again. "PS" versus "ps" is not a change, because the
        // comparison ignores case.
        if (sessionPsHome != null && requestPsHome != null &&
                !requestPsHome.equalsIgnoreCase(sessionPsHome)) { // reconnect for new PSHOME
            clearSession(req, res);
            session.putValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS), sessionProps);
            if (!onLogin(authenticator,req, res, queryS, elemNum, true, false)) {
                return;
            }
            entry = (JBEntry) sessionProps.get("JBridge");
        }

        // An upload wraps the request in a filter that carries the upload status code and the
        // directory the file was saved in. Other requests use the plain wrapper.
        if (attachment) {
			request_filter = new CPSHttpRequestFilter(req, attachment_request, m_bJRUN, customHeaders);
            request_filter.setReturnCode(status);
            request_filter.setAttachDir(dir);
			((CPSHttpRequest)request_filter).setWebServerName(sessionProps.getProperty("psWebServerName"));
			((CPSHttpRequest)request_filter).setServerPort(sessionProps.getProperty("port"));
        } else {
            request = new CPSHttpRequest(req, m_bJRUN, customHeaders);
			request.setWebServerName(sessionProps.getProperty("psWebServerName"));
			request.setServerPort(sessionProps.getProperty("port"));
        }
        response = new CPSHttpResponse(res);

        String jreref = "";
        // The logout link handed to the back end is servletFullLoc followed by "?cmd=logout".
        entry.setLogoutUrl( sessionProps.getProperty("servletFullLoc") + "?cmd=logout");
		entry.setHelpUrl(sessionProps.getProperty("helpURL"));


		// These keys must be present in the bag. A missing one throws NullPointerException, which
		// service catches and turns into a redirect to "?cmd=error".
		entry.setNoExitHelp(sessionProps.getProperty("noExitHelp").equalsIgnoreCase("true"));
		entry.setEnableNewWindow(sessionProps.getProperty("enableNewWindow").equalsIgnoreCase("true"));
		entry.setSSLRequired(sessionProps.getProperty("sslrequiredPage").equalsIgnoreCase("true"));		
		
		String detail = sessionProps.getProperty("relativeURL");
		String basePhysicalPath = sessionProps.getProperty("basePhysicalPath");
		String baseFullPath = sessionProps.getProperty("baseFullPath");
		String strImagefilesys = sessionProps.getProperty("imagefilesys");
		String strImageURL = sessionProps.getProperty("imageURL");
		String strCssfilesys = sessionProps.getProperty("cssfilesys");
		String strCssURL = sessionProps.getProperty("cssURL");    
		String strJsfilesys = sessionProps.getProperty("jsfilesys");
		String strJsURL = sessionProps.getProperty("jsURL");

        // With "relativeURL" set to "true", web paths are prefixed with the request's psHome;
        // otherwise with baseFullPath. Physical paths always use basePhysicalPath, for example
        // basePhysicalPath plus "../cache/images" for images.
        if (detail.equalsIgnoreCase("true")) {
			entry.setContentDir( basePhysicalPath + strImagefilesys,
                                                      requestPsHome + strImageURL,
												  	  basePhysicalPath + strCssfilesys,
                                                      requestPsHome + strCssURL,
                                                      basePhysicalPath + strJsfilesys,
                                                      requestPsHome + strJsURL,
                                                      detail.equalsIgnoreCase("true") ? true : false);
        } 
        else {
			entry.setContentDir( basePhysicalPath + strImagefilesys,
                                                      baseFullPath + strImageURL,
												  	  basePhysicalPath + strCssfilesys,
                                                      baseFullPath + strCssURL,
                                                      basePhysicalPath + strJsfilesys,
                                                      baseFullPath + strJsURL,
                                                      detail.equalsIgnoreCase("true") ? true : false);
        }
             
        entry.setMaxStateSaved(sessionProps.getProperty("maxSavedState"));
		String strSessionTimeout = sessionProps.getProperty("sessionTimeout");
		String strSaveConfirmDisplayTime = sessionProps.getProperty("saveConfirmDisplayTime");
		// Both values are parsed with Integer.valueOf, so a missing or non-numeric entry ends in
		// NumberFormatException and the error redirect.
		entry.setSessionTimeout(Integer.valueOf(strSessionTimeout), Integer.valueOf(strSaveConfirmDisplayTime));
		
        entry.setContentNames(sessionProps.getProperty("expirePage_ContentName"),
							  sessionProps.getProperty("startPageScript"),
							  sessionProps.getProperty("breadCrumbScript"));

       
		// Passes the upload filter or the plain wrapper. It also passes the options string parsed
		// back to an Integer and the RunningInPortal Boolean that onLogin stored.
		ICRequestInfo cRequestInfo = entry.SetRequestInfo(attachment ? request_filter : request, response, requestObjStr,
                                                			sessionProps.getProperty("browserType"),
                                               				sessionProps.getProperty("browserVersion"),
                                               				sessionProps.getProperty("browserPlatform"),
                                               				Integer.valueOf(sessionProps.getProperty("options")),
													   		PSAuthenticator.getAuthTokenDomain(sessionProps),
                                                			(Boolean) sessionProps.get("RunningInPortal"));
			
		ICService cResults = entry.processRequest(cRequestInfo, new JBResult());

		String noCache = sessionProps.getProperty("noCache");
		// set expiration headers unless caching headers are already set, or always when noCache is on
		if (!cResults.isCachingHeaderSet() || (noCache != null && noCache.equalsIgnoreCase("true")))
		{
			authenticator.setExpiration(sessionProps, res);
		}

		// A non-empty redirect URL from the back end takes precedence, and no body is written.
		if (cResults.getRedirectURL().length() > 0) {

            res.sendRedirect(cResults.getRedirectURL());
        } 
        else {
			
			// A UTF-8 result is written as raw bytes. Content-Length is set from the byte-array
			// length only on the uncompressed path, because the compressing stream changes the
			// byte count.
			if (cResults.getCharSet().equalsIgnoreCase("UTF-8")) {
			
				String compressResponse = (String)sessionProps.get("compressResponse");
				byte [] htmlResponseBin = cResults.getHTMLResponseBin();
				
				if (compressResponse != null && compressResponse.equals("true"))
					entry.writeHtmlRespBin(psHttpUtil.getOutputStream(req, res, sessionProps), htmlResponseBin);
				else {
					res.setContentLength(htmlResponseBin.length);
					entry.writeHtmlRespBin(res.getOutputStream() , htmlResponseBin);
				}
            }
			else
				res.getOutputStream().print(cResults.getHTMLResponse());
        }

        //save elemNum for next use
        if (req.getParameter("ICElementNum") != null) { 
            elemNum = req.getParameter("ICElementNum");
        }

        sessionProps.put("ICElementNum", elemNum);

        String query = req.getQueryString();

        // The query string is remembered for later use unless it is a login request. onLogin
        // resets this entry to "" after each successful authentication.
        if (query != null && query.indexOf("cmd=login") == -1) {
		 	sessionProps.put("QueryString", query);
        }
	
        // "pwdExpired" is refreshed from the back end only after a USERMAINT_SELF request, which
        // is how the expired-password block above is lifted once the user changes the password.
        if (req.getParameter("PanelGroupName")
                             != null && req.getParameter( "PanelGroupName").equalsIgnoreCase(
                                     "USERMAINT_SELF")) {
           if (entry.isPwdExpired())
		      sessionProps.put("pwdExpired", "true");
           else sessionProps.put("pwdExpired", "false");
        } 

		// When the back-end operator ID differs from the stored USERID, the stored ID and password
		// are updated, and the auth cookie is reissued unless single sign-on is disabled. A
		// NullPointerException from any missing value skips this block silently.
		String userid = sessionProps.getProperty("USERID");
		String strDisableSSO = sessionProps.getProperty("disableSingleSignon");
		try {
			if (!userid.equals(entry.getSession().getOprId())) {
				sessionProps.put("USERID", entry.getSession().getOprId());
				sessionProps.put("PWD", entry.getSession().getOprPswd());
				if (!strDisableSSO.equalsIgnoreCase("true"))
					authenticator.SetCookie(res, entry.getAuthToken());
			}
		} catch (NullPointerException e) {
		
        }

		// "disconnect=y" marks the bag and has the authenticator clean up after the response has
		// been produced.
		if (req.getParameter("disconnect") != null && req.getParameter("disconnect").equalsIgnoreCase("y")) {
			sessionProps.put("disconnect", "true");
			authenticator.CleanUp(req, res, "");
		}
	}
    
    /**
     * Parses a multipart upload through FileAttach and always reports back through onAction with
     * attachment true, unless the session has no JBEntry. Status "2" means cancelled, not an
     * attach command, or missing file; "6" means the file is too large; "0" means stored;
     * otherwise the first back-end error text is passed. Rejected uploads delete the saved file
     * and its directory first.
     */
    private void onAttach(
    	PSAuthenticator authenticator,
    	PSHttpServletRequest req, 
        HttpServletResponse res,
        String queryS,
        String elemNum)
        throws IOException, ServletException, Exception {
		HttpSession session = req.getSession(false);
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));
        FileAttach attachment_request = new FileAttach(req, session, sessionProps);

        String action = attachment_request.getParameter("ICAction");
        String cmd = attachment_request.getParameter("cmd");
        Enumeration names;
        boolean fileExists = false;

        // fileExists becomes true when any uploaded file field has no saved filesystem name.
        for (names = attachment_request.getFileNames(); names.hasMoreElements(); ) {
            String name = (String) names.nextElement();
            String filesystemName =
                    attachment_request.getFilesystemName(name);
            if (filesystemName == null) {
                fileExists = true;
            }
        }
        File file = attachment_request.getFileAttachment();
        String dir = attachment_request.getSaveDirectory();

        if (action.compareTo("#ICCancel") == 0 || !cmd.equals(ATTACH) ||
                fileExists) // cancelled, not an attach command, or a file is missing
        {
            String filesystemName =
                    attachment_request.getFilesystemName("#ICOrigFileName");
            if (filesystemName != null) {
                File my_file = new File(dir, filesystemName);
                if (my_file.exists()) {
                    my_file.delete();
                }
            }
            // File.delete removes a directory only when it is empty, so this succeeds only once
            // the saved file is gone.
            File my_directory = new File(dir);
            my_directory.delete();
            String status = "2";
            onAction(authenticator,req, res, queryS, elemNum, true, status, "", attachment_request);
            return;
        }

        // The limit is in kilobytes: "100" becomes 102400 bytes, so a 150000-byte upload is
        // rejected with status "6". Zero or negative means no limit, and a non-numeric value
        // throws NumberFormatException, which ends in the error redirect.
        String maxfilesize =
                attachment_request.getParameter("maxfilesize");
        if (maxfilesize != null) { // check the max file limitations if any
            Integer iMaxFileSize = new Integer(maxfilesize);
            if (iMaxFileSize.intValue() > 0) { // check the max file limitations greater than zero
                iMaxFileSize = new Integer(iMaxFileSize.intValue() *
                        1024);
                Integer iReadByte =
                        new Integer(attachment_request.getFilesize());
                if (iReadByte.intValue() >
                        iMaxFileSize.intValue()) { // the attached file is too large
                    String filesystemName =
                            attachment_request.getFilesystemName(
                                    "#ICOrigFileName");
                    if (filesystemName != null) {
                        File my_file = new File(dir, filesystemName);
                        if (my_file.exists()) {
                            my_file.delete();
                        }
                    }
                    File my_directory = new File(dir);
                    my_directory.delete();
                    onAction(authenticator, req, res, queryS, elemNum, true, "6", "",
                            attachment_request);
                    return;
                }
            }
        }

        String orgFile = attachment_request.getFilesystemName("#ICOrigFileName");
        JBEntry entry;
        int file_size = attachment_request.getFilesize();
        // This filter is used only to register request info for fileUpload. onAction later builds
        // its own wrapper for the follow-up request.
        CPSHttpRequest request_filter = new CPSHttpRequestFilter(req, attachment_request, m_bJRUN, customHeaders);
		if (sessionProps != null) {
			request_filter.setWebServerName(sessionProps.getProperty("psWebServerName"));
			request_filter.setServerPort(sessionProps.getProperty("port"));
		}
        CPSHttpResponse response = new CPSHttpResponse(res);

        String uriReq = req.getRequestURI();
        entry = (JBEntry) sessionProps.get("JBridge");

        ICRequestInfo cRequestInfo;
        // Without a back-end connection the expire page is written and no status is reported.
        if (entry == null) {
		 	psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("expirePage"));
            return;
        }
        
		// Request info is registered before fileUpload, so the entry has the current request
		// context during the upload.
		cRequestInfo =
                entry.SetRequestInfo(request_filter, response, uriReq,
                                sessionProps.getProperty("browserType"),
                                sessionProps.getProperty("browserVersion"),
                                sessionProps.getProperty("browserPlatform"),
                                Integer.valueOf(sessionProps.getProperty("options")),
								PSAuthenticator.getAuthTokenDomain(sessionProps),
                                (Boolean) sessionProps.get("RunningInPortal"));
		JBResult result_object =
                entry.fileUpload(file, file_size, orgFile, dir);

        // On success the entry's attach directory is passed on so the follow-up request can find
        // the file. On failure errors[0] is read, so a failed result must carry at least one error
        // item.
        if (result_object.getSucceeded()) {
			onAction(authenticator, req, 
                               res, queryS, elemNum, true, "0",
                               new String(entry.getAttachDir()),
                               attachment_request);
        } else {
            ErrorItem[] errors = result_object.getErrorItems();
			onAction(authenticator, req, 
                               res, queryS, elemNum, true,
                               errors[0].getText(), "",
                               attachment_request);
        }
	}

    /**
     * Returns true only when the caller may go on to process the request. False means the response
     * is already written: an authentication form, a password page or a redirect. It records portal
     * mode, authenticates, restores any saved query string, classifies the web server, loads
     * configuration and builds the post-login redirect.
     */
    private boolean onLogin(
    	PSAuthenticator authenticator,
    	PSHttpServletRequest req,
        HttpServletResponse res,
        String s,
        String elemNum,
        boolean expireLEPTransfer,
        boolean expireFBContent)
        throws IOException, ServletException {
		HttpSession session = req.getSession(false);
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));
		boolean isPortal = false;
		
		// Portal mode is on when "PortalRegistryName" arrives as a request parameter or as a
		// header.
		if (req.getParameter("PortalRegistryName") != null) {
			isPortal = true;
		}
		else if (req.getHeader("PortalRegistryName") != null) {
			isPortal = true;
		}
        sessionProps.put("RunningInPortal", new Boolean(isPortal));

        // When authentication fails and the request had no cmd, the query string is saved as
        // "AfterLoginQS" so it can be replayed after a later successful login.
        if (!authenticator.authenticate(req, res, serverinfo, expireLEPTransfer, expireFBContent)) {
			if (session != null && s != null && sessionProps != null && cmd == null) {
				sessionProps.put("AfterLoginQS", s);
			}
            return false;
        }
		sessionProps.put("used", "");
		sessionProps.put("QueryString", "");
        session = (HttpSession) req.getSession(false);
			
		// A saved query replaces s and is then cleared to "" rather than removed. On the next
		// login s becomes "", which leads to "cmd=start" below.
		String sAfterLoginQS = sessionProps.getProperty("AfterLoginQS");
		if (sAfterLoginQS != null) {
			s = sAfterLoginQS;
			sessionProps.put("AfterLoginQS", "");
		}

        if (session == null) {
            return false;
        }

		// "ApacheJServ..." maps to "apache" and "JRun..." to "jrun"; anything else is stored as
		// the full lower-cased server string.
		if (serverinfo.toLowerCase().startsWith("apachejserv")) {
			sessionProps.put("webServerType", APACHE);
		}
		else  if (serverinfo.toLowerCase().startsWith(JRUN)) {
			sessionProps.put("webServerType", JRUN);
		}
		else {
			sessionProps.put("webServerType", serverinfo.toLowerCase());
		}

		// The logged-in flag is set before configuration is loaded, so the password checks below
		// return false with the flag already set.
		sessionProps.put("iclientloggedin", "true");
		setConfiguration(req, res);

		String sPasswordExpiredPage = sessionProps.getProperty("passwordexpired_page");		
		String sPasswordWarningPage = sessionProps.getProperty("passwordwarning_page");
		
		// An expired password shows the expired page; a positive "pwdDaysLeft" shows the warning
		// page. Both stop processing, and both keys must be present in the bag.
		if (sessionProps.getProperty("pwdExpired").equalsIgnoreCase("true"))
		{
			psHttpUtil.readFile(sessionProps, req, res, sPasswordExpiredPage);	
			return false;		
		}  
		else 
			if (Integer.valueOf(sessionProps.getProperty("pwdDaysLeft")).intValue() > 0)
		{		
			psHttpUtil.readFile(sessionProps, req, res, sPasswordWarningPage);	
			return false;		
		}
		
        String servletLoc = sessionProps.getProperty("servletLoc");
        
        // This value is overwritten at once, so only the incoming query string s affects the
        // redirect.
        String qs = servletLoc + "?";

        qs = s;
        String requestS;
        
		// s "Page=X&Action=U" gives "Page=X&Action=U&sessionId=" plus the session ID. A null or
		// empty s, or one containing "cmd=login", gives "cmd=start".
		if (qs != null) {
			if (qs.length() != 0 && qs.indexOf("cmd=login") == -1) {
				 requestS = qs + "&sessionId=" + session.getId();
             }
			else {
				 requestS = "cmd=start";
			}
        }
		else {
            requestS = "cmd=start";
         }

        String redirectUrl = sessionProps.getProperty("servletFullLoc") + "?" + requestS;
        
		boolean isRedirect = true;
		// No redirect is sent when the query carries both "userid=" and "pwd=", or when
		// "byPassSignOn" is "true". That key must be present in the bag.
		if ((qs != null && qs.indexOf("userid=") != -1 && qs.indexOf("pwd=") != -1) ||
			sessionProps.getProperty("byPassSignOn").equalsIgnoreCase("true")) {
			isRedirect = false;       
		}

		// The redirect is sent with a trailing "&" only when the default content type is unset or
		// text/html; other content types continue without one.
		if (isRedirect) 
		{
			String defaultContentType = sessionProps.getProperty("defaultContentType");
			if (defaultContentType == null || defaultContentType.equalsIgnoreCase("text/html"))		
			{        	
				res.sendRedirect(redirectUrl + "&");
				return false;
			}	
	    }

		// An explicit login command or an empty query writes the start page here. The method still
		// returns true, so the caller continues.
		if ((LOGIN.equalsIgnoreCase(req.getParameter("cmd"))) ||
            qs == null ||
            qs.length() == 0) {
            psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("startPage"));
        }

		return true;
    }

    /**
     * Writes the header page, then the exit-help page only when "noExitHelp" is "false", then the
     * main page. Without a back-end connection it writes the expire page instead.
     */
    private void onMain(PSHttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
        Properties sessionProps = null;
			sessionProps = (Properties)req.getSession(false).getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));
        
        JBEntry entry = (JBEntry) sessionProps.get("JBridge");
        
        if (entry == null) {
		 	psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("expirePage"));
            return;
        }
		psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("headerPage"));

		if (sessionProps.getProperty("noExitHelp").equalsIgnoreCase("false")) 
		{
			// The two replacements are chained: LANG_CD in helpURL becomes "ENG" and is saved as
			// "curHelpURL", then CONTEXT_ID in that saved value becomes "MAIN". Reversing the
			// order would lose the first substitution.
			sessionProps.put("curHelpURL", entry.replaceNamedBindString(sessionProps.getProperty("helpURL"), "LANG_CD", "ENG"));
			sessionProps.put("curHelpURL", entry.replaceNamedBindString(sessionProps.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN"));			
			psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("exitHelp_page"));
		}

		psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("main_page"));
    }

    /**
     * Requires an existing back-end connection, otherwise it writes the expire page. It then runs
     * onLogin under the session lock if the session is not yet logged in, and writes the start
     * page when login allows it.
     */
    private void onStart(
    	PSAuthenticator authenticator,
    	PSHttpServletRequest req,
        HttpServletResponse res,
        String s,
        String elemNum)
            throws IOException, ServletException {
        JBEntry entry;

		HttpSession session = req.getSession(false);
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));

        
        entry = (JBEntry) sessionProps.get("JBridge");
		if (entry == null) {
			psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("expirePage"));            
			return;
        }

        synchronized (session) {
           if (session.isNew() || 
		   	   sessionProps.getProperty("iclientloggedin") == null) {              
				sessionProps.put("lan","");
				sessionProps.put("lanDir","");
				
                if (!onLogin(authenticator, req, res, s, elemNum,true, false)) {
                    return;
                }
            }
        }
        psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("startPage"));
    }

    /**
     * Same flow as onStart, but the expire page comes from "expire_page" and the final page from
     * "userprofile_page".
     */
    private void onUserProfile(
    	PSAuthenticator authenticator,
    	PSHttpServletRequest req,
        HttpServletResponse res,
        String s,
        String elemNum)
        throws IOException, ServletException {
        JBEntry entry;

		HttpSession session = req.getSession(false);
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));
		
		String expirePage = sessionProps.getProperty("expire_page");
		String userprofilePage = sessionProps.getProperty("userprofile_page");
		
		entry = (JBEntry) sessionProps.get("JBridge");
		
		if (entry == null){ 
			psHttpUtil.readFile(sessionProps, req, res, expirePage);
			return;
		}
		
		synchronized (session) {
			if (session.isNew() || sessionProps.getProperty("iclientloggedin") == null) {              
				sessionProps.put("lan","");
				sessionProps.put("lanDir","");
			
				if (!onLogin(authenticator, req, res, s, elemNum,true, false)) {
				     return;
				}
			}
		}
		psHttpUtil.readFile(sessionProps, req, res, userprofilePage);
	}

	/**
	 * Serves an attachment link. It checks "sdirname", has the back end prepare the file with
	 * fileView, confirms the file lies inside the attachment directory and exists, then writes an
	 * HTML page that refreshes at once to the file's URL.
	 */
	private void onViewAttach(PSHttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException, Exception {
        
		String userfile = null;
        String sdirname = null;
        JBEntry entry;
        Properties sessionProps = null;
       
		HttpSession session = req.getSession(false);
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));
		
		sdirname = req.getParameter("sdirname");
        String returnString = null;
        // A missing "sdirname" gets an inline page with error text "117" and goes no further.
        if (sdirname == null) {
			returnString = new String(PSHttpUtil.getError(sessionProps, session, "117"));
            res.setContentType("text/html");
            PrintWriter outputer = res.getWriter();
            outputer.println("<HTML>");
            outputer.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
            outputer.println("<BODY>");
            outputer.println("<H1>");
            outputer.println(returnString);
            outputer.println("</H1><BR>");
            outputer.println("</BODY></HTML>");
            return;
        }

        userfile = req.getParameter("userfile");
		CPSHttpRequest request = new CPSHttpRequest(req, m_bJRUN, customHeaders);
		if (sessionProps != null) {
			request.setWebServerName(sessionProps.getProperty("psWebServerName"));
			request.setServerPort(sessionProps.getProperty("port"));
		}

        CPSHttpResponse response = new CPSHttpResponse(res);

        urlLoc = req.getRequestURI();

        ICRequestInfo cRequestInfo;
        
		entry = (JBEntry)sessionProps.get("JBridge");
		if (entry == null) {
		 	psHttpUtil.readFile(sessionProps, req, res, sessionProps.getProperty("expirePage"));
            return;
        }
        
        cRequestInfo =
                entry.SetRequestInfo(request, response, urlLoc,
                                sessionProps.getProperty("browserType"),
                                sessionProps.getProperty("browserVersion"),
                                sessionProps.getProperty("browserPlatform"),
                                Integer.valueOf(sessionProps.getProperty("options")),
								PSAuthenticator.getAuthTokenDomain(sessionProps),
                                (Boolean) sessionProps.get("RunningInPortal"));
		// The psHome field is filled from the path only while it is still null, so the first
		// request that reaches here fixes it for the servlet.
		if (psHome == null && req.getPathInfo() != null) {
            psHome = PSHttpUtil.getCurrpsHome(req);
        }

        String servletDir = req.getPathTranslated();
		JBResult resultObject =
                entry.fileView(cRequestInfo, sdirname, userfile, servletDir);

        // A null result is treated as success; only an explicit failure writes the error texts.
        if (resultObject != null && !resultObject.getSucceeded()) {
            ErrorItem[] errors = resultObject.getErrorItems();
            int length = errors.length;
            res.setContentType("text/html");
            for (int Index = 0; Index < length; Index++) {
                res.getOutputStream().println(errors[Index].getText());
            }

            return;
        }

        // The back end's attach directory is appended to the translated servlet path, for example
        // "/srv/app" plus "/files/123".
        servletDir += entry.getAttachDir();

		File myFile = new File(servletDir, userfile);
        // A userfile such as "../secret" canonicalizes outside servletDir and is rejected, as is a
        // missing file. Both throw IOException with text "116", which service turns into the error
        // redirect.
        if (!isInsideDirectory(new File(servletDir), myFile) || !myFile.exists()) {
			returnString = new String(PSHttpUtil.getError(sessionProps, session, "116"));
            throw new IOException(returnString);
        }

		String servletFullLoc = sessionProps.getProperty("baseFullPath");
		
		// The browser URL is baseFullPath, the attach directory, "/" and the file name, with
		// backslashes turned into forward slashes.
		String fileUrl = servletFullLoc + entry.getAttachDir() + "/" + userfile;

        fileUrl.trim();
        fileUrl = fileUrl.replace('\\', '/');

        // Check for spaces in the file name and encode.
        int iSpacePosition = -1;

        // Each space is replaced by "%20", with j marking the start of the next unread segment: "a
        // b c.txt" becomes "a%20b%20c.txt".
        if ((iSpacePosition = fileUrl.indexOf(' ')) != -1) {
            String sNewUserFileName = new String();
            int j = 0;

            while (iSpacePosition != -1) {
                sNewUserFileName += fileUrl.substring(j, iSpacePosition);

                sNewUserFileName += "%20";

                j = iSpacePosition + 1;

                if (j < fileUrl.length()) {
                    iSpacePosition = fileUrl.indexOf(' ', j);
                } else {
                    iSpacePosition = -1;
                }
            }

            sNewUserFileName += fileUrl.substring(j, fileUrl.length());

            fileUrl = sNewUserFileName;
        }

        // End of the spaces in file name processing.
        fileUrl = fileUrl.replace("'", "%27").replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");

        textProp = psHttpUtil.loadTextProp(sessionProps, session);

        // Message "140" is shown in the page body; it stays empty when the text properties or the
        // key are missing.
        String tmpStr = new String("140");
        String prop = "";
        if (textProp != null) {
            if (textProp.getProperty(tmpStr) != null) {
                prop = new String(textProp.getProperty(tmpStr));
            }
        }

        res.setContentType("text/html");
        PrintWriter outputer = res.getWriter();
		
        outputer.println("<HTML>");
		// A zero-second refresh sends the browser straight to the file URL.
		outputer.println("<META HTTP-EQUIV='REFRESH' ");
		outputer.println("CONTENT='0;url=");
		outputer.println(fileUrl);
		outputer.println("'");
		outputer.println(">");
		outputer.println("<HEAD></HEAD>");
        outputer.println("<BODY>");
        outputer.println("<H1>");
        outputer.println(prop);
        outputer.println("</H1>");
        outputer.println("<BR></BODY></HTML>");

		FileRemover fileRemover = new FileRemover(servletDir, userfile);
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved before the check. The
     * trailing separator keeps "/a/b" from matching "/a/bc/f", while "/a/b/f" passes.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Entry point for every request. It creates the session and its bag if needed, sends multipart
     * posts to onAttach, loads configuration if needed, sets expiration headers for some commands
     * and dispatches on "cmd". JoltException and other exceptions become a redirect to
     * "?cmd=error".
     */
    public void service(HttpServletRequest request, 
			HttpServletResponse response)
            throws IOException, ServletException {
        // Wrap the request; the "cmd" parameter selects the handler.
		PSHttpServletRequest req = new PSHttpServletRequest(request);
		
        // Creating the session here is why every handler can call getSession(false) and get a
        // session back.
        HttpSession session = req.getSession(true);
        Object jbTmp = null;
        String elementNum;
        String queryS; 
        Properties sessionProps = null;
		boolean isNewSessionProps = false;
		boolean isIETypeBrowser = false;
		// The bag is created once per session and attribute name, and stored before any handler
		// runs, so handlers read it back from the session.
		String propName = PSHttpUtil.getSessionPropName(req, SESSIONPROPS);
		sessionProps = (Properties)session.getValue(propName);
		if (sessionProps == null) {
			sessionProps = new Properties();
			isNewSessionProps = true;
			session.putValue(propName, sessionProps);
		}
		if (session.isNew()) {
			sessionProps.put("sessionId", session.getId());
		}
		// A new authenticator is built for every request and bound to the same bag attribute name.
		PSAuthenticator authenticator = new PSAuthenticator(true, propName);
		authenticator.setClientDN(req, sessionProps);
		try {
			cmd = req.getParameter("cmd");
            elementNum = req.getParameter("ICElementNum");
            queryS = req.getQueryString();

				// check the port on which the server runs
				if (req.getServerPort() != 80) {
					port = ":" + Integer.toString(req.getServerPort());
				}

				// multipart posts are file attachments
				String contentType = req.getContentType();
				// Multipart posts go to onAttach whatever their cmd, before configuration or
				// expiration headers are handled.
				if (contentType != null &&
					contentType.toLowerCase().startsWith("multipart/form-data")) {
					onAttach(authenticator, req, response, queryS, elementNum);
					return;
				}

				if (!authenticator.isConfigured(sessionProps, req)) {
					authenticator.setConfiguration(req, response);
				}
				// Set for a "NETSCAPE" browser type when "singleThreadNS" is "true"; that key must
				// then be present. It adds a delay after the default action.
				if (sessionProps.getProperty("browserType") != null && 
						sessionProps.getProperty("browserType").equalsIgnoreCase("NETSCAPE") &&
						sessionProps.getProperty("singleThreadNS").equalsIgnoreCase("true")) {
					isIETypeBrowser = true;
				}
				
				if (sessionProps.getProperty("defaultContentType") != null)
				{
					response.setContentType(sessionProps.getProperty("defaultContentType"));
				}		
		   
				// set expiration headers for these commands
				if (LOGIN.equalsIgnoreCase(cmd) || ERROR.equalsIgnoreCase(cmd) 
					|| START.equalsIgnoreCase(cmd) || EXPIRE.equalsIgnoreCase(cmd)
					|| LOGOUT.equalsIgnoreCase(cmd)) {

					authenticator.setExpiration(sessionProps, response);
				} 
            
				if (LOGIN.equalsIgnoreCase(cmd)) {
					// Only this call passes expireLEPTransfer false and expireFBContent true; the
					// other handlers call onLogin with true and false.
					onLogin(authenticator, req, response, queryS, elementNum, false, true);
				} else if (LOGOUT.equalsIgnoreCase(cmd)) {						
					synchronized (session) {
					    authenticator.onLogout(req, response);
					}								
				} else if (ERROR.equalsIgnoreCase(cmd)) {
					authenticator.handleException(req, response);
				} else if (START.equalsIgnoreCase(cmd)) {
					onStart(authenticator, req, response, queryS, elementNum);
				} else if (USERPROFILE.equalsIgnoreCase(cmd)) {
					onUserProfile(authenticator, req, response, queryS, elementNum);
				} else if (EXPIRE.equalsIgnoreCase(cmd)) {
					authenticator.onExpire(req, response);
				} else if (MAIN.equalsIgnoreCase(cmd)) {
					onMain(req, response);
				} else if (MENU.equalsIgnoreCase(cmd)) {
					psHttpUtil.echoFile(sessionProps, req, response, "menu_page");
				} else if (STATUS.equalsIgnoreCase(cmd)) {
					psHttpUtil.echoFile(sessionProps, req, response, "status.html");
				} else if (ATTACH.equalsIgnoreCase(cmd)) {
					onAttach(authenticator, req, response, queryS, elementNum);
				} else if (VIEWATTACH.equalsIgnoreCase(cmd)) {
					onViewAttach(req, response);
				} else {
					// The default action runs under the session lock, so requests of one session
					// are processed one at a time. The optional "threadDelay" sleep, in
					// milliseconds, happens while the lock is still held.
					synchronized (session) {                
					onAction(authenticator, req, response, queryS, elementNum, false, null, null, null);
					if (isIETypeBrowser) {
						  try {
							 Thread.sleep((Integer.valueOf(sessionProps.getProperty("threadDelay"))).intValue());
						  } catch (InterruptedException e) {
							 }
					}
				}	
            }
		} catch (JoltException ie) { 
			response.sendRedirect(sessionProps.getProperty("servletFullLoc") + "?cmd=error");
            return;
		} catch (Exception exception) {
                    // When the failing request was itself "cmd=error", the exception text is
                    // printed to the response instead of redirecting to that same URL again.
                    if( request != null &&
                        request.getQueryString() != null &&
                        request.getQueryString().indexOf( "cmd=error" ) != -1 ) {
                        response.getOutputStream().print( "[" + new java.util.Date() + "] " + exception.toString());
                    }else{
			System.err.println( "[" + new java.util.Date() + "] " + exception.toString());
			exception.printStackTrace();
			response.sendRedirect(sessionProps.getProperty("servletFullLoc") + "?cmd=error");
                    }
			return;
          }
               
		  // set lastaccess time stamp
            try {
                // Both catch blocks and the multipart path return early, so "lastAccess" is
                // stamped only after a normal dispatch.
                sessionProps.put("lastAccess", new java.util.Date());
        } catch (Exception exception) {
            
            }
    }

    /**
     * Copies the session's "config" Properties into the bag as trimmed values with defaults,
     * keeping some in instance fields too. It returns without setting anything when no "config"
     * entry exists, and later readers of those keys then fail.
     */
    private void setConfiguration(PSHttpServletRequest req, HttpServletResponse res)
            throws IOException, ServletException {
		HttpSession session = req.getSession(false);
		Properties sessionProps = null;
			sessionProps = (Properties)session.getValue(PSHttpUtil.getSessionPropName(req, SESSIONPROPS));

		Properties config = (Properties)sessionProps.get( "config");

		if (config == null) {
            return;
        }

        headerPage = config.getProperty("header_page");
        if (headerPage == null) { // use default header_page
            headerPage = "header.html";
        }
		sessionProps.put("headerPage", headerPage.trim());
        
        startPage = config.getProperty("start_page");
        if (startPage == null) { // use default startPage
            startPage = "start.html";
        }
		sessionProps.put("startPage", startPage.trim());

        restartPage = config.getProperty("restart_page");
        if (restartPage == null) { // use default restartPage
            restartPage = "restart.html";
        }
		sessionProps.put("restartPage", restartPage.trim());
		
		imagefilesys = config.getProperty("imagedirphys");
		if (imagefilesys == null) {
			imagefilesys = "../cache/images";
		}
		// Only physical directories switch "/" to the platform separator; the web URLs keep
		// forward slashes.
		imagefilesys = imagefilesys.replace('/', File.separatorChar);
		sessionProps.put("imagefilesys", imagefilesys.trim());
		
		imageURL = config.getProperty("imagedirweb");
		if (imageURL == null) {
			imageURL = "../cache/images";
		}
		sessionProps.put("imageURL", imageURL.trim());
  
		cssfilesys = config.getProperty("cssdirphys");
		if (cssfilesys == null) {
            cssfilesys = "../cache/CSS";
		}
		cssfilesys = cssfilesys.replace('/', File.separatorChar);
		sessionProps.put("cssfilesys", cssfilesys.trim());
	   
		cssURL = config.getProperty("cssdirweb");
		if (cssURL == null) {
			cssURL = "../cache/css";
		}
		sessionProps.put("cssURL", cssURL.trim());

        jsfilesys = config.getProperty("jsdirphys");
		if (jsfilesys == null) {
            jsfilesys = "../cache/js";
		}
		jsfilesys = jsfilesys.replace('/', File.separatorChar);
		sessionProps.put("jsfilesys", jsfilesys.trim());

        jsURL = config.getProperty("jsdirweb");
		if (jsURL == null) {
			jsURL = "../cache/js";
		}
		sessionProps.put("jsURL", jsURL.trim());

		sessionProps.put("relativeURL", config.getProperty("relativeURL", "false"));

		// debug_flags "1" with debug_showlayout and testing set to "true" gives 1 | 0x02 | 0x10 =
		// 19, stored as "19". A non-numeric debug_flags value counts as 0.
		options = 0;
		String strTemp = config.getProperty("debug_flags");
		if (strTemp != null) {
             try {
                options = Integer.parseInt(strTemp);
            } catch (NumberFormatException ignore) {
                  options = 0;
              }
        }

        strTemp = config.getProperty("debug_showlayout");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_SHOWLAYOUT;
        }

        strTemp = config.getProperty("debug_inlinestylesheet");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_INLINESTYLESHEET;
        }

        strTemp = config.getProperty("debug_inlinejavascript");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_INLINEJAVASCRIPT;
        }

        strTemp = config.getProperty("testing");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_TESTING;
        }

        strTemp = config.getProperty("debug_overlap");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_DEBUGOVERLAP;
        }

        strTemp = config.getProperty("connectionInformation");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_SHOWCONNECTINFO;
        }

        strTemp = config.getProperty("debug_savefile");
		if (strTemp != null && strTemp.equalsIgnoreCase("true")) {
            options |= HTMLOPT_SAVEFILE;
        }

		sessionProps.put("options", String.valueOf(options).trim());
        
		// set maxSavedState
		if (config.getProperty("maxSavedState") != null) {
			sessionProps.put("maxSavedState", config.getProperty("maxSavedState").trim());
		}
		else {
			sessionProps.put("maxSavedState", "5");    
		}
		
		// set noProcessingWait
		if (config.getProperty("noProcessingWait") != null) {
			// The "noProcessingWait" setting is stored under the "noExitHelp" key, which onAction
			// and onMain read.
			sessionProps.put("noExitHelp", config.getProperty("noProcessingWait").trim());
		}
		else {
			sessionProps.put("noExitHelp", "false");       
		}
		
		// set compressResponse
		if (config.getProperty("compressResponse") != null) {
			sessionProps.put("compressResponse", config.getProperty("compressResponse").trim());
		}
		else {
			sessionProps.put("compressResponse", "false");       
		}
		
		// set exitHelp_page
		if (config.getProperty("exitHelp_page") != null) {
			sessionProps.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
		}
		else {
			sessionProps.put("exitHelp_page", "exithelp.html");       
		}
		
		// set main_page
		if (config.getProperty("main_page") != null) {
			sessionProps.put("main_page", config.getProperty("main_page").trim());
		}
		else {
			sessionProps.put("main_page", "main.html");       
		} 		
		
		// set menu_page
		if (config.getProperty("menu_page") != null) {
			sessionProps.put("menu_page", config.getProperty("menu_page").trim());
		}
		else {
			sessionProps.put("menu_page", "menu.html");       
		}
		
		// set expirePage_ContentName
		if (config.getProperty("expirePage_ContentName") != null) {
			sessionProps.put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
		}
		else {
			sessionProps.put("expirePage_ContentName", "");       
		}
		

		sessionProps.put("passwordexpired_page", config.getProperty("passwordexpired_page", "passwordexpired.html").trim());
		sessionProps.put("passwordwarning_page", config.getProperty("passwordwarning_page", "passwordwarning.html").trim());
		sessionProps.put("userprofile_page", config.getProperty("userprofile_page", "userprofile.html").trim());	
	
		if (config.getProperty("startPageScript") != null) {
			sessionProps.put("startPageScript", config.getProperty("startPageScript").trim());
		}
		else {
			sessionProps.put("startPageScript", "");
		}

        // Do this only if we can support custom headers
		if (config.getProperty("customHeaders") != null && m_bJRUN) {
	    	String customHeaderList = (String) config.getProperty("customHeaders");
	        StringTokenizer headerTokenizer = new StringTokenizer(customHeaderList, ";");
	    	customHeaders = new String[headerTokenizer.countTokens()];
	    	int hc = 0;
	    	while (headerTokenizer.hasMoreTokens()) {
	        	customHeaders[hc++] = (String) headerTokenizer.nextToken();
	    	}
		}

    }
}

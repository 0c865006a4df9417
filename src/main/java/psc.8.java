/*
 * Servlet that turns browser requests into calls on a per-session JBEntry bridge and writes the
 * resulting pages back. service() finds or creates the session property set, sets up a
 * PSAuthenticator, and then either hands multipart bodies to onAttach or dispatches on the cmd
 * parameter. Requests without a known command are served from the page cache when possible, and
 * otherwise go through onAction and onActionGen, whose PIAResult doOutput writes and may cache.
 * Login state, the JBridge entry and the values kept for resuming after login all live in that one
 * property set, which every helper looks up under the same session attribute name. Work that reads
 * or changes it runs inside a lock on the interned session id, and onActionDirect offers the same
 * page processing to a caller that passes a full URL string instead of a live request.
 */
import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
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
 * One servlet instance serves all threads, so instance fields such as port, urlLoc and psHome are
 * shared by concurrent requests; per-session data is kept in the session property set instead.
 */
public class psc extends HttpServlet implements BuildConstants, JBConstants

{
	/**
	 * Values of the cmd request parameter; service compares them with equalsIgnoreCase, so their
	 * case in the request does not matter.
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
	public static final String ERROR = "error";
	public static final String USERPROFILE = "userprofile";
	public static final String RELOADCONFIG = "reloadconfig";
	public static final String RESETTIMEOUT = "resettimeout";
	/**
	 * Written with a capital L, but matched case-insensitively like the other commands.
	 */
	public static final String RESETLOG = "resetLog";
	public static final String APACHE = "apache";
	public static final String JRUN = "jrun";
	
	private String appServer=null;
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
	/**
	 * Assigned by onViewAttach from getURLLoc; onActionGen and onAttach use local variables of the
	 * same name instead.
	 */
	private String urlLoc;
	private String servletLoc="";
	/**
	 * Passed to every CPSHttpRequest and CPSHttpRequestFilter built here; nothing in this class
	 * assigns it, so those wrappers receive null.
	 */
	private String[] customHeaders = null;
        
	/**
	 * Static, so one Randomizer is shared by all instances of the servlet; init creates it only
	 * while it is still null.
	 */
	private static Randomizer random = null;
	/**
	 * Replaced on each onViewAttach call by the text properties loaded for that session.
	 */
	Properties textProp = new Properties();
        
	/**
	 * One helper shared by all requests; most configuration lookups on the property set go through
	 * its getFieldValue methods.
	 */
	private PSHttpUtil psHttpUtil = new PSHttpUtil();
	/**
	 * Set in service to a colon plus the port whenever the port is not 80 and never reset, so it
	 * keeps the last non-80 value seen.
	 */
	private String port = "";
	/**
	 * True when the container's server info starts with "jrun", ignoring case; handed to the
	 * request wrappers.
	 */
	private boolean m_bJRUN = false;
	private String serverinfo = "";
	private String configDir=null;
	/**
	 * Kept so that the reloadconfig command can pass it to onReloadConfig.
	 */
	private ServletConfig config;
	ServletContext context = null;
	Logger log = null;

	/**
	 * Base name given to getSessionPropName to form the session attribute that holds the IC
	 * property set.
	 */
	public final static String SESSIONPROPS= "icSessionProp";
	public final static String SESSIONPROPPORTALNAME = "portalSessionProps";
	/**
	 * Name of the cookie whose value starts the switch-user URL built in onActionGen.
	 */
	public final static String m_ExpirePageCookieName = "ExpirePage";
	
	/**
	 * When isReady reports true, doOutput inserts its two script strings into every page it
	 * writes.
	 */
	private ScriptGenerator m_script = new ScriptGenerator();


	/**
	 * Initialization and setup of the servlet.
	 *
	 * @param config Set of data passed to servlet from the servlet engine.
	 */
    public void init(ServletConfig config) throws ServletException 
    {
		// The superclass stores config first, so the inherited servlet-config accessors work
		// before the rest of setup runs.
		super.init(config);

		//register for notification
		PIAContext piactx = PIAContext.getPIAContext();
		// Hands this servlet's configuration to the process-wide PIAContext.
		piactx.init0(config);

		context = config.getServletContext();
		if(config != null)
		{
			m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun");
			serverinfo  = context.getServerInfo();
		}
		
		// Only a present configDir parameter makes PSAuthenticator load its authentication
		// configuration.
		configDir = config.getInitParameter("configDir");
		if (configDir != null)
    			// we're asked to use authentication configuration
    			PSAuthenticator.initConfiguration(config);

		this.config=config;
		
		// Jolt pooling defaults to "false" when the init parameter is missing.
		String joltPooling= config.getInitParameter("joltPooling");
		if (joltPooling != null) 
		{
			LoginInfo.setJoltPooling(joltPooling);
		} else 
		{
			LoginInfo.setJoltPooling("false");
		}
		
		// Integer.valueOf throws NumberFormatException for a non-numeric value, which makes init
		// fail.
		String maxPoolSize= config.getInitParameter("maxPoolSize");
		if(maxPoolSize != null)
			LoginInfo.setMaxPoolSize(Integer.valueOf(maxPoolSize));

		log = Logger.getSingleton();

		//random number generator 
		if( random == null )
			random = new Randomizer();
	}


	/**
	 * Hides password values in a query string before it is logged.
	 */
	private static String maskPassword(String queryString)
	{
		// Case-insensitive: everything after "pwd=" up to the next '&' or the end becomes four
		// asterisks, so "user=a&PWD=x1&y=2" logs as "user=a&PWD=****&y=2"; names ending in pwd,
		// such as "newpwd=", are masked as well.
		return queryString.replaceAll("(?i)(pwd=)[^&]*", "$1****");
	}


	/**
	 * A HttpServlet method. This method is thread safe.
	 * @param httpReq HttpServletRequest.
	 * @param httpRes HttpServletResponse.
	 */
    public void service(final HttpServletRequest httpReq, 
						final HttpServletResponse httpRes) 
					 throws ServletException, IOException
	{
		// The wrappers carry extra request state used later, such as the ping timers, extra portal
		// headers and the default content type.
		PSHttpServletRequest psReq = null;
		PSHttpServletResponse psRes = null;
		psReq = new PSHttpServletRequest(httpReq);
		psRes = new PSHttpServletResponse(httpRes);
		
		// Only PUT is refused here, with status 405 and an Allow header listing GET and POST,
		// before any session is created.
		if(psReq.getMethod().equalsIgnoreCase("PUT"))
		{
			psRes.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			psRes.setHeader("Allow", "GET,POST");
			return;
		}
		
		// B1 occurs at the beginning of the psc
		psReq.set_B1Timer(new Date());
		// getSession(true) guarantees a session, which the getSession(false) calls in the helper
		// methods depend on.
		HttpSession session = psReq.getSession(true);
		PSAuthenticator authen = null;
        
        long startTime = 0L;
        // Logging is sampled once, so the entry line here and the exit line in finally are either
        // both written or both skipped.
        boolean logEnabled = log.isEnabled();

        String qs = psReq.getQueryString();
        if (logEnabled)
        {
            startTime = System.currentTimeMillis();
            if (qs != null && qs.length() > 0)
            {
                log.log(">>>> psc.service, remote=" + psReq.getRemoteAddr() + ", "
                        + psReq.getMethod() + " " + psReq.getRequestURI() + "?" + maskPassword(qs));
            }
            else
            {
                log.log(">>>> psc.service, remote=" + psReq.getRemoteAddr() + ", "
                        + psReq.getMethod() + " " + psReq.getRequestURI());
            }
        }

		// test command
		String cmd = psReq.getParameter("cmd"); 

	try
	{
		// The psProp carries the information needed for interfacing with
		// clients. There is one per HttpSession.
    		Properties psProp = null;

		// Use either the Portal session prop or IC Session prop
		String sessionPropName = 
			psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);

		// The IC property set is tried first; the portal set is used only when the IC one is
		// absent, and sessionPropName is then switched so later lookups and re-stores use the
		// portal name.
		psProp = (Properties)session.getValue(sessionPropName);
		if(psProp == null)
		{
			// Try to get Portal Session Prop there is no ICSession prop
			String portalPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPPORTALNAME);
			psProp = (Properties)session.getValue(portalPropName);
			if(psProp != null)
			{	
				psProp.put("RunningInPortal", new Boolean(true));
				// A portal session that is already logged in counts as logged in here too, because
				// loggedIn checks iclientloggedin.
				if(psProp.getProperty("loggedin") != null)
				{
					psProp.put("iclientloggedin","true");
				}
				sessionPropName = portalPropName;
			}
		}

		// A fresh property set is created only when neither name is bound, and it is bound at once
		// so helpers reading it from the session get the same object.
		if (psProp == null)
		{
			// the special session prop class is used only if the
			// application server is not apache
			if(psHttpUtil.getFieldValue(psProp,"serverInfo") != null && 
				!psHttpUtil.getFieldValue(psProp,"serverInfo").toLowerCase().startsWith("apachejserv"))
				psProp = new PSSessionProp();
			else
				psProp = new Properties();

			session.putValue(sessionPropName, psProp);
		}
		
		// Needed for compatibility between iclient access and
		// forced load balancing web cluster 
		if (session.isNew())
			psProp.put("sessionId", session.getId());

		// The authenticator remembers the chosen property name; helper methods ask it for that
		// name before falling back to SESSIONPROPS.
		authen = new PSAuthenticator(true, sessionPropName);

		// the url should be encoded by the client dn (client's base64
		// coded distinguished name)
		authen.setClientDN(psReq, psProp);

		// psHome is filled in only once per property set.
		if (psProp.getProperty("psHome") == null)
	    	authen.setPSHome(psProp, psReq);

		// check if Authentication Domain configuration is enabled.
		RPSSettings set;
		set = (RPSSettings) PSHttpUtil.get(psProp, "RPSSettings");
		try
		{
			// A RuntimeException while initialising the request is reported as an invalid,
			// case-sensitive site name and ends the request.
			psReq.init(psProp, set);
		}
		catch(RuntimeException sre)
		{
				psRes.getOutputStream().println("<b>This is not a valid site. The site name is case sensitive.");
				return ;
		}							

		// The request stops only when the session is not configured yet and loading its
		// configuration also fails.
		if (!(authen.isConfigured(psProp, psReq))
				&& !(authen.setSessionConfig(psReq, psRes)))
		{
				// An error page has been displayed for failure to get
				// authentication information
				return;
		}

		if (psReq.getParameter("PortalRegistryName") != null
				|| psReq.getHeader("PortalRegistryName") != null)
		{
			psProp.put("RunningInPortal", new Boolean(true));
		}

		String defaultContentType = psHttpUtil.getFieldValue(psProp,"defaultContentType");
		String ThreadDelay = psHttpUtil.getFieldValue(psProp, "threadDelay");
		psHttpUtil.getServletFullLoc(psReq,psProp);          
		String singleThreadNS = psHttpUtil.getFieldValue(psProp,"singleThreadNS");
		
		String ping_url = psHttpUtil.getFieldValue(psProp, "ptperf_test_page_url");
		String requestURL = psReq.getRequestURI();
		
		/* Timestamp B2 should be null for non ping request, if there is residual it will be cleaned up here */
		psReq.set_B2Timer(null); 
		
		// A ping request is one whose URI contains the configured test page URL after its first
		// character; for all others the B1 time is cleared, so doOutput substitutes timestamps
		// only on ping pages.
		if (requestURL.indexOf(ping_url) > 0)
		{
			psReq.set_PerfTestPage(true);
		}
		else
		{
			psReq.set_PerfTestPage(false);
			psReq.set_B1Timer(null);
		}
		
   		try 
   		{        
	  		String elementNum  = psReq.getParameter("ICElementNum");
	  		// The port is shared through an instance field rather than a local variable.
	  		if(psReq.getServerPort() != 80)
	     			port =":"+Integer.toString(psReq.getServerPort());
	
			String contentType = psReq.getContentType();

			// Any multipart form body is treated as an upload, whatever cmd says.
			if ((contentType != null) && 
				(contentType.toLowerCase().startsWith("multipart/form-data")))
			{
				onAttach(authen, psReq, psRes, qs, elementNum);
			}
			else
			{
		      		// When in multi-threading mode, a delay in the output helps
		      		// to skip problems with the NETSCAPE server which has problems
		      		// supporting multiple threads writing to it.
				boolean delay = false;
				// Delay applies only to NETSCAPE browsers when singleThreadNS is "true".
				if((psProp.getProperty("browserType") != null) &&
					(psProp.getProperty("browserType").equalsIgnoreCase("NETSCAPE")))
				{
			           if(singleThreadNS.equalsIgnoreCase( "true" ))
				            {
						delay = true;
					}
				}
	      	
				// With a default content type configured, only the viewsprop command gets it here,
				// with UTF-8 appended.
				if(defaultContentType != null)
				{
					if(!(LOGIN.equalsIgnoreCase(cmd)) && !(VIEWCONFIG.equalsIgnoreCase(cmd)))
						if (VIEWSPROP.equalsIgnoreCase(cmd)) 
							psRes.setContentType(defaultContentType + ";charset=UTF-8" );
				}
				psReq.setDefaultContentType(defaultContentType);

				if(authen.runningInPortal(psReq))
				{
					// The frame-breaking script text is stored for pages rendered while the
					// authenticator reports a portal context.
					psProp.put("framebreak","if (top != self) top.location = location");
				}	
		      	       
				// These commands write pages directly, so expiration headers go out before
				// dispatch; attach, viewattach, reloadconfig, resettimeout and ordinary page
				// requests are left out.
				if (LOGIN.equalsIgnoreCase(cmd) 
						|| ERROR.equalsIgnoreCase(cmd) 
						|| START.equalsIgnoreCase(cmd) 
						|| EXPIRE.equalsIgnoreCase(cmd)
						|| VIEWCONFIG.equalsIgnoreCase(cmd)
						|| VIEWSPROP.equalsIgnoreCase(cmd)  
						|| USERPROFILE.equalsIgnoreCase(cmd) 
						|| LOGOUT.equalsIgnoreCase(cmd)
						|| RESETLOG.equalsIgnoreCase(cmd))
				{
					PSAuthenticator.setExpiration(psProp, psRes);
				}

				if (LOGIN.equalsIgnoreCase(cmd)) 
				{
					onLogin(authen, psReq, psRes, qs, elementNum,false, true);
				} 
				else 
				if (LOGOUT.equalsIgnoreCase(cmd)) 
				{
					// Logout takes the same interned-session-id lock as page processing, so it
					// cannot tear down the session while another request of that session is inside
					// onAction.
					synchronized(session.getId().intern())
					{					
						authen.onLogout(psReq, psRes);
					}
				} 
				else 
				if (ERROR.equalsIgnoreCase(cmd)) 
				{
					authen.handleException(psReq, psRes);
				} 
				else 
				if (RELOADCONFIG.equalsIgnoreCase(cmd)) 
				{
					authen.onReloadConfig(psReq, psRes, config);
				} 
				else 
				if (RESETTIMEOUT.equalsIgnoreCase(cmd)) 
				{
					authen.onResetTimeout(psReq, psRes);
				} 
				else 
				if (VIEWCONFIG.equalsIgnoreCase(cmd)) 
				{
					authen.onViewConfig(psReq, psRes, configDir);
				} 
				else 
				if (VIEWSPROP.equalsIgnoreCase(cmd)) 
				{
					authen.onViewSessionProp(psReq, psRes);
				} 
				else 
				if (START.equalsIgnoreCase(cmd)) 
				{
					onStart(authen, psReq, psRes, qs, elementNum);	
				} 
				else 
				if (USERPROFILE.equalsIgnoreCase(cmd)) 
				{
					onUserProfile(authen, psReq, psRes, qs, elementNum);	
				} 
				else 
				if (EXPIRE.equalsIgnoreCase(cmd)) 
				{
					authen.onExpire(psReq, psRes);
				} 
				else 
				if (ATTACH.equalsIgnoreCase(cmd)) 
				{
					onAttach(authen, psReq, psRes, qs, elementNum);
				} 
				else 
				if (VIEWATTACH.equalsIgnoreCase(cmd))
				{
					onViewAttach(authen, psReq, psRes, qs, elementNum);
				}
				else 
				if (RESETLOG.equalsIgnoreCase(cmd))
				{
					authen.onResetlog(psReq,psRes,log);
				}
				else
				if (!(isPageInCache(authen, psReq, psRes)))
				{
					PIAResult piaRes = null;
					synchronized(session.getId().intern())
					{					
						piaRes = onAction(authen, psReq, psRes, false, null, null, null);
					}
					if(delay)
					{
						try
						{
							// ThreadDelay is in milliseconds and parsed on each request; a
							// non-numeric value throws and ends up in the generic catch below.
							Thread.sleep(Integer.valueOf(ThreadDelay).intValue() ); 
						}
						catch ( InterruptedException e ) 
						{
							// don't care if delayed
						}
					}
					doOutput(piaRes, authen, psReq, psRes);
				}
				// at the end of the transaction, update last access
				// time
				try 
				{
					String requestURI = psReq.getRequestURI();
					String warningScriptName = psHttpUtil.getFieldValue(psProp, "timeoutWarningScript");
					
					// Don't refresh session when querying for time remaining
					if ((requestURI == null || requestURI.indexOf(warningScriptName) == -1) && 
						(cmd == null || (!LOGOUT.equalsIgnoreCase(cmd) && !EXPIRE.equalsIgnoreCase(cmd)))) 
					{
						Date lastAccess = new Date();
						psProp.put("lastAccess", lastAccess);
					}
					
					if (psProp.getProperty("psHome") == null)
						authen.setPSHome(psProp, psReq);

					// store the properties again when clustering has been configured
					if(psHttpUtil.getFieldValue(psProp,"isClusteringConfigured").equalsIgnoreCase("true"))					
						session.putValue(sessionPropName, psProp);
					}
					catch (Exception ex) {}
				} // ATTACH
		} 
		catch (JoltException joltEx) 
		{
			// The failing server and the network message go into crashServerInfo; the net message
			// is then cleared so a later failure does not report it again.
			String sCrashServerInfo = "Web Server last connected "
						+ httpReq.getServerName() + ":"
						+ httpReq.getServerPort()
						+ "<br>";
			sCrashServerInfo += NetUtils.getNetMsg();
			NetUtils.setNetMsg(null);
			psProp.put("crashServerInfo", sCrashServerInfo);
			// In a portal the browser is redirected back to this servlet with cmd=error and the
			// info as a parameter; otherwise the authenticator renders the error directly.
			if(authen.runningInPortal(psReq))
			{
				String urlInfo = PSHttpUtil.getServletFullLoc(psReq,psProp) + 
						 "?cmd=" + ERROR + "&crashServerInfo=" + 
						 sCrashServerInfo;
				psRes.sendRedirect(urlInfo);
			}
			else
			{
				authen.handleException(psReq, psRes);
			}
		} 
		catch (SocketException soc)
		{
				// a broken pipe may occurred, which is okay
		} 
		catch (Exception ex) 
		{
			String strInfo =
				"Web Server last connected "
					+ httpReq.getServerName() + ":"
					+ httpReq.getServerPort()
					+ "<br>";
			strInfo = strInfo + ex.toString();

			// It is up to the PSAuthenticator scheme what to do on
			// any catchable exception
			synchronized(session.getId().intern())
			{
				// Held under the session lock so error handling does not interleave with another
				// request of the same session.
				authen.handleException(psReq, psRes);
			}
		}
	}
        finally
        {
            // Runs on every exit, including the early returns above, and logs the elapsed time
            // with the masked query string.
            if (logEnabled)
            {
                if (qs != null && qs.length() > 0)
                {
                    log.log("<<<< psc.service, remote=" + psReq.getRemoteAddr()
                            + ", duration=" + (System.currentTimeMillis() - startTime)
                            + ", " + psReq.getMethod() + " " + psReq.getRequestURI()
                            + "?" + maskPassword(qs));
                }
                else
                {
                    log.log("<<<< psc.service, remote=" + psReq.getRemoteAddr()
                            + ", duration=" + (System.currentTimeMillis() - startTime)
                            + ", " + psReq.getMethod() + " " + psReq.getRequestURI());
                }
            }
        }
    }


	/**
	 * A method to process the login.
	 *
	 * @param authen A PSAuthenticator instance.
	 * @param psReq A PSHttpServletRequest instance.
	 * @param psRes A PSHttpServletResponse instance.
	 * @param szQueryString  Input query string
	 * @param szElementNumber  Element number
	 * @param isTimeout passed on to the authenticator
	 * @param isLogon passed on to the authenticator
	 * @return true if the caller should go on processing the request
	 */
	 
    private boolean onLogin(PSAuthenticator authen, PSHttpServletRequest psReq, 
							PSHttpServletResponse psRes, 
    						String szQueryString, String szElementNumber, boolean isTimeout, boolean isLogon) 
							throws ServletException, IOException
	{
		// Stays empty only until the query string for the post-login URL is chosen below.
		String qsReq = "";

		// getSession(false) relies on service having created the session; the property set is read
		// under the same name service used.
		HttpSession ses = psReq.getSession(false);
		String sessionPropName = authen.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
		Properties ps = (Properties)ses.getValue(sessionPropName);

		String pathInfo = psReq.getPathInfo();
		String currpsHome = psHttpUtil.getCurrpsHome(psReq);
        // Drops everything up to and including the character after currpsHome; for currpsHome
        // "/site" and path "/site/x/y", nLastPos is 0+1+5=6 and the path becomes "x/y".
        if ((pathInfo != null) && (!(pathInfo.equalsIgnoreCase(currpsHome))))
        {
            	int pos = pathInfo.indexOf(currpsHome);
            	if (pos != -1)
            	{
			int nNewPos = pathInfo.indexOf(currpsHome);
			int nLastPos = nNewPos + 1 + currpsHome.length();
			String tmpStr = pathInfo.substring(nLastPos, pathInfo.length());
			
			pathInfo = tmpStr;
		}
	}
    	else
    	{
        	// No path, or a path equal to currpsHome, leaves nothing to resume after login.
        	pathInfo = null;
    	}

  	// When authentication does not succeed yet, the requested query string and path are parked in
  	// the property set, but only for requests without a cmd parameter, so a resumed request never
  	// replays a command.
  	if (!authen.authenticate(psReq, psRes, serverinfo, isTimeout, isLogon))
	{
		// remember the requested location so it can be resumed after login
		String szCmd = psReq.getParameter("cmd");
		if (szQueryString != null && ses != null && ps != null && szCmd == null)
			ps.put("AfterLoginQS", szQueryString);
		if (pathInfo != null && pathInfo.length() > 1 && ses != null && ps != null && szCmd == null)
			ps.put("AfterLoginPI", pathInfo);
		// Removing iclientloggedin makes loggedIn report false on the next request.
		if (ps.getProperty("iclientloggedin") != null)
			ps.remove("iclientloggedin");
		return false;
	}

	//clear it for later
	ps.put("QueryString", "");

	//Init RunningInPortal key to false
	boolean bRunningInPortal = false;
	// A portal registry name in either a parameter or a header marks the login as running in a
	// portal.
	String strRegName = psReq.getParameter("PortalRegistryName");
	if(strRegName != null)
	    {
	    bRunningInPortal = true;
	}
	else
	    {
	    strRegName = psReq.getHeader("PortalRegistryName");
	    if(strRegName != null)
		{
		bRunningInPortal = true;
	    }
	}

	ps.put("RunningInPortal", new Boolean(bRunningInPortal));

	//get session again
        ses = psReq.getSession(false);

  	// get session argument if exists
        String qsFromSession = ps.getProperty("AfterLoginQS");
        String piFromSession = ps.getProperty("AfterLoginPI");
          
  	// Values parked by an earlier unsuccessful attempt replace the current path and query string,
  	// and are blanked so they are used only once.
  	if (piFromSession != null) 
  	{
    		pathInfo = piFromSession;
    		// clear up after use
		ps.put("AfterLoginPI", "");
  	} 
     	if (qsFromSession != null) 
     	{
    		szQueryString = qsFromSession;
  		// clear up after use
		ps.put("AfterLoginQS", "");
    	} 

  	//get session again
    	ses = psReq.getSession(false);
    	if(ses == null)
    	{
    		return false;
    	}
	
	// tell the authenticator that we're now logged in
	ps.put("iclientloggedin", "true");

	// Outside a portal a sign-on result document, an expired password or a password warning each
	// show their own page and end the login flow, checked in that order.
	if(!authen.runningInPortal(psReq))
	{
		String singonResultPage = psHttpUtil.getFieldValue(ps, "singonresultdoc_page");
		String PasswordExpiredPage = psHttpUtil.getFieldValue(ps, "passwordexpired_page");
		String PasswordWarningPage = psHttpUtil.getFieldValue(ps, "passwordwarning_page");
		// Stored in ps for re-display by psauth when bringing up other custom error pages.
		String userProfile = (String) ps.getProperty("servletLoc");
		// Profile and home links are kept so later error pages can show them.
		ps.put("userprofilelink",userProfile + "?cmd=userprofile");
		ps.put("homelink",userProfile + "?cmd=start");

		String sResult = (String) ps.getProperty("resultDoc");
		// pwdDaysLeft must be present and numeric, otherwise Integer.valueOf throws before any
		// page is chosen.
		int iDaysLeft = Integer.valueOf((String) ps.getProperty("pwdDaysLeft")).intValue();

		if ( sResult.length() > 0)
		{
			psHttpUtil.readFile(ps, psReq, psRes, singonResultPage);
			return false;
		} 
		else 
		if ( ps.getProperty("pwdExpired").equalsIgnoreCase("true") )
		{
			psHttpUtil.readFile(ps, psReq, psRes, PasswordExpiredPage);
			return false;
		}
		else 
		if ( iDaysLeft > 0 ) 
		{
			psHttpUtil.readFile(ps, psReq, psRes, PasswordWarningPage);
			return false;
		}
	}

		// Redirect to the proper page
		String servletLoc = psHttpUtil.getServletFullLoc(psReq, ps);
		String defaultContentType = psHttpUtil.getFieldValue(ps,"defaultContentType");
      	    
		String startPage = psHttpUtil.getFieldValue(ps,"start_page");
					
		// if the requested URL has a query string attached to it, pass the
		// complete string along to the target page
      	    String qsReq1 = szQueryString;
      	    
		  	// Clean up the query string
		  	if (qsReq1 != null && qsReq1.length() > 1 && qsReq1.indexOf("cmd=login") == -1)  // we don't want the cmd=login
			{
				// For example "a=1" becomes "a=1&" when no sessionId parameter came with the
				// request and stays "a=1" when one did; a missing, one-character or cmd=login
				// query string falls back to "cmd=start".
				if (psReq.getParameter("sessionId") == null)
				{
					if (qsReq1.length() > 0)
					{
							qsReq = qsReq1 + "&";
					}
				}
				else
				{
					qsReq = qsReq1;
				}
			}
			else
			{
		  		qsReq = "cmd=start";
	  		}

		// Construct the url
		String urlLoc;
		// A path with a known content ID and the default "cmd=start" gets no query string;
		// servletLoc "S", path "x" and "a=1&" give "Sx?a=1&".
		if (pathInfo != null && pathInfo.length() > 0)
		{
			if ((psHttpUtil.getContentID(currpsHome + "/" + pathInfo) != null)&&
		   		(qsReq.equalsIgnoreCase("cmd=start")))
			{
                	urlLoc = servletLoc + pathInfo;
            } 
			else
			{
				urlLoc = servletLoc + pathInfo + "?" + qsReq;
			}
		}
		else
		{
			urlLoc = servletLoc + "?" + qsReq;
		}
	    
		// PIADirect calls and portal logins never get a redirect, because the caller itself goes
		// on with the page.
		boolean bRedirect = true;
		String strPIADirect = ps.getProperty("PIADirect");
		if ((strPIADirect != null 
						&& strPIADirect.equalsIgnoreCase("true")) || bRunningInPortal == true) 
	      {
	      	bRedirect = false;
  	      }
	      
	      String byPassSignOn = psHttpUtil.getFieldValue(ps,"byPassSignOn");
	      
	      boolean bDisconnect = false;
	      if(szQueryString != null && szQueryString.indexOf("disconnect=y") != -1)
	      {
	      	bDisconnect = true;
			}
				
	      // Credentials in the query string, a configured sign-on bypass or disconnect=y also skip
	      // the redirect, so the page is produced in this same request.
	      if(   ((qsReq1 != null) && (qsReq1.indexOf("userid=") != -1) && (qsReq1.indexOf("pwd=") != -1))
	      	 || (byPassSignOn.equalsIgnoreCase("true")) || (bDisconnect))
	      {
	      	bRedirect = false;
	      }

	      // Redirects only for HTML or unset default content; the appended '?' or '&' leaves room
	      // for more parameters, and returning false tells callers not to build the page now.
	      if( 
	      	 (bRedirect) &&
		 	 ((defaultContentType == null)||
		   	 (defaultContentType.equalsIgnoreCase("text/html")))
	       )
		{
			
			if (urlLoc.indexOf("?") == -1)
				psRes.sendRedirect(urlLoc + "?");
			else
				psRes.sendRedirect(urlLoc + "&");

        	return false;
        }
              
        // if no content type is specified, then serve the start page
        if ("login".equalsIgnoreCase(psReq.getParameter("cmd"))
        		&& psHttpUtil.getContentType(psReq.getPathInfo()) == null)
        {
			psHttpUtil.readFile(ps, psReq, psRes, startPage);
			return false;
		}
		// true lets the caller go on and build the page for the now-authenticated session.
		return true;
}



/**
 * A method to clean up the session.
 *
 * @param psReq A PSHttpServletRequest instance.
 * @param psRes A PSHttpServletResponse instance.
 */
private void clearSession(PSAuthenticator authen, PSHttpServletRequest psReq, 
						  PSHttpServletResponse psRes) throws ServletException, IOException
	{
		// For an established session the JBEntry is disconnected and the whole property set
		// unbound; for a new session it only redirects to the logout page under the psHome field.
		JBEntry jb = null;

		HttpSession session = psReq.getSession(false);
		String sessionPropName = authen.getSessionPropName();
		if (sessionPropName == null)
			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
		Properties psProp = (Properties)session.getValue(sessionPropName);
		String logoutPage = psHttpUtil.getFieldValue(psProp, "logout_page");

        // Disconnect the JBEntry, then remove the session properties so that
        // we don't have to wait for session activation on subsequent requests
        if ( session != null && session.isNew() == false)
        {
            jb = (JBEntry)psProp.get("JBridge");
            if ( jb != null)
            {
                jb.disconnect();
                psProp.remove("JBridge");
            }
        	session.removeValue(sessionPropName);
        }
        else
        {
        	psRes.sendRedirect(psHome+"/"+logoutPage);
    	}


  return;
}


/**
 * A method to process the start action of iclient.
 *
 * @param authen A PSAuthenticator instance.
 * @param psReq A PSHttpServletRequest instance.
 * @param psRes A PSHttpServletResponse instance.
 * @param szQueryString  Input query string
 * @param szElementNumber  Element number
 */
private void onStart(PSAuthenticator authen, PSHttpServletRequest psReq, 
				PSHttpServletResponse psRes, String szQueryString, String szElementNumber)
			throws ServletException, IOException
	{
	// Without a JBridge entry the session is treated as expired and the expire page is served
	// without any login attempt.
	JBEntry jb = null;
	HttpSession session = psReq.getSession(false);	  
	
	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
    			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
        Properties psProp = (Properties)session.getValue(sessionPropName);
	String expirepage = psHttpUtil.getFieldValue(psProp,"expire_page");
	String startPage = psHttpUtil.getFieldValue(psProp,"start_page");
	
	jb = (JBEntry)psProp.get("JBridge");

	if (jb == null) 
	{
		psHttpUtil.readFile(psProp, psReq, psRes, expirepage);
		return;

	} //if jb is null

	// The login check runs under the session lock so concurrent requests of one session do not
	// both run onLogin.
	synchronized(session.getId().intern())
	{
		if (session.isNew() || (!loggedIn(authen, psReq)))
		{
			psProp.put("lan", "");
			psProp.put("lanDir", "");
			if(!onLogin(authen, psReq, psRes, szQueryString, szElementNumber, true, false))
				return;
		}
	}
	// Expiry is checked after login, so a freshly logged-in session still goes through
	// isSessionExpired.
	if(authen.isSessionExpired(psProp, session))
	{
		authen.onExpire(psReq, psRes);
		return;
		}


	  psHttpUtil.readFile(psProp, psReq, psRes, startPage);

} //onStart


/**
 * A method to process the user profile/preference.
 *
 * @param authen A PSAuthenticator instance.
 * @param psReq A PSHttpServletRequest instance.
 * @param psRes A PSHttpServletResponse instance.
 * @param szQueryString  Input query string
 * @param szElementNumber  Element number
 */
private void onUserProfile(PSAuthenticator authen, PSHttpServletRequest psReq, 
				PSHttpServletResponse psRes, String szQueryString, String szElementNumber)
			throws ServletException, IOException
	{
	// Same guard order as onStart: JBridge entry, then login under the session lock, then the
	// cache-blanking cookie before the profile page is served.
	JBEntry jb = null;
	HttpSession session = psReq.getSession(false);	  
	
	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
    			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
        Properties psProp = (Properties)session.getValue(sessionPropName);
	String expirepage = psHttpUtil.getFieldValue(psProp,"expire_page");
	String userprofilepage = psHttpUtil.getFieldValue(psProp,"userprofile_page");
	
	jb = (JBEntry)psProp.get("JBridge");

	if (jb == null) 
	{
		psHttpUtil.readFile(psProp, psReq, psRes, expirepage);
		return;

	} //if jb is null

	synchronized(session.getId().intern())
	{
		if (session.isNew() || (!loggedIn(authen, psReq)))
		{
			psProp.put("lan", "");
			psProp.put("lanDir", "");
			if(!onLogin(authen, psReq, psRes, szQueryString, szElementNumber, true, false))
				return;
		}
	}
	
	// blank the cache
	authen.SetAuthExpireCookie(psReq, psRes, false);
	
	psHttpUtil.readFile(psProp, psReq, psRes, userprofilepage);

} //onUserProfile


/**
 * Writes a cached page and returns true, or returns false so the caller builds the page; a stale
 * entry is invalidated first so later lookups miss it, and missing content or bytes also count as
 * a miss.
 */
private boolean sendPageFromCache(String key, PSHttpServletRequest	psReq, PSHttpServletResponse psRes, Cache cache,
								  int scope, CacheInfo info)
							throws IOException
{

	if (cache.isStale())
	{
		CacheManager.invalidate(key, scope, info, CacheManager.getNKey());
		return false;
	}

	Content content = (Content) cache.getObject();
	if (content == null)
	{
		return false;
	}
	byte[] bytes = content.bytes;
	if (bytes == null)
	{
		return false;
	}
	
	String contentType = content.contentType;
	if (contentType == null)
	{
		// Entries stored without a content type are served as UTF-8 HTML.
		contentType = "text/html; CHARSET=UTF-8";
	}
	
	psRes.setContentType(contentType);
	
	String encoding = content.encoding;
	if (encoding != null)
	{
		psRes.setHeader("Content-Encoding", encoding);
	}
	
	// The length comes from the stored bytes, which are written unchanged; a stored
	// Content-Encoding header goes out with them so the browser decodes them as stored.
	psRes.setContentLength(bytes.length);
	OutputStream os = psRes.getOutputStream();
	os.write(bytes);
	
	return true;

}

/**
 * A method to process the requested page.
 *
 * @param authen A PSAuthenticator instance.
 * @param psReq A PSHttpServletRequest instance.
 * @param psRes A PSHttpServletResponse instance.
 * @param bFileUpload A boolean value indicates whether the request is a
 * file upload request or not.
 * @param query_string  Return code of the file upload request
 * @param attachdir  A String instance.
 */
private PIAResult onAction(PSAuthenticator authen, PSHttpServletRequest psReq, 
		PSHttpServletResponse psRes, boolean bFileUpload, String query_string, String attachdir, FileAttach fileattach)
	throws Exception, ServletException, IOException
	{
    	// Passing a null query string tells onActionGen to use the live request's query string and
    	// to clear PIADirect.
    	return onActionGen(authen, psReq, psRes, null, bFileUpload, query_string, attachdir, fileattach);
	}
	
	/**
	 * Runs a page request from a full URL string for another caller: the URL is split into query
	 * string, path info and request URI on a new wrapper, and the PIAResult is returned instead of
	 * written. A non-null authen marks a portal caller; null means the IC property set and a new
	 * authenticator are used. Returns null when there is no session.
	 */
	public PIAResult onActionDirect(PSAuthenticator authen, PSHttpServletRequest psHttpReq, PSHttpServletResponse psHttpRes, String query_string, boolean isPost )
	throws Exception, ServletException, IOException
	{
		boolean bRunningInPortal = false;
		
		if (authen != null)
		{
			bRunningInPortal = true;
		}
		PSHttpServletRequest psReq = new PSHttpServletRequest(psHttpReq);
		PSHttpServletResponse psRes = psHttpRes;

		HttpSession session = psReq.getSession(false);

		if(session == null)
		{
			return null;
		}

		synchronized(session.getId().intern())
		{

			// qs is everything after the first '?'.
			int stmt = query_string.indexOf("?");
			
			String qs = query_string.substring(stmt+1, query_string.length());

			psReq.setQueryString(qs);
			
			// Non-POST calls drop posted parameters so only the query string supplies values.
			if(isPost == false)	//the original way is to do a post, and this what PSC expect
				psReq.clearPostParams();

			String temp = "";
			// The path part starts after "iclientservlet" (14 characters), or after "/psc" with
			// its following slash kept (start+4), and only when that marker lies before the '?';
			// the path info is then taken from the first slash of that part.
			int start = query_string.indexOf("iclientservlet");
			if(start != -1 && start < stmt)
			{
				temp = query_string.substring(start+14, stmt);
			}
			else
			{
				start = query_string.indexOf("/psc/");
				if(start != -1 && start < stmt){
						temp = query_string.substring(start+4, stmt);
				}
			}
			if(temp.length() != 0)
			{
				int slash = temp.indexOf("/");
				String tmp = temp.substring(slash, temp.length());	
				psReq.setPathInfo(tmp);
			}

			// the request URI starts at the third slash of the url
			start = 0;
			int count=0;
			while(count++ < 3 && start >= 0)
			{
						start = query_string.indexOf("/", start+1);
			}

			temp = query_string.substring(start,stmt);
			psReq.setRequestURI(temp);

        String sessionPropName = null;
		Properties psProp = null;
		// Without a portal authenticator this mirrors service: find or create the IC property set,
		// set up a new authenticator and load the session configuration if needed.
		if(authen == null)
		{
			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
			psProp = (Properties)session.getValue(sessionPropName);
			if(psProp == null)
			{
				//create psProp
    			if(psHttpUtil.getFieldValue(psProp,"serverInfo") != null && 
    					!psHttpUtil.getFieldValue(psProp,"serverInfo").toLowerCase().startsWith("apachejserv"))
    				psProp = new PSSessionProp();
    			else
    				psProp = new Properties();

				session.putValue(sessionPropName, psProp);
			}
			authen = new PSAuthenticator(true, sessionPropName);

			authen.setClientDN(psReq, psProp);
	
			if (psProp.getProperty("psHome") == null)
				authen.setPSHome(psProp,psReq);

			//authentication code
			if (!(authen.isConfigured(psProp, psReq)))
			{
				authen.setSessionConfig(psReq, psRes);
			}

			psProp.put("RunningInPortal", new Boolean(true));
		}
		else
		{
			sessionPropName = authen.getSessionPropName();
			psProp = (Properties)session.getValue(sessionPropName);
			// A portal caller is taken as logged in by setting iclientloggedin.
			psProp.put("iclientloggedin","true");
		}

		String szCmd = psReq.getParameter("cmd");
        // Logout cleans up through the authenticator and returns the logout page as bytes in a
        // PIAResult rather than writing it.
        if (szCmd != null && LOGOUT.equalsIgnoreCase(szCmd))
        {
        	authen.CleanUp(psReq, psRes, "");
			String logoutPage = psHttpUtil.getFieldValue(psProp,"logout_page");

			byte[] html = psHttpUtil.readFileRetBin( psProp, psReq, logoutPage);
			
			PIAResult piaRes = new PIAResult (psReq, new CPSHttpResponse(psRes));
			piaRes.setHTMLResponseBin(html);
            return piaRes;
        }
		else
		{
			// When the previous call ended in a redirect, this one is turned into a GET on the
			// extracted query string.
			String bRedirected = psProp.getProperty("bRedirected");

			if(bRedirected != null && bRedirected.equalsIgnoreCase("true")) 
			{
				psReq.setMethod("GET");
				psReq.setQueryString(qs);
			}
			try
			{
				PIAResult piaRes = onActionGen(authen, psReq, psRes, qs, false, null, null, null);

				psReq.setPathInfo((String)null);

				// The redirect outcome is remembered in bRedirected for the next call and copied
				// into the Location header, which is set to an empty string when there is no
				// redirect.
				if(piaRes != null)
				{
					if(piaRes.getRedirectURL() != null)
					{
						psProp.put("bRedirected", "true");
						piaRes.getResponse().setHeader("Location", piaRes.getRedirectURL());
					}
					else
					{
						psProp.put("bRedirected", "false");
						piaRes.getResponse().setHeader("Location", "");
					}	
		    }
				return piaRes;
			}
			catch (JoltException joltEx) 
			{
				String sCrashServerInfo = "Web Server last connected "
							+ psReq.getServerName() + ":"
							+ psReq.getServerPort()
							+ "<br>";
				sCrashServerInfo += NetUtils.getNetMsg();
				NetUtils.setNetMsg(null);
				psProp.put("crashServerInfo", sCrashServerInfo);
				PIAResult piaRes = new PIAResult (psReq, new CPSHttpResponse(psRes));

				// In a portal the authenticator writes the error response itself; otherwise the
				// error page comes back as bytes inside the result.
				if(bRunningInPortal)
				{
					authen.handleException(psReq, psRes);
				}
				else
				{
					byte[] html = authen.handleExceptionBin(psReq, psRes);
					piaRes.setHTMLResponseBin(html);
				}
				return piaRes;
		 	}
			catch (SocketException soc)
			{
				// a broken pipe may occurred, which is okay
				PIAResult piaRes = new PIAResult (psReq, new CPSHttpResponse(psRes));
				// A broken connection yields an empty result instead of an error page.
				return piaRes;
			} 
			catch (Exception ex) 
			{

				String strInfo =	"Web Server last connected "
							+ psReq.getServerName() + ":"
							+ psReq.getServerPort()
							+ "<br>";
				strInfo = strInfo + ex.toString();
				PIAResult piaRes = new PIAResult (psReq, new CPSHttpResponse(psRes));
				if(bRunningInPortal)
				{
					authen.handleException(psReq, psRes);
				}
				else
				{
					byte[] html = authen.handleExceptionBin(psReq, psRes);
					piaRes.setHTMLResponseBin(html);
				}
				return piaRes;
			}
		}
		}
	}


	/**
	 * Builds a page for the current request: reads presentation and timeout settings, ensures
	 * login and a JBridge entry, configures the entry with content locations and request info,
	 * then returns either a saved page for a resubmit or a freshly processed one. Returns null
	 * whenever a response has already been written, such as by login, session verification or the
	 * expired-password page.
	 */
	private PIAResult onActionGen(PSAuthenticator authen, PSHttpServletRequest psReq, 
		PSHttpServletResponse psRes, String strQueryString, boolean bFileUpload, String query_string, String attachdir, FileAttach fileattach)
	throws Exception, ServletException, IOException
	{
	HttpSession session = null;	  
	String elementNum = null;
	String psHome = "";
	String psCtxPath = "";
	String serverName = "";
	String helpUrl = "";
	String noExitHelp = "";
	String enableNewWindow = "";
	String SSLRequired = "";
	String byPassSignOn = "";
	String baseFile = "";
	String baseFullPath = ""; 
	String imagefullpath = "";
	String imageURL = "";
	String cssfullpath = "";
	String cssURL = "";
    String jsfullpath = "";
    String jsURL = "";
	String chartfullpath = "";
	String chartURL = "";
	String strMaxNumState = "";
	String strSessionTimeout = "";
	String strWarningTimeout = "";
	String strSaveConfirmDisplayTime = "";
	String strStatusBlockTimeout = "";
	String strStartPageScript = "";
	String strTimeoutWarningScript = "";
	String strExpirePageContentName = "";
	String strOptions = "";
	String disableSingleSignon = "";
	String enableNoVersion = "";
	String relativeURL = "";
	JBEntry jb = null;
	ICRequestInfo irInfo = null;
	Properties psProp = null;
	CPSHttpRequestFilter reqFilter = null;
	CPSHttpRequest cpsReq = null;

    // the wrapped response
    CPSHttpResponse wResPort = new CPSHttpResponse(psRes);

	session = psReq.getSession(false);
	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
		sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
	psProp = (Properties)session.getValue(sessionPropName);
	elementNum = psReq.getParameter("ICElementNum");
	boolean bRunningInPortal = false;
	// Either a real header or an extra header on the wrapper marks a portal request.
	if(psReq.getHeader("PortalRegistryName") != null || (psReq.getExtraHeader("PortalRegistryName") != null))
	    {
	    bRunningInPortal = true;
	}

	// A null query string means an ordinary servlet call; a supplied one comes from
	// onActionDirect, so the request is flagged as portal and PIADirect, which also makes onLogin
	// skip its redirect.
	if(strQueryString == null )
	{
		strQueryString = psReq.getQueryString();
		psProp.put("PIADirect", "");
	}
	else
	{
		psProp.put("RunningInPortal", new Boolean(true));
		psProp.put("PIADirect", "true");
		wResPort.setPIADirect(true);
	}

	psHome = psHttpUtil.getFieldValue(psProp,"psHome");
	psCtxPath = psHttpUtil.getFieldValue(psProp,"psCtxPath");
	serverName = psReq.getServerName();
	psHttpUtil.getServletFullLoc(psReq,psProp);
	helpUrl = psHttpUtil.getFieldValue(psProp,"helpURL");
	noExitHelp = psHttpUtil.getFieldValue(psProp,"noExitHelp");
	enableNewWindow = psHttpUtil.getFieldValue(psProp,"enableNewWindow");
	SSLRequired= psHttpUtil.getFieldValue(psProp,"SSLRequired");
	byPassSignOn = psHttpUtil.getFieldValue(psProp,"byPassSignOn");
	baseFile = psHttpUtil.getBasePhysicalPath(psReq, psHome);
	imagefullpath = psHttpUtil.getFieldValue(psProp,"imagefilesys");
	baseFullPath = psHttpUtil.getFieldValue(psProp,"baseFullPath"); 
	imageURL = psHttpUtil.getFieldValue(psProp,"imageURL");
	cssfullpath = psHttpUtil.getFieldValue(psProp,"cssfilesys");
	cssURL = psHttpUtil.getFieldValue(psProp,"cssURL");
    jsfullpath = psHttpUtil.getFieldValue(psProp,"jsfilesys");
    jsURL = psHttpUtil.getFieldValue(psProp,"jsURL");
	chartfullpath = psHttpUtil.getFieldValue(psProp,"chartfilesys");
	chartURL = psHttpUtil.getFieldValue(psProp,"chartURL");
	strMaxNumState = psHttpUtil.getFieldValue(psProp,"maxSavedState");
	// The getFieldValue2 results are parsed as integers further down.
	strSessionTimeout = psHttpUtil.getFieldValue2(psProp, "sessionTimeout");

	strWarningTimeout = psHttpUtil.getFieldValue2(psProp, "warningTimeout");
	strSaveConfirmDisplayTime = psHttpUtil.getFieldValue2(psProp, "saveConfirmDisplayTime");
	strStatusBlockTimeout = psHttpUtil.getFieldValue2(psProp, "statusBlockTimeout");

	strExpirePageContentName = psHttpUtil.getFieldValueByType(psProp, "expirePage_ContentName");
	strStartPageScript = psHttpUtil.getFieldValue(psProp,"startPageScript");
	strTimeoutWarningScript = psHttpUtil.getFieldValue(psProp,"timeoutWarningScript");
	strOptions = psHttpUtil.getFieldValue2(psProp,"options");
	psHttpUtil.getFieldValue(psProp,"compressResponse");
	disableSingleSignon = psHttpUtil.getFieldValue(psProp,"disableSingleSignon");
	psHttpUtil.getFieldValue(psProp,"enableBrowserCache");
	enableNoVersion = psHttpUtil.getFieldValue(psProp,"enableNoVersion");
	relativeURL = psHttpUtil.getFieldValue(psProp,"relativeURL");
	
		// In a portal, content URLs are always built from baseFullPath.
		if(bRunningInPortal)
	    relativeURL = "false";

	String urlLoc=getURLLoc(psReq, psProp);

	synchronized(session.getId().intern())
	{
		// A new or logged-out session goes through onLogin; if that already answered (redirect,
		// error or info page) nothing more is done.
		if (session.isNew() || (!loggedIn(authen, psReq)))
		{
			psProp.put("lan", "");
			psProp.put("lanDir", "");

			if (!(onLogin(authen, psReq, psRes, strQueryString, elementNum, true, false)))
			{
				return null;
			}
		}
	
		// create the JBEntry object only if it doesn't exist
		jb = (JBEntry)psProp.get("JBridge");

		// A missing entry triggers login again, and the entry is re-read so that one stored during
		// login is picked up.
		if (jb == null)
		{
			if (!(onLogin(authen, psReq, psRes, strQueryString, elementNum, true, false)))
			{
				return null;
			}

			jb = (JBEntry)psProp.get("JBridge");
		}
	}


	// The authenticator checks the request against the session held by the entry and writes its
	// own response when that fails.
	if(!authen.verifySession(psReq, psRes, jb.getSession()))
	{
		return null;
	}
	
	// blank the cache
	authen.SetAuthExpireCookie(psReq, psRes, false);

	// Password expired logic
        String PasswordExpiredPage = psHttpUtil.getFieldValue(psProp, "passwordexpired_page");
	if ( psProp.getProperty("pwdExpired").equalsIgnoreCase("true") && !authen.runningInPortal(psReq))
	{
		// While the password is expired, only content whose ID contains CHANGE_PASSWORD, or the
		// menu header script, gets through; everything else gets the expired-password page with
		// no-cache headers.
		String urlPath = psReq.getPathInfo();
		String contentId = psHttpUtil.getContentID(urlPath);
		if(contentId == null)
				contentId = "";
		
		// Let requests for changing the password through
		if((contentId.indexOf("CHANGE_PASSWORD") == -1) && (!contentId.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")))
		{
			PSAuthenticator.setExpiration(psProp, psRes);
			PSAuthenticator.setExpirationNoCache(psProp, psRes);
			psHttpUtil.readFile(psProp, psReq, psRes, PasswordExpiredPage);
			return null;
		}
	}

	// ICElementNum defaults to "0"; it is read from the request again after processing.
	if (elementNum == null)
		elementNum = "0";

	String psHomeLoc = null;

	// For uploads the psHome value comes from the multipart parser, since a multipart body's
	// fields are not read through getParameter here.
	boolean tmpPsHomeReq = false;
	if (bFileUpload)
	{
		if (fileattach.getParameter("psHome") != null)
	    	{
			tmpPsHomeReq = true;
	    }
	}
	else
	{
		 if (psReq.getParameter("psHome") != null)
	    	{
			tmpPsHomeReq = true;
	    }
	}
	if (tmpPsHomeReq)
	{
		psHomeLoc = bFileUpload ? fileattach.getParameter("psHome") : psReq.getParameter("psHome");
	}
	
	// Falls back to the prefix of the current path when no psHome parameter was sent.
	if ( ((psHome == null) || (psHomeLoc == null)) && (psReq.getPathInfo() != null))
	{
		psHomeLoc = psHttpUtil.getPSHomePrefix(psHttpUtil.getCurrpsHome(psReq)); 
	}

	// upload requests use the request filter
	if(bFileUpload)
	{
		// Uploads wrap the request in a filter that carries the return code and attachment
		// directory passed in by onAttach; other requests use a plain CPSHttpRequest.
		reqFilter = new CPSHttpRequestFilter(psReq, fileattach,m_bJRUN, customHeaders);
		reqFilter.setReturnCode(query_string);
		reqFilter.setAttachDir(attachdir);
		reqFilter.setWebServerName(serverName);
		reqFilter.setServerPort(String.valueOf(psReq.getServerPort()));
	}
	else
	{
		cpsReq = new CPSHttpRequest(psReq,m_bJRUN, customHeaders);
		cpsReq.setWebServerName(serverName);
		cpsReq.setServerPort(String.valueOf(psReq.getServerPort()));
	}

	jb.setHelpUrl(helpUrl);
	jb.setNoExitHelp(noExitHelp.equalsIgnoreCase("true"));
	jb.setEnableNewWindow(enableNewWindow.equalsIgnoreCase("true"));
	jb.setSSLRequired(SSLRequired.equalsIgnoreCase("true"));
	jb.setByPassSignOn(byPassSignOn.equalsIgnoreCase("true"));				

	String imagepath = "";
	String cspath="";

	// With relativeURL "true", psCtxPath "/ctx" and psHomeLoc "/site" the base is "/ctx/cs/site";
	// otherwise baseFullPath takes the place of the context path. URLs are appended to this base
	// while file-system paths are appended to baseFile.
	if( relativeURL.equalsIgnoreCase("true") )
	{
		cspath = "/cs";
		cspath = psCtxPath + cspath + psHomeLoc ;
		imagepath = cspath;
	}
	else
	{
		cspath = baseFullPath; 
		cspath = cspath +"/cs" + psHomeLoc ;
		imagepath = cspath;
	}

	jb.setContentDir(
		baseFile + imagefullpath,
		imagepath + imageURL,
		baseFile + cssfullpath,
		cspath + cssURL,
        baseFile + jsfullpath,
        cspath + jsURL,
		baseFile + chartfullpath,
		imagepath + chartURL,
		enableNoVersion.equalsIgnoreCase("true"),
		relativeURL.equalsIgnoreCase("true") );
	jb.setMaxStateSaved(strMaxNumState);
	// All four timeout settings must be numeric strings; Integer.valueOf throws otherwise and the
	// request fails.
	jb.setSessionTimeout(Integer.valueOf(strSessionTimeout),Integer.valueOf(strWarningTimeout),Integer.valueOf(strSaveConfirmDisplayTime),Integer.valueOf(strStatusBlockTimeout));
	jb.setContentNames(strExpirePageContentName, strStartPageScript, strTimeoutWarningScript);

	// Binds this request and response to the entry and returns the ICRequestInfo that the resubmit
	// check and processRequest read.
	irInfo = jb.SetRequestInfo((bFileUpload)? reqFilter:cpsReq, 
			wResPort,
			urlLoc,
			psProp.getProperty("browserType"),
			psProp.getProperty("browserVersion"),
			psProp.getProperty("browserPlatform"),
			psHttpUtil.getBrowserCompression(psReq, psProp),
			Integer.valueOf(strOptions),
			PSAuthenticator.getAuthTokenDomain(psProp),
			authen.runningInPortal(psReq),
			psProp.getProperty("USERID"),
			psReq.getHeader("accept-language"));
	
	// A path containing "_newwin" is answered with a redirect to a new-window URL built from the
	// entry's next element number, without processing the page.
	if (psReq.getPathInfo().indexOf("_newwin") != -1)
	{
	    PIAResult piaRes = new PIAResult (psReq, irInfo.getResponseObj());
	    String newWinUrl = psHttpUtil.getNewWinUrlLoc(jb.getNextElementNum(), psProp, psReq);
	    piaRes.setRedirectURL(newWinUrl);
	    return piaRes;
	}

	PIAResult piaRes;
	// A non-null result here is a saved page for a resubmitted request, and processing is skipped.
	piaRes = CheckResubmit(psRes, psReq, psProp, irInfo, jb);
	ICService ics = null;
	if (piaRes == null)
	{
	    	piaRes = new PIAResult (psReq, irInfo.getResponseObj());
	    JBResult jbres = new JBResult();
		// For ping pages the C1 and C2 times from the back end are copied onto the request for
		// doOutput.
		ics = jb.processRequest(irInfo, jbres, psReq.isPerfTestPage());
		if (psReq.isPerfTestPage())
		{
			psReq.set_StrC1Timer(ics.getPtp_C1TimerStr());
			psReq.set_StrC2Timer(ics.getPtp_C2TimerStr());
		}

		// Expiration headers are added only when the processed page did not set caching headers
		// itself.
		if ( !(ics.isCachingHeaderSet()) )
	    {
			PSAuthenticator.setExpiration(psProp, psRes);
		}
		if ( !(ics.isPortalRelativeURLSet()) )
		{
			wResPort.setHeader("UsesPortalRelativeURL", "true");
		}
		// A cleared state in a portal asks the browser to refresh all home page tabs.
		if(ics.isClearState() && authen.runningInPortal(psReq))
		{
			refreshHomePage(psReq, psRes, psProp);
		}
		// A non-empty redirect URL from the back end replaces the body.
		if(ics.getRedirectURL().length()>0)
		{
			piaRes.setRedirectURL(ics.getRedirectURL());
		}
		else
		{
			byte [] xx = ics.getHTMLResponseBin();
			piaRes.setHTMLResponseBin(xx);
		}
	}

	if (psReq.getParameter("ICElementNum") != null)
		elementNum = psReq.getParameter("ICElementNum");
	String query = psReq.getQueryString();
 	// The last non-login query string is kept in the property set; onLogin blanks it after a
 	// successful login.
 	if (query != null && query.indexOf("cmd=login") == -1)  // we don't want the cmd=login
			psProp.put("QueryString", query);
	
	String urlPath = psReq.getPathInfo();
	String contentId = psHttpUtil.getContentID(urlPath);
	if(contentId == null)
			contentId = "";
			
	// Visiting the configured change-password content refreshes pwdExpired from the entry, which
	// lifts or keeps the expired-password block above.
	if ((contentId != null) && (contentId.indexOf(PSHttpUtil.getFieldValue(psProp, "chgPwdOnExpire")) != -1))
	{
		boolean bGoAhead = jb.isPwdExpired();
		if (bGoAhead == true)
				psProp.put("pwdExpired", "true");
		else
				psProp.put("pwdExpired", "false");
	}

	psProp.getProperty("USERID");
	
	try 
	{
		// When the back end switched users, USERID is updated and, unless single sign-on is
		// disabled, the browser is sent to the switch-user URL.
		if (jb.getSession().UserSwitched())
		{
			psProp.put("USERID",jb.getSession().getOprId());
			if (!disableSingleSignon.equalsIgnoreCase("true"))
			{
				// The switch URL starts from the value of the ExpirePage cookie, or empty when
				// that cookie is absent.
				Cookie[] cookies = psReq.getCookies();
				String expirepage="";
				if(cookies != null)
				{
					for(int i = 0; i < cookies.length; i++)
					{
						if(cookies[i].getName().equalsIgnoreCase(m_ExpirePageCookieName))
						{
							expirepage = cookies[i].getValue();
							break;
						}
					}
				}
				// The new user's auth token is taken from this request; the switch flag is cleared
				// afterwards so this block runs once per switch.
				jb.getSession().getLoginInfo().setAuthToken(PSAuthenticator.getAuthTokenFromRequest(irInfo));
				expirepage += "?cmd=switchuser&";
				expirepage += jb.getSession().getSwitchInfo();

				refreshHomePage(psReq, psRes, psProp);

				jb.getSession().SetSwitchUser(false);
				
				String pageLoc = null;
				String ctype = null;
				if(ics != null)
				{
					pageLoc = ics.getRedirectURL();
					ctype = ics.getContentType();
				}
				
				// A redirect or any non-HTML response is replaced by a redirect to the switch URL,
				// whose ruri points back to the requested page or to the escaped redirect target.
				if((pageLoc != null && !pageLoc.equals("")) || ctype == null || ctype.toLowerCase().indexOf("text/html") == -1)
				{
					// redirect with ruri pointing to the requested page
						expirepage += "&ruri=";
						if (pageLoc == null || pageLoc.equals(""))
						{
							expirepage += psReq.getURIServerPath("psc");
							expirepage += psReq.getPathInfo();
						}
					else
						{
							Escaper e = new Escaper(Escaper.URL);
							expirepage += e.escape(pageLoc);
						}
						psRes.sendRedirect(expirepage); 
						return null;
				}
				else
				{
					byte[] xx = ics.getHTMLResponseBin();
					String refreshhtml = null;
					// For HTML the switch URL is loaded through a hidden image placed before the
					// closing body tag, and the page is kept.
					refreshhtml = refreshByHiddenImage(expirepage, true, "</body>", new String(xx));
					if(refreshhtml != null)
					{
						xx = refreshhtml.getBytes();
						piaRes.setHTMLResponseBin(xx);
					}					
				}
			}
		}
	} 
	catch (NullPointerException ex)
	{
	} 
    
	return piaRes;
}

/**
 * Inserts a zero-size image loading url at the first occurrence of token, trying an exact match
 * first and then one that ignores case; the token text as passed replaces the matched text, so
 * "x</BODY>" with "</body>" becomes "x<img .../></body>". bFirst puts the image before the token,
 * otherwise after; null is returned when an argument is null or the token is absent.
 */
private String refreshByHiddenImage(String url, boolean bFirst, String token, String body)
{
		if(url == null || token == null || body == null) return null;
		
	int at = body.indexOf(token);
	if(at == -1)
			at = body.toLowerCase().indexOf(token.toLowerCase());
	if(at == -1) 
			return null;
		String head = body.substring(0, at);
		String tail = body.substring(at + token.length());
		
		StringBuffer image = getHiddenImage(url);
		if(bFirst)
				return head + image + token + tail;
		else
				return head + token + image + tail;
}

/**
 * A null URL gives an empty src; height and width of 0 hide the image while the browser still
 * requests its URL.
 */
private StringBuffer getHiddenImage(String url) 
{
		if(url == null)
			url = "";
	StringBuffer buffer = new StringBuffer("<img src=\"");
	buffer.append(url);
	buffer.append("\" ");
	buffer.append("height=\"0\" ");
	buffer.append("width=\"0\" ");
	buffer.append("/>");
		return buffer;
}

/**
 * The given script comes first, then a script calling location.replace, which leaves the current
 * page out of the browser history.
 */
private String getJavaScriptRedirectHTML(String url, String script)
{
	StringBuffer buffer = new StringBuffer("<HTML><BODY>\n");
	buffer.append(script);
	buffer.append("\n");
	buffer.append("<script language=\"Javascript\">\n");
	buffer.append("document.location.replace('");
	buffer.append(url);
	buffer.append("');\n");
	buffer.append("</script>\n");
	buffer.append("</BODY></HTML>");
	return buffer.toString();
}

/**
 * Writes nothing when url or response is null or the response is already committed; write errors
 * are ignored, and the length header matches the bytes of the default charset.
 */
private void sendJavaScriptRedirect(String url, PSHttpServletResponse psRes, String script)
throws ServletException
{
		if(script == null)
			script = "";
		if(url == null || psRes == null)
			return;
		
	String html = getJavaScriptRedirectHTML(url, script);
	byte [] b = html.getBytes();
	
		if(!psRes.isCommitted())
		{
			try
			{
					psRes.setContentLength(b.length);
					OutputStream out = psRes.getOutputStream();
					out.write(b);
			}
			catch(IOException e){}
		}	
}

/**
 * A method to process the file uploads.
 *
 * @param authen A PSAuthenticator instance.
 * @param psReq A PSHttpServletRequest instance.
 * @param psRes A PSHttpServletResponse instance.
 * @param szQueryString  Input query string
 * @param szElementNumber  Element number
 */
private void onAttach(PSAuthenticator authen, PSHttpServletRequest psReq, 
					  PSHttpServletResponse psRes, String szQueryString, String szElementNumber)
	throws Exception, ServletException, IOException
	{

	// Handles a multipart upload: after the JBridge and login checks the body is parsed by
	// FileAttach, stored through the entry's fileUpload, and onAction rebuilds the page with a
	// return code given as its query_string argument ("0" on success, "6" when too big, "2"
	// otherwise); a failed upload gets a small HTML error page instead.
	HttpSession session = null;
	session = psReq.getSession(false);

	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
	    sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
	Properties psProp = (Properties)session.getValue(sessionPropName);

	JBEntry jb = (JBEntry)psProp.get("JBridge");

	if (jb == null)
	{
		psHttpUtil.readFile(psProp, psReq, psRes, psHttpUtil.getFieldValue(psProp,"expire_page"));
		return;
	}

	synchronized(session.getId().intern())
	{
		if (session.isNew() || (!loggedIn(authen, psReq)))
		{
			psProp.put("lan", "");
			psProp.put("lanDir", "");
			if(!onLogin(authen, psReq, psRes, szQueryString, szElementNumber, true, false))
				return;
				} 
	}
	// blank the cache
	authen.SetAuthExpireCookie(psReq, psRes, false);

	FileAttach fileattach = null;

	if (psReq == null)
	{
		return;
	}

	// A trailing separator is dropped before getPSHomePrefix; on a '/' system "/a/b/" becomes
	// "/a/b".
	String urlPath = psReq.getPathTranslated();
	String sccTemp;
	if (urlPath.endsWith(File.separator) == true)
	{
		int sep = urlPath.lastIndexOf(File.separator);
		sccTemp = urlPath.substring(0, sep);
	}
	else
	{
			sccTemp = urlPath;
	}
	String scc = psHttpUtil.getPSHomePrefix(sccTemp);
		// The suffix is a literal backslash followed by psft, whatever File.separator is.
		scc = scc + "\\psft";
	new DirRemover(scc);
	String serverName = psReq.getServerName();
	psHttpUtil.getFieldValue(psProp,"expire_page");

	String strOptions = psHttpUtil.getFieldValue2(psProp,"options");

	fileattach = new FileAttach(psReq, session, psProp);

	File f = fileattach.getFileAttachment();

	// With no attachment file the request ends without writing a response.
	if (f == null)
		return;

	// Too-large uploads are not sent to the back end; onAction rebuilds the page with code "6" and
	// no attachment directory.
	if(fileattach.bTooBig == true)
	{
		int errNum = 126;
		new String(PSHttpUtil.getError(psProp, session, errNum+""));		
		PIAResult piaRes = onAction(authen, psReq, psRes, true, "6", "", fileattach);
		doOutput(piaRes, authen, psReq, psRes);
	}
	else
	{
		String szICActionCmd = fileattach.getParameter("ICAction");
		String szCmd = fileattach.getParameter("cmd");
		Enumeration names = fileattach.getFileNames();
		String strAttachmentDir = fileattach.getSaveDirectory();
		boolean nullFile = false;
		// Any file field without a stored file marks the upload as incomplete.
		while(names.hasMoreElements())
		{
			String szFileName = (String)names.nextElement();
			String szFileName1 = fileattach.getFilesystemName(szFileName);
			if(szFileName1 == null)
				nullFile = true;
		}

		String fileorigname = ""; 
		String filesystemname = "";
		fileorigname = fileattach.getFileorigName("#ICOrigFileName");
		filesystemname = fileattach.getFilesystemName("#ICOrigFileName");
		// Both ICAction and cmd must be present among the multipart fields, since compareTo is
		// called on them directly.
		if ((szICActionCmd.compareTo("#ICCancel") != 0) && 
			(szCmd.compareTo("attach") == 0)  && !nullFile)
		{
			
			fileorigname = fileattach.getFileorigName("#ICOrigFileName");
			int filesize = fileattach.getFilesize();

			CPSHttpRequestFilter reqFilter = new CPSHttpRequestFilter(psReq, fileattach, m_bJRUN, customHeaders);
			if (psProp != null)
			{
				reqFilter.setWebServerName(serverName);
				reqFilter.setServerPort(String.valueOf(psReq.getServerPort()));
			}

			CPSHttpResponse cpsRes = new CPSHttpResponse(psRes);

			String urlLoc=getURLLoc(psReq, psProp);
			// The entry is bound to this request before fileUpload so that the upload sees the
			// current browser and user details.
			jb.SetRequestInfo(reqFilter, 
						cpsRes,
						urlLoc,
						psProp.getProperty("browserType"),
						psProp.getProperty("browserVersion"),
						psProp.getProperty("browserPlatform"),
						psHttpUtil.getBrowserCompression(psReq, psProp),
						Integer.valueOf(strOptions),
						PSAuthenticator.getAuthTokenDomain(psProp),
						authen.runningInPortal(psReq),
						psProp.getProperty("USERID"),
						psReq.getHeader("accept-language"));

                        String strCheckNum = fileattach.getCheckNum();
			JBResult jbRes = null;
                        jbRes = jb.fileUpload(f, filesize, fileorigname, filesystemname, strAttachmentDir, strCheckNum); 

		boolean attachRet = jbRes.getSucceeded();
        if (attachRet == true)
        {
			    // The directory used by the entry is handed to onAction so the rebuilt page can
			    // refer to the stored attachment.
			    String strAttachmentDir1 = new String(jb.getAttachDir());
			    PIAResult piaRes1 = onAction(authen, psReq, psRes, true, "0", strAttachmentDir1, fileattach);
			    doOutput(piaRes1, authen, psReq, psRes);
        }
		else
		{
			// the last error item decides the message shown
			String errorMsg = "";
			// Only the text of the last error item is kept.
			ErrorItem items[] = jbRes.getErrorItems();	
			int len = items.length;
			for (int i = 0; i < len; ++i)
			{
				errorMsg = items[i].getText();
			}
			// The texts "1", "3" and "4" are replaced by the session's error texts 123, 124 and
			// 119; any other text is shown as it is.
			if(errorMsg.equals("1"))
			{
				int errNum = 123;
				errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
			}
			if(errorMsg.equals("3"))
			{
				int errNum = 124;
				errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
			}
			if(errorMsg.equals("4"))
			{
				int errNum = 119;
				errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
			}
			
			psRes.setContentType("text/html; charset=UTF-8");
			PrintWriter out = psRes.getWriter();
			out.println("<HTML>");
			out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
			out.println("<BODY>");
			out.println(errorMsg);
			out.println("<BR>");
			out.println("</BODY></HTML>");
		}
		return;
	}
	else
	{
		// If File is not null, delete it
		if (f != null)
		{
			// The file left by the parser is deleted before the page is rebuilt with code "2".
			if (f.exists() == true)
			{			
				f.delete();
			}
		}
		PIAResult piaRes1 = onAction(authen, psReq, psRes, true, "2", "", fileattach);
		doOutput(piaRes1, authen, psReq, psRes);
	}
	}
	return;
}

private void onViewAttach(PSAuthenticator authen, PSHttpServletRequest psReq, 
						  PSHttpServletResponse psRes, String szQueryString, String szElementNumber)
	throws Exception, ServletException, IOException
	{
	// Shows an attachment: the entry's fileView prepares the requested file, the browser gets a
	// page that refreshes at once to that file's URL under baseFullPath, and the file is then
	// handed to FileRemover.
	HttpSession session = null;
	session = psReq.getSession(false);
	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
		sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
	Properties psProp = (Properties)session.getValue(sessionPropName);

	JBEntry jb = (JBEntry)psProp.get("JBridge");

	if (jb == null)
	{
		psHttpUtil.readFile(psProp, psReq, psRes, psHttpUtil.getFieldValue(psProp,"expire_page"));
		return;
	}

	synchronized(session.getId().intern())
	{
		if (session.isNew() || (!loggedIn(authen, psReq)))
		{
			psProp.put("lan", "");
			psProp.put("lanDir", "");
			if(!onLogin(authen, psReq, psRes, szQueryString, szElementNumber, true, false))
				return;
		}
	}
						  
	// blank the cache
	authen.SetAuthExpireCookie(psReq, psRes, false);

	String serverName = psReq.getServerName();

	psHttpUtil.getFieldValue(psProp,"expire_page");

	String strOptions = psHttpUtil.getFieldValue2(psProp,"options");
	String baseFullPath = psHttpUtil.getFieldValue(psProp,"baseFullPath"); 
	// Without an sdirname parameter the error text 117 is shown and nothing is requested from the
	// back end.
	String strServerFileDir = psReq.getParameter("sdirname");
	if (strServerFileDir == null)
	{
		int errNum = 117;
		String errMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		
		psRes.setContentType("text/html; charset=UTF-8");
		PrintWriter out = psRes.getWriter();
		out.println("<HTML>");
		out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		out.println("<BODY>");
		out.println(errMsg);
		out.println("<BR>");
		out.println("</BODY></HTML>");
		return;
	}

	String strServerFileName = psReq.getParameter("userfile");

	ICRequestInfo irInfo = null;
	CPSHttpRequest cpsReq = new CPSHttpRequest(psReq, m_bJRUN, customHeaders);
	if (psProp != null)
	{
		cpsReq.setWebServerName(serverName);
		cpsReq.setServerPort(String.valueOf(psReq.getServerPort()));
	}

	CPSHttpResponse cpsRes = new CPSHttpResponse(psRes);

	// Writes the shared urlLoc field, unlike the other callers of getURLLoc.
	urlLoc=getURLLoc(psReq, psProp);

	irInfo = jb.SetRequestInfo(cpsReq,
		cpsRes,
		urlLoc,
		psProp.getProperty("browserType"),
		psProp.getProperty("browserVersion"),
		psProp.getProperty("browserPlatform"),
		psHttpUtil.getBrowserCompression(psReq, psProp),
		Integer.valueOf(strOptions),
		PSAuthenticator.getAuthTokenDomain(psProp),
		authen.runningInPortal(psReq),
		psProp.getProperty("USERID"),
		psReq.getHeader("accept-language"));

	// Also overwrites the shared psHome field, which clearSession later uses for its logout
	// redirect.
	if (psReq.getPathInfo() != null)
	{
		psHome = psHttpUtil.getCurrpsHome(psReq);
	}

	// Same trailing-separator trim as in onAttach, applied to the translated path.
	String szPSHomePrefix = psReq.getPathTranslated();
	String tmp1;
	if (szPSHomePrefix.endsWith(File.separator) == true)
	{
		int sep = szPSHomePrefix.lastIndexOf(File.separator);
		tmp1 = szPSHomePrefix.substring(0, sep);
	}
	else
	{
			tmp1 = szPSHomePrefix;
	}
	String retTmp = psHttpUtil.getPSHomePrefix(tmp1);
	
	JBResult jbres = jb.fileView(irInfo, strServerFileDir, strServerFileName, retTmp);

	// Same last-item error mapping as in onAttach, with "9" additionally mapped to text 117.
	if ( (jbres != null) && (!(jbres.getSucceeded())) )
	{
		String errorMsg = "";
		ErrorItem items[] = jbres.getErrorItems();	
		int len = items.length;
		for (int i = 0; i < len; ++i)
		{
			errorMsg = items[i].getText();
		}
		if(errorMsg.equals("1"))
		{
			int errNum = 123;
			errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		}
		if(errorMsg.equals("3"))
		{
			int errNum = 124;
			errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		}
		if(errorMsg.equals("4"))
		{
			int errNum = 119;
			errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		}
		if(errorMsg.equals("9"))
		{
			int errNum = 117;
			errorMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		}
		
		psRes.setContentType("text/html; charset=UTF-8");
		PrintWriter out = psRes.getWriter();
		out.println("<HTML>");
		out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		out.println("<BODY>");
		out.println(errorMsg);
		out.println("<BR>");
		out.println("</BODY></HTML>");
		return;
	}


	// The entry reports the directory and name of the file fileView produced; a missing file
	// raises an IOException carrying error text 116, which service's generic handler reports.
	String serverfilelocbase = retTmp + jb.getAttachDir();
	strServerFileName = jb.getAttachFile();

	File f = new File(serverfilelocbase, strServerFileName);
	if(f.exists() != true)
	{
		int errNum = 116;
		String errMsg = new String(PSHttpUtil.getError(psProp, session, errNum+""));
		throw new IOException(errMsg);
	}
	// URL of the file: baseFullPath, the psHome prefix, the attachment directory and the file
	// name, with backslashes turned into slashes.
	String tmp_path = baseFullPath + psHttpUtil.getPSHomePrefix(psHome);
	tmp_path = tmp_path + jb.getAttachDir() + "/" + strServerFileName;
	tmp_path.trim();
	tmp_path = tmp_path.replace('\\','/');
	// encode the spaces of the url
	int nSpacePos;
	// Each space becomes "%20": "a b c" gives "a%20" then "a%20b%20" and finally "a%20b%20c"; a
	// trailing space ends the loop because n0 reaches the length.
	if ((nSpacePos = tmp_path.indexOf(' ')) != -1)
	{
		String tmp_str = new String();
		int n0 = 0;
		while (nSpacePos != -1)
		{
			String sub_str = tmp_path.substring(n0, nSpacePos);
			tmp_str += sub_str;
			String tmp = "%20";
			tmp_str += tmp;

			n0 = nSpacePos + 1;
			if (n0 < tmp_path.length())
			{
				nSpacePos = tmp_path.indexOf(' ', n0);
			}
			else
			{
				nSpacePos = -1;
			}
		}
		tmp_str = tmp_str + tmp_path.substring(n0, tmp_path.length());
		tmp_path = tmp_str;
	}
	
	String errorMsg;

	// Text 140 is shown while the browser moves on; an empty heading is used when the texts or
	// that entry are missing.
	textProp = psHttpUtil.loadTextProp(psProp, session);
	String errNumStr = new String("140");
	if (textProp != null)
	{
		if (textProp.getProperty(errNumStr) != null)
		{
			errorMsg = new String(textProp.getProperty(errNumStr));
		}
		else
		{
			errorMsg = new String("");
		}
	}
	else
	{
		errorMsg = new String("");
	}

	psRes.setContentType("text/html; charset=UTF-8");	
	PrintWriter out = psRes.getWriter();
	out.println("<HTML>");
	// A zero-second refresh sends the browser straight to the file URL.
	out.println("<META HTTP-EQUIV='REFRESH' ");
	out.println("CONTENT='0;url=");
	out.println(tmp_path);
	out.println("'");
	out.println(">");
	out.println("<HEAD></HEAD>");
	out.println("<BODY>");
	out.println("<H1>");
	out.println(errorMsg);
	out.println("</H1>");
	out.println("<BR></BODY></HTML>");
	// The file is handed to FileRemover after the page has been written.
	new FileRemover(serverfilelocbase, strServerFileName);
	return;
}

/**
 * Cuts the request URI before the first occurrence of the portal name found in the path;
 * "/psc/site/portal1/node1/x" with portal "portal1" gives "/psc/site/". Without a portal name the
 * whole URI is kept.
 */
private String getURLLoc(PSHttpServletRequest psReq, Properties psProp)
{
	String urlLoc = psReq.getRequestURI();
    String pathInfo = psReq.getPathInfo();
	String portalName = psHttpUtil.getPortalName(pathInfo);

	// cut the url before the portal name
	if(portalName != null)
	{
		int start = urlLoc.indexOf(portalName);
		if(start != -1)
			urlLoc = urlLoc.substring(0, start);
	}
	return urlLoc;
}

/**
 * Returns the current saved page when a state number is given, no state blob exists for it and it
 * equals the saved page state number; otherwise resets or keeps the saved number and returns null
 * so the page is processed.
 */
private PIAResult CheckSaveResubmit(PSHttpServletRequest psReq, 
							 Properties psProp,
							 ICRequestInfo irInfo,
							 JBEntry jb)
{

		PIAResult piaRes = new PIAResult (psReq, irInfo.getResponseObj());
		
		if (psProp == null)
			return null;
		JBStatusBlock sb = jb.getRequestedStatusBlock(irInfo);

		//This will only happen when no ICStateNum is passed in.. but target element name is available
		if (sb.getTarget().equalsIgnoreCase("empty"))
		{
			// Without a target or a state number the saved page state number is reset to -1, so no
			// later request is answered from the saved page.
			sb.setSavedPageStateNum(-1, irInfo.getICType());
			return null;
		}
		
		int savedStateNum = sb.getSavedPageStateNum(irInfo.getICType());
		psReq.getParameter("ICElementNum");
		psReq.getQueryString();
		
		String ICStateNum = psReq.getParameter("ICStateNum");
		if(ICStateNum == null)
		{
			sb.setSavedPageStateNum(-1, irInfo.getICType());
			return null;
		}
		JBStateBlob sbb = sb.getStateBlob(Integer.valueOf(ICStateNum), irInfo.getICType());
		if(sbb != null)
		{
			sb.setSavedPageStateNum(-1, irInfo.getICType());
			return null;
		}
		sbb = sb.getCurrStateBlob(irInfo.getICType());
		if ((savedStateNum != -1) &&
			(savedStateNum == Integer.valueOf(ICStateNum).intValue()))
		{
			piaRes.setHTMLResponse(sbb.getHTMLResponse());
			piaRes.setHTMLResponseBin(sbb.getHTMLResponseBin());
			return piaRes;
		}
		return null;
}

/**
 * Decides whether a request is a resubmit that can be answered from the entry's saved page; null
 * means process normally. A missing target or ICStateNum resets the saved page state number to -1.
 */
private PIAResult CheckResubmit(PSHttpServletResponse psRes, 
							 PSHttpServletRequest psReq, 
							 Properties psProp,
							 ICRequestInfo irInfo,
							 JBEntry jb)
{

		PIAResult piaRes = new PIAResult (psReq, irInfo.getResponseObj());

		if (psProp == null)
			return null;
		JBStatusBlock sb = jb.getRequestedStatusBlock(irInfo);

		if (sb.getTarget().equalsIgnoreCase("empty"))
		{
			sb.setSavedPageStateNum(-1, irInfo.getICType());
			return null;
		}
		int savedStateNum = sb.getSavedPageStateNum(irInfo.getICType());
		psReq.getParameter("ICElementNum");
		psReq.getQueryString();
		
		String ICStateNum = psReq.getParameter("ICStateNum");
		if (ICStateNum == null)
		{
			sb.setSavedPageStateNum(-1, irInfo.getICType());
			return null;
		}

		// ICResubmit must be numeric when present; a positive value with a saved state number
		// returns the current saved page and sets its content type instead of processing again.
		String resubmitFlag = psReq.getParameter("ICResubmit");

		// a resubmitted request gets the saved page again
		if ((resubmitFlag != null) && 
			(Integer.valueOf(resubmitFlag).intValue() > 0) &&
			(savedStateNum != -1))
		{
			
			JBStateBlob sbb = sb.getCurrStateBlob(irInfo.getICType());
			piaRes.setHTMLResponse(sbb.getHTMLResponse());
			piaRes.setHTMLResponseBin(sbb.getHTMLResponseBin());
			psRes.setContentType(sbb.getContentType());
			return piaRes;
		}
		else
		{
			return null;
		}
}

/**
 * Builds the home URL from servletFullLoc, portal and node, sets the refresh-all-tabs cookie
 * through Refresher and then resets it, in that order.
 */
private void refreshHomePage(PSHttpServletRequest psReq, PSHttpServletResponse psRes,
							Properties psProp)
{

	StringBuffer sb_url = new StringBuffer();
	getSimpleURLStart(psProp, psReq, sb_url);
	
	Refresher r = new Refresher(psReq, psRes, psProp, sb_url.toString());
	r.setRefreshCookie("?tab=refresh_all_tabs", true);
	
	r.resetRefreshCookie();

}

/**
 * For a path with portal "p" and node "n" this appends "p/" and "n/" after servletFullLoc; either
 * part is skipped when PSPathUtil finds none.
 */
private void getSimpleURLStart(Properties psProp, PSHttpServletRequest psReq, StringBuffer sb_url) 
{
		sb_url.append(psHttpUtil.getFieldValue(psProp, "servletFullLoc"));

		PSPathUtil pu = new PSPathUtil(psReq.getPathInfo());
		if(pu.getPortal() != null)
		{
			sb_url.append(pu.getPortal());
			sb_url.append("/");
		}
		if(pu.getNode() != null)
		{
			sb_url.append(pu.getNode());
			sb_url.append("/");
		}
}

/**
 * Logged in means the session's property set holds iclientloggedin, which onLogin, onActionDirect
 * and the portal branch of service set.
 */
private boolean loggedIn(PSAuthenticator authen, PSHttpServletRequest psReq)
{
	boolean bLoggedIn=false;
	HttpSession session = psReq.getSession(false);
	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
	Properties psProp = (Properties)session.getValue(sessionPropName);
	if (session != null)
	{ 
	if (psProp.getProperty("iclientloggedin") != null)
		bLoggedIn=true;
	}

	return bLoggedIn;
}

/**
 * Writes the value into the value attribute of the element with the given id,
 * provided the value has the expected length.
 */
private void subsituteTimestamp(byte[] b, int len, String id, String value) 
{
		// Overwrites in place so the byte length never changes: the first value attribute after
		// the element id is filled only when value has exactly len characters and the attribute is
		// not empty. A match at index 0 counts as not found because offsets must be greater than
		// 0.
		String v, s;
		byte [] vb, bid, vbid;
	int offset = 0;
		int v_offset = 0;
		if(value == null || len != value.length())
				return;
		try 
		{
				bid = id.getBytes("UTF-8");
				v = new String("value=\"");
				vbid = v.getBytes("UTF-8");
				offset = byteIndexOf(b, bid, offset);
				if(offset > 0) 
				{
					v_offset = byteIndexOf(b, vbid, offset);
						if(v_offset > 0) 
						{
						s = "\"";
						bid = s.getBytes("UTF-8");
							if(b[v_offset + vbid.length] != bid[0]) 
							{
				      	vb = value.getBytes("UTF-8");
				      	for(int i = 0; i < vb.length; i++) 
								{
									b[v_offset + i + vbid.length] = vb[i];
								}
							}
						}
				}	
		} 
		catch(UnsupportedEncodingException e) 
		{
			System.out.println("PS Ping: Error inside psc.subsituteTimestamp()");
		}
}

/**
 * Returns the first index at or after strt_pos where pattern occurs, or -1 when there is none.
 */
private int byteIndexOf(byte[] b, byte[] pattern, int strt_pos) 
{
		for(int i = strt_pos; i < b.length; i++)
				if(b[i] == pattern[0] && matchRest(i, b, pattern)) 
				{
						return i;
				}
		return -1;
}

/**
 * Compares the bytes after the first one; byteIndexOf has already matched pattern[0] at i.
 */
private boolean matchRest(int i, byte[] b, byte[] pattern) 
{
		for(int j = 1; j < pattern.length; j++) 
		{
				if(b[i+j] != pattern[j]) 
						return false;
		}
		return true;
}

/**
 * Serves the page from the shared cache when a fresh entry exists for this request's cache key,
 * portal, site, language, user and roles; any cache error is printed and treated as a miss.
 */
private boolean isPageInCache(PSAuthenticator authen, PSHttpServletRequest psReq, PSHttpServletResponse psRes) 
{
	String path = psReq.getPathInfo();
	
	PSPathUtil u = new PSPathUtil(path);

	HttpSession session = psReq.getSession(false);

	String sessionPropName = authen.getSessionPropName();
	if (sessionPropName == null)
			sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
	Properties psProp = (Properties)session.getValue(sessionPropName);

	String qs = CacheManager.getCacheKey(psReq);

	Hashtable roles = null;
	JBEntry jb = (JBEntry)psProp.get("JBridge");
	try 
	{
		// Roles stay null when there is no JBridge entry or login info yet.
		roles = jb.getSession().getLoginInfo().getUserRoles();
	} 
	catch (NullPointerException npex) 
	{
	}

	CacheInfoImpl info = new CacheInfoImpl(
				psHttpUtil.getPortalName(path), u.getPSHome(),
		psProp,
		psReq.getHeader("accept-language"),
		psProp.getProperty("USERID"),
		roles);
	
	Cache c = null;
	try 
	{
			int scope = -1;
			// A scope of -1 means the key has no cache scope and no lookup is made.
			scope = CacheManager.getCacheScopeForId(qs);
			if (scope != -1)
			{
				c = CacheManager.get(qs, scope, info);
			}
			if(c != null) 
			{
				boolean b = sendPageFromCache(qs,psReq, psRes, c, scope, info);
				if(b)
					return true;
			}
	} 
	catch (Exception ex) 
	{
			// cache exceptions should not cause servlet to
			// die in whole or part.
			ex.printStackTrace(System.out);
	}
	return false;
}

/**
 * Sends a redirect, or writes the page bytes or string after inserting the generated scripts and,
 * for ping pages, the timing values. A PSCache-Control header on the result makes the written
 * content go into the cache under the same key isPageInCache looks up; disconnect=y then cleans up
 * the session.
 */
private void doOutput(PIAResult jb, PSAuthenticator authen, PSHttpServletRequest psReq, PSHttpServletResponse psRes) 
	throws Exception, ServletException, IOException
{
		if(jb == null)
			return;
		
	if(jb.getRedirectURL() != null)
	{
		psRes.sendRedirect(jb.getRedirectURL());
	}
	else
	{
			HttpSession session = psReq.getSession(false);
			String sessionPropName = authen.getSessionPropName();
			if (sessionPropName == null)
				sessionPropName = psHttpUtil.getSessionPropName(psReq, SESSIONPROPS);
			Properties psProp = (Properties)session.getValue(sessionPropName);

			String html = null;
			byte [] bytes;
				
			bytes = jb.getHTMLResponseBin();
				if(bytes != null)
				{
		// Bytes go through a String and back in the platform default charset so the scripts can be
		// inserted.
		if (m_script.isReady()) {
		  String XB_STR = m_script.getScriptStr(ScriptGenerator.SS_1);
		  String XE_STR = m_script.getScriptStr(ScriptGenerator.SS_2);

		  String tmp = new String(bytes);

		  tmp = m_script.insertScriptIntoPage(tmp, XB_STR, XE_STR);

		  bytes = null;
		  bytes = tmp.getBytes();
		}
		// B1 occurs at the beginning of the psc
		// B2 occurs after the jolt call (returns prior to being written out)
		// C1 and C2 come out of the jolt call
				if(psReq.isPerfTestPage())
				{       
						// The format is 23 characters long, and subsituteTimestamp writes only
						// values of exactly that length, so the page keeps its byte size.
						final String format = "yyyy-MM-dd-HH.mm.ss.SSS";
						int len = format.length();
						SimpleDateFormat f = new SimpleDateFormat(format);
						String b1_str = new String(f.format(psReq.get_B1Timer()));
						subsituteTimestamp(bytes, len, "id='DERIVED_PTP_PTP_TIME_B1'", b1_str);
						subsituteTimestamp(bytes, len, "id='DERIVED_PTP_PTP_TIME_C1'", psReq.get_StrC1Timer());
						subsituteTimestamp(bytes, len, "id='DERIVED_PTP_PTP_TIME_C2'", psReq.get_StrC2Timer());
						// B2 is taken just before writing, after C1 and C2 are already in the
						// page.
						psReq.set_B2Timer(new Date());
						String b2_str = new String(f.format(psReq.get_B2Timer()));
						subsituteTimestamp(bytes, len, "id='DERIVED_PTP_PTP_TIME_B2'", b2_str);
				}
			// A non-null Content from the write is what may be cached.
			Content c = PSHttpUtil.writeResponseBin(psReq, psRes, psProp, bytes, jb.getResponse().getContentType());
					if(c != null)
					{
						String v = jb.getResponse().getHeader("PSCache-Control");
						if(v != null)
						{
							String path = psReq.getPathInfo();
							PSPathUtil u = new PSPathUtil(path);
							String qs = CacheManager.getCacheKey(psReq);
							CacheInfoImpl ci = new CacheInfoImpl(
								psHttpUtil.getPortalName(path), u.getPSHome(),
								psProp,
								psReq.getHeader("accept-language"),
								psProp.getProperty("USERID"),
								(Hashtable) session.getValue("ROLES")
							);
									c.setContentType(jb.getResponse().getContentType());
							// The header value decides both whether a cache entry is made and its
							// scope.
							Cache cc = CacheManager.getCacheFromHeader(c, v);
						if(cc != null)
							CacheManager.store(qs, CacheManager.getCacheScopeFromHeader(v),  cc, ci);
					}
				}
			}
			else
			{
		// Results without bytes are printed as a string, with the same script insertion.
		html = jb.getHTMLResponse();
		if(m_script.isReady())
		{
			String XB_STR = m_script.getScriptStr(ScriptGenerator.SS_1);
			String XE_STR = m_script.getScriptStr(ScriptGenerator.SS_2);
			
			String tmp = m_script.insertScriptIntoPage(html, XB_STR, XE_STR);

			html = tmp;
	}
			
				psRes.getOutputStream().print(html);
			}
			
			// Only "y", ignoring case, marks the property set as disconnected and cleans up after
			// the page is written.
			if(psReq.getParameter("disconnect") != null)
			{
			if(psReq.getParameter("disconnect").equalsIgnoreCase("y"))
				{
				psProp.put("disconnect", "true");
				authen.CleanUp(psReq, psRes, "");
			}
			}
	}
}
}

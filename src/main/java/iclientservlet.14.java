import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.DeflaterOutputStream;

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

//------------------------------------------------------------------------------

/** 
 * The iclientservlet class extends javax.servlet.http.HttpServlet
 * to dispatch browser requests to the PeopleTools Application Server
 * through the JBEntry kept in the session properties, and to return the
 * generated page to the client.
 */
public class iclientservlet extends HttpServlet
	implements BuildConstants,JBConstants
{	
  //
  // constants
  // These constants correspond to the "cmd" parameter values that 
  // the servlet recognizes.  All others pass standard Peopletools
  // form data and navigation.
  //
  public static final String LOGIN         = "login";			// sign in
  public static final String LOGOUT        = "logout";			// logout user
  public static final String START         = "start";			// start page
  public static final String EXPIRE        = "expire";			// session has expired
  public static final String STATUS        = "status";			// display status frame
  public static final String CHANGEPWD     = "changepwd";		// change password
  public static final String MAIN          = "main";			// frameset for main screen 
  public static final String MENU          = "menu";			// menu navigation frame
  public static final String ATTACH        = "attach";			// process file attachment
  public static final String VIEWATTACH    = "viewattach";		// open an attachment
  public static final String ERROR         = "error";			// display error page
  public static final String USERPROFILE   = "userprofile";		// user profile page
  public static final String RESETTIMEOUT  = "resettimeout";	//resets the timeout counter
  public static final String APACHE        = "apache";			//webserver name 
  public static final String JRUN          = "jrun";			//webserver name 
  //
  // data members
  //
  private boolean			 init = false;			// this is frist time init called?
  private String       		 appServer = null;
  private String       		 expirePage = null;
  private String       		 exceptionPage = null;
  private String       		 headerPage = null;
  private String       		 signonPage = null;
  private String       		 signonErrorPage = null;
  private String       		 logoutPage = null;
  private String       		 startPage = null;
  private String       		 restartPage = null;

  private String			 psHome = null;
  private String             imagefilesys = null;//directory that images stored physically
  private String			 imageURL = null;	//url for the image location
  private String             cssfilesys = null;	//directory that css files are stored physically
  private String			 cssURL = null;		//url for css files location
  private String             jsfilesys = null;	//directory that js files are stored physically
  private String			 jsURL = null;		//url for js files location
  private String		     urlLoc;			//request URI of the last attachment view
  private String             browserType = "Others";
  private String             browserVersion= "0";
  private String             defaultLanguageCode = null;
  private String             servletLoc = "";
  private String[]			 customHeaders = null;
  private String			 cmd = ""; //command parameter sent with the request
 
  Properties textProp = new Properties();

  private PSHttpUtil  	     psHttpUtil = new PSHttpUtil(); //Utility Class for Http
  
  static final int HTMLOPT_SHOWLAYOUT         = 0x02;
  static final int HTMLOPT_INLINESTYLESHEET   = 0x04;
  static final int HTMLOPT_INLINEJAVASCRIPT   = 0x08;
  static final int HTMLOPT_TESTING   		  = 0x10;
  static final int HTMLOPT_DEBUGOVERLAP       = 0x20;
  static final int HTMLOPT_SHOWCONNECTINFO    = 0x40;
  static final int HTMLOPT_SAVEFILE    		  = 0x80;
  
  private int     options;
  private String port = "";
  
  //this flag will be used for processing JRUN specically
  //for instance custom header param
  private boolean   m_bJRUN = false;
  private String serverinfo = "";
  
  Logger log = null;
  
    
  /**
   * SESSIONPROPS = common defined property name for this webserver
   * that is stored in the HttpSession
   */
  public static final String SESSIONPROPS = "icSessionProp";
  
  // script wrapped around every page sent back to the browser
  private ScriptGenerator    	 m_script = new ScriptGenerator();
  
  


  //------------------------------------------------------------------------------

  /** initialize the servlet */
  public synchronized void init(ServletConfig config) throws ServletException
  {   
	  //this method does its work only once.
	  if(init)
		  return;
	  
	  init = true;
	  
	  super.init(config);
	 		
	  ServletContext context = config.getServletContext();
	  
	  if (config!=null) {
		  // try to figure out what server we're running on
		  m_bJRUN = context.getServerInfo().toLowerCase().startsWith("jrun"); 		  
		  serverinfo = context.getServerInfo();
	  }
	  
	   log = Logger.getSingleton();	
  }
 

  //------------------------------------------------------------------------------

  /**
   * The service method is the only method that needs to be 
   * overridden to implement the servlets response to requests
   */
  public void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse)
			   throws ServletException, IOException
  {	
	  //HttpSession should never be null as it will be created in case it is null.
	  PSHttpServletRequest request = new PSHttpServletRequest (httpRequest);
	  HttpSession session = request.getSession(true);
	  long start = 0;

	  boolean loggingOn = log.isEnabled();
	  if (loggingOn)
	  {
		  start = System.currentTimeMillis();
		  log.log(">>>> psc.service, remote=" + httpRequest.getRemoteAddr() + ", qs=" + maskPassword(httpRequest.getQueryString()));
	  }
	  try
	  {	
		  Properties props = null ;
		  String cmd = null;
	  		
		  //get session property name
		  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
	  		  
		  boolean bPanelChange =  false;
		  boolean bPageReset =  false;
	  		
		  //get a handle to proprties that stored in the session
		  props = (Properties) session.getValue(spname);
		  
		  //if there is no property, it means a new session has started
		  if(props == null){
	  			
			  props = new Properties();
			  
			  bPageReset =  true;
			  
			  //put it into session as it should be
			  session.putValue(spname, props);
		  }
	  		
		  if (session.isNew()) {
			  // Save session id so we'll know in case we need to to cleanup JBEntry
			  props.put("sessionId", session.getId());
		  }

		  // Construct the authenticator and hand it the client DN
		  PSAuthenticator authenticator = new PSAuthenticator(true, spname);
		  
		  authenticator.setClientDN(request,props);
		 
		  try
		  {
			  cmd = request.getParameter("cmd");
			  String ics = request.getParameter("ICElementNum");
			  String qs = request.getQueryString();
		      
			  //check the port number
			  //assmue no port is needed if the WebServerPort says 80.
			  if (request.getServerPort() != 80)
		    	port = ":" + Integer.toString(request.getServerPort());
			  
			  String contentType = request.getContentType();
			
			  if ((contentType != null) && 		// ContentType must not be null  
					  contentType.toLowerCase().startsWith("multipart/form-data") == true) {  //submit.
				  onAttach(authenticator, request, httpResponse, qs, ics);
				  return;
			  } else{	  
				  
				  //check if this request has been configed?  if not do it now
				  if(!authenticator.isConfigured(props, request)){
					  authenticator.setConfiguration(request, httpResponse);
				  }
	  							
				  boolean bMultiThread = false;
	  			
				  if(props.getProperty("browserType") != null )
				  {						
  					  if (props.getProperty("browserType").equalsIgnoreCase("NETSCAPE") == true)
  					  {
  						  if(props.getProperty("singleThreadNS").equalsIgnoreCase("true") ==  true)
  							  bMultiThread = true;
  					  }
				  }
				  
				  if(props.getProperty("defaultContentType") != null ){
					  String contentType1 = props.getProperty("defaultContentType");
					  contentType1 = contentType1 + "; charset=" + request.getCharset();
					  httpResponse.setContentType(contentType1);
				  }
		  		
				  //set cookie for expiration time(in seconds)
				  if (	LOGIN.equalsIgnoreCase(cmd)  || 
						  ERROR.equalsIgnoreCase(cmd)  || 
						  START.equalsIgnoreCase(cmd)  || 
						  EXPIRE.equalsIgnoreCase(cmd) || 
						  LOGOUT.equalsIgnoreCase(cmd) ) {
					  
					  authenticator.setExpiration(props, httpResponse);
					  
				  }
				  if( LOGIN.equalsIgnoreCase(cmd) ) {
	  		
					  onLogin(authenticator, request, httpResponse, qs, ics, false, true);
					  
				  } else if( LOGOUT.equalsIgnoreCase(cmd) ) {
					  
					  synchronized (session.getId().intern()) {						  
						  
						  authenticator.onLogout(request, httpResponse);
						  
					  }

				  } else if( ERROR.equalsIgnoreCase(cmd) ) {						
					  
					  authenticator.handleException(request,httpResponse); 
						  
				  } else if( START.equalsIgnoreCase(cmd) ) {
					  
					  onStart(authenticator, request, httpResponse, qs, ics);
					  
				  } else if ( USERPROFILE.equalsIgnoreCase(cmd) ) {
					  
					  onUserProfile(authenticator, request, httpResponse, qs, ics);
					  
				  } else if ( EXPIRE.equalsIgnoreCase(cmd) ) {
	  			  
					  authenticator.onExpire(request, httpResponse);
					  
				  } else if ( MAIN.equalsIgnoreCase(cmd) ) {
					  
					  onMain(request, httpResponse);
					  
				  } else if ( MENU.equalsIgnoreCase(cmd) ) {
					  
					  psHttpUtil.echoFile(props, request, httpResponse, "menu_page");
					  
				  } else if ( STATUS.equalsIgnoreCase(cmd) ) {
					  
					  psHttpUtil.echoFile(props, request, httpResponse, "status.html");
					  
				  } else if ( ATTACH.equalsIgnoreCase(cmd) ) {
					  
					  onAttach(authenticator, request, httpResponse, qs, ics);
					  
				  } else if ( VIEWATTACH.equalsIgnoreCase(cmd) ) {
					  
					  onViewAttach(authenticator, request, httpResponse);
					  
				  } else if ( RESETTIMEOUT.equalsIgnoreCase(cmd) ) {
	  				
					  authenticator.onResetTimeout(request, httpResponse);
						  
				  } else if( "resetLog".equalsIgnoreCase(cmd) && props.getProperty("iclientloggedin") != null ) {
					  
					  httpResponse.setContentType("text/html; charset=" + request.getCharset());
					  PrintWriter out = httpResponse.getWriter();
					  out.write("<html><head><title>Log Output on " + new Date().toString() + "</title></head><body>");
					  out.write(escapeHtml(log.resetLog(httpRequest.getQueryString())));
					  out.write("</body></html>");	
				  } else {
		  				
					  // user action
					  synchronized (session.getId().intern()) {
						  
						  onAction(authenticator, request, httpResponse, qs, ics, false, null, null, null);
						  
						  //for single threaded Netscape keep the session lock
						  //for the configured delay
						  if (  bMultiThread == true ){
								  
							  try {
		  							
								  int sec = Integer.valueOf(props.getProperty("threadDelay")).intValue();
		  							
								  Thread.sleep(sec);   							
							  }
							  
							  catch (InterruptedException e) {
							  }						
						  }
					  }
				  }
			  }
	  	  
		  }
		  
		  catch (JoltException e) {			  			
			  String errorPage = props.getProperty("servletFullLoc") + "?cmd="+ERROR;
	  				
			  httpResponse.sendRedirect(errorPage);
			  return;
		  }
		  catch (Exception e) {	
			  if (( httpRequest != null) && 
					  (httpRequest.getQueryString() != null) && 
					  (httpRequest.getQueryString().indexOf("cmd=" + ERROR) != -1) ){ 
				  
				  // will go to error page, we're already trying to display
				  // an exception for the error.
				  httpResponse.getOutputStream().print("["+new Date()+"] "+e.toString());
			  }
			  else
			  {
				  System.err.println ("["+new Date()+"] "+e.toString());
				  e.printStackTrace();
	  			
				  String errorPage = props.getProperty("servletFullLoc") + "?cmd="+ERROR;
	  			
				  httpResponse.sendRedirect(errorPage);				
			  }
			  return;
		  }

		  //keep track of when the user last requested access.
		  //if timeout request, will not update last access time  
		  try {
			  String qs    = request.getQueryString();
			  String script = null;
			  if (props != null)
			  {
				  script= props.getProperty ("timeoutWarningScript");
			  }
			  if(script == null || script.length() == 0)
				  script="TIMEOUTWARNING";
			
			  if ((qs == null || qs.indexOf(script) == -1) 		&& 
				  ((cmd == null) || (cmd.equals("expire") == false )	))
			  {
				  Date accessDt = new Date(session.getLastAccessedTime());
	  			
				  props.put("lastAccess", accessDt);				
			  }
		  } catch (Exception e) {
			  System.err.println("skipping update of lastAccess, caught "+e.toString());
		  }
	  }
	  finally
	  {
		  if (loggingOn)
		  {
			  long end = System.currentTimeMillis();
			  long dur = end - start;
			  log.log("<<<< psc.service, remote=" + httpRequest.getRemoteAddr() + ", duration=" + dur + ", qs=" + maskPassword(httpRequest.getQueryString()));
		  }
	  }
  }

  // hides the pwd value of a query string before it is logged
  private static String maskPassword(String qs)
  {
	  if (qs == null)
		  return null;
	  return qs.replaceAll("(?i)(^|&)(pwd=)[^&]*", "$1$2****");
  }

  // tells whether the file resolves to a location inside the base directory
  private static boolean isInsideDirectory(File base, File file) throws IOException
  {
	  String basePath = base.getCanonicalPath();
	  if (!basePath.endsWith(File.separator))
		  basePath = basePath + File.separator;
	  return file.getCanonicalPath().startsWith(basePath);
  }

  // escapes the characters that have a meaning in HTML markup
  private static String escapeHtml(String s)
  {
	  StringBuffer sb = new StringBuffer();
	  for (int i = 0; i < s.length(); i++)
	  {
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
	  	
  /*
	Authenticates the user, checks the password expiration and sends the user
	on to the requested page or to the start page.
	Returns false when the request must not be processed any further.
  */
	
  private boolean onLogin(PSAuthenticator authenticator, 
						  PSHttpServletRequest request, HttpServletResponse httpResponse, String qs, 
						  String ics, boolean processStatus, boolean bRedirect)
						  throws ServletException, IOException
  {	
		
	  HttpSession session = request.getSession(false); 

	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
  	
	  Properties props = (Properties)session.getValue(spname);
	  
	  if (authenticator.authenticate(request, httpResponse, serverinfo, processStatus, bRedirect)!=true)
	  {
		  if((session != null)											&& 
			 ( qs != null)												&&			
			 ( props != null) 											&&
			 ( request.getParameter("cmd") == null))
		  {
			  //save the current query String, so we can use it after the login
			  props.put ("AfterLoginQS", qs);			  			  	
			  
		  }		
		  return false;		  	  
	  }
	  
	  props.put("used", "");
	  props.put("QueryString", "");
	  
	  //correct the session
	  session = request.getSession(false);
		
	  
	  
	  
	  String afterLogin =  props.getProperty("AfterLoginQS");
		
		
	  if(afterLogin !=null){
		  qs = afterLogin;
		  props.put("AfterLoginQS", "");
	  }
	  
	  session = request.getSession(false); 
	  	
	  if(session == null){
		  return false;
	  }
	   	  	
	  if(serverinfo.toLowerCase().startsWith("apachejserv"))
		  props.put("webServerType", "apache");
	  else if(serverinfo.toLowerCase().startsWith("jrun"))
		  props.put("webServerType", "jrun");
	  else
		  props.put("webServerType", serverinfo.toLowerCase());
	  
	  props.put("iclientloggedin",  "true");
	  
	  setConfiguration(request,httpResponse);
	  
	  if (!authenticator.runningInPortal(request))
	  {
		  String pwdExpPage = props.getProperty ("passwordexpired_page");
		  String pwdWarnPage = props.getProperty("passwordwarning_page");
		  
		  String pwdExpired = props.getProperty("pwdExpired");
		  
		  if(pwdExpired.equalsIgnoreCase("true"))
		  {
			  props.put("userprofilelink",  (String)props.getProperty("servletLoc") + "?cmd=" + USERPROFILE); 
			  psHttpUtil.readFile(props, request, httpResponse, pwdExpPage);
			  return false;
		  }
		  else
		  {
			  //check the password warning page.  If it is enabled, get the userprofile page.
			  String sDaysLeftCnt = props.getProperty("pwdDaysLeft");
			  int daysleft = Integer.valueOf(sDaysLeftCnt).intValue();

			  if(daysleft >0 ){

				  props.put("userprofilelink",  (String)props.getProperty("servletLoc") + "?cmd=" + USERPROFILE); 
				  props.put("homelink",  (String)props.getProperty("servletLoc") + "?cmd=" + START); 
				  
	  	        psHttpUtil.readFile(props, request, httpResponse, pwdWarnPage);
	  	        return false;
			  }
		  }
	  }

	  String redirect =  (String)props.getProperty("servletLoc") + "?";
	  
	  String query = qs;
	  
	  if (query != null){
		  
		  if( query.length() > 0 && query.indexOf ( "cmd=" + LOGIN ) == -1) 
			  redirect = query +"&sessionId="+session.getId();
		  else
			  redirect = "cmd=" + START;
	  }
	  else
		  redirect = "cmd=" + START;

	  redirect = props.getProperty("servletFullLoc") + "?" + redirect ;
	  
  	  //find out if redirect is required?  It will not be required 
	  //if all information needed for signin is present
	  boolean bRequired = true;
	  	  
	  String ICType = request.getParameter("ICType"); 
	  	  
	  if ( (query != null  && 
			query.indexOf ( "userid=" ) != -1 &&
			query.indexOf ( "pwd=")	!= -1)		||
			props.getProperty("byPassSignOn").equalsIgnoreCase("true")
		 )
	  {
		 bRequired = false;
	  }
  	  else if(ICType != null  && ICType.length()>0 && (query == null || query.length() == 0))
  	  {
		  bRequired = false;
  	  }
  	  
	  //check the contentType 
 	  String contentType = props.getProperty("defaultContentType");
  	  
  	  // Go to the start page
  	  if(bRequired == true && (contentType == null||contentType.equalsIgnoreCase("text/html") == true))
  	  {				  						  					
				httpResponse.sendRedirect(redirect + "&");
				return false;
  	  } 
	  
  	  if("login".equalsIgnoreCase(request.getParameter("cmd")) == true ||//cmd==login should take priority
  	  	  ( 
			(query == null  || query.length() == 0)  
			 &&
			(  ICType == null ||	ICType.length() == 0)
			)) 
	  {	
				//have login page
			psHttpUtil.readFile(props, request, httpResponse, props.getProperty("startPage"));
	  }
	  
	  return true;
	  
  }
	
	
		
  //------------------------------------------------------------------------------

   /*
	  This private method will set all the configration
	  parameters from properties

   */
  private void setConfiguration(PSHttpServletRequest request, HttpServletResponse httpResponse)
						  throws ServletException, IOException
  {
	  HttpSession session = request.getSession(false);
	  
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);		
	  Properties props = (Properties)session.getValue(spname);
	  
	  Properties config = (Properties)props.get("config");    	  	
  
	  if(config == null)
		  return;
	    		  	
	  headerPage = config.getProperty("header_page");
	  if (headerPage == null) 
		  headerPage = "header.html";
	  
	  // trim and save the header page
	  props.put("headerPage", headerPage.trim());    	
	
	
	  startPage = config.getProperty( "start_page" );
	  if (startPage == null) 
		  startPage = "start.html";
	
	  // trim and save the start page
	  props.put("startPage", startPage.trim());
	  
    
	  restartPage = config.getProperty( "restart_page" );
	  if (restartPage == null) 
		  restartPage = "restart.html";
	
	  // trim and save the restart page
	  props.put("restartPage", restartPage.trim());
    
	  imagefilesys = config.getProperty("imagedirphys");
	  if (imagefilesys ==null)
		  imagefilesys = "../cache/images";
	  
	  //replace any slashes with File.separatorChar 
	  imagefilesys = imagefilesys.replace( '/',File.separatorChar); 
	
  	  // trim and save the host filesystem location of images
	  props.put("imagefilesys", imagefilesys.trim());
    
	  imageURL = config.getProperty("imagedirweb");
	  if (imageURL ==null)
		  imageURL = "../cache/images";
		
		// trim and save the web server location of images
	  props.put("imageURL", imageURL.trim());
    
	  //css style sheets (external Cascading Style Sheets)
	  cssfilesys = config.getProperty("cssdirphys");
	  if (cssfilesys ==null)
		  cssfilesys = "../cache/CSS";
	  
	  //replace any slashes with File.separatorChar 
	  cssfilesys = cssfilesys.replace( '/',File.separatorChar); 
	
  	  // trim and save the host filesystem location of css
	  props.put("cssfilesys", cssfilesys.trim());
    
	  cssURL = config.getProperty("cssdirweb");
		
	  if (cssURL ==null)
		  cssURL = "../cache/css";
	
		// trim and save the web server location of css
	  props.put("cssURL", cssURL.trim());
  
	  // physical directory location of js files (external java script files)
	  jsfilesys = config.getProperty("jsdirphys");
	  if (jsfilesys ==null)
		  jsfilesys = "../cache/js";
	  
	  //replace any slashes with File.separatorChar 
	  jsfilesys = jsfilesys.replace( '/',File.separatorChar); 
	
  	  // trim and save the host filesystem location of js
	  props.put("jsfilesys", jsfilesys.trim());
	  
	  jsURL = config.getProperty("jsdirweb");
		
	  if (jsURL ==null)
		  jsURL = "../cache/js";
	
		// trim and save the web server location of js
	  props.put("jsURL", jsURL.trim());
	  
	  //Use relative URL's 
	  props.put("relativeURL", config.getProperty("relativeURL", "false"));
   
    options = 0;
    String s = config.getProperty("debug_flags");
    if (s != null)
    {
      try { options = Integer.parseInt(s); } catch (NumberFormatException e) { options = 0; }
    }
    s = config.getProperty("debug_showlayout");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_SHOWLAYOUT;
    }
    s = config.getProperty("debug_inlinestylesheet");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_INLINESTYLESHEET;
    }
    s = config.getProperty("debug_inlinejavascript");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_INLINEJAVASCRIPT;
    }
    s = config.getProperty("testing");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_TESTING;
    }
    s = config.getProperty("debug_overlap");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_DEBUGOVERLAP;
    }
    s = config.getProperty("connectionInformation");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_SHOWCONNECTINFO;
    }
    s = config.getProperty("debug_savefile");
    if (s != null && s.equalsIgnoreCase("true"))
    {
      options |= HTMLOPT_SAVEFILE;
    }
    props.put("options", String.valueOf(options).trim());
    
    if (config.getProperty("maxSavedState") != null)
    	props.put("maxSavedState", config.getProperty("maxSavedState").trim());
    else
    	props.put("maxSavedState", "5");
    
    if (config.getProperty("noProcessingWait") != null)
    	props.put("noExitHelp", config.getProperty("noProcessingWait").trim());
    else
    	props.put("noExitHelp", "false");
    
    
    if (config.getProperty("compressResponse") != null)
    	props.put("compressResponse", config.getProperty("compressResponse").trim());
    else
    	props.put("compressResponse", "false");
    
    if (config.getProperty("exitHelp_page") != null)
    	props.put("exitHelp_page", config.getProperty("exitHelp_page").trim());
    else
    	props.put("exitHelp_page", "exithelp.html");

    if (config.getProperty("main_page") != null)
    	props.put("main_page", config.getProperty("main_page").trim());
    else
    	props.put("main_page", "main.html");

    if (config.getProperty("menu_page") != null)
    	props.put("menu_page", config.getProperty("menu_page").trim());
    else
    	props.put("menu_page", "menu.html");
   
	if (config.getProperty("expirePage_ContentName") != null)
		props.put("expirePage_ContentName", config.getProperty("expirePage_ContentName").trim());
	else
		props.put("expirePage_ContentName", "");
	
	if (config.getProperty("startPageScript") != null)
		props.put("startPageScript", config.getProperty("startPageScript").trim());
	else
		props.put("startPageScript", "");	
	
   
    if( (config.getProperty ("customHeaders") != null) &&  (m_bJRUN == true)){
		    	
		   String custom = config.getProperty ("customHeaders");			   
		   StringTokenizer cst = new StringTokenizer (custom, ";");
		   customHeaders = new String[cst.countTokens()];
		   int idx = 0;
		   while ( cst.hasMoreTokens() ) {
			   String headers = cst.nextToken();
			
			   customHeaders[idx++] = headers;	    	
		   }	    
    }    
  }
	
	
  /*
	 Disconnects the JBEntry of the session and removes the session properties.
	 A new session is sent to the logout page instead.
  */
	
  private void clearSession(PSHttpServletRequest request, HttpServletResponse httpResponse)
							throws ServletException, IOException
  {
	  HttpSession session = request.getSession(false); 
	  
	  //get session property name
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		
	  //get a handle to proprties that stored in the session
	  Properties props = (Properties)session.getValue(spname);
	  
	  
	  if(session == null || session.isNew())
	  {				  
		  // Redirect to logout page
		  httpResponse.sendRedirect(psHome + "/" + logoutPage);
		  return;
	  }
	  
	  // Get a reference to our application object
	  JBEntry jb = (JBEntry)props.get("JBridge");
	  
	  if (jb != null)
	  {
		  jb.disconnect();
		  props.remove("JBridge");
	  }
	  
	  session.removeValue(spname);
  }
	
  /*
	 Shows the start page, logging in first if needed.
  */
	
  private void onStart(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse httpResponse,
					   String qs, String ics)
					   throws ServletException, IOException
  {
	  HttpSession session = request.getSession(false); 
	  
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
	  Properties props = (Properties)session.getValue(spname);
	  
	  // Get a reference to our application object
	  JBEntry jb = (JBEntry)props.get("JBridge");
	  
	  if (jb == null)
	  {
		  //expire the session
		  String expireFile = props.getProperty("expirePage");
		  psHttpUtil.readFile(props, request, httpResponse, expireFile);
		  return;
	  }
	  
	  if(authenticator.isSessionExpired(props,session))
	  {
		  authenticator.onExpire(request,httpResponse);
		  return;
	  }
	  
	  synchronized (session.getId().intern())
	  {
	
		  // Not yet logged in?
		  if( (session.isNew()) || (props.getProperty("iclientloggedin") == null) )
		  {	
			  props.put("lan", "");
			  props.put("lanDir","");			
			  
			  if(  onLogin(authenticator, request, httpResponse, qs, ics, true, false)  != true)
				  return;	//something has happened to procesiing get out
		  }		
	  }
	  
	  psHttpUtil.readFile(props, request, httpResponse, props.getProperty("startPage"));
  }
	
  private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request, 
							   HttpServletResponse httpResponse, String qs, String ics)
							   throws ServletException, IOException
  {
	  HttpSession session = request.getSession(false); 
	  
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
	  Properties props = (Properties)session.getValue(spname);
	  
	   		  
	  String expireFile = props.getProperty("expire_page");
	  String gotoPage  = props.getProperty("userprofile_page");
	  
	  // Get a reference to our application object
	  JBEntry jb = (JBEntry)props.get("JBridge");
	  if (jb == null)
	  {
		  psHttpUtil.readFile(props, request, httpResponse, expireFile);
		  return;
	  }
	 
	  
	  synchronized (session.getId().intern())
	  {
		  // Not yet logged in?
		  if( (session.isNew()) || (props.getProperty("iclientloggedin") == null) )
		  {	
			  props.put("lan", "");
			  props.put("lanDir","");
			  
			  if(onLogin(authenticator, request, httpResponse, qs, ics, true, false) != true)
				  return;	//something has happened to procesiing get out
		  }

	  }
	  
	  psHttpUtil.readFile(props, request, httpResponse, gotoPage);				
	  return;  			 
   }
	
  //------------------------------------------------------------------------------

  /** 
	Passes a user action to the application server and writes the response.
  */   
  private void onAction(  PSAuthenticator authenticator, PSHttpServletRequest request, 
						  HttpServletResponse httpResponse,	String qs, String ics, 
						  boolean onAttach, String returnCode, String attachDir, FileAttach attachment)
						  throws Exception, ServletException, IOException
  {
	  String allCmds = "";

    String urlLoc = request.getRequestURI();

    CPSHttpRequestFilter httprequest = null;  
    CPSHttpRequest       httprequest2 = null;  
		  
    HttpSession session = request.getSession(false); 
  
    String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
  
    Properties props = (Properties)session.getValue(spname);
  
    if (authenticator.isSessionExpired(props,session) && !session.isNew())
    {
    	authenticator.onExpire(request,httpResponse);    		
    	return;
    }
    
    // Get a reference to our application object
    JBEntry jb = null;
    
    synchronized (session.getId().intern())
    {
    	
    	  // if it's the first action and need auth then do auth
    	  if(  (session.isNew()) || props.getProperty("iclientloggedin") == null )
    	  {
    		  props.put("lan", "");
    		  props.put("lanDir","");
    		  if( onLogin(authenticator, request, httpResponse, qs, ics, true, false) != true)
    			  return;	//something has happened to processing get out
    	  }
    	  jb = (JBEntry)props.get("JBridge");    	  
    	  
    	  if(jb == null){
    		  if( onLogin(authenticator, request, httpResponse, qs, ics, true, false) != true)
    			  return;	//something has happened to processing get out
    		  jb = (JBEntry)props.get("JBridge");
    	  }
    }
	  String passwordExpiredPage = props.getProperty("passwordexpired_page");
	  
  	  String panelName = request.getParameter("PanelGroupName");
  	  if(panelName == null)
  		  panelName = "";
  	  String scriptProgramName = request.getParameter("ICScriptProgramName");
  	  if(scriptProgramName == null)
  		  scriptProgramName = "";
  	  
    if(props.getProperty("pwdExpired").equalsIgnoreCase("true")	&&
  		  !authenticator.runningInPortal(request)									&& 
  		  !panelName.equalsIgnoreCase("USERMAINT_SELF")									&&
  		  !scriptProgramName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader"))		  
    {
    	authenticator.setExpiration(props, httpResponse);
    	authenticator.setExpirationNoCache(props, httpResponse); 
    	psHttpUtil.readFile(props, request, httpResponse, passwordExpiredPage);
    	return;
    }


    if (ics == null)
    	ics = "0";
    
	  String urlRedirect =  null;
	  String phURL = null;
	  boolean bPSHomeInURL = false;
	  if (onAttach == true)
	  	bPSHomeInURL = attachment.getParameter("psHome") != null;
	  else
	  	bPSHomeInURL = request.getParameter("psHome") != null;
  		
	  //Check if psHome was specified on the URL
	  if (bPSHomeInURL)
	  {
		  //get the old psHome
		  urlRedirect = props.getProperty("psHome");
  			
		  if (onAttach == true)
			  phURL = attachment.getParameter("psHome");
		  else
			  phURL = request.getParameter("psHome");
	  }
	  
	  //if psHome wasn't in URL, we pull it from the URL path
	  if ((urlRedirect == null || phURL == null) && request.getPathInfo() != null)
	  {
		  urlRedirect = props.getProperty("psHome");

		  //we pull the psHome from the pathInfo
		  phURL = PSHttpUtil.getCurrpsHome(request);
	  }
		
	  
	  if ( (urlRedirect != null) && (phURL != null) && !phURL.equalsIgnoreCase(urlRedirect) )
	  {
		  // close connection and clear session
		  clearSession(request, httpResponse);
	
		  // re-connect
		  if( onLogin(authenticator, request, httpResponse, qs, ics, true, false) != true)
			  return;	//something has happened to processing get out
		  props = (Properties)session.getValue(spname);
		  jb = (JBEntry)props.get("JBridge");
	  }

	  if(onAttach == true){
		  
		  httprequest = new CPSHttpRequestFilter(request, attachment, m_bJRUN, customHeaders);
		  
		  httprequest.setReturnCode(returnCode);
		  httprequest.setAttachDir(attachDir);
		  
		  httprequest.setWebServerName ( props.getProperty ( "psWebServerName" ));
		  
		  httprequest.setServerPort ( props.getProperty ( "defaultPort" ));
		    
	  }
	  else{
		  
		  httprequest2 = new CPSHttpRequest(request, m_bJRUN, customHeaders);
		  
		  httprequest2.setWebServerName ( props.getProperty ( "psWebServerName" ));
		  
		  httprequest2.setServerPort ( props.getProperty ( "defaultPort" ));
			  
	  }

    CPSHttpResponse httpresponse = new CPSHttpResponse(httpResponse);

	  String returnText = "";
	  
	  //we are already connected  
	  jb.setHelpUrl ( props.getProperty ( "helpURL" ));
	  
	  String prop = props.getProperty ( "noExitHelp");
	  
	  jb.setNoExitHelp ( prop.equalsIgnoreCase("true"));			 
	  
	  prop = props.getProperty ( "enableNewWindow");
	  
	  jb.setEnableNewWindow(prop.equalsIgnoreCase("true"));
	  
	  prop = props.getProperty ( "sslrequiredPage" );
	  
	  jb.setSSLRequired(prop.equalsIgnoreCase("true"));
	  	
	  String relativeurl = props.getProperty ("relativeURL");
	  
	 String picpop   = props.getProperty ( "basePhysicalPath" );
	 String webpopFull = props.getProperty ( "baseFullPath" );
	
	 String imagedirphys = props.getProperty("imagefilesys");
	
	 String  imagedirweb = props.getProperty("imageURL");
	
	 String  cssdirphys = props.getProperty("cssfilesys");
  	
	 String  cssdirweb = props.getProperty("cssURL");
		
	 String  jsdirphys = props.getProperty("jsfilesys");
		
	 String  jsdirweb = props.getProperty("jsURL");
	 
  	//set contentdir to Jolt 
  	//Two cases, one for relative and one for full.  In relative, 
  	//no need to prepend full path before the servlet/cs part
  	String pop = "";
  	String webpop = "";
  	if (relativeurl.equalsIgnoreCase("true") == true)
  	{
  		pop = "/servlets/cs";
  		
   	   	pop = pop + phURL;
   	   	
  		webpop = pop;
  	}//end of relative
  	else
  	{ 
  		
  		pop = webpopFull;
  		
  		pop = pop + "/servlets/cs" + phURL;
  		pop = pop + phURL;
  		webpop = pop;
  	} 
  	  
  	if (relativeurl.equalsIgnoreCase("true") == true)
  	{  		
		  jb.setContentDir ( picpop + imagedirphys,  
		  					 webpop + imagedirweb,
							 picpop + cssdirphys,	
							 pop + cssdirweb,
							 picpop + jsdirphys,
							 pop + jsdirweb,
							 relativeurl.equalsIgnoreCase("true"));
  	}
  	else{
  		jb.setContentDir ( picpop + imagedirphys,  
		     webpopFull + imagedirweb,
			 picpop + cssdirphys,	
			 webpopFull + cssdirweb,
			 picpop + jsdirphys,
			 webpopFull + jsdirweb,
			 relativeurl.equalsIgnoreCase("true")		);
	  }
  	  
	  //set the max saved state
	  prop = props.getProperty ("maxSavedState");
	  
	  jb.setMaxStateSaved ( prop );			
	  //set the session timeout values
	  String sessionTimeout = props.getProperty("sessionTimeout");
	  String warningTimeout = props.getProperty("warningTimeout");
	  String saveConfirmDisplayTime = props.getProperty("saveConfirmDisplayTime");
	  jb.setSessionTimeout(Integer.valueOf(sessionTimeout).intValue(), Integer.valueOf(warningTimeout).intValue(),Integer.valueOf(saveConfirmDisplayTime).intValue());

	  jb.setContentNames ( props.getProperty("expirePage_ContentName"), props.getProperty("startPageScript"),
			  props.getProperty("breadCrumbScript"),props.getProperty("timeoutWarningScript"));
	  
	  String tmp = props.getProperty("hostInPSPortal");
	  jb.setHostInPSPortal(tmp.equalsIgnoreCase("true"));

	  ICRequestInfo requestInfo = jb.SetRequestInfo( (onAttach == true)?httprequest:httprequest2, 
													  httpresponse, urlLoc, 
													  props.getProperty("browserType"),
													  props.getProperty("browserVersion"), 
													  props.getProperty("browserPlatform"), 
													  Integer.valueOf(props.getProperty("options")),
													  PSAuthenticator.getAuthTokenDomain(props),
														authenticator.runningInPortal(request));
  

	  byte[] abHTMLPage = CheckResubmit(request, props, requestInfo, jb);
	  if (abHTMLPage != null)
	  {
	    // Yes, so just resend the last page.
	    
		  if(m_script.isReady())
		  {
			  String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
			  String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
			  String tempi = new String(abHTMLPage);
			  String script = new String( script1 + tempi + script2 );
			  abHTMLPage = script.getBytes( );
		  }
		  
		  //if client encoding is not UTF-8, do a conversion.
		  if(!PSConverter.IsValidUTF8(request.getCharset()))
		  {
			try {
			  abHTMLPage = request.getConverter().fromUTF8Bytes(abHTMLPage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
	      String contentType = props.getProperty("defaultContentType");                						    
	      if(contentType == null)
	    	  contentType = "text/html";
	      //Specify content type, always return the char set also
	      contentType = contentType + "; charset=" + request.getCharset();
	      httpResponse.setContentType(contentType);
	      
		  String compressResponse = (String)props.get("compressResponse");
		  if((compressResponse != null) && (compressResponse.equals("true") ))
		  {	      
			  OutputStream responseOutputStream = psHttpUtil.getOutputStream(request, httpResponse, props, request.getContentType());
	          jb.writeHtmlRespBin(responseOutputStream, abHTMLPage);
		  }
		  else
		  {	
			  httpResponse.setContentLength(abHTMLPage.length);
			  jb.writeHtmlRespBin(httpResponse.getOutputStream(),abHTMLPage);
		  }
	  }
	  else
	  {	   
		  // process the request on the application server
		  JBResult result = new JBResult();
		  ICService service = jb.processRequest(requestInfo, result);
		  
		  String noCache =  props.getProperty("noCache");
		  
		  props.setProperty("savedPageStateNum",  String.valueOf(service.getSavedPageStateNum()));
		  
		  if(service.isCachingHeaderSet() == false ||
			(noCache != null && noCache.equalsIgnoreCase("true") ))
		  {
			  	//use iClient's cache control variables
			  	authenticator.setExpiration(props, httpResponse);
		  }
		  
		  if (service.getRedirectURL().length() > 0)
  		  {				
			// They're trying to navigate to a new location, then just do it.
			httpResponse.sendRedirect(service.getRedirectURL());
		  }
		  else
		  {
			  String contentType = service.getContentType();
			  String defaultContentType = props.getProperty("defaultContentType");
			  
			  if(contentType == null)
		    	  contentType = defaultContentType;
		      
		      if(contentType == null)
		    	  contentType = "text/html";
		      
		      if(PSConverter.IsValidUTF8(service.getCharSet()) == true)
		      {
		    	  byte[] abHTMLPage1 = service.getHTMLResponseBin();

		    	  if(m_script.isReady( ))
		    	  {
		    		  String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
		    		  String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
		    		  String tempi = new String(abHTMLPage1, "UTF-8");
		    		  String script = new String( script1 + tempi + script2 );
		    		  abHTMLPage1 = script.getBytes("UTF-8");
		    	  }
		          
		    	  //the page content is UTF-8; if client encoding is not UTF-8, do a conversion.
		    	  if(!PSConverter.IsValidUTF8(request.getCharset()) && defaultContentType != null && contentType.toLowerCase().startsWith(defaultContentType))
		    	  {		    		  
		    		  try {
		    			  abHTMLPage1 = request.getConverter().fromUTF8Bytes(abHTMLPage1);
		    			  
		    			  //overide the content type, always return the char set also
		    			  contentType = contentType + "; charset=" + request.getCharset();
		    		  } catch (Exception e) {
		    			  e.printStackTrace();
		    			  
		    			  //overide the content type, always return the char set also
				          contentType = contentType + "; charset=" + service.getCharSet();
		    		  }  	
		          }
		          else
		          {
		        	  //Specify content type, always return the char set also
				      contentType = contentType + "; charset=" + service.getCharSet();
		          }
		          
				  httpResponse.setContentType(contentType);
			      
				  OutputStream responseOutputStream;
				  
				  String compressResponse = (String)props.get("compressResponse");
				  if((compressResponse != null) && (compressResponse.equals("true") ))
				  {	      
					  responseOutputStream = psHttpUtil.getOutputStream(request, httpResponse, props, service.getContentType());					  
				  }
				  else
				  {	
					  responseOutputStream = httpResponse.getOutputStream();
				  }
				  
				  if (!(responseOutputStream instanceof DeflaterOutputStream))
					  httpResponse.setContentLength(abHTMLPage1.length);
		
				  jb.writeHtmlRespBin(responseOutputStream, abHTMLPage1);
		      
		      } 
		      else{
		    	  String tempi =  service.getHTMLResponse();
		    	  
		    	  if(m_script.isReady( ))
		    	  {
		    		  String script1 = m_script.getScriptStr(ScriptGenerator.SS_1);
		    		  String script2 = m_script.getScriptStr(ScriptGenerator.SS_2);
		    		  tempi = new String( script1 + tempi + script2 );
		    	  }
		          
		    	  //Specify content type, always return the char set also
		          contentType = contentType + "; charset=" + service.getCharSet();
		          
				  httpResponse.setContentType(contentType);
				 
				  httpResponse.getWriter().print(tempi);
		      }
		   	
		    }
	  }
		
	  
	  if (request.getParameter("ICElementNum") != null)
		  ics = request.getParameter("ICElementNum"); 
	  
	  props.put("ICElementNum", ics);
	  
	  
	  String qString = request.getQueryString();		
	
	  //remember the last query string, except for login requests
	  if ( (qString != null) && 
			  ( qString.indexOf( "cmd=" + LOGIN) == -1) ) 
	  {	    		
	      props.put("QueryString", qString); 	 
	  }

	  //the user maintenance page may have changed the password
	  if( request.getParameter("PanelGroupName") != null &&
		  request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
	  {
			if(jb.isPwdExpired())
			{
				props.put("pwdExpired", "true");
			}
			else 
			  	props.put("pwdExpired", "false");
	  }

	  String  oldUid = (String)props.getProperty("USERID");		
	  
	  String disablePT8Signon = (String)props.getProperty("disableSingleSignon");
	  
	  try
	  {
	    if(  !oldUid.equals(jb.getSession().getOprId()) )
	    {
			//the user id has changed
			
			props.put("USERID", jb.getSession().getOprId());			
			props.put("PWD", jb.getSession().getOprPswd());
			
				//if PT8Signon is not disabled, put authtoken in the cookie
			if(disablePT8Signon.equalsIgnoreCase("true") != true)
				authenticator.SetCookie(httpResponse, jb.getAuthToken());
	    }
      }
      catch (NullPointerException e){	  	
	  }
	  
	  
	  if ( (request.getParameter("disconnect") != null) &&
		   (request.getParameter("disconnect")).equalsIgnoreCase("y"))
	  {
		  props.put("disconnect", "true");
		  authenticator.CleanUp(request,httpResponse,"");  
	  }
	 
  }
	

  /** 
	  Uploads an attached file and passes the return code on to onAction.
   */
  private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse httpResponse,
						String qs, String ics) throws Exception, ServletException, IOException
  {
  		  HttpSession session = request.getSession(false); 
		  
		  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
		  Properties props = (Properties)session.getValue(spname);
		  
		  FileAttach fa = new FileAttach(request, session, props);

		  boolean tooLarge = false;							 
	  
		  String icAction  = fa.getParameter("ICAction");
		  String cu = fa.getParameter("cmd");
		  	
		  Enumeration webFileNames = fa.getFileNames();
		  File attachFile = fa.getFileAttachment();		
		  String attachDir = fa.getSaveDirectory();         
			
		  while ( webFileNames.hasMoreElements() )
		  {     
			  String webName = (String) webFileNames.nextElement();
					
			  String filesystemName = fa.getFilesystemName(webName);
					
			  if ( filesystemName == null) 
			  {		
				  tooLarge = true;				
			  }
		  }
		  
		 String name1 = fa.getFilesystemName("#ICOrigFileName");
		  
		  if ( icAction.compareTo("#ICCancel")!=0 && cu.compareTo("attach") ==0 && !tooLarge )
		  {
			  //check if maxAttachFileSize is set?
			  String sMaxFileSize = fa.getParameter("maxfilesize");
			  if(sMaxFileSize != null)
			  {
				  //max value in kb, multiple by 1024 to convert to bytes.
				  Integer iMaxFileSize = new Integer(sMaxFileSize);
				  
				  if(iMaxFileSize.intValue() > 0)					  
				  { 
					  Integer maxFileSize = new Integer(iMaxFileSize.intValue()*1024);
					  Integer uploadFileSize = new Integer (fa.getFilesize());
					  
					  if(uploadFileSize.intValue() > maxFileSize.intValue())
					  {	
						  if(name1 !=null){
							  File tmpfile = new File(attachDir, name1);
							  if(tmpfile.exists())
								  tmpfile.delete();
						  }
						  
						  /*Now remove the file that we've temporarily saved.*/
						  File oldfile = new File(attachDir);
						  
						  oldfile.delete();
						  
						  onAction(authenticator, request, httpResponse, qs, ics, true, "6", "", fa);
						  return;
					  }
				  }
			  }
			  
			  String attachFileName = fa.getFilesystemName("#ICOrigFileName");
			  int attachFileSize = fa.getFilesize();
			  CPSHttpRequestFilter cpsattach = new CPSHttpRequestFilter(request, fa, m_bJRUN, customHeaders);
	    	
			  if(	props != null){
					cpsattach.setWebServerName ( props.getProperty ( "psWebServerName" ));
					
					cpsattach.setServerPort ( props.getProperty ( "defaultPort" ));
			  }
		    	 
			  CPSHttpResponse cpsresponse = new CPSHttpResponse(httpResponse);
		    
			  String urlLoc = request.getRequestURI();   

			  JBEntry jb = (JBEntry)props.get("JBridge");
			  
			  if ( jb == null )
			  {
				  //expire the session
				  String gotoPage  = props.getProperty("expirePage");
				  psHttpUtil.readFile(props, request, httpResponse, gotoPage);   			  		
				  return;
			  }
			    	  
			  //set this request info
			  jb.SetRequestInfo(cpsattach, cpsresponse, 
															urlLoc,	
															props.getProperty("browserType"), 
															props.getProperty("browserVersion"), 
															props.getProperty("browserPlatform"), 
															Integer.valueOf(props.getProperty("options")),
															PSAuthenticator.getAuthTokenDomain(props),
															authenticator.runningInPortal(request));
		    	
		    	
			  //upload the file through JBridge
			  JBResult attachResult = jb.fileUpload( attachFile, attachFileSize, 
													 attachFileName,attachDir);

			  if (attachResult.getSucceeded())
			  {
				  // pass the attachment directory returned by JBridge on to onAction
				  String attachmentBasedir = new String(jb.getAttachDir());
				  onAction(authenticator, request, httpResponse, qs, ics, true, "0", attachmentBasedir, fa);
			  }
			  else
			  {
				  // Failed to upload file properly, pass on the first error text
				  ErrorItem []err;
				  err = attachResult.getErrorItems();
				   
				  onAction(authenticator, request, httpResponse, qs, ics, true, err[0].getText(), "", fa);
			  }//end of else
		  }
		  else{
		  
			  /*Now remove the file that we've temporarily saved.*/
			  if(name1 !=null){
				  File tmpfile = new File(attachDir, name1);
				  if(tmpfile.exists())
					  tmpfile.delete();
			  }
			  
			  /*Now remove the file that we've temporarily saved.*/
			  File file = new File(attachDir);
			  
			  file.delete();
			  
			  // When nothing is uploaded, set return code to 2
			  onAction(authenticator, request, httpResponse, qs, ics, true, "2", "", fa);
		  }
  } 
  
  /** 
	  Fetches an attachment and points the browser to it.
   */
  private void onViewAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse httpResponse)
							throws Exception, ServletException, IOException
  {
	  HttpSession session = request.getSession(false);
	  
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
	  Properties props = (Properties)session.getValue(spname);	  
	  
	  String sdirName = request.getParameter("sdirname");
	  
	  //sdirName will be the directory where file is attached
	  if (sdirName == null)
	  {
		  //write to PrintWriter
		  String msg = new String (PSHttpUtil.getError(props, session, "117" ));
		  httpResponse.setContentType("text/html");
		  PrintWriter out = httpResponse.getWriter();
		  out.println("<HTML>");
		  out.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
		  out.println("<BODY>");
		  out.println("<H1>");
		  out.println(msg);
		  out.println("</H1><BR>");
		  out.println("</BODY></HTML>");
		  return;
	  }
	  
	  String userFileName = request.getParameter("userfile");
	  CPSHttpRequest httprequest = new CPSHttpRequest(request, m_bJRUN, customHeaders);
	  

	  if (props!= null){

			httprequest.setWebServerName ( props.getProperty ( "psWebServerName" ));
			httprequest.setServerPort ( props.getProperty ( "defaultPort" ));
	  }

	  CPSHttpResponse httpresponse = new CPSHttpResponse(httpResponse);
	  urlLoc = request.getRequestURI();
	  JBEntry jb = (JBEntry)props.get("JBridge");
	  
	  if ( jb == null )
	  {
		  //expire the session
		  String gotoPage  = props.getProperty("expirePage");
		  psHttpUtil.readFile(props, request, httpResponse, gotoPage);   			  		
		  return;
	  }
	  	  
	  //set this reqest info
	  ICRequestInfo requestInfo = jb.SetRequestInfo(httprequest,
													httpresponse, 
													urlLoc,	
													props.getProperty("browserType"), 
													props.getProperty("browserVersion"), 
													props.getProperty("browserPlatform"), 
													Integer.valueOf(props.getProperty("options")),
													PSAuthenticator.getAuthTokenDomain(props),
													authenticator.runningInPortal(request));
	  
	  //take psHome from the pathInfo if it is not known yet
	  if (psHome == null && request.getPathInfo() != null)
	  {	
		  psHome = PSHttpUtil.getCurrpsHome(request);		  
	  }
	  	  		
	  //fetch the file into the attachment directory below baseContentDir
	  File file = null;
	  String baseContentDir = request.getPathTranslated();
	 		
	  JBResult attachResult = jb.fileView(requestInfo,sdirName, userFileName, baseContentDir);
	  if (attachResult != null && !attachResult.getSucceeded())
	  {
		  // Failed to download file properly, write out the error texts
		  ErrorItem []err;
		  err = attachResult.getErrorItems();
		
		  int count = err.length;
		  
		  httpResponse.setContentType("text/html");
		  for(int errI = 0; errI < count; errI++)
		  		httpResponse.getOutputStream().println(err[errI].getText());
		  	
		   return;
  	  } 
	  
	  //add the attachment directory
	  baseContentDir += jb.getAttachDir();
		
	  file = new File(baseContentDir, userFileName);
		
	  if ( !isInsideDirectory(new File(baseContentDir), file) || !file.exists() )
	  {
			String msg = new String(PSHttpUtil.getError(props, session, "116" ));
			throw new IOException(msg);
	  }
	  else
	  {
			String baseWebServer = props.getProperty("baseFullPath");
		  
	  	  baseWebServer = baseWebServer + jb.getAttachDir() + "/" + userFileName ;
	  
	  	  baseWebServer.trim();
	  	  baseWebServer = baseWebServer.replace('\\','/');
	  	  
	  	  //check for any white spaces and if there is any encode them
	  	  int i1 = 0;
	  	  if ((i1=baseWebServer.indexOf(' ')) != -1)
	  	  {
	  		  String ret = new String(); 
	  	  	  int i2 = 0;
	  		  while(i1!=-1)
	  		  {
	  		  	  //copy string till the white space
	  		  	  ret = ret.concat(baseWebServer.substring(i2,i1));
	  		  		
				  //encode the white space
	  		  	  ret = ret.concat("%20");
	  		  		
	  		  	  i2 = i1+1;
	  		  	  if ( i2 < baseWebServer.length() ) {
	  		  		//if there is anymore blank copy them also
	  		  		i1 = baseWebServer.indexOf(' ',i2);
	  		  	  } else {
	  			  	//we are out of string, get out of loop
	  			  	i1 = -1;
	  		  	}
	  		}
	  		//if there is any more bytes in the string copy them
	  		ret = ret.concat(baseWebServer.substring(i2,baseWebServer.length()));
	  		baseWebServer = ret;
	  	  }	
			
			  
		  String msg1 = null;
		  		  
			  textProp = psHttpUtil.loadTextProp(props, session);  		  
			  
			  String errorCode = new String("140");  		
			  if(textProp != null){
				  if(textProp.getProperty(errorCode) != null)
					  msg1 = new String(textProp.getProperty(errorCode));
				  
			  		else
			  			msg1 = new String("");
		  	  }
		  	  else
		  		  msg1 = new String("");		
	   	      
			  httpResponse.setContentType("text/html");
			  PrintWriter out = httpResponse.getWriter();
			  out.println("<HTML>");
			  out.println("<META HTTP-EQUIV='REFRESH' ");
			  out.println("CONTENT='0;url=");		  
			  out.println(escapeHtml(baseWebServer));
			  out.println("'");
			  out.println(">");
			  out.println("<HEAD></HEAD>");
			  out.println("<BODY>");
			  out.println("<H1>");
			  out.println(msg1);
			  out.println("</H1>");
			  out.println("<BR></BODY></HTML>");		
	  }

	  new FileRemover(baseContentDir,userFileName);    // delete unattached files   		        	        
  }

  //------------------------------------------------------------------------------

  /** 
	Writes the main page with its header and, if enabled, the exit help page.
   */
  private void onMain(PSHttpServletRequest request, HttpServletResponse httpResponse)
					  throws ServletException, IOException
  {
  	  HttpSession session = request.getSession(false); 
  	  
	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
	  Properties props = (Properties)session.getValue(spname);	
	  
	 JBEntry jb = (JBEntry)props.get("JBridge");
	  
		  if ( jb == null )
		  {
			  //expire the session
			  String gotoPage  = props.getProperty("expirePage");
			  psHttpUtil.readFile(props, request, httpResponse, gotoPage);   			  		
			  return;
		  }
		  
	    // Output the main page header
		  psHttpUtil.readFile(props, request, httpResponse, props.getProperty("headerPage"));
		  
		// Output the exit help page
	  String gate = props.getProperty("noExitHelp");
	  
	  if(gate.equalsIgnoreCase("false"))
	  {
		  	props.put("curHelpURL",  jb.replaceNamedBindString (props.getProperty ( "helpURL"), "LANG_CD", "ENG" ));
		  	props.put("curHelpURL", jb.replaceNamedBindString ((String)props.getProperty("curHelpURL"), "CONTEXT_ID", "MAIN" ) );
		    	
		  psHttpUtil.readFile(props, request, httpResponse, props.getProperty("exitHelp_page"));	
	  }
		
		// Output the main page content
		psHttpUtil.readFile(props, request, httpResponse, props.getProperty("main_page"));	 
  }

  /*
	 *method will return if the request is a resubmitted page
	 *and writes the resubmit error page in that case
   */
  
  private boolean IsResubmitErrorPage(PSHttpServletRequest request, 
									  HttpServletResponse httpResponse,
									  ICRequestInfo requestinfo,
									  JBEntry jb)
							 		  throws Exception,	ServletException, IOException
  { 
	  HttpSession session = request.getSession(false); 

	  String spname = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);

	  Properties props = (Properties)session.getValue(spname);

	  String id = props.getProperty("savedPageStateNum");
		  
	  String target = request.getParameter("ICElementNum");
		  
	  String qs = request.getQueryString();
		
	  String stateNum = request.getParameter("ICStateNum");
		  
	  JBStateBlob sb;

	  if (stateNum == null)
	  { 
		  props.setProperty("savedPageStateNum", "-1");
		  return false;
	  }

	  // The page is empty so get fresh page.
	  JBStatusBlock states = jb.getRequestedStatusBlock(requestinfo);

	  if ( states.getTarget().equalsIgnoreCase("empty"))
	  {
		  props.setProperty("savedPageStateNum", "-1");
		  return false;
	  }

	  sb = states.getStateBlob(Integer.valueOf(stateNum));

	  if ( sb != null)
	  {
		  props.setProperty("savedPageStateNum", "-1");
		  return false;
	  }

	  sb = states.getCurrStateBlob();
		  

	  if (id != null && id.equalsIgnoreCase(stateNum) )
	  {  
			String resumeURL = qs + "&ICElementNum=" + target + "&ICStateNum=" + sb.getstateNum();
			props.setProperty("resumeLink", resumeURL);
			psHttpUtil.readFile(props, request, httpResponse, props.getProperty("resubmiterror_page"));
			return true;
	  }
	  return false;    	
  }
	

  /*
	 *returns the last page when the request resubmits a page state, otherwise null
   */
  
  private byte[] CheckResubmit(PSHttpServletRequest request, 
							   Properties props,
							   ICRequestInfo requestinfo,
							   JBEntry jb)
  {
	  String stateNumber = request.getParameter("ICStateNum");

	  if (stateNumber == null)
	  {
		  props.remove("savedPageStateNum");
		  return null;
	  }
	  String savedStateNum = (String)props.getProperty("savedPageStateNum");
	  
	  if( savedStateNum == null ||
		  !stateNumber.equalsIgnoreCase(savedStateNum))
		  return null;

	  JBStatusBlock s = jb.getRequestedStatusBlock(requestinfo);
	  JBStateBlob sb = s.getCurrStateBlob();
	  if(sb != null && sb.getstateNum() != Integer.valueOf(stateNumber).intValue())
		  return sb.getHTMLResponseBin();
	  else
		  return null;
	  
  }
}

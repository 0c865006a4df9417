import bea.jolt.JoltException;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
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
 * iclientservlet
 */
public class iclientservlet extends HttpServlet
       implements BuildConstants, JBConstants
{
    // Instance Variables
    public static final String APACHE     = "apache";
    public static final String JRUN       = "jrun";
    private boolean     init              = false;
    private String      appServer         = null;
    private String      expirePage        = null;
    private String      exceptionPage     = null;
    private String      headerPage        = null;
    private String      signonPage        = null;
    private String      signonErrorPage   = null;
    private String      logoutPage        = null;
    private String      startPage         = null;
    private String      restartPage       = null;
    private String      psHome            = null;
    private String      imagefilesys      = null;
    private String      imageURL          = null;
    private String      cssfilesys        = null;
    private String      cssURL            = null;
    private String      jsfilesys         = null;
    private String      jsURL             = null;
    private String      urlLoc;
    private String      servletLoc        = "";
    private String[]    customHeaders     = null;
    private static Randomizer random      = null;
    Properties          textProp          = new Properties();
    private PSHttpUtil  psHttpUtil        = new PSHttpUtil();

    // HTML option flags
    static final int HTMLOPT_SHOWLAYOUT        = 0x0002;
    static final int HTMLOPT_INLINESTYLESHEET  = 0x0004;
    static final int HTMLOPT_INLINEJAVASCRIPT  = 0x0008;
    static final int HTMLOPT_TESTING           = 0x0010;
    static final int HTMLOPT_DEBUGOVERLAP      = 0x0020;
    static final int HTMLOPT_SHOWCONNECTINFO   = 0x0040;
    static final int HTMLOPT_SAVEFILE          = 0x0080;

    private int options;

    private String  port   = "";
    private boolean m_bJRUN= false;
    private String  serverinfo = "";

    Logger    log = null;

    public static final String SESSIONPROPS="icSessionProp";
    public static final String SESSIONPROPPORTALNAME = "portalSessionProps";
    public static final String ICCONFIGURED = "icConfigured";

    // Inserts scripts into the generated pages when ready
    private ScriptGenerator m_script = new ScriptGenerator();

    public synchronized void init(ServletConfig config) throws ServletException
    {
        if(init)
            return;
        else
           init = true;

        super.init(config);

        ServletContext servletContext = config.getServletContext();

        if(config != null)
        {
            m_bJRUN = servletContext.getServerInfo().toLowerCase().startsWith(JRUN);
            serverinfo = servletContext.getServerInfo();
        }

        log = Logger.getSingleton();

        if (random == null)
            random = new Randomizer();
    }

    /** service() is called by the servlet engine for each HTTP request
     */
    public void service(HttpServletRequest iniRequest, HttpServletResponse iniResponse)
                       throws IOException, ServletException {
      PSHttpServletRequest request = new PSHttpServletRequest(iniRequest);
      PSHttpServletResponse response = new PSHttpServletResponse(iniResponse);


      if(request.getMethod().equalsIgnoreCase("PUT"))
      {
         response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
         response.setHeader("Allow", "GET,POST");
         return;
      }
        request.set_B1Timer(new Date());
      PIAResult result = null ;
      HttpSession session = request.getSession(true);
      PSAuthenticator authenticator = null;
      String cmd = null;
      String sessionPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPS);
      Properties props = (Properties)session.getValue(sessionPropName);
      if(props == null)
      {
          String portalPropName = PSHttpUtil.getSessionPropName(request, SESSIONPROPPORTALNAME);
          props = (Properties)session.getValue(portalPropName);
          if(props != null)
          {
              props.put("RunningInPortal", new Boolean(true));
              props.put("iclientloggedin", "true");
              sessionPropName = portalPropName;
          }
      }
      if(props == null)
      {
          props = new Properties();
          boolean bTraceSession = true;
          session.putValue(sessionPropName,props);
      }
      PSHttpUtil.updateSessionCounter(props, request, true);
      long     lStart = 0;
      boolean  bEnabled = log.isEnabled();
      if(bEnabled)
      {
          lStart = System.currentTimeMillis();
          log.log(">>>> psc.service, remote=" + iniRequest.getRemoteAddr() +
                  ", qs=" + iniRequest.getQueryString());
      }
      String sCacheUrl = "";
      try
      {
        if(session.isNew())
        {
          props.put("sessionId", session.getId());
        }
        //Get info from request for authentication
        authenticator = new PSAuthenticator(true, sessionPropName);
        authenticator.setClientDN(request, props);
        String PTPERFTEST = props.getProperty("PTPERF_TEST");
        String sQS  = request.getQueryString();
        request.set_B2Timer(null);
        if ( PTPERFTEST != null && sQS != null && sQS.indexOf(PTPERFTEST) >0 )
        {
          request.set_PerfTestPage(true);
        }
        else
        {
          request.set_PerfTestPage(false);
          request.set_B1Timer(null);
        }
        //check the cmd and route the requests
        try
        {
          cmd = request.getParameter("cmd");
          String sElementNum = request.getParameter("ICElementNum");
          String sQString  = request.getQueryString();
          if(request.getServerPort() != 80)
            port = new StringBuffer().append(":").append(Integer.toString(request.getServerPort())).toString();

          //if its a multipart request, onAttach
          String sContentType = request.getContentType();
          if(sContentType != null && sContentType.toLowerCase().startsWith("multipart/form-data"))
          {
            onAttach(authenticator, request, response, sQString, sElementNum);
            return;
          }
          else
          {
            if(!authenticator.isConfigured(props,request))
            {
              if(!authenticator.setConfiguration(request, response))
                return;

              setConfiguration(authenticator, request, response);
            }
            else if(props.get(ICCONFIGURED)==null)
              setConfiguration(authenticator, request, response);

            boolean bNetscapeSingleThread = false;
            if(props.getProperty("browserType") != null && props.getProperty("browserType").equalsIgnoreCase("NETSCAPE") && props.getProperty("singleThreadNS").equalsIgnoreCase("true"))
              bNetscapeSingleThread = true;

            if(props.getProperty("defaultContentType") != null)
            {
              String sContentTypeHeader = new StringBuffer().append(props.getProperty("defaultContentType")).append("; charset=").append(request.getCharset()).toString();
              response.setContentType(sContentTypeHeader);
            }
            if("login".equalsIgnoreCase(cmd) || "error".equalsIgnoreCase(cmd) || "start".equalsIgnoreCase(cmd) || "expire".equalsIgnoreCase(cmd) || "logout".equalsIgnoreCase(cmd))
            {
              authenticator.setExpiration(props, response);
            }
            if("login".equalsIgnoreCase(cmd))
            {
              onLogin(authenticator, request, response, sQString, sElementNum, false, true);
            }
            else if("logout".equalsIgnoreCase(cmd))
            {
                psHttpUtil.waitProcess(request, props);
                synchronized(session.getId().intern())
                {
                  authenticator.onLogout(request, response);
                }
            }
            else if("error".equalsIgnoreCase(cmd))
            {
              authenticator.handleException(request, response);
            }
            else if("start".equalsIgnoreCase(cmd))
            {
              onStart(authenticator, request, response, sQString, sElementNum);
            }
            else if("userprofile".equalsIgnoreCase(cmd))
            {
              onUserProfile(authenticator, request, response, sQString, sElementNum);
            }
            else if("expire".equalsIgnoreCase(cmd))
            {
                psHttpUtil.waitProcess(request, props);
                onExpire(authenticator, request, response);
            }
            else if("attach".equalsIgnoreCase(cmd))
            {
              synchronized(session.getId().intern())
              {
                 onAttach(authenticator, request, response, sQString, sElementNum);
              }
            }
            else if("viewattach".equalsIgnoreCase(cmd))
            {
              synchronized(session.getId().intern())
              {
                onViewAttach(authenticator, request, response, sQString, sElementNum);
              }
            }
            else if("resettimeout".equalsIgnoreCase(cmd))
            {
              authenticator.onResetTimeout(request, response);
            }
            else if("resetLog".equalsIgnoreCase(cmd))
            {
               response.setContentType(new StringBuffer().append("text/html; charset=").append(request.getCharset()).toString());
               // print output data
               PrintWriter out = response.getWriter();
               //print a basic header to set up html doc
               out.write("<html><head><title>Log Output on " + new java.util.Date().toString() + "</title></head><body>");
               out.write(log.resetLog(iniRequest.getQueryString()));
               out.write("</body></html>");

            }
            //If there is a command and could not match then
            //print an error page
            else if(cmd != null)
            {
                String sMsg = new String(PSHttpUtil.getError(props,session,"124"));
                response.getOutputStream().println(sMsg);
            }
            else
            {
               String sApplicationException = null;

               synchronized(session.getId().intern())
               {
                  result = onAction(authenticator, request, response, sQString, sElementNum, false, null, null, null);
               }
               String sDelay = null;
               if (bNetscapeSingleThread && null != props)
               {

                   if (null != (sDelay = props.getProperty("threadDelay")))
                   {
                       try
                       {
                        Thread.sleep(Integer.parseInt(sDelay));
                       }
                       catch (InterruptedException ie)
                       {
                         ;// Don't log the  Interupted exception
                       }
                       catch (NumberFormatException ndfe)
                       {
                         ;// Don't log a numberformat exception.
                         // It is better that th app continue that break
                       }
                   }
               }
               doOutput(result, authenticator, request, response);
            }
          }
        }
        catch(JoltException joltEx)
        {
            response.sendRedirect(new StringBuffer().append(props.getProperty("servletFullLoc")).append("?cmd=error").toString());
            return;
        }
        catch(Exception exc)
        {
          if(iniRequest == null || iniRequest.getQueryString() == null || iniRequest.getQueryString().indexOf("cmd=error") == -1)
          {
            System.err.println(new StringBuffer().append("[").append(new Date()).append("] ").append(exc.toString()).toString());
            exc.printStackTrace();
            response.sendRedirect(new StringBuffer().append(props.getProperty("servletFullLoc")).append("?cmd=error").toString());
          } else
          {
            // avoid loop
            response.getOutputStream().print(new StringBuffer().append("[").append(new Date()).append("] ").append(exc.toString()).toString());
          }
          return;
        }
        try
        {
          String icstate = request.getQueryString();
          String sTimeout = null;
          if(props != null)
            sTimeout = props.getProperty("timeoutWarningScript");
          if(sTimeout==null || sTimeout.length() ==0)
            sTimeout = "TIMEOUTWARNING";
          if(icstate == null || icstate.indexOf(sTimeout) == -1)
          {
            if(cmd == null || ("logout".equalsIgnoreCase(cmd) == false && "expire".equalsIgnoreCase(cmd)==false))
            {
                props.put("lastAccess", new Date());
            }
          }
        }
        catch (Exception lastAccessex)
        {
           // log it and move on. this is a best effort thing.
           System.err.println(new StringBuffer().append("skipping update of lastAccess, caught ").append(lastAccessex.toString()).toString());
        }
      } //try
      finally
      {
          if(bEnabled)
          {
              log.log("<<<< psc.service, remote=" + iniRequest.getRemoteAddr() +
                        ", duration=" + (System.currentTimeMillis() - lStart) +
                        ", qs=" + iniRequest.getQueryString());
          }
          PSHttpUtil.updateSessionCounter(props, request, false);
      }
    }

    //Log out
    private boolean onExpire(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {

        HttpSession session = request.getSession(false);
        if(session == null)
        {
          reloadConfig(request, response, authenticator);
          session = request.getSession(false);
        }

        authenticator.onExpire(request, response);
        return true;

    }

    //Login
    private boolean onLogin(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String sNum,boolean bByPassInControl, boolean resetCookie)
                  throws IOException, ServletException {
        Properties props;
        HttpSession session = request.getSession(false);
        if(session == null)
        {
          reloadConfig(request, response, authenticator);
          session = request.getSession(false);
        }
        props = (Properties)session.getValue(authenticator.getSessionPropName());
         //all logins are redirected back to start
         StringBuffer sBuffer = null;

         if(psHttpUtil != null )
          psHttpUtil.setTextPros();

         if(authenticator.authenticate(request, response,serverinfo, bByPassInControl, resetCookie) == false)
         {
             if(props.getProperty("enableDirectLink") == null || props.getProperty("enableDirectLink").equalsIgnoreCase("true") == false )
                 bByPassInControl =false;
             String cmd = null;
             cmd = request.getParameter("cmd");
             if(session != null && bByPassInControl== true && queryString != null && props != null && cmd == null )
             {
                 props.put("AfterLoginQS", queryString);
             }

             return false;
         }

         props.put("used","");
         props.put("QueryString", "");

         String sAfterLoginQry = props.getProperty("AfterLoginQS");
         if(sAfterLoginQry != null)
         {
            queryString = sAfterLoginQry;
            props.put("AfterLoginQS", "");
         }
         session = request.getSession(false);
         if (session == null)
             return false;
         {
           if (serverinfo.toLowerCase().startsWith("apachejserv"))
               props.put("webServerType", APACHE);
           else if (serverinfo.toLowerCase().startsWith(JRUN))
               props.put("webServerType", JRUN);
           else
               props.put("webServerType", serverinfo.toLowerCase());

           props.put("iclientloggedin", "true");
         }
       if(authenticator.runningInPortal(request) == false)
       {
         String sSingonPage = props.getProperty("singonresultdoc_page");
         String sPwdExpiredPage = props.getProperty("passwordexpired_page");
         String sPwdWarnPage = props.getProperty("passwordwarning_page");
         sBuffer = new StringBuffer().append(props.getProperty("servletLoc")).append("?cmd=userprofile");
         props.put("userprofilelink",sBuffer.toString());
         sBuffer = new StringBuffer().append(props.getProperty("servletLoc")).append("?cmd=start");
         props.put("homelink",sBuffer.toString());
         String resultDoc = props.getProperty("resultDoc");
         String sTmp = props.getProperty("pwdDaysLeft");
         int iDayLeft = Integer.valueOf(sTmp).intValue();
         if ( resultDoc.length() > 0)
         {
             psHttpUtil.readFile(  props, request, response, sSingonPage);
             return false;
         }
         if ( props.getProperty("pwdExpired").equalsIgnoreCase("true"))
         {
             psHttpUtil.readFile( props, request, response, sPwdExpiredPage );
             return false;
         }
         if(iDayLeft >0)
         {
               psHttpUtil.readFile(  props, request, response, sPwdWarnPage);
               return false;
         }
       }
       sBuffer = new StringBuffer().append(props.getProperty("servletLoc")).append("?");
         String sTempName = queryString;
         String sUrlparam = null;
         if(sTempName != null)
         {
            if(sTempName.length() > 0 && sTempName.indexOf("cmd=login") == -1)
                  sUrlparam = sTempName;
            else
                  sUrlparam = "cmd=start";
         }
         else
            sUrlparam="cmd=start";

         sTempName = new StringBuffer().append(props.getProperty("servletFullLoc")).append("?").append(sUrlparam).toString();

         boolean bRedirect = true;
         String sICType = request.getParameter("ICType");
         if((queryString != null && queryString.indexOf("userid=") !=-1 && queryString.indexOf("pwd=") != -1) || props.getProperty("byPassSignOn").equalsIgnoreCase("true"))
         {
            bRedirect = false;
         }
         else if((sICType != null && sICType.length() > 0) && (queryString == null || queryString.length() ==0))
         {
           bRedirect = false;
         }
         String sContentType = props.getProperty("defaultContentType");

        if(bRedirect == true && ( sContentType == null || sContentType.equalsIgnoreCase("text/html")))
        {
            response.sendRedirect(new StringBuffer().append(sTempName).append("&").toString());
            return false;
        }
        String cmd = request.getParameter("cmd");
        //If this is a login then don't execute the query string
        if(("login".equalsIgnoreCase(cmd)) || (bByPassInControl == false) || (((queryString == null || queryString.length() == 0) && (sICType == null || sICType.length() == 0))))
        {
            psHttpUtil.readFile( props, request, response, props.getProperty("startPage"));
        }
        return true;
    }

    private void setConfiguration(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Hashtable   props = (Properties)session.getValue(authenticator.getSessionPropName());
        Properties  config = (Properties)props.get("config");
        if (config == null)
            return;

        // Set the Header, Start, and Restart page properties
        this.headerPage = config.getProperty("header_page");
        if (this.headerPage == null)
          this.headerPage = "header.html";

        props.put("headerPage", headerPage.trim());

        this.startPage = config.getProperty("start_page");
        if (this.startPage == null)
            this.startPage = "start.html";

        props.put("startPage", startPage.trim());

        this.restartPage = config.getProperty("restart_page");
        if (this.restartPage == null)
            this.restartPage = "restart.html";

        props.put("restartPage", restartPage.trim());

      // Set default image directory location
        this.imagefilesys = config.getProperty("imagedirphys");
        if (this.imagefilesys == null)
          this.imagefilesys = "../cache/images";
        this.imagefilesys = this.imagefilesys.replace('/', File.separatorChar);
        props.put("imagefilesys", imagefilesys.trim());
        this.imageURL = config.getProperty("imagedirweb");
        if (this.imageURL == null)
          this.imageURL = "../cache/images";
        props.put("imageURL", imageURL.trim());

      // Set default Cascading Stylesheet directory location

       this.cssfilesys = config.getProperty("cssdirphys");
       if (cssfilesys == null)
          this.cssfilesys = "../cache/CSS";
       this.cssfilesys = this.cssfilesys.replace('/', File.separatorChar);
       props.put("cssfilesys", cssfilesys.trim());
       this.cssURL = config.getProperty("cssdirweb");
       if (cssURL == null)
          this.cssURL = "../cache/css";
       props.put("cssURL", cssURL.trim());

      // Set default javaScript directory location
       this.jsfilesys = config.getProperty("jsdirphys");
       if (jsfilesys == null)
          this.jsfilesys = "../cache/js";
        this.jsfilesys = this.jsfilesys.replace('/', File.separatorChar);
        props.put("jsfilesys", jsfilesys.trim());
        this.jsURL = config.getProperty("jsdirweb");
       if (jsURL == null)
          this.jsURL = "../cache/js";
        props.put("jsURL",jsURL.trim());

     //set relative url
         props.put("relativeURL",config.getProperty("relativeURL","false"));
       // Debugging flags for image content are set here
       this.options = 0;
       String strFlags;
       strFlags = config.getProperty("debug_flags");
       if (strFlags != null)
       {
  try
  {
    this.options = Integer.parseInt(strFlags);
  }
  catch (NumberFormatException nfe)
  {
  }
       }
       String strTemp;
       strTemp = config.getProperty("debug_showlayout");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_SHOWLAYOUT;

       strTemp = config.getProperty("debug_inlinestylesheet");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_INLINESTYLESHEET;

       strTemp = config.getProperty("debug_inlinejavascript");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_INLINEJAVASCRIPT;

       strTemp = config.getProperty("testing");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_TESTING;

       strTemp = config.getProperty("debug_overlap");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_DEBUGOVERLAP;

       strTemp = config.getProperty("connectionInformation");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_SHOWCONNECTINFO;

       strTemp = config.getProperty("debug_savefile");
       if (strTemp != null && strTemp.equalsIgnoreCase("true"))
  this.options |= HTMLOPT_SAVEFILE;

       props.put("options", String.valueOf(options).trim());
       if(config.getProperty("maxSavedState") != null)
         props.put("maxSavedState",config.getProperty("maxSavedState").trim());
       else
         props.put("maxSavedState","5");

       if(config.getProperty("noProcessingWait") != null)
      props.put("noExitHelp",config.getProperty("noProcessingWait").trim());
       else
      props.put("noExitHelp","false");

       if(config.getProperty("compressResponse") != null)
      props.put("compressResponse",config.getProperty("compressResponse").trim());

       else
      props.put("compressResponse","false");

       if(config.getProperty("compressQuery") != null)
      props.put("compressQuery",config.getProperty("compressQuery").trim());
       else
         props.put("compressQuery","true");

       if(config.getProperty("exitHelp_page") != null)
         props.put("exitHelp_page",config.getProperty("exitHelp_page").trim());
       else
         props.put("exitHelp_page","exithelp.html");


       if(config.getProperty("main_page") != null)
         props.put("main_page",config.getProperty("main_page").trim());
       else
          props.put("main_page","main.html");

       if(config.getProperty("menu_page") != null)
         props.put("menu_page",config.getProperty("menu_page").trim());
       else
         props.put("menu_page","menu.html");

       if(config.getProperty("expirePage_ContentName") != null)
          props.put("expirePage_ContentName",config.getProperty("expirePage_ContentName").trim());
       else
          props.put("expirePage_ContentName","");

       if(config.getProperty("startPageScript") != null)
          props.put("startPageScript",config.getProperty("startPageScript").trim());
       else
         props.put("startPageScript","");
       if ((config.getProperty("customHeaders") != null) && m_bJRUN)
       {
          String strCustomHeaderList = config.getProperty("customHeaders");
          StringTokenizer tokenizer = new StringTokenizer(strCustomHeaderList, ";");
          customHeaders = new String[tokenizer.countTokens()];
          int iPosition = 0;
          while (tokenizer.hasMoreTokens())
          {
              customHeaders[iPosition++] = tokenizer.nextToken();
          }
      }

       if(config.getProperty("enableDirectLink") == null)
          props.put("enableDirectLink", "false");
       else
          props.put("enableDirectLink", config.getProperty("enableDirectLink").trim());

        //Indicate that the configuration is set to this session.
       props.put(ICCONFIGURED, "true");
    }

    private void clearSession(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response)
                            throws IOException, ServletException  {

        HttpSession session = request.getSession(false);
        String sessionPropName  = authenticator.getSessionPropName();
        Hashtable props       = (Properties)session.getValue(sessionPropName);

        if(session != null && session.isNew()==false)
        {
          JBEntry jb  = (JBEntry)props.get("JBridge");
          if(jb != null)
          {
              jb.disconnect();
              props.remove("JBridge");
          }
          session.removeValue(sessionPropName);
        }
        else
        {
          response.sendRedirect(new StringBuffer().append(psHome).append("/").append(logoutPage).toString());
        }

    }

    private void onStart(PSAuthenticator authenticator, PSHttpServletRequest request,
                         HttpServletResponse response, String queryString, String sNum)
                   throws IOException, ServletException {

        HttpSession session = request.getSession(false);
        Properties props = (Properties)session.getValue(authenticator.getSessionPropName());
        JBEntry jb = (JBEntry)props.get("JBridge");

        if((jb == null || session.isNew()) && props.getProperty("byPassSignOn").equalsIgnoreCase("true") == false)
        {
            String expire_page = props.getProperty("expirePage");

            psHttpUtil.readFile(props, request, response, expire_page);
            return;
        }
        if (authenticator.isSessionExpired(props, session))
        {
            authenticator.onExpire(request, response);
            return;
        }

        boolean bByPassInControl = false;
        if (props.getProperty("enableDirectLink") != null &&
            props.getProperty("enableDirectLink").equalsIgnoreCase("true"))
        {
            bByPassInControl = true;
        }

        synchronized(session.getId().intern())
        {
          //if session is new, assume we are not logged in
          if(session.isNew() || loggedIn(authenticator, request) == false)
          {
            props.put("lan", "");
            props.put("lanDir", "");

            if(!onLogin(authenticator, request, response, queryString, sNum, bByPassInControl, false))
            {
              return;
            }
          }
        }

      psHttpUtil.readFile( props, request ,response,  props.getProperty("startPage"));
    }


  private void onUserProfile(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String sNum)
                             throws IOException, ServletException {
        HttpSession session = request.getSession(false);
        Properties props     = (Properties)session.getValue(authenticator.getSessionPropName());
        String expire_page = props.getProperty("expire_page");
        String userprofile_page = props.getProperty("userprofile_page");
        JBEntry e1 = (JBEntry)props.get("JBridge");
        if(e1==null)
        {
                psHttpUtil.readFile(  props, request, response, expire_page);
                return;
        }

        boolean bByPassInControl = false;
        if(props.getProperty("enableDirectLink") != null && props.getProperty("enableDirectLink").equalsIgnoreCase("true"))
        {
          bByPassInControl = true;
        }


        synchronized(session.getId().intern())
        {
           //if session is new, assume we are not logged in
           if(session.isNew() || loggedIn(authenticator, request) == false)
           {
             props.put("lan", "");
             props.put("lanDir", "");

             if((onLogin(authenticator, request, response, queryString, sNum, bByPassInControl, false)) == false)
             {
                return;
             }
           }
        }
        boolean bForceCookie=false;
        authenticator.SetAuthExpireCookie(request, response, bForceCookie);

        psHttpUtil.readFile( props, request, response, userprofile_page);
    }

   private PIAResult onAction(PSAuthenticator authenticator, PSHttpServletRequest request,
                          HttpServletResponse response ,String queryString ,
                          String sNum, boolean bMultiple, String sReturncode, String attachDir, FileAttach attachment)
                        throws IOException, ServletException, Exception {
    PIAResult result = new PIAResult();
    String  sServletName = "";
    String requestURI = request.getRequestURI();
    ICService service = null;
    CPSHttpRequestFilter requestFilter = null;
    CPSHttpRequest cpsRequest = null;

    HttpSession session = request.getSession(false);
    Properties props     = (Properties)session.getValue(authenticator.getSessionPropName());
    JBEntry e1;

    synchronized(session.getId().intern())
    {
        //if session is new, assume we are not logged in
        if(session.isNew() || loggedIn(authenticator, request) == false)
        {
           props.put("lan", "");
           props.put("lanDir", "");
           if((onLogin(authenticator, request, response, queryString, sNum, true, false)) == false)
           {
              return null;
           }
        }

        e1 = (JBEntry)props.get("JBridge");

        if(e1 == null)
        {
           if((onLogin(authenticator, request, response, queryString, sNum, true, false)) == false)
              return null;
        }
    }
    if(authenticator.isSessionExpired(props, session) && !session.isNew())
    {
         authenticator.onExpire(request,response);
         return null;
    }
    if(!authenticator.verifySession(request, response, e1.getSession()))
        return null;

    authenticator.SetAuthExpireCookie(request, response, false);
    String passwordExpiredPage = null;
    passwordExpiredPage = props.getProperty("passwordexpired_page");
    String sPanelGroupname = request.getParameter("PanelGroupName");
    if(sPanelGroupname == null)
       sPanelGroupname = "";

    String sICScriptPrgName = request.getParameter("ICScriptProgramName");
    if(sICScriptPrgName == null)
       sICScriptPrgName="";
    if((props.getProperty("pwdExpired") != null && props.getProperty("pwdExpired").equalsIgnoreCase("true")) && (authenticator.runningInPortal(request) == false ) && (!sPanelGroupname.equalsIgnoreCase("USERMAINT_SELF")) && (!sICScriptPrgName.equalsIgnoreCase("WEBLIB_MENU.ISCRIPT3.FieldFormula.IScript_GetMenuHeader")) )
    {
               PSAuthenticator.setExpiration(props, response);
               PSAuthenticator.setExpirationNoCache(props, response);
               psHttpUtil.readFile(props, request, response, passwordExpiredPage);
               return null;
    }
    if(sNum == null)
       sNum = "0";

    String psHome = null;
    String psGiveRequestedHome = null;
    boolean bpsHome = bMultiple? (attachment.getParameter("psHome") != null)? true: false: (request.getParameter("psHome") != null)? true:false;
    if(bpsHome )
    {
        psHome= props.getProperty("psHome");
        psGiveRequestedHome = bMultiple ? attachment.getParameter("psHome") : request.getParameter("psHome");
    }
    if(psHome==null || psGiveRequestedHome==null)
    {
      if(request.getPathInfo() != null)
      {
         psHome= props.getProperty("psHome");
         psGiveRequestedHome = PSHttpUtil.getCurrpsHome(request);
      }
    }
    if(psHome!=null && psGiveRequestedHome != null)
    {
      if(!psGiveRequestedHome.equalsIgnoreCase(psHome))
      {
        // If user has navigated to a different psHome then
        // re-login to the new psHome
        clearSession(authenticator, request, response);
        if((onLogin(authenticator, request, response, queryString, sNum, true, false)) == false)
           return null;
      }
    }

     if (bMultiple)
    {
        requestFilter = new CPSHttpRequestFilter(request, attachment,m_bJRUN,customHeaders);
        requestFilter.setReturnCode(sReturncode);
        requestFilter.setAttachDir(attachDir);
        requestFilter.setWebServerName(props.getProperty("psWebServerName"));
        requestFilter.setServerPort(props.getProperty("defaultPort"));

    }
    else
    {
        cpsRequest = new CPSHttpRequest(request, m_bJRUN,customHeaders);
        cpsRequest.setWebServerName(props.getProperty("psWebServerName"));
         cpsRequest.setServerPort(props.getProperty("defaultPort"));
    }

    CPSHttpResponse cpsResponse = new CPSHttpResponse(response);
    String sTOUT = "";

    e1.setHelpUrl(props.getProperty("helpURL"));
    e1.setNoExitHelp(props.getProperty("noExitHelp").equalsIgnoreCase("true")?true:false);
    e1.setEnableNewWindow(props.getProperty("enableNewWindow").equalsIgnoreCase("true")?true:false);
    e1.setSSLRequired(props.getProperty("sslrequiredPage").equalsIgnoreCase("true")?true:false);
    String relativeURL = props.getProperty("relativeURL");
    String physPath = props.getProperty("basePhysicalPath");
    String sBasePath = props.getProperty("baseFullPath");
    String imagefilesys = props.getProperty("imagefilesys");
    String imageURL =     props.getProperty("imageURL");
    String cssfilesys =   props.getProperty("cssfilesys");
    String cssURL =       props.getProperty("cssURL");
    String jsfilesys =    props.getProperty("jsfilesys");
    String jsURL =        props.getProperty("jsURL");
    String sPath = "";
    psHome = "";
    String sFullPath = null;
    psHome =  request.getServletPath();
    if(relativeURL.equalsIgnoreCase("true"))
    {
       psHome = psHome.substring(0,psHome.indexOf("/iclientservlet"));
       psHome= new StringBuffer().append(psHome).append("/cs").append(psGiveRequestedHome).toString();
       sFullPath = psHome;

    }
    else
    {
      psHome = psHome.substring(0,psHome.indexOf("/iclientservlet"));

      sFullPath = new StringBuffer().append(sBasePath).append(psHome).append("/cs").append(psGiveRequestedHome).toString();
    }
    if(relativeURL.equalsIgnoreCase("true"))
       e1.setContentDir(new StringBuffer().append(physPath).append(imagefilesys).toString(),
                                       new StringBuffer().append(sFullPath).append(imageURL).toString(),
                                       new StringBuffer().append(physPath).append(cssfilesys).toString(),
                                       new StringBuffer().append(sFullPath).append(cssURL).toString(),
                                       new StringBuffer().append(physPath).append(jsfilesys).toString(),
                                       new StringBuffer().append(sFullPath).append(jsURL).toString(),
                                       relativeURL.equalsIgnoreCase("true"));
    else
       e1.setContentDir(new StringBuffer().append(physPath).append(imagefilesys).toString(),
                                       new StringBuffer().append(sBasePath).append(imageURL).toString(),
                                       new StringBuffer().append(physPath).append(cssfilesys).toString(),
                                       new StringBuffer().append(sBasePath).append(cssURL).toString(),
                                       new StringBuffer().append(physPath).append(jsfilesys).toString(),
                                       new StringBuffer().append(sBasePath).append(jsURL).toString(),
                                       relativeURL.equalsIgnoreCase("true"));

     e1.setMaxStateSaved(props.getProperty("maxSavedState"));
     String sSessionTimeout = props.getProperty("sessionTimeout");
     String sWarnTimeout = props.getProperty("warningTimeout");
     String sSaveDelayTime = props.getProperty("saveConfirmDisplayTime");
     e1.setSessionTimeout(Integer.valueOf(sSessionTimeout).intValue(), Integer.valueOf(sWarnTimeout).intValue(), Integer.valueOf(sSaveDelayTime).intValue());
     e1.setContentNames(props.getProperty("expirePage_ContentName"), props.getProperty("startPageScript"), props.getProperty("breadCrumbScript"),props.getProperty("timeoutWarningScript"));

     e1.setHostInPSPortal(props.getProperty("hostInPSPortal").equalsIgnoreCase("true")?true:false);
    ICRequestInfo requestInfo = e1.SetRequestInfo(bMultiple?requestFilter:cpsRequest, cpsResponse,requestURI,
                                         props.getProperty("browserType"),
                                        props.getProperty("browserVersion"),
                                        props.getProperty("browserPlatform"),
                                        Integer.valueOf(props.getProperty("options")).intValue(),
                                        PSAuthenticator.getAuthTokenDomain(props),
                                        authenticator.runningInPortal(request));

    JBResult jbr = new JBResult();
    byte[] b = null;

    // a resubmitted state number gets the current saved page back
    b = CheckResubmit(request, props,requestInfo,e1);

    if(b != null)
    {
      //add the script if m_script is ready
      if(m_script.isReady())
      {
        String sSS1 = m_script.getScriptStr(ScriptGenerator.SS_1);
        String sSS2 = m_script.getScriptStr(ScriptGenerator.SS_2);
        String aPage = new String(b);
        b = m_script.insertScriptIntoPage(aPage,sSS1,sSS2).getBytes();
      } //end ScriptIsReady

      if(!PSConverter.IsValidUTF8(request.getCharset()))
      {
           try
           {
             b = request.getConverter().fromUTF8Bytes(b);
           }
           catch(Exception ex)
           {
               ex.printStackTrace();
           }
      }

         String contentType = props.getProperty("defaultContentType");
         if(contentType == null)
            contentType = "text/html";
         response.setContentType(new StringBuffer().append(contentType).append("; charset=").append(request.getCharset()).toString());
         String sCompressResponse = (String)props.get("compressResponse");
         if(sCompressResponse != null && sCompressResponse.equals("true"))
         {
           byte[] temp = psHttpUtil.GetHtmlRespBinZip(b, request, response);
           response.setContentLength(temp.length);
           result.setHTMLResponseBin(temp);
         }
         else
         {
           response.setContentLength(b.length);
           result.setHTMLResponseBin(b);
         }
         b = null;
    }
    else
    {
       service = e1.processRequest(requestInfo, jbr, request.isPerfTestPage());
        if ( request.isPerfTestPage() )
         {
           request.set_StrC1Timer(service.getPtp_C1TimerStr());
           request.set_StrC2Timer(service.getPtp_C2TimerStr());
        }

        String sNoCache = props.getProperty("noCache");
        props.setProperty("savedPageStateNum", String.valueOf(service.getSavedPageStateNum()));
        if(service.isCachingHeaderSet() == false || (sNoCache != null && sNoCache.equalsIgnoreCase("true")))
        {
           authenticator.setExpiration(props, response);
        }

        if(service.getRedirectURL().length() > 0)
        {
           result.setRedirectURL(service.getRedirectURL());
        }
        else
        {
           String contentType = service.getContentType();
           String defaultContentType = props.getProperty("defaultContentType");
           if(contentType == null)
              contentType = defaultContentType;
           if(contentType == null)
              contentType = "text/html";
           b = null;
           if(service.isbinEncoded())
           {
              b = service.getHTMLResponseBin();

              //add the script if m_script is ready
              if(m_script.isReady())
              {
                //get script string to be inserted
                String sSS1 = m_script.getScriptStr(ScriptGenerator.SS_1);
                String sSS2 = m_script.getScriptStr(ScriptGenerator.SS_2);
                String aPage = new String(b);
                b = m_script.insertScriptIntoPage(aPage,sSS1,sSS2).getBytes();
              } //end ScriptIsReady

                 if(!PSConverter.IsValidUTF8(request.getCharset()) && contentType.toLowerCase().startsWith(defaultContentType))
                 {
                    try
                    {
                          b = request.getConverter().fromUTF8Bytes(b);
                          contentType = new StringBuffer().append(contentType).append("; charset=").append(request.getCharset()).toString();
                    } catch(Exception ex)
                    {
                        ex.printStackTrace();
                        contentType = new StringBuffer().append(contentType).append("; charset=").append(service.getCharSet()).toString();
                    }
                 }
                 else
                   contentType = new StringBuffer().append(contentType).append("; charset=").append(service.getCharSet()).toString();
              if ( request.isPerfTestPage() )
              {
                String DATE_FORMAT = "yyyy-MM-dd-HH.mm.ss.SSS";
                int    tslength = DATE_FORMAT.length();
                DateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                subsituteTimestamp(b,tslength,"ID='DERIVED_PTP_PTP_TIME_B1'",new String(sdf.format(request.get_B1Timer())));
                subsituteTimestamp(b,tslength,"ID='DERIVED_PTP_PTP_TIME_C1'",request.get_StrC1Timer());
                 subsituteTimestamp(b,tslength,"ID='DERIVED_PTP_PTP_TIME_C2'",request.get_StrC2Timer());
                request.set_B2Timer ( new Date() );
                subsituteTimestamp(b,tslength,"ID='DERIVED_PTP_PTP_TIME_B2'",new String(sdf.format(request.get_B2Timer())));
              }
                 response.setContentType(contentType);

           String sCompressResponse = (String)props.get("compressResponse");
           String compressQuery = (String)props.get("compressQuery");

           if( sCompressResponse != null && sCompressResponse.equals("true") && !(sCompressResponse.equals("true") && queryString!= null && queryString.startsWith("ICType=Query") && ((String)props.get("compressQuery")).equals("false") && props.getProperty("browserType").equalsIgnoreCase("IE")))
          {
             byte[] bOut = psHttpUtil.GetHtmlRespBinZip(b,request, response);
             response.setContentLength(bOut.length);
             result.setHTMLResponseBin(bOut);
          }
          else
          {
             OutputStream out = response.getOutputStream();
             response.setContentLength(b.length);
             result.setHTMLResponseBin(b);
          }
          b = null;
          }
          else
          {
             response.setContentType(new StringBuffer().append(contentType).append("; charset=").append(service.getCharSet()).toString());
             String strTmp = service.getHTMLResponse();

             //add the script if m_script is ready
             if(m_script.isReady())
             {
               //get script string to be inserted
               String sSS1 = m_script.getScriptStr(ScriptGenerator.SS_1);
               String sSS2 = m_script.getScriptStr(ScriptGenerator.SS_2);
               strTmp = m_script.insertScriptIntoPage(strTmp, sSS1,sSS2);
             } //end ScriptIsReady

             result.setHTMLResponse(strTmp);
          }
        }
     }
    String elementNum = sNum;
    // is this Element Number different from the last one saved ?
    if(request.getParameter("ICElementNum") != null)
      elementNum = request.getParameter("ICElementNum");
    props.put("ICElementNum",elementNum);
    String qs = null;
    qs = request.getQueryString();

    if(qs != null && qs.indexOf("cmd=login") == -1)
        props.put("QueryString", qs);
    if(request.getParameter("PanelGroupName") != null && request.getParameter("PanelGroupName").equalsIgnoreCase("USERMAINT_SELF"))
    {
        if (e1.isPwdExpired())
            props.put("pwdExpired","true");
        else
            props.put("pwdExpired","false");
    }
    String sUserId = props.getProperty("USERID");
    String sDisableSignon = props.getProperty("disableSingleSignon");
    try
    {
        if(!sUserId.equals(e1.getSession().getOprId()))
        {
             props.put("USERID",e1.getSession().getOprId());
             props.put("PWD",e1.getSession().getOprPswd());
             if(sDisableSignon.equalsIgnoreCase("true") == false)
                 authenticator.SetCookie(response, e1.getAuthToken());
        }
    }
    catch(NullPointerException exnPointer)
    {
    }
      return result;
  }

   private void onAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String sNum)
                   throws IOException, ServletException, Exception {
        HttpSession session = request.getSession(false);
        Properties props     = (Properties)session.getValue(authenticator.getSessionPropName());
        JBEntry e1 = (JBEntry)props.get("JBridge");
        if( e1 ==null )
        {
                psHttpUtil.readFile(  props, request, response, expirePage);
                return;
        }
        boolean bByPassInControl = false;
        if(props.getProperty("enableDirectLink") != null &&
           props.getProperty("enableDirectLink").equalsIgnoreCase("true"))
        {
            bByPassInControl = true;
        }
        synchronized(session.getId().intern())
        {
        //if session is new, assume we are not logged in
        if(session.isNew() || loggedIn(authenticator, request) == false)
        {
             props.put("lan", "");
             props.put("lanDir", "");
             if((onLogin(authenticator, request, response, queryString, sNum, bByPassInControl, false)) == false)
             {
                return;
             }
        }
        }
        authenticator.SetAuthExpireCookie(request, response, false);


        FileAttach attachment = new FileAttach(request, session, props) ;
        File file = attachment.getFileAttachment();
        if(file == null)
          return;
        else if(attachment.bTooBig)
        {
           response.sendError(0, PSHttpUtil.getError(props,session,"123") );
           return;
        }
        String sICAction = attachment.getParameter("ICAction");
        String sCmd = attachment.getParameter("cmd");
        Enumeration eFiles= attachment.getFileNames();
        String sSaveDir = attachment.getSaveDirectory();
        boolean bFileOK = true;
        while(eFiles.hasMoreElements())
        {
          if( attachment.getFilesystemName((String)eFiles.nextElement()) == null)
              bFileOK = false;
        }
        String sTmpName = attachment.getFileorigName("#ICOrigFileName");
        String sFilesysName = attachment.getFilesystemName("#ICOrigFileName");
        if(sICAction.compareTo("#ICCancel") != 0 && sCmd.compareTo("attach") == 0 && bFileOK == true )
        {
             String sOrigName = attachment.getFileorigName("#ICOrigFileName") ;
              int    iFileSize = (int)attachment.getFilesize();
             JBResult uploadResult = null;

              CPSHttpRequest requestFilter = new CPSHttpRequestFilter(request, attachment,m_bJRUN, customHeaders);
              if(props != null )
              {
              requestFilter.setWebServerName(props.getProperty("psWebServerName"));
              requestFilter.setServerPort(props.getProperty("defaultPort"));
              }
             CPSHttpResponse cpsResponse = new CPSHttpResponse(response);
             e1.SetRequestInfo(requestFilter, cpsResponse,request.getRequestURI(),
                                         props.getProperty("browserType"),
                                          props.getProperty("browserVersion"),
                                          props.getProperty("browserPlatform"),
                                          Integer.valueOf(props.getProperty("options")).intValue(),
                                         PSAuthenticator.getAuthTokenDomain(props),
                                         authenticator.runningInPortal(request));
             uploadResult = e1.fileUpload(file, (int)iFileSize, sOrigName ,sFilesysName,sSaveDir, attachment.getCheckNum());
             if(uploadResult.getSucceeded())
              {
                doOutput(onAction(authenticator, request, response, queryString, sNum, true, "0", new String(e1.getAttachDir()),attachment),
                  authenticator, request, response);
              }
              else
              {
                  ErrorItem[] errors = uploadResult.getErrorItems();
                  String strError = errors[0].getText();
                  doOutput(onAction(authenticator, request, response, queryString, sNum, true, strError, "",attachment),authenticator, request, response);
              }
        }
        else
        {
          if(sTmpName!=null)
          {
            File theFile =new File(sSaveDir,sTmpName);
            if(theFile.exists())
              theFile.delete();
          }
          new File(sSaveDir).delete();
          doOutput(onAction(authenticator, request, response, queryString, sNum, true, "2", "",attachment),
                   authenticator, request, response);

       }
  }

    private void onViewAttach(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, String queryString, String sNum)
                   throws IOException, ServletException, Exception {
        HttpSession session = request.getSession(false);
        Properties props     = (Properties)session.getValue(authenticator.getSessionPropName());
        JBEntry e1 = (JBEntry)props.get("JBridge");
        if( e1 ==null )
        {
                psHttpUtil.readFile(  props, request, response, expirePage);
                return;
        }

        boolean bByPassInControl = false;
        if(props.getProperty("enableDirectLink") != null &&
           props.getProperty("enableDirectLink").equalsIgnoreCase("true"))
        {
            bByPassInControl = true;
        }
        synchronized(session.getId().intern())
        {
            //if session is new, assume we are not logged in
           if(session.isNew() || loggedIn(authenticator, request) == false)
           {
             props.put("lan", "");
             props.put("lanDir", "");
             if((onLogin(authenticator, request, response, queryString, sNum, bByPassInControl, false)) == false)
             {
                return;
             }
           }
        }
        authenticator.SetAuthExpireCookie(request, response, false);
        String sDirName = request.getParameter("sdirname");
        if(sDirName == null)
        {
              String sMsg = new String(PSHttpUtil.getError(props,session,"117"));
              response.setContentType("text/html");
              PrintWriter output = response.getWriter();
              output.println("<HTML>");
              output.println("<HEAD><TITLE>Error Page</TITLE></HEAD>");
              output.println("<BODY>");
              output.println("<H1>");
              output.println(sMsg);
              output.println("</H1><BR>");
              output.println("</BODY></HTML>");
              return;
        }
        String sFile = request.getParameter("userfile");

        CPSHttpRequest requestFilter = new CPSHttpRequest(request,  m_bJRUN, customHeaders);
        if(props != null )
        {
         requestFilter.setWebServerName(props.getProperty("psWebServerName"));
         requestFilter.setServerPort(props.getProperty("defaultPort"));
        }
        CPSHttpResponse cpsResponse = new CPSHttpResponse(response);
        urlLoc = request.getRequestURI();
        ICRequestInfo requestInfo = e1.SetRequestInfo(requestFilter, cpsResponse,urlLoc,
                                    props.getProperty("browserType"),
                                props.getProperty("browserVersion"),
                                props.getProperty("browserPlatform"),
                                Integer.valueOf(props.getProperty("options")).intValue(),
                                PSAuthenticator.getAuthTokenDomain(props),
                                authenticator.runningInPortal(request));

        if(psHome == null)
        {
           if(request.getPathInfo() != null)
             psHome = PSHttpUtil.getCurrpsHome(request);
        }

        String sPath = request.getPathTranslated();
        JBResult jbrView = e1.fileView(requestInfo,sDirName, sFile,sPath);
        String sAttachBase, sAttachFile;

        if( jbrView !=null  &&!jbrView.getSucceeded() )
        {
             ErrorItem[] verrors = jbrView.getErrorItems();
             int len=verrors.length;
             String sTemp = null;
             response.setContentType("text/html");
             for(int i=0; i < len; i++)
             {
                 sTemp = verrors[i].getText();
                 response.getOutputStream().println(sTemp);
             }
             return;
        }
        else
        {
          sAttachBase = new StringBuffer().append(sPath).append(e1.getAttachDir()).toString();
          sAttachFile = e1.getAttachFile();
          File theFile =new File(sAttachBase,sAttachFile);
          if(!theFile.exists())
          {
            String sMsg = new String(PSHttpUtil.getError(props,session,"116"));
            throw new IOException(sMsg);
          }
        }

        String sPSHome = props.getProperty("baseFullPath");
        String sWholeURL = new StringBuffer().append(sPSHome).append(e1.getAttachDir()).append("/").append(sAttachFile).toString();
        sWholeURL.trim();
        sWholeURL = sWholeURL.replace('\\','/');
        int iPos = 0;
        String sFinalURL = null;
        String Seperator = " ";

      // encode spaces in the URL
      if ((iPos = sWholeURL.indexOf(Seperator.charAt(0))) != -1)
      {
        sFinalURL = new String();

        int index = 0;
        while (iPos != -1)
        {
          sFinalURL = new StringBuffer().append(sFinalURL).append(sWholeURL.substring(index,iPos)).toString();
          sFinalURL = new StringBuffer().append(sFinalURL).append("%20").toString();
          index = iPos + 1;
          if (index < sWholeURL.length())
              iPos = sWholeURL.indexOf(Seperator.charAt(0), index);
          else
            iPos = -1;
        }
        sFinalURL = new StringBuffer().append(sFinalURL).append(sWholeURL.substring(index, sWholeURL.length())).toString();
        sWholeURL = sFinalURL;
     }
      String key = new String("140"),value;
      textProp = psHttpUtil.loadTextProp(props, session);
      if(textProp != null)
      {
          if(textProp.getProperty(key) != null)
            value = new String(textProp.getProperty(key));
          else
            value = new String("");
      }
      else
        value = new String("");

      response.setContentType("text/html");
      PrintWriter output = response.getWriter();
      output.println("<HTML>");
      output.println("<META HTTP-EQUIV='REFRESH' ");
      output.println("CONTENT='0;url=");
      output.println(sWholeURL);
      output.println("'");
      output.println(">");
      output.println("<HEAD></HEAD>");
      output.println("<BODY>");
      output.println("<H1>");
      output.println(value);
      output.println("</H1>");
      output.println("<BR></BODY></HTML>");

      FileRemover removeFile  = new FileRemover(sAttachBase, sAttachFile, props.getProperty("viewFileTTL"));
  }

  private boolean IsResubmitErrorPage(PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response, ICRequestInfo icReqInfo, JBEntry e) throws IOException, ServletException, Exception
  {
    Properties props = (Properties)request.getSession(false).getValue(authenticator.getSessionPropName());
    String sSavedPageStateNum = props.getProperty("savedPageStateNum");
    String sNum = request.getParameter("ICElementNum");
    String queryString = request.getQueryString();
     String sStateNum = request.getParameter("ICStateNum");
     //No state number so no need to check
     if(sStateNum == null)
     {
        props.setProperty("savedPageStateNum", "-1");
        return false;
     }
     JBStatusBlock sb = e.getRequestedStatusBlock(icReqInfo);

     //Empty status block means session post
     if(sb.getTarget().equalsIgnoreCase("empty"))
     {
       props.setProperty("savedPageStateNum", "-1");
       return false;
     }
     JBStateBlob blob  = sb.getStateBlob(Integer.valueOf(sStateNum));
     if(blob != null)
     {
        //replace with the saved one
       props.setProperty("savedPageStateNum", "-1");
       return false;
     }
     JBStateBlob currStateBlob = sb.getCurrStateBlob();
     if(sSavedPageStateNum != null && sSavedPageStateNum.equalsIgnoreCase(sStateNum))
     {
         props.setProperty("resumeLink",new StringBuffer().append(queryString).append("&ICElementNum=").append(sNum).append("&ICStateNum=").append(currStateBlob.getstateNum()).toString());
         psHttpUtil.readFile( props, request, response, props.getProperty("resubmiterror_page"));
         return true;
     }
     return false;
  }

  private byte[] CheckResubmit(PSHttpServletRequest request, Properties props, ICRequestInfo icReqInfo, JBEntry e)
  {
    String sStateNum = request.getParameter("ICStateNum");
    if(sStateNum == null)
    {
      props.remove("savedPageStateNum");
      return null;
    }
    String sSavedPageStateNum = props.getProperty("savedPageStateNum");
    if(sSavedPageStateNum != null && sStateNum.equalsIgnoreCase(sSavedPageStateNum))
    {
       JBStatusBlock sb = e.getRequestedStatusBlock(icReqInfo);

       JBStateBlob currStateBlob = sb.getCurrStateBlob();
       if(currStateBlob != null && currStateBlob.getstateNum() != Integer.valueOf(sStateNum).intValue())
       {
           //replace with the saved one
           return currStateBlob.getHTMLResponseBin();
       }
    }
    return null;
  }

  private boolean loggedIn(PSAuthenticator authenticator, PSHttpServletRequest request)
  {
    boolean bReturn = false;
    HttpSession session = request.getSession(false);
      if(session == null)
          return bReturn;

    Properties props = (Properties)session.getValue(authenticator.getSessionPropName());
    if(session != null && props.getProperty("iclientloggedin") != null)
        bReturn = true;
    return bReturn;
  }

  private void reloadConfig(PSHttpServletRequest request, HttpServletResponse response, PSAuthenticator authenticator) throws IOException, ServletException
  {
      Properties props;
      HttpSession session = request.getSession(true);
      String sessionPropName = authenticator.getSessionPropName();
      props = (Properties)session.getValue(sessionPropName);
      if(props == null)
      {
          props = new Properties();
          session.putValue(sessionPropName,props);
      }

      if(authenticator.isConfigured(props, request) == false)
      {
        if(!authenticator.setConfiguration(request, response))
            return;

        setConfiguration(authenticator, request, response);
      }
      else if(props.get(ICCONFIGURED)==null)
      {
        setConfiguration(authenticator, request, response);
      }
  }


  private void subsituteTimestamp(byte[] bByte, int len, String sId,String TimeStamp )
  {
    if ( TimeStamp == null)
        return;

    if ( len != TimeStamp.length () )
      return;

    try
      {
       byte[] sIdBytes = sId.getBytes("UTF-8");
       byte[] timeStrBytes = new String("VALUE=\"").getBytes("UTF-8");
       byte[] TimeByte;

       int idBytesIndex = byteIndexOf(bByte,sIdBytes,0);

       if (idBytesIndex <= 0)
           return;

       int timeBytesIndex = byteIndexOf(bByte, timeStrBytes, idBytesIndex);

       if (timeBytesIndex <= 0)
        return;

       // Only overwrite a placeholder VALUE that is not empty
       byte[] check = "\"".getBytes("UTF-8");
       if (bByte[timeBytesIndex+(timeStrBytes.length)] != check[0])
       {
         TimeByte = TimeStamp.getBytes("UTF-8");
         for ( int inx = 0; inx < TimeByte.length; inx++ )
              bByte[timeBytesIndex+(inx)+(timeStrBytes.length)] =  TimeByte[inx];

       }
    }
       catch (UnsupportedEncodingException usee)
       {
         System.out.println( "PS Ping: Error inside psc.subsituteTimestamp()");
       }
  } // EndOF subsituteTimestamp

  private int byteIndexOf ( byte[] baseBytes, byte[] checkBytes, int startIndex )
  {
    int i;
    for (i = startIndex; i < baseBytes.length; i ++)
    {
        if(baseBytes[i] == checkBytes[0] && matchRest ( i, baseBytes, checkBytes))
          return i;
    }
      return -1;
    }
    private boolean matchRest ( int baseLoc, byte[] baseBytes, byte[] checkBytes )
    {
  int i;
  for( i = 1; i < checkBytes.length; i++ )
  {
    if (baseLoc+i >= baseBytes.length || baseBytes[baseLoc+i] != checkBytes[i])
      return false;
  }
  return true;
    }

    private void doOutput(PIAResult result, PSAuthenticator authenticator, PSHttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception
    {
       if(result == null)
           return;

       if(result.getRedirectURL() != null)
       {
          response.sendRedirect(result.getRedirectURL());
          return;
       }

      HttpSession session = request.getSession(false);
      Hashtable props = (Properties)session.getValue(authenticator.getSessionPropName());
      JBEntry e1 = (JBEntry)props.get("JBridge");
      if( e1 ==null )
           return;
      if(result.getHTMLResponseBin() != null)
      {
         OutputStream out = response.getOutputStream();
          e1.writeHtmlRespBin(out,result.getHTMLResponseBin());
      }
      else
      {
         PrintWriter writer = response.getWriter();
         writer.print(result.getHTMLResponse());
      }
      if(request.getParameter("disconnect") != null && request.getParameter("disconnect").equalsIgnoreCase("y"))
      {
         synchronized(session.getId().intern())
         {
             props.put("disconnect","true");
             String sTarget = "";
             authenticator.CleanUp(request, response, sTarget);
         }
      }
   }
}

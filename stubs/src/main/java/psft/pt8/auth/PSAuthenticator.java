// Plain stand-in for the host framework's authenticator: loads the site configuration into the
// session properties, signs on through the application-server stand-in, serves the sign-on,
// logout, expire and error pages of the site, and shows the configuration and session values.
package psft.pt8.auth;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import psft.pt8.jb.JBEntry;
import psft.pt8.util.PSHttpUtil;

public class PSAuthenticator
{
  static final String CONFIGURATION = "configuration.properties";
  static final String TOKEN_COOKIE = "PS_TOKEN";

  private final String sessionPropName;

  public PSAuthenticator(boolean useSession, String sessionPropName)
  {
    this.sessionPropName = sessionPropName;
  }

  public String getSessionPropName()
  {
    return sessionPropName;
  }

  /** The configuration folder named by the servlet's init parameter configDir. */
  public static void initConfiguration(ServletConfig config)
  {
    PSHttpUtil.setSiteRoot(config.getInitParameter("configDir"));
  }

  private Properties props(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);
    Properties props = session == null ? null : (Properties) session.getValue(sessionPropName);
    return props != null ? props : new Properties();
  }

  public void setClientDN(HttpServletRequest request, Properties props)
  {
    X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
    if (certs != null && certs.length > 0)
      props.put("clientDN", certs[0].getSubjectX500Principal().getName());
  }

  public void setPSHome(Properties props, HttpServletRequest request)
  {
    props.put("psHome", PSHttpUtil.getCurrpsHome(request));
  }

  /** Configured once the site configuration is loaded for this servlet's location. */
  public boolean isConfigured(Properties props, HttpServletRequest request)
  {
    return props.get("config") != null
        && PSHttpUtil.getServletFullLoc(request, new Properties()).equals(props.getProperty("servletFullLoc"));
  }

  public void setConfiguration(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    configure(request);
  }

  public void setSessionConfig(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    configure(request);
  }

  private void configure(HttpServletRequest request) throws IOException
  {
    Properties props = props(request);
    String psHome = PSHttpUtil.getCurrpsHome(request);
    Properties config = PSHttpUtil.loadSiteProperties(psHome, CONFIGURATION);
    props.putAll(config);
    props.put("config", config);
    props.put("psHome", psHome);
    props.put("expirePage", config.getProperty("expire_page"));
    props.put("options", config.getProperty("debug_flags", "0"));
    props.put("baseFullPath", PSHttpUtil.getBaseFullPath(request));
    props.put("basePhysicalPath", PSHttpUtil.getBasePhysicalPath(request, psHome));
    props.put("psCtxPath", request.getContextPath());
    props.put("defaultPort", String.valueOf(request.getServerPort()));
    String agent = String.valueOf(request.getHeader("User-Agent"));
    props.put("browserType", agent.indexOf("MSIE") != -1 ? "IE" : agent.indexOf("Netscape") != -1 ? "NETSCAPE" : "Others");
    props.put("browserVersion", "0");
    props.put("browserPlatform", "");
    PSHttpUtil.getServletFullLoc(request, props);
  }

  /**
   * Signs on with the userid and pwd parameters. Without them a signed-on session passes, and
   * any other gets the sign-on page.
   */
  public boolean authenticate(HttpServletRequest request, HttpServletResponse response, String serverInfo,
      boolean funcCall, boolean printLogin) throws IOException
  {
    Properties props = props(request);
    String userId = request.getParameter("userid");
    String pwd = request.getParameter("pwd");
    if (userId == null && pwd == null && props.get("JBridge") != null)
      return true;
    JBEntry entry = JBEntry.signOn(userId, pwd);
    if (entry == null) {
      props.put("signonMessage", userId == null && pwd == null ? "" : "Enter your user ID and password.");
      show(request, response, "signon_page");
      return false;
    }
    JBEntry old = (JBEntry) props.get("JBridge");
    if (old != null)
      old.disconnect();
    props.put("JBridge", entry);
    props.put("USERID", entry.getOprId());
    props.put("pwdExpired", String.valueOf(entry.isPwdExpired()));
    props.put("pwdDaysLeft", "0");
    props.put("signonMessage", "");
    return true;
  }

  private void show(HttpServletRequest request, HttpServletResponse response, String pageKey) throws IOException
  {
    PSHttpUtil.readFile(props(request), request, response, pageName(request, pageKey));
  }

  private String pageName(HttpServletRequest request, String pageKey) throws IOException
  {
    String name = props(request).getProperty(pageKey);
    return name != null ? name : PSHttpUtil.loadSiteProperties(PSHttpUtil.getCurrpsHome(request), CONFIGURATION).getProperty(pageKey);
  }

  /** Ends the application-server connection and drops the session properties. */
  public void CleanUp(HttpServletRequest request, HttpServletResponse response, String reason)
  {
    HttpSession session = request.getSession(false);
    if (session == null)
      return;
    Properties props = (Properties) session.getValue(sessionPropName);
    if (props != null && props.get("JBridge") != null)
      ((JBEntry) props.get("JBridge")).disconnect();
    session.removeValue(sessionPropName);
  }

  public void onLogout(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    String page = pageName(request, "logout_page");
    Properties props = props(request);
    CleanUp(request, response, "");
    PSHttpUtil.readFile(props, request, response, page);
  }

  public void onExpire(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    show(request, response, "expire_page");
  }

  public void handleException(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    show(request, response, "error_page");
  }

  public byte[] handleExceptionBin(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    return PSHttpUtil.readFileRetBin(props(request), request, pageName(request, "error_page"));
  }

  public void setExpiration(Properties props, HttpServletResponse response)
  {
    response.setDateHeader("Expires", System.currentTimeMillis());
  }

  public void setExpirationNoCache(Properties props, HttpServletResponse response)
  {
    response.setHeader("Cache-Control", "no-cache");
    response.setHeader("Pragma", "no-cache");
  }

  public static String getAuthTokenDomain(Properties props)
  {
    String domain = PSHttpUtil.getFieldValue(props, "authTokenDomain");
    return domain == null ? "" : domain;
  }

  public void SetCookie(HttpServletResponse response, String token)
  {
    response.addCookie(new Cookie(TOKEN_COOKIE, token));
  }

  public void SetCookie(Properties props, String scheme, HttpServletResponse response, String token)
  {
    Cookie cookie = new Cookie(TOKEN_COOKIE, token);
    if (getAuthTokenDomain(props).length() > 0)
      cookie.setDomain(getAuthTokenDomain(props));
    cookie.setSecure("https".equalsIgnoreCase(scheme));
    response.addCookie(cookie);
  }

  public void onReloadConfig(HttpServletRequest request, HttpServletResponse response, ServletConfig config) throws IOException
  {
    configure(request);
    onViewConfig(request, response, config.getInitParameter("configDir"));
  }

  public void onViewConfig(HttpServletRequest request, HttpServletResponse response, String configDir) throws IOException
  {
    Object config = props(request).get("config");
    writeTable(response, "Configuration of site " + PSHttpUtil.getCurrpsHome(request) + " in " + configDir,
        config == null ? new Properties() : (Properties) config);
  }

  public void onViewSessionProp(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    writeTable(response, "Session properties", props(request));
  }

  private static void writeTable(HttpServletResponse response, String title, Map<Object, Object> values) throws IOException
  {
    response.setContentType("text/html; charset=UTF-8");
    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
    out.println("<html><head><title>" + PSHttpUtil.escapeHTML(title) + "</title></head><body><h1>" + PSHttpUtil.escapeHTML(title) + "</h1><table>");
    for (Map.Entry<String, Object> e : toStrings(values).entrySet())
      out.println("<tr><td>" + PSHttpUtil.escapeHTML(e.getKey()) + "</td><td>" + PSHttpUtil.escapeHTML(String.valueOf(e.getValue())) + "</td></tr>");
    out.println("</table></body></html>");
    out.flush();
  }

  private static Map<String, Object> toStrings(Map<Object, Object> values)
  {
    Map<String, Object> result = new TreeMap<String, Object>();
    for (Map.Entry<Object, Object> e : values.entrySet())
      result.put(String.valueOf(e.getKey()), e.getValue());
    return result;
  }
}

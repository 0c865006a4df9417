// Plain stand-in for the host framework's servlet helpers. Site files (configuration, text
// messages, pages) are read from the class path under <site root>/<site>/; pages get the session
// values they name as <%=name%> filled in.
package psft.pt8.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PSHttpUtil
{
  private static final Pattern FIELD = Pattern.compile("<%=(\\w+)%>");
  private static String siteRoot = "site";

  public static void setSiteRoot(String root)
  {
    siteRoot = root;
  }

  public static URL getSiteResource(String psHome, String name)
  {
    if (psHome == null || psHome.length() == 0 || name == null)
      return null;
    return PSHttpUtil.class.getClassLoader().getResource(siteRoot + psHome + "/" + name);
  }

  public static byte[] readSiteFile(String psHome, String name) throws IOException
  {
    URL url = getSiteResource(psHome, name);
    if (url == null)
      throw new FileNotFoundException(siteRoot + psHome + "/" + name);
    try (InputStream in = url.openStream()) {
      return readAll(in);
    }
  }

  public static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; )
      out.write(buffer, 0, n);
    return out.toByteArray();
  }

  public static String escapeHTML(String text)
  {
    return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  public static Properties loadSiteProperties(String psHome, String name) throws IOException
  {
    Properties props = new Properties();
    props.load(new ByteArrayInputStream(readSiteFile(psHome, name)));
    return props;
  }

  /** Session properties are kept per site. */
  public static String getSessionPropName(HttpServletRequest request, String name)
  {
    return name + getCurrpsHome(request);
  }

  /** The site part of the path: "/ps" for /ps/EMPLOYEE/HRMS/..., "" without a path. */
  public static String getCurrpsHome(HttpServletRequest request)
  {
    String pathInfo = request.getPathInfo();
    if (pathInfo == null)
      return "";
    int end = pathInfo.indexOf('/', 1);
    return end == -1 ? pathInfo : pathInfo.substring(0, end);
  }

  public static String getPSHomePrefix(String psHome)
  {
    return psHome;
  }

  /** Works out this servlet's location for the site and keeps it in the session properties. */
  public static String getServletFullLoc(HttpServletRequest request, Properties props)
  {
    String servletLoc = request.getContextPath() + request.getServletPath() + getCurrpsHome(request) + "/";
    String servletFullLoc = getBaseFullPath(request) + request.getServletPath() + getCurrpsHome(request) + "/";
    props.put("servletLoc", servletLoc);
    props.put("servletFullLoc", servletFullLoc);
    return servletFullLoc;
  }

  public static String getBaseFullPath(HttpServletRequest request)
  {
    return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath();
  }

  public static String getBasePhysicalPath(HttpServletRequest request, String psHome)
  {
    return request.getServletContext().getRealPath("/");
  }

  public static Object get(Properties props, String name)
  {
    return props == null ? null : props.get(name);
  }

  public static String getFieldValue(Properties props, String name)
  {
    return props == null ? null : props.getProperty(name);
  }

  public static String getFieldValue2(Properties props, String name)
  {
    return getFieldValue(props, name);
  }

  public static String getFieldValueByType(Properties props, String name)
  {
    return getFieldValue(props, name);
  }

  public static String getContentID(String path)
  {
    return new PSPathUtil(path).getSegment(5);
  }

  public static String getContentType(String path)
  {
    return new PSPathUtil(path).getSegment(4);
  }

  public static String getPortalName(String path)
  {
    return new PSPathUtil(path).getPortal();
  }

  public static boolean getBrowserCompression(HttpServletRequest request, Properties props)
  {
    String accept = request.getHeader("Accept-Encoding");
    return "true".equalsIgnoreCase(getFieldValue(props, "compressResponse")) && accept != null && accept.indexOf("gzip") != -1;
  }

  public static String getNewWinUrlLoc(int elementNum, Properties props, HttpServletRequest request)
  {
    return request.getRequestURI().replace("_newwin", "") + "?ICElementNum=" + elementNum;
  }

  public static Properties loadTextProp(Properties props, HttpSession session) throws IOException
  {
    return loadSiteProperties(props.getProperty("psHome"), "text.properties");
  }

  public static String getError(Properties props, HttpSession session, String code) throws IOException
  {
    return loadTextProp(props, session).getProperty(code, "Error " + code);
  }

  /** A site page with the session values it names filled in. */
  public static byte[] readFileRetBin(Properties props, HttpServletRequest request, String name) throws IOException
  {
    String page = new String(readSiteFile(getCurrpsHome(request), name), StandardCharsets.UTF_8);
    Matcher m = FIELD.matcher(page);
    StringBuffer filled = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(filled, Matcher.quoteReplacement(escapeHTML(props.getProperty(m.group(1), ""))));
    }
    m.appendTail(filled);
    return filled.toString().getBytes(StandardCharsets.UTF_8);
  }

  public static void readFile(Properties props, HttpServletRequest request, HttpServletResponse response, String name) throws IOException
  {
    byte[] page = readFileRetBin(props, request, name);
    if (response.getContentType() == null)
      response.setContentType("text/html; charset=UTF-8");
    response.getOutputStream().write(page);
  }

  /** Names a session property that holds the page's file name, or the file itself. */
  public static void echoFile(Properties props, HttpServletRequest request, HttpServletResponse response, String name) throws IOException
  {
    readFile(props, request, response, props.getProperty(name, name));
  }

  public static OutputStream getOutputStream(HttpServletRequest request, HttpServletResponse response, Properties props, String contentType) throws IOException
  {
    if (contentType != null)
      response.setContentType(contentType);
    String accept = request.getHeader("Accept-Encoding");
    if (accept != null && accept.indexOf("gzip") != -1) {
      response.setHeader("Content-Encoding", "gzip");
      return new GZIPOutputStream(response.getOutputStream());
    }
    return response.getOutputStream();
  }

  public static void writeResponseBin(HttpServletRequest request, HttpServletResponse response, Properties props, byte[] bytes, String contentType) throws IOException
  {
    OutputStream out;
    if ("true".equalsIgnoreCase(getFieldValue(props, "compressResponse")))
      out = getOutputStream(request, response, props, contentType);
    else {
      if (contentType != null)
        response.setContentType(contentType);
      out = response.getOutputStream();
    }
    if (out instanceof DeflaterOutputStream) {
      out.write(bytes);
      ((DeflaterOutputStream) out).finish();
    } else {
      response.setContentLength(bytes.length);
      out.write(bytes);
    }
  }
}

// Plain stand-in for the host framework's request wrapper. It lets the content servlet re-aim a
// request (query string, path, URI, method) for direct content requests from the portal, and
// translates paths to the site's folder in the web application.
package psft.pt8.adapter;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.RPSSettings;

public class PSHttpServletRequest extends HttpServletRequestWrapper
{
  private String queryString;
  private Map<String, String[]> parameters;
  private String pathInfo;
  private String requestURI;
  private String method;
  private final Map<String, String> extraHeaders = new HashMap<String, String>();

  public PSHttpServletRequest(HttpServletRequest request)
  {
    super(request);
  }

  /** Refuses a site that has no configuration. */
  public void init(Properties props, RPSSettings settings)
  {
    if (PSHttpUtil.getSiteResource(props.getProperty("psHome"), "configuration.properties") == null)
      throw new IllegalArgumentException("unknown site " + props.getProperty("psHome"));
  }

  /** The stand-in's pages set their own content type, so the default is not kept. */
  public void setDefaultContentType(String contentType)
  {
  }

  public void setExtraHeader(String name, String value)
  {
    extraHeaders.put(name, value);
  }

  public String getExtraHeader(String name)
  {
    return extraHeaders.get(name);
  }

  /** The new query string's parameters come before the wrapped request's. */
  public void setQueryString(String queryString)
  {
    this.queryString = queryString;
    parameters = new LinkedHashMap<String, String[]>();
    for (String pair : queryString.split("&")) {
      if (pair.length() == 0)
        continue;
      int eq = pair.indexOf('=');
      String name = decode(eq == -1 ? pair : pair.substring(0, eq));
      String value = eq == -1 ? "" : decode(pair.substring(eq + 1));
      String[] old = parameters.get(name);
      String[] values = old == null ? new String[1] : Arrays.copyOf(old, old.length + 1);
      values[values.length - 1] = value;
      parameters.put(name, values);
    }
    for (Map.Entry<String, String[]> e : super.getParameterMap().entrySet())
      if (!parameters.containsKey(e.getKey()))
        parameters.put(e.getKey(), e.getValue());
  }

  private static String decode(String text)
  {
    try {
      return URLDecoder.decode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  public String getQueryString()
  {
    return queryString != null ? queryString : super.getQueryString();
  }

  public Map<String, String[]> getParameterMap()
  {
    return parameters != null ? Collections.unmodifiableMap(parameters) : super.getParameterMap();
  }

  public String getParameter(String name)
  {
    if (parameters == null)
      return super.getParameter(name);
    String[] values = parameters.get(name);
    return values == null ? null : values[0];
  }

  public String[] getParameterValues(String name)
  {
    return parameters != null ? parameters.get(name) : super.getParameterValues(name);
  }

  public Enumeration<String> getParameterNames()
  {
    return parameters != null ? Collections.enumeration(parameters.keySet()) : super.getParameterNames();
  }

  /** A null path puts back the wrapped request's own. */
  public void setPathInfo(String pathInfo)
  {
    this.pathInfo = pathInfo;
  }

  public String getPathInfo()
  {
    return pathInfo != null ? pathInfo : super.getPathInfo();
  }

  /** The site's folder in the web application, where attachments are put to be viewed. */
  public String getPathTranslated()
  {
    String root = getServletContext().getRealPath("/");
    return root == null ? null : new File(root, PSHttpUtil.getCurrpsHome(this)).getPath();
  }

  public void setRequestURI(String requestURI)
  {
    this.requestURI = requestURI;
  }

  public String getRequestURI()
  {
    return requestURI != null ? requestURI : super.getRequestURI();
  }

  public void setMethod(String method)
  {
    this.method = method;
  }

  public String getMethod()
  {
    return method != null ? method : super.getMethod();
  }
}

// Plain stand-in for the host framework: the request as the application server sees it, with the
// web server name and port that the site configuration may set.
package psft.pt8.adapter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CPSHttpRequest extends HttpServletRequestWrapper
{
  private String webServerName;
  private String serverPort;

  public CPSHttpRequest(HttpServletRequest request, boolean jrun, String[] customHeaders)
  {
    super(request);
  }

  public void setWebServerName(String name)
  {
    webServerName = name;
  }

  public void setServerPort(String port)
  {
    serverPort = port;
  }

  public String getServerName()
  {
    return webServerName != null ? webServerName : super.getServerName();
  }

  public int getServerPort()
  {
    return serverPort != null ? Integer.parseInt(serverPort) : super.getServerPort();
  }
}

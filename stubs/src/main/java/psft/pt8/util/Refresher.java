// Plain stand-in for the host framework: tells the other portal pages to refresh, by a cookie.
package psft.pt8.util;

import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Refresher
{
  static final String COOKIE = "PS_REFRESH";
  private final HttpServletResponse response;
  private final String urlStart;

  public Refresher(HttpServletRequest request, HttpServletResponse response, Properties props, String urlStart)
  {
    this.response = response;
    this.urlStart = urlStart;
  }

  public void setRefreshCookie(String queryString, boolean refresh)
  {
    if (refresh)
      response.addCookie(new Cookie(COOKIE, urlStart + queryString));
  }

  public void resetRefreshCookie()
  {
    Cookie cookie = new Cookie(COOKIE, "");
    cookie.setMaxAge(0);
    response.addCookie(cookie);
  }
}

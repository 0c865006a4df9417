// Plain stand-in for the host framework: the application server's answer to one page request.
package psft.pt8.jb;

import java.nio.charset.StandardCharsets;

public class ICService
{
  private final int savedPageStateNum;
  private final byte[] html;
  private final String redirectURL;
  private final String contentType;

  ICService(int savedPageStateNum, byte[] html, String redirectURL, String contentType)
  {
    this.savedPageStateNum = savedPageStateNum;
    this.html = html;
    this.redirectURL = redirectURL;
    this.contentType = contentType;
  }

  /** The state number that the answered request was submitted from, or -1. */
  public int getSavedPageStateNum()
  {
    return savedPageStateNum;
  }

  /** The stand-in sets no caching headers of its own. */
  public boolean isCachingHeaderSet()
  {
    return false;
  }

  public boolean isPortalRelativeURLSet()
  {
    return false;
  }

  public String getRedirectURL()
  {
    return redirectURL;
  }

  public String getCharSet()
  {
    return "UTF-8";
  }

  public byte[] getHTMLResponseBin()
  {
    return html;
  }

  public String getHTMLResponse()
  {
    return new String(html, StandardCharsets.UTF_8);
  }

  public String getContentType()
  {
    return contentType;
  }
}

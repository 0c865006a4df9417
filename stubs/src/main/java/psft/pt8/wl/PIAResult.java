// Plain stand-in for the host framework: a content page produced for the servlet or the portal.
package psft.pt8.wl;

import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.adapter.PSHttpServletRequest;

public class PIAResult
{
  private final CPSHttpResponse response;
  private String redirectURL;
  private String html;
  private byte[] htmlBin;

  public PIAResult(PSHttpServletRequest request, CPSHttpResponse response)
  {
    this.response = response;
  }

  public CPSHttpResponse getResponse()
  {
    return response;
  }

  public String getRedirectURL()
  {
    return redirectURL;
  }

  public void setRedirectURL(String redirectURL)
  {
    this.redirectURL = redirectURL;
  }

  public String getHTMLResponse()
  {
    return html;
  }

  public void setHTMLResponse(String html)
  {
    this.html = html;
  }

  public byte[] getHTMLResponseBin()
  {
    return htmlBin;
  }

  public void setHTMLResponseBin(byte[] htmlBin)
  {
    this.htmlBin = htmlBin;
  }
}

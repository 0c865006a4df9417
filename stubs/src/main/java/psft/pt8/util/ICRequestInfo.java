// Plain stand-in for the host framework: one page request as handed to the application server.
package psft.pt8.util;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpResponse;

public class ICRequestInfo
{
  private final CPSHttpRequest request;
  private final CPSHttpResponse response;
  private final String urlLoc;

  public ICRequestInfo(CPSHttpRequest request, CPSHttpResponse response, String urlLoc)
  {
    this.request = request;
    this.response = response;
    this.urlLoc = urlLoc;
  }

  public CPSHttpRequest getRequest()
  {
    return request;
  }

  public CPSHttpResponse getResponseObj()
  {
    return response;
  }

  public String getURLLoc()
  {
    return urlLoc;
  }

  /** The ICType parameter, else the type letter of the content path ("c" or "s"), else "". */
  public String getICType()
  {
    String type = request.getParameter("ICType");
    if (type == null)
      type = PSHttpUtil.getContentType(request.getPathInfo());
    return type == null ? "" : type;
  }
}

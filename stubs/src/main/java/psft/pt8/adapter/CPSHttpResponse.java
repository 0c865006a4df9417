// Plain stand-in for the host framework's response wrapper. For direct content requests the
// response belongs to the portal, so headers are kept here instead of being sent.
package psft.pt8.adapter;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CPSHttpResponse extends HttpServletResponseWrapper
{
  private boolean piaDirect = false;
  private final Map<String, String> directHeaders = new HashMap<String, String>();

  public CPSHttpResponse(HttpServletResponse response)
  {
    super(response);
  }

  public void setPIADirect(boolean piaDirect)
  {
    this.piaDirect = piaDirect;
  }

  public void setHeader(String name, String value)
  {
    if (piaDirect)
      directHeaders.put(name, value);
    else
      super.setHeader(name, value);
  }

  public String getHeader(String name)
  {
    return piaDirect ? directHeaders.get(name) : super.getHeader(name);
  }
}

// Plain stand-in for the host framework: one page state kept by the application server.
package psft.pt8.util;

import java.nio.charset.StandardCharsets;

public class JBStateBlob
{
  private final int stateNum;
  private final byte[] html;

  public JBStateBlob(int stateNum, byte[] html)
  {
    this.stateNum = stateNum;
    this.html = html;
  }

  public int getstateNum()
  {
    return stateNum;
  }

  public byte[] getHTMLResponseBin()
  {
    return html;
  }

  public String getHTMLResponse()
  {
    return new String(html, StandardCharsets.UTF_8);
  }
}

// Plain stand-in for the host framework: the application server's current page state.
// Its target is "empty" until a page has been served.
package psft.pt8.util;

public class JBStatusBlock
{
  private final JBStateBlob current;

  public JBStatusBlock(JBStateBlob current)
  {
    this.current = current;
  }

  public String getTarget()
  {
    return current == null ? "empty" : "page";
  }

  /** The state that the number names while it is still the live one, else null. */
  public JBStateBlob getStateBlob(Integer stateNum, String icType)
  {
    return current != null && current.getstateNum() == stateNum.intValue() ? current : null;
  }

  public JBStateBlob getStateBlob(Integer stateNum)
  {
    return getStateBlob(stateNum, null);
  }

  public JBStateBlob getCurrStateBlob(String icType)
  {
    return current;
  }

  public JBStateBlob getCurrStateBlob()
  {
    return current;
  }
}

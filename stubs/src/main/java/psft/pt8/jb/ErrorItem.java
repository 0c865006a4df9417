// Plain stand-in for the host framework: one error reported by the application server.
package psft.pt8.jb;

public class ErrorItem
{
  private final String text;

  public ErrorItem(String text)
  {
    this.text = text;
  }

  public String getText()
  {
    return text;
  }
}

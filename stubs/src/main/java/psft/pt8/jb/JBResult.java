// Plain stand-in for the host framework: the outcome of an application-server call.
package psft.pt8.jb;

public class JBResult
{
  private ErrorItem[] errors = new ErrorItem[0];

  public boolean getSucceeded()
  {
    return errors.length == 0;
  }

  public ErrorItem[] getErrorItems()
  {
    return errors;
  }

  JBResult fail(String code)
  {
    errors = new ErrorItem[] { new ErrorItem(code) };
    return this;
  }
}

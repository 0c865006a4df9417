// Plain stand-in for the host's connection library: the error raised when the application server
// connection is lost. Unchecked, since the servlets catch it around calls that do not declare it.
package bea.jolt;

public class JoltException extends RuntimeException
{
  public JoltException(String message)
  {
    super(message);
  }
}

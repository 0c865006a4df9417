// Plain stand-in for the host framework: the message left by the last connection time-out.
package psft.pt8.net;

public class NetUtils
{
  public static String authorizedTimeOutMsg = null;
}

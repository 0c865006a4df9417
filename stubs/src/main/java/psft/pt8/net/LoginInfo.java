// Plain stand-in for the host framework's connection-pool settings; the stand-in server keeps them only.
package psft.pt8.net;

public class LoginInfo
{
  static String joltPooling = "false";
  static int maxPoolSize = 0;

  public static void setJoltPooling(String pooling)
  {
    joltPooling = pooling;
  }

  public static void setMaxPoolSize(Integer size)
  {
    maxPoolSize = size.intValue();
  }
}

// Plain stand-in for the host framework: the web application's context, kept once for all servlets.
package psft.pt8.util;

import javax.servlet.ServletConfig;

public class PIAContext
{
  private static final PIAContext INSTANCE = new PIAContext();
  private ServletConfig config;

  public static PIAContext getPIAContext()
  {
    return INSTANCE;
  }

  public void init0(ServletConfig config)
  {
    this.config = config;
  }

  public void log(String message)
  {
    if (config != null)
      config.getServletContext().log(message);
    else
      System.err.println(message);
  }
}

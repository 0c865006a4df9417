import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/** The application started once for a test class; each test begins with a new browser. */
public abstract class RunningApp
{
  protected static WebApp app;

  @BeforeClass
  public static void startApp() throws Exception
  {
    app = new WebApp();
  }

  @AfterClass
  public static void stopApp() throws Exception
  {
    app.stop();
  }

  @After
  public void newBrowser()
  {
    app.forgetSession();
  }

  /** Signs on with the sign-on form of the servlet at the given location. */
  protected static void signOn(String location) throws Exception
  {
    assertEquals(302, app.post(location + "?cmd=login", "userid=VP1&pwd=secret").status);
  }
}

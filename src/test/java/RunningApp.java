import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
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

  /** The viewattach link of a page that answered an upload. */
  protected static String viewAttachLink(String page)
  {
    Matcher link = Pattern.compile("href=\"([^\"]*cmd=viewattach[^\"]*)\"").matcher(page);
    assertTrue(page, link.find());
    return link.group(1).replace("&amp;", "&");
  }

  /** Follows a viewattach link to the URL that its refresh tag sends a browser to, and fetches the file there. */
  protected static byte[] viewAttachment(String view) throws Exception
  {
    String refresh = Jsoup.parse(app.get(view).body()).select("meta[http-equiv=refresh]").attr("content");
    return app.get(refresh.substring(refresh.indexOf("url=") + 4).trim()).bytes;
  }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

public class PscServletTest extends RunningApp
{
  static final String NODE = "/psc/ps/EMPLOYEE/HRMS/";
  static final String PAGE = NODE + "c/MAINTAIN_SECURITY.USERMAINT_SELF.GBL";

  static void signOn() throws Exception
  {
    signOn(NODE);
  }

  @Test
  public void signOnRefusesAnEmptyFieldAndLeadsToTheStartPage() throws Exception
  {
    assertTrue(app.get(NODE + "?cmd=login").body().contains("name=\"userid\""));
    assertTrue(app.post(NODE + "?cmd=login", "userid=VP1&pwd=").body().contains("Enter your user ID and password."));
    WebApp.Response signedOn = app.post(NODE + "?cmd=login", "userid=VP1&pwd=secret");
    assertTrue(signedOn.location.endsWith(NODE + "?cmd=start&"));
    assertTrue(app.get(signedOn.location).body().contains("Welcome VP1"));
  }

  @Test
  public void unknownSiteIsRefused() throws Exception
  {
    assertTrue(app.get("/psc/nosite/EMPLOYEE/HRMS/?cmd=login").body().contains("/nosite is not a valid site."));
  }

  @Test
  public void startAndUserProfilePages() throws Exception
  {
    signOn();
    assertTrue(app.get(NODE + "?cmd=start").body().contains("Welcome VP1"));
    assertTrue(app.get(NODE + "?cmd=userprofile").body().contains("User Profile of VP1"));
  }

  @Test
  public void pageRequestGetsTheScriptBeforeItsBodyAndTheRedirectIsFollowed() throws Exception
  {
    WebApp.Response beforeSignOn = app.get(PAGE);
    assertTrue(beforeSignOn.body().contains("name=\"pwd\""));
    assertTrue(app.post(PAGE + "?cmd=login", "userid=VP1&pwd=secret").location.endsWith(PAGE + "?"));
    ScriptGenerator script = new ScriptGenerator();
    String page = app.post(PAGE, "ICStateNum=0&DESCR=hello").body();
    assertTrue(page, page.contains("</head>\n" + script.getScriptStr(ScriptGenerator.SS_1) + "<body>"));
    assertTrue(page.endsWith("</html>\n" + script.getScriptStr(ScriptGenerator.SS_2)));
    assertTrue(page.contains("DESCR = hello"));
    WebApp.Response redirect = app.get(NODE);
    assertEquals(302, redirect.status);
    assertTrue(redirect.location.endsWith("/psc/ps/?cmd=start"));
  }

  @Test
  public void attachmentComesBackAndEmptyOrTooLargeFilesAreRefused() throws Exception
  {
    signOn();
    String[] fields = {"cmd", "attach", "ICAction", "#ICOK", "maxfilesize", "1"};
    byte[] file = "psc bytes".getBytes(StandardCharsets.UTF_8);
    String page = app.upload(PAGE, fields, "note.txt", file).body();
    assertArrayEquals(file, viewAttachment(viewAttachLink(page)));
    byte[] quoted = "quoted name".getBytes(StandardCharsets.UTF_8);
    assertArrayEquals(quoted, viewAttachment(viewAttachLink(app.upload(PAGE, fields, "O'Brien.txt", quoted).body())));

    String empty = app.upload(PAGE, fields, "empty.txt", new byte[0]).body();
    assertTrue(empty.contains("<TITLE>Error Page</TITLE>"));
    assertTrue(empty.contains("The file is empty or was not given."));
    assertTrue(app.upload(PAGE, fields, "big.bin", new byte[2048]).body().contains("Attachment return code 6"));
    assertTrue(app.get(NODE + "?cmd=viewattach&sdirname=unknown&userfile=x").body().contains("The file is empty or was not given."));
  }

  @Test
  public void logoutExpireAndErrorPages() throws Exception
  {
    signOn();
    assertTrue(app.get(NODE + "?cmd=logout").body().contains("You are signed out."));
    assertTrue(app.get(PAGE).body().contains("name=\"pwd\""));
    assertTrue(app.get(NODE + "?cmd=expire").body().contains("Your session has expired."));
    assertTrue(app.get(NODE + "?cmd=error").body().contains("An error occurred."));
  }

  @Test
  public void configurationIsShownAndReloadedFromItsFile() throws Exception
  {
    signOn();
    assertTrue(app.get(NODE + "?cmd=viewconfig").body().contains("<td>sessionTimeout</td><td>1200</td>"));
    assertTrue(app.get(NODE + "?cmd=viewsprop").body().contains("<td>USERID</td><td>VP1</td>"));
    byte[] original = WebApp.editConfig("sessionTimeout=1200", "sessionTimeout=1500");
    try {
      assertTrue(app.get(NODE + "?cmd=viewconfig").body().contains("<td>sessionTimeout</td><td>1200</td>"));
      app.get(NODE + "?cmd=reloadconfig");
      assertTrue(app.get(NODE + "?cmd=viewconfig").body().contains("<td>sessionTimeout</td><td>1500</td>"));
    } finally {
      WebApp.restoreConfig(original);
    }
  }
}

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

public class IClientServletTest extends RunningApp
{
  static final String SERVLET = "/servlets/iclientservlet/ps/";
  static final String PAGE = SERVLET + "?ICType=Panel&Menu=MAINTAIN_SECURITY&Market=GBL&PanelGroupName=USERMAINT_SELF";

  static void signOn() throws Exception
  {
    signOn(SERVLET);
  }

  @Test
  public void signOnRefusesAnEmptyFieldAndRedirectsToStart() throws Exception
  {
    WebApp.Response page = app.get(SERVLET + "?cmd=login");
    assertTrue(page.body().contains("name=\"userid\""));
    WebApp.Response refused = app.post(SERVLET + "?cmd=login", "userid=&pwd=secret");
    assertEquals(200, refused.status);
    assertTrue(refused.body().contains("Enter your user ID and password."));
    WebApp.Response signedOn = app.post(SERVLET + "?cmd=login", "userid=VP1&pwd=secret");
    assertEquals(302, signedOn.status);
    assertTrue(signedOn.location.endsWith(SERVLET + "?cmd=start&"));
  }

  @Test
  public void sitePagesNeedSignOnAndThenShowTheUser() throws Exception
  {
    assertTrue(app.get(SERVLET + "?cmd=start").body().contains("Your session has expired."));
    signOn();
    assertTrue(app.get(SERVLET + "?cmd=start").body().contains("Welcome VP1"));
    assertTrue(app.get(SERVLET + "?cmd=userprofile").body().contains("User Profile of VP1"));
    String main = app.get(SERVLET + "?cmd=main").body();
    assertTrue(main.indexOf("Signed on as VP1") < main.indexOf("/help/ENG/MAIN"));
    assertTrue(main.indexOf("/help/ENG/MAIN") < main.indexOf("<h1>Main</h1>"));
    assertTrue(app.get(SERVLET + "?cmd=menu").body().contains("PanelGroupName=USERMAINT_SELF"));
    assertTrue(app.get(SERVLET + "?cmd=status").body().contains("User VP1 is signed on"));
  }

  @Test
  public void pageRequestGoesThroughSignOnAndComesBackWithTheTimingScript() throws Exception
  {
    assertTrue(app.get(PAGE).body().contains("name=\"pwd\""));
    WebApp.Response signedOn = app.post(SERVLET + "?cmd=login", "userid=VP1&pwd=secret");
    assertTrue(signedOn.location.contains("PanelGroupName=USERMAINT_SELF"));
    String page = app.post(PAGE, "ICStateNum=0&DESCR=hello").body();
    ScriptGenerator script = new ScriptGenerator();
    assertTrue(page.startsWith(script.getScriptStr(ScriptGenerator.SS_1) + "<html>"));
    assertTrue(page.endsWith("</html>\n" + script.getScriptStr(ScriptGenerator.SS_2)));
    assertTrue(page.contains("<h1>MAINTAIN_SECURITY.USERMAINT_SELF.GBL</h1>"));
    assertTrue(page.contains("DESCR = hello"));
    assertTrue(app.get(PAGE + "&psHome=/other").body().contains("name=\"pwd\""));
  }

  @Test
  public void resubmittedOldStateGetsTheCurrentPageAgain() throws Exception
  {
    signOn();
    assertTrue(app.get(PAGE).body().contains("page state 1."));
    String current = app.post(PAGE, "ICStateNum=1&DESCR=first").body();
    assertTrue(current.contains("page state 2."));
    assertEquals(current, app.post(PAGE, "ICStateNum=1&DESCR=second").body());
    assertTrue(app.post(PAGE, "ICStateNum=2&DESCR=third").body().contains("page state 3."));
  }

  @Test
  public void attachedFileIsServedBackThroughViewAttach() throws Exception
  {
    signOn();
    byte[] file = "attached bytes".getBytes(StandardCharsets.UTF_8);
    String page = app.upload(PAGE, new String[] {"cmd", "attach", "ICAction", "#ICOK", "maxfilesize", "1"}, "note.txt", file).body();
    String view = viewAttachLink(page);
    assertArrayEquals(file, viewAttachment(view));

    WebApp.Response missing = app.get(view.replace("userfile=note.txt", "userfile=other.txt"));
    assertTrue(missing.location.endsWith(SERVLET + "?cmd=error"));
    assertTrue(app.get(SERVLET + "?cmd=viewattach").body().contains("<TITLE>Error Page</TITLE>"));
  }

  @Test
  public void fileOverTheLimitIsRefusedWithCodeSix() throws Exception
  {
    signOn();
    String page = app.upload(PAGE, new String[] {"cmd", "attach", "ICAction", "#ICOK", "maxfilesize", "1"}, "big.bin", new byte[2048]).body();
    assertTrue(page.contains("Attachment return code 6"));
    assertFalse(page.contains("viewattach"));
  }

  @Test
  public void logoutEndsTheSessionAndExpireAndErrorPagesAreServed() throws Exception
  {
    signOn();
    assertTrue(app.get(SERVLET + "?cmd=logout").body().contains("You are signed out."));
    assertTrue(app.get(PAGE).body().contains("name=\"pwd\""));
    assertTrue(app.get(SERVLET + "?cmd=expire").body().contains("Your session has expired."));
    assertTrue(app.get(SERVLET + "?cmd=error").body().contains("An error occurred."));
  }
}

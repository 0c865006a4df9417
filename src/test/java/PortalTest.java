import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import psft.pt8.portal.PageAssembler;

public class PortalTest extends RunningApp
{
  static final String PAGE = "/psp/ps/EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT_SELF.GBL";
  static ScriptGenerator script;

  @BeforeClass
  public static void start() throws Exception
  {
    script = new ScriptGenerator();
  }

  static void signOn() throws Exception
  {
    signOn("/psc/ps/EMPLOYEE/HRMS/");
  }

  static int count(String text, String part)
  {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void beforeSignOnThePortalSendsTheUserToSignOn() throws Exception
  {
    WebApp.Response r = app.get(PAGE);
    assertEquals(302, r.status);
    assertTrue(r.location.endsWith("/psc/ps/EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT_SELF.GBL?cmd=login"));
  }

  @Test
  public void contentFromThePageIsAssembledIntoTheTemplate() throws Exception
  {
    signOn();
    String page = app.get(PAGE).body();
    String head = page.substring(0, page.indexOf("</head>"));
    assertTrue(head.contains("<title>MAINTAIN_SECURITY.USERMAINT_SELF.GBL</title>"));
    assertTrue(page.indexOf("ToolsRel:") < page.indexOf("<head>"));
    assertTrue(head.contains("<script>" + script.getScriptStr(ScriptGenerator.SP_1) + "</script>"));
    assertTrue(page.endsWith("<script>" + script.getScriptStr(ScriptGenerator.SP_2) + "</script></html>"));
    int begin = page.indexOf("<!--Begin targetcontent: TargetContent URL:");
    int content = page.indexOf("<h1>MAINTAIN_SECURITY.USERMAINT_SELF.GBL</h1>");
    int end = page.indexOf("<!--End targetcontent: TargetContent -->");
    assertTrue(begin > page.indexOf("Portal of VP1") && begin < content && content < end);
    assertFalse(page.contains("<targetcontent"));
    assertEquals(1, count(page, "<meta content=\"1200; URL=" + app.base + "/psp/ps/?cmd=expire\" http-equiv=\"refresh\">"));
    assertEquals(1, count(page, "cmd=expire"));
    assertTrue(app.get("/psp/ps/?cmd=expire").body().contains("Your session has expired."));
  }

  @Test
  public void frameContentIsAssembledWithTheFrameScriptsAndTheDomainScript() throws Exception
  {
    signOn();
    byte[] original = WebApp.editConfig("authTokenDomain=", "authTokenDomain=.example.com");
    try {
      app.get("/psc/ps/EMPLOYEE/HRMS/?cmd=reloadconfig");
      String page = app.get(PAGE + "?frame=y").body();
      String domain = "<script language=\"JavaScript\">document.domain=\"example.com\";</script>";
      assertTrue(page, page.indexOf("<head>") < page.indexOf(domain) && page.indexOf(domain) < page.indexOf("<title>"));
      assertTrue(page.contains("<frame name=\"TargetContent\" src=\"" + app.base + "/psc/ps/EMPLOYEE/HRMS/c/MAINTAIN_SECURITY.USERMAINT_SELF.GBL?frame=y\">"));
      assertTrue(page.contains("<script>" + script.getScriptStr(ScriptGenerator.SF_1) + "</script>"));
      assertTrue(page.endsWith("<script>" + script.getScriptStr(ScriptGenerator.SF_2) + "</script></html>"));
    } finally {
      WebApp.restoreConfig(original);
    }
  }

  @Test
  public void logoutThroughTheContentServletReturnsTheLogoutPage() throws Exception
  {
    signOn();
    assertTrue(app.get(PAGE).body().contains("page state 1."));
    assertTrue(app.get(PAGE).body().contains("page state 2."));
    assertTrue(app.get("/psp/ps/EMPLOYEE/HRMS/?cmd=logout").body().contains("You are signed out."));
    assertEquals(302, app.get(PAGE).status);
  }

  static Document parse(String xml) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void expireTagIsNotAddedTwiceNorWithoutAHead() throws Exception
  {
    PageAssembler assembler = new PageAssembler(null, null, null, null);
    Document withTag = parse("<html><head><meta http-equiv=\"Refresh\" content=\"60; URL=x?CMD%3Dexpire\"/></head></html>");
    assembler.addExpireNode(withTag);
    assertEquals(1, withTag.getElementsByTagName("meta").getLength());
    Document noHead = parse("<html><body/></html>");
    assembler.addExpireNode(noHead);
    assertEquals(0, noHead.getElementsByTagName("meta").getLength());
  }

  @Test
  public void everyPageletTagIsReplacedWhereItStood() throws Exception
  {
    Document doc = parse("<html><body><pagelet name=\"a\" url=\"a\"/><pagelet name=\"b\" url=\"b\"/><p>footer</p></body></html>");
    new PageAssembler(null, null, null, null).replaceComponentTags(doc);
    assertEquals(0, doc.getElementsByTagName("pagelet").getLength());
    StringBuilder order = new StringBuilder();
    for (Node n = doc.getElementsByTagName("body").item(0).getFirstChild(); n != null; n = n.getNextSibling())
      order.append(n.getNodeType() == Node.COMMENT_NODE ? n.getNodeValue() : n.getNodeName()).append('|');
    assertTrue(order.toString(), order.toString().startsWith("Begin pagelet: a URL: a|No content from a|Begin pagelet: b URL: b|No content from b|p|"));
  }
}

// Plain stand-in for the host's portal servlet, at /psp/<site>/<portal>/<node>/...: it gets the
// target content from psc.onActionDirect, parses the site's portal template and the content with
// the served HTML parser, has PageAssembler assemble them (assembleFrame for the frame template,
// chosen with frame=y) and add the expire refresh tag, and writes the document out.
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.parser.ParseSettings;
import org.jsoup.parser.Parser;
import org.w3c.dom.Document;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.auth.PSAuthenticator;
import psft.pt8.jb.JBEntry;
import psft.pt8.portal.ContentGetter;
import psft.pt8.portal.PAInfo;
import psft.pt8.portal.PageAssembler;
import psft.pt8.registry.ContentRef;
import psft.pt8.registry.PortalRegistry;
import psft.pt8.util.PSHttpUtil;
import psft.pt8.util.PSPathUtil;
import psft.pt8.wl.PIAResult;

public class psp extends HttpServlet
{
  private final psc content = new psc();

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    content.init(config);
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    PSHttpServletRequest psRequest = new PSHttpServletRequest(request);
    String propsName = PSHttpUtil.getSessionPropName(psRequest, psc.SESSIONPROPS);
    PSAuthenticator auth = new PSAuthenticator(true, propsName);
    String pathInfo = psRequest.getPathInfo() == null ? "" : psRequest.getPathInfo();
    String cmd = psRequest.getParameter("cmd");
    if ("expire".equalsIgnoreCase(cmd)) {
      auth.onExpire(psRequest, response);
      return;
    }
    Properties props = (Properties) psRequest.getSession(true).getValue(propsName);
    JBEntry signedOn = props == null ? null : (JBEntry) props.get("JBridge");
    if (signedOn == null) {
      response.sendRedirect(request.getContextPath() + "/psc" + pathInfo + "?cmd=login");
      return;
    }

    String query = psRequest.getQueryString();
    String url = PSHttpUtil.getBaseFullPath(psRequest) + "/psc" + pathInfo + "?" + (query == null ? "" : query);
    PSPathUtil path = new PSPathUtil(pathInfo);
    psRequest.setExtraHeader("PortalRegistryName", path.getPortal());
    boolean frame = "y".equalsIgnoreCase(psRequest.getParameter("frame"));
    PIAResult result = null;
    try {
      if (!frame)
        result = content.onActionDirect(auth, psRequest, response, url);
    } catch (Exception e) {
      throw new ServletException(e);
    }
    if (result != null && result.getRedirectURL() != null) {
      response.sendRedirect(result.getRedirectURL());
      return;
    }
    byte[] page = result == null ? null : result.getHTMLResponseBin();
    if (result != null && page == null && result.getHTMLResponse() != null)
      page = result.getHTMLResponse().getBytes(StandardCharsets.UTF_8);
    if ("logout".equalsIgnoreCase(cmd)) {
      response.setContentType("text/html; charset=UTF-8");
      response.getOutputStream().write(page);
      return;
    }

    String contentId = PSHttpUtil.getContentID(pathInfo);
    PAInfo info = new PAInfo(psRequest, props, signedOn, new PortalRegistry(path.getPortal()));
    PageAssembler assembler = new PageAssembler(info, url, contentId == null ? null : new ContentRef(contentId), new ContentGetter());
    String templateKey = frame ? "portal_frame_template" : "portal_template";
    String template = new String(PSHttpUtil.readFileRetBin(props, psRequest, props.getProperty(templateKey)), StandardCharsets.UTF_8);
    Document templateDoc = ContentGetter.toDOM(Jsoup.parse(template, "", Parser.xmlParser().settings(ParseSettings.htmlDefault)));
    Document assembled;
    if (frame)
      assembled = assembler.assembleFrame(templateDoc);
    else
      assembled = assembler.assemble(templateDoc, ContentGetter.toDOM(Jsoup.parse(new String(page, StandardCharsets.UTF_8))));
    assembler.addExpireNode(assembled);
    response.setContentType("text/html; charset=UTF-8");
    response.getOutputStream().write(W3CDom.asString(assembled, W3CDom.OutputHtml()).getBytes(StandardCharsets.UTF_8));
  }
}

// Plain stand-in for the host's application server, one per signed-on session. It signs on any
// non-empty user ID with a non-empty password, answers each page request with a page computed
// from the request (the component or script named, the submitted fields, a state number that
// advances with each request), keeps the current page for resubmit checks, and stores uploaded
// attachments until they are viewed.
package psft.pt8.jb;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import bea.jolt.JoltException;

import psft.pt8.adapter.CPSHttpRequest;
import psft.pt8.adapter.CPSHttpRequestFilter;
import psft.pt8.adapter.CPSHttpResponse;
import psft.pt8.util.ICRequestInfo;
import psft.pt8.util.JBStateBlob;
import psft.pt8.util.JBStatusBlock;
import psft.pt8.util.PSHttpUtil;

public class JBEntry
{
  static final String CONTENT_TYPE = "text/html; charset=UTF-8";

  private final String oprId;
  private final String oprPswd;
  private final long signedOn = System.currentTimeMillis();
  private boolean connected = true;
  private int stateNum = 0;
  private int elementNum = 0;
  private JBStateBlob current = null;
  private String logoutUrl = "";
  private String attachDir = "";
  private final Map<String, File> uploads = new HashMap<String, File>();

  private JBEntry(String oprId, String oprPswd)
  {
    this.oprId = oprId;
    this.oprPswd = oprPswd;
  }

  /** Null when the user ID or the password is empty. */
  public static JBEntry signOn(String oprId, String oprPswd)
  {
    if (oprId == null || oprId.trim().length() == 0 || oprPswd == null || oprPswd.length() == 0)
      return null;
    return new JBEntry(oprId.trim(), oprPswd);
  }

  public void disconnect()
  {
    connected = false;
  }

  public JBEntry getSession()
  {
    return this;
  }

  public String getOprId()
  {
    return oprId;
  }

  public String getOprPswd()
  {
    return oprPswd;
  }

  public String getToolsRel()
  {
    return "stand-in";
  }

  public String getAuthToken()
  {
    return Base64.getEncoder().encodeToString((oprId + ":" + signedOn).getBytes(StandardCharsets.UTF_8));
  }

  public boolean isPwdExpired()
  {
    return false;
  }

  public void setLogoutUrl(String url)
  {
    logoutUrl = url;
  }

  // Settings that the stand-in's computed pages do not use.
  public void setHelpUrl(String url) {}
  public void setNoExitHelp(boolean noExitHelp) {}
  public void setEnableNewWindow(boolean enable) {}
  public void setSSLRequired(boolean required) {}
  public void setByPassSignOn(boolean byPass) {}
  public void setContentDir(String imageDir, String imageURL, String cssDir, String cssURL, String jsDir, String jsURL, boolean relative) {}
  public void setContentDir(String imageDir, String imageURL, String cssDir, String cssURL, String jsDir, String jsURL,
                            String chartDir, String chartURL, boolean noVersion, boolean relative) {}
  public void setMaxStateSaved(String max) {}
  public void setSessionTimeout(int timeout, int saveConfirmDisplayTime) {}
  public void setContentNames(String expireContentName, String startPageScript, String breadCrumbScript) {}
  public void setHostInPSPortal(boolean hosted) {}

  public ICRequestInfo SetRequestInfo(CPSHttpRequest request, CPSHttpResponse response, String urlLoc, String browserType,
      String browserVersion, String browserPlatform, int options, String authTokenDomain, boolean runningInPortal)
  {
    return new ICRequestInfo(request, response, urlLoc);
  }

  public ICRequestInfo SetRequestInfo(CPSHttpRequest request, CPSHttpResponse response, String urlLoc, String browserType,
      String browserVersion, String browserPlatform, boolean compression, int options, String authTokenDomain,
      boolean runningInPortal, String userId, String acceptLanguage)
  {
    return new ICRequestInfo(request, response, urlLoc);
  }

  public String replaceNamedBindString(String text, String name, String value)
  {
    return text == null ? null : text.replace("%" + name + "%", value);
  }

  public int getNextElementNum()
  {
    return ++elementNum;
  }

  public JBStatusBlock getRequestedStatusBlock(ICRequestInfo requestInfo)
  {
    return new JBStatusBlock(current);
  }

  public ICService processRequest(ICRequestInfo requestInfo, JBResult result) throws IOException
  {
    if (!connected)
      throw new JoltException("The application server connection is closed.");
    CPSHttpRequest request = requestInfo.getRequest();
    int submittedState = -1;
    if (request.getParameter("ICStateNum") != null)
      submittedState = Integer.parseInt(request.getParameter("ICStateNum"));

    String id = PSHttpUtil.getContentID(request.getPathInfo());
    if (id == null && request.getParameter("PanelGroupName") != null)
      id = request.getParameter("Menu") + "." + request.getParameter("PanelGroupName") + "." + request.getParameter("Market");
    if (id == null)
      id = request.getParameter("ICScriptProgramName");
    if (id == null) // nothing named: send the browser to the start page
      return new ICService(submittedState, new byte[0], requestInfo.getURLLoc() + "?cmd=start", null);

    stateNum++;
    String uri = request.getRequestURI();
    String action = uri + (request.getQueryString() == null ? "" : "?" + request.getQueryString());
    StringBuilder page = new StringBuilder();
    page.append("<html><head><title>").append(PSHttpUtil.escapeHTML(id)).append("</title></head>\n<body>\n");
    page.append("<h1>").append(PSHttpUtil.escapeHTML(id)).append("</h1>\n");
    page.append("<p>User ").append(PSHttpUtil.escapeHTML(oprId)).append(", page state ").append(stateNum).append(".</p>\n");
    for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
      String name = names.nextElement();
      if (!name.startsWith("IC") && !name.equals("cmd"))
        page.append("<p>").append(PSHttpUtil.escapeHTML(name)).append(" = ").append(PSHttpUtil.escapeHTML(request.getParameter(name))).append("</p>\n");
    }
    if (request instanceof CPSHttpRequestFilter) {
      CPSHttpRequestFilter upload = (CPSHttpRequestFilter) request;
      String file = upload.getAttach().getFilesystemName("#ICOrigFileName");
      page.append("<p>Attachment return code ").append(PSHttpUtil.escapeHTML(upload.getReturnCode()))
          .append(", directory ").append(PSHttpUtil.escapeHTML(upload.getAttachDir())).append(".</p>\n");
      if ("0".equals(upload.getReturnCode()) && file != null)
        page.append("<p><a href=\"").append(PSHttpUtil.escapeHTML(uri + "?cmd=viewattach&sdirname=" + URLEncoder.encode(upload.getAttachDir(), "UTF-8")
            + "&userfile=" + URLEncoder.encode(file, "UTF-8"))).append("\">").append(PSHttpUtil.escapeHTML(file)).append("</a></p>\n");
    }
    page.append("<form name=\"win0\" method=\"post\" action=\"").append(PSHttpUtil.escapeHTML(action)).append("\">\n")
        .append("<input type=\"hidden\" name=\"ICStateNum\" value=\"").append(stateNum).append("\">\n")
        .append("<input type=\"hidden\" name=\"ICElementNum\" value=\"0\">\n")
        .append("<input type=\"hidden\" name=\"ICAction\" value=\"None\">\n")
        .append("<input type=\"text\" name=\"DESCR\"> <input type=\"submit\" value=\"Save\">\n</form>\n");
    page.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(PSHttpUtil.escapeHTML(action)).append("\">\n")
        .append("<input type=\"hidden\" name=\"cmd\" value=\"attach\">\n")
        .append("<input type=\"hidden\" name=\"ICAction\" value=\"#ICOK\">\n")
        .append("<input type=\"hidden\" name=\"maxfilesize\" value=\"1024\">\n")
        .append("<input type=\"file\" name=\"userfile\"> <input type=\"submit\" value=\"Upload\">\n</form>\n");
    page.append("<p><a href=\"").append(PSHttpUtil.escapeHTML(logoutUrl)).append("\">Sign out</a></p>\n</body></html>\n");

    current = new JBStateBlob(stateNum, page.toString().getBytes(StandardCharsets.UTF_8));
    requestInfo.getResponseObj().setContentType(CONTENT_TYPE);
    return new ICService(submittedState, current.getHTMLResponseBin(), "", CONTENT_TYPE);
  }

  public void writeHtmlRespBin(OutputStream out, byte[] html) throws IOException
  {
    out.write(html);
    if (out instanceof DeflaterOutputStream)
      ((DeflaterOutputStream) out).finish();
  }

  /** Keeps the directory in which the upload was saved; its name becomes the attachment directory. */
  public JBResult fileUpload(File directory, int fileSize, String fileName, String saveDirectory)
  {
    if (fileName == null || !new File(directory, fileName).isFile())
      return new JBResult().fail("1");
    attachDir = directory.getName();
    uploads.put(attachDir, directory);
    return new JBResult();
  }

  /** Copies a stored attachment into the folder below target that getAttachDir() then names. */
  public JBResult fileView(ICRequestInfo requestInfo, String directoryName, String fileName, String target) throws IOException
  {
    File directory = uploads.get(directoryName);
    if (directory == null)
      return new JBResult().fail("9");
    attachDir = "/psft/" + directoryName;
    File source = fileName == null ? null : new File(directory, fileName);
    if (source != null && source.isFile() && directory.equals(source.getParentFile())) {
      File copy = new File(target + attachDir, fileName);
      copy.getParentFile().mkdirs();
      Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    return new JBResult();
  }

  public String getAttachDir()
  {
    return attachDir;
  }
}

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import psft.pt8.util.PSHttpUtil;

/**
 * The application, with its own web.xml, in an embedded Jetty on a free port of this machine,
 * and a browser that keeps the session cookie and does not follow redirects.
 */
public class WebApp
{
  private final Server server = new Server(0);
  public final File webRoot;
  public final String base;
  private String cookie = null;

  public WebApp() throws Exception
  {
    webRoot = Files.createTempDirectory("webroot").toFile();
    WebAppContext context = new WebAppContext();
    context.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getAbsolutePath());
    context.setResourceBase(webRoot.getPath());
    context.setContextPath("/");
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  public void stop() throws Exception
  {
    server.stop();
  }

  /** Replaces text in the site configuration file that the application reads; returns the old file. */
  public static byte[] editConfig(String from, String to) throws Exception
  {
    byte[] original = Files.readAllBytes(configFile().toPath());
    String edited = new String(original, StandardCharsets.ISO_8859_1).replace(from, to);
    Files.write(configFile().toPath(), edited.getBytes(StandardCharsets.ISO_8859_1));
    return original;
  }

  public static void restoreConfig(byte[] original) throws Exception
  {
    Files.write(configFile().toPath(), original);
  }

  private static File configFile() throws Exception
  {
    return new File(WebApp.class.getClassLoader().getResource("site/ps/configuration.properties").toURI());
  }

  /** A new browser: the next request starts a new session. */
  public void forgetSession()
  {
    cookie = null;
  }

  public static class Response
  {
    public int status;
    public String location;
    public byte[] bytes;

    public String body()
    {
      return new String(bytes, StandardCharsets.UTF_8);
    }
  }

  public Response get(String path) throws IOException
  {
    return send(path, null, null);
  }

  public Response post(String path, String form) throws IOException
  {
    return send(path, "application/x-www-form-urlencoded", form.getBytes(StandardCharsets.UTF_8));
  }

  /** A multipart form: name/value pairs, then the file field's name, file name and bytes. */
  public Response upload(String path, String[] fields, String fileName, byte[] file) throws IOException
  {
    String boundary = "----testboundary";
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i += 2)
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
          + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"" + fileName
        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(file);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    return send(path, "multipart/form-data; boundary=" + boundary, body.toByteArray());
  }

  private Response send(String path, String contentType, byte[] body) throws IOException
  {
    HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : base + path).openConnection();
    c.setInstanceFollowRedirects(false);
    if (cookie != null)
      c.setRequestProperty("Cookie", cookie);
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = c.getOutputStream()) {
        out.write(body);
      }
    }
    Response r = new Response();
    r.status = c.getResponseCode();
    r.location = c.getHeaderField("Location");
    String setCookie = c.getHeaderField("Set-Cookie");
    if (setCookie != null && setCookie.startsWith("JSESSIONID="))
      cookie = setCookie.substring(0, setCookie.indexOf(';'));
    InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
    if (in == null)
      r.bytes = new byte[0];
    else
      try (InputStream i = in) {
        r.bytes = PSHttpUtil.readAll(i);
      }
    return r;
  }
}

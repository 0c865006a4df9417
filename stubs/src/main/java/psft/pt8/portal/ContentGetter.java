// Plain stand-in for the host framework: fetches a portal component's content with the served
// HTML parser's own client.
package psft.pt8.portal;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.w3c.dom.Document;

public class ContentGetter
{
  /** A URL on the host and port that the portal request came to. */
  public static boolean isLocalURL(String url, PAInfo info)
  {
    try {
      URL u = new URL(url);
      int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
      return u.getHost().equalsIgnoreCase(info.request.getServerName()) && port == info.request.getServerPort();
    } catch (MalformedURLException e) {
      return false;
    }
  }

  public Document get(String url) throws IOException
  {
    return toDOM(Jsoup.connect(url).get());
  }

  public static Document toDOM(org.jsoup.nodes.Document doc)
  {
    W3CDom w3c = new W3CDom();
    w3c.namespaceAware(false);
    return w3c.fromJsoup(doc);
  }
}

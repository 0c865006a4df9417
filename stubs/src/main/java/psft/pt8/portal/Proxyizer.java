// Plain stand-in for the host framework: removes the title elements of a document.
package psft.pt8.portal;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Proxyizer
{
  public static void removeTitle(Document doc)
  {
    NodeList titles = doc.getElementsByTagName(PortalHTMLConstants.TITLE);
    while (titles.getLength() > 0) {
      Node title = titles.item(0);
      title.getParentNode().removeChild(title);
    }
  }
}

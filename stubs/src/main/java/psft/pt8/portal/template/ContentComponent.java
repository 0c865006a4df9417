// Plain stand-in for the host framework: one component tag of a portal template. The target
// content is the document handed to the assembler; any other component is fetched from the URL
// in its tag's url attribute.
package psft.pt8.portal.template;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import psft.pt8.portal.PageAssembler;
import psft.pt8.portal.PortalHTMLConstants;

public class ContentComponent
{
  private final String tagName;
  private final PageAssembler assembler;
  private final String url;
  private Node previous;
  private Document content;
  private boolean errorDoc = false;

  private ContentComponent(String tagName, PageAssembler assembler, String url)
  {
    this.tagName = tagName;
    this.assembler = assembler;
    this.url = url;
  }

  public static ContentComponent createComponent(String tagName, PageAssembler assembler, Node tag)
  {
    String url = tag instanceof Element ? ((Element) tag).getAttribute("url") : "";
    if (PortalHTMLConstants.TARGETCONTENT.equals(tagName) || url.length() == 0)
      url = assembler.getOriginalURL();
    return new ContentComponent(tagName, assembler, url);
  }

  public String getURL()
  {
    return url;
  }

  public void setPreviousNode(Node previous)
  {
    this.previous = previous;
  }

  public void getContent()
  {
    getContent(true);
  }

  public void getContent(boolean direct)
  {
    if (PortalHTMLConstants.TARGETCONTENT.equals(tagName)) {
      content = assembler.getTargetContent();
    } else {
      try {
        content = assembler.getGetter().get(url);
      } catch (Exception e) {
        content = null;
      }
    }
    errorDoc = content == null;
  }

  public boolean isErrorDoc()
  {
    return errorDoc;
  }

  /** Puts the content's body after the component's start comment. */
  public void includeContent()
  {
    if (content == null) {
      includeErrorComment();
      return;
    }
    Document doc = previous.getOwnerDocument();
    Node body = content.getElementsByTagName("body").item(0);
    Node from = body != null ? body : content.getDocumentElement();
    Node before = previous.getNextSibling();
    for (Node child = from.getFirstChild(); child != null; child = child.getNextSibling())
      previous.getParentNode().insertBefore(doc.importNode(child, true), before);
  }

  public void includeErrorComment()
  {
    Document doc = previous.getOwnerDocument();
    previous.getParentNode().insertBefore(doc.createComment("No content from " + url), previous.getNextSibling());
  }

  /** A frame shows the component's URL. */
  public void addFrameContent(Node frame)
  {
    ((Element) frame).setAttribute("src", url);
  }
}

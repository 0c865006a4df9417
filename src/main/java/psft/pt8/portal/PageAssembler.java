package psft.pt8.portal;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.portal.template.ContentComponent;
import psft.pt8.registry.ContentRef;
import psft.pt8.util.Escaper;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;

/**
 * This class will assemble target content into a template HTML document.
 */
public class PageAssembler
{
    private Document m_docTargetContent = null;
    private Document m_docMainHTML = null;
    private ContentRef m_cr = null;
    private PAInfo m_info = null;
    private ContentGetter m_getter = null;
    private String m_strOriginalURL = null;
    private String m_strTargetName = null;
    private String m_strHomepageTabname = null;
    private boolean m_bAborted = false;
    private ScriptGenerator m_script;

    /**
     * Constructor must take parameters to be used during processing.
     */
    public PageAssembler(PAInfo info, String originalURL, ContentRef cr, ContentGetter getter)
    {
        m_info = info;
        m_strOriginalURL = originalURL;
        m_cr = cr;
        m_getter = getter;
        // Each assembler gets its own ScriptGenerator, whose readiness decides whether scripts are
        // added.
        m_script = new ScriptGenerator();
    }

    /**
     * Sets a flag that makes the replacement steps stop or skip their work.
     */
    public synchronized void abort()
    {
        m_bAborted = true;
    }

    public Document getTargetContent()
    {
        return m_docTargetContent;
    }

    public Document getMainHTMLDoc()
    {
        return m_docMainHTML;
    }

    public PAInfo getInfo()
    {
        return m_info;
    }

    public ContentGetter getGetter()
    {
        return m_getter;
    }

    public ContentRef getContentRef()
    {
        return m_cr;
    }

    public String getOriginalURL()
    {
        return m_strOriginalURL;
    }

    /**
     * Assembles a full HTML template with the DOM document representing the
     * target content.  In the template, the component tags mark where the
     * fetched content is inserted.  This function should not be called
     * for content that will be used inside a frame (in which case
     * assembleFrame should be called).
     * 
     * If no template is given, the content document itself is returned.
     */
    public Document assemble(Document docMainHTML, Document docContent)
    {
        String tagname = "";
        m_docTargetContent = docContent;

        // Without a template the content document itself becomes the page, so the comment, title
        // and scripts are added to it.
        if( docMainHTML != null )
        {
            // normal processing - had a template doc.
            m_docMainHTML = docMainHTML;
            replaceComponentTags(m_docMainHTML);
            if (m_docMainHTML == null) return null;
        }
        else
        {
            System.out.println("Template not available");
            // this is a case where there was no template.
            m_docMainHTML = docContent;
        }

        addToolsRelComment(m_docMainHTML);
        addTitle(m_docMainHTML);

        // Scripts are added only when the generator is ready, using the page variants of its
        // script strings.
        if (m_script.isReady()) 
        {
            String s1 = m_script.getScriptStr( ScriptGenerator.SP_1);
            String s2 = m_script.getScriptStr( ScriptGenerator.SP_2);
            addScript1(m_docMainHTML,s1);
            addScript2(m_docMainHTML,s2);
        }

        return m_docMainHTML;
    }

    /**
     * Add a META refresh node conforming to the following template to the
     * head of the given document.
     * 
     * <META HTTP-EQUIV="refresh" CONTENT="60; URL=servlet?cmd=expire">
     * 
     * This function does not add the node if a META refresh tag with an
     * expire command is already present in the document.
     */
    public void addExpireNode(Document docMainHTML)
    {
        // Check if an explicit EXPIRE tag is already present in the template.
        boolean bexpiretag = false;
        NodeList nodeListMetaTags =
            docMainHTML.getElementsByTagName(PortalHTMLConstants.META);
        int nItems = nodeListMetaTags.getLength();
        for (int ii = 0; ii < nItems; ii++)
        {
            Node node = nodeListMetaTags.item(ii);
            NamedNodeMap attrs = node.getAttributes();
            if (attrs == null) continue;

            Attr attrHttp = (Attr) attrs.getNamedItem("http-equiv");
            if (attrHttp == null) continue;
            if (!attrHttp.getValue().equalsIgnoreCase("refresh")) continue;

            Attr attrContent = (Attr) attrs.getNamedItem("content");
            if (attrContent == null) continue;

            String strValContent = attrContent.getValue();
            // Both the plain and the URL-encoded form of "cmd=expire" count as an existing expire
            // tag, in any letter case.
            if (strValContent.toLowerCase().indexOf(
                "cmd=expire") != -1
                || strValContent.toLowerCase().indexOf(
                    "cmd%3dexpire") != -1)
            {
                // found the necessary tag - can safely skip the rest.
                bexpiretag = true;
                break;
            }
        }

        if (!bexpiretag)
        {
            NodeList nodeListHead =
                docMainHTML.getElementsByTagName(PortalHTMLConstants.HEAD);
            boolean found = nodeListHead.getLength() > 0;
            // Without a head element no refresh tag is added.
            if (found)
            {
                // Only the first head element receives the tag.
                Element e = (Element) nodeListHead.item(0);
                Element et = docMainHTML.createElement("meta");
                et.setAttribute(
                    "http-equiv",
                    "refresh");
                String strSessionTimeout =
                    PSHttpUtil.getFieldValue2(
                        m_info.pSessionProps,
                        "sessionTimeout");
                String strServletLocation =
                    PSHttpUtil.getServletFullLoc(
                        m_info.request,
                        m_info.pSessionProps);
                // The content value is the session timeout followed by the expire URL, for example
                // "1200; URL=<servlet location>?cmd=expire". The browser reloads to that URL after
                // the timeout in seconds.
                String strExpiretag =
                    strSessionTimeout
                        + "; URL="
                        + strServletLocation
                        + "?cmd=expire";
                et.setAttribute("content", strExpiretag);
                e.appendChild(et);
            }
        }
    }

    /**
     * Replace any component tags with the appropriate HTML: target content,
     * iclient components, targets and pagelets.
     */
    public void replaceComponentTags(Document doc)
    {
        // Nothing is replaced once abort has been called.
        if (doc == null || m_bAborted) return;

        // Order matters: TARGETCONTENT and TARGET allow one tag each, ICLIENTCOMPONENT and PAGELET
        // allow many.
        this.replaceComponent(
            doc,
            PortalHTMLConstants.TARGETCONTENT,
            false);
        this.replaceComponent(
            doc,
            PortalHTMLConstants.ICLIENTCOMPONENT,
            true);
        this.replaceComponent(
            doc,
            PortalHTMLConstants.TARGET,
            false);
        this.replaceComponent(
            doc,
            PortalHTMLConstants.PAGELET,
            true);
    }

    /**
     * Replace tags of the given type with the content fetched for each
     * component.
     * 
     * For tag types where multiple occurrences are not allowed, multiple
     * tags on a document indicate a malformed document, so only the first
     * one is processed.
     * 
     * @param doc Document in which to look for tags.
     * @param tagName Type of tag for which to look.
     * @param bMultipleAllowed Indicates if multiple tags of a given type
     *                         are to be ignored or processed as normal.
     */
    public void replaceComponent(
        Document doc,
        String tagName,
        boolean bMultipleAllowed)
    {
        if (doc == null || m_bAborted) return;

        NodeList l = doc.getElementsByTagName(tagName);
        int nodeCount = l.getLength();
        // Collects components into groups by server key so each group can be fetched together
        // after the tag loop.
        ServerComponentMap scm = new ServerComponentMap(this, nodeCount);

        if ((!bMultipleAllowed)
            && nodeCount > 1)
        {
            PIAContext.getPIAContext().log(
                "Error:  Multiple TargetContent tags found in template - ignoring.");
            // For single-occurrence tag types only the first tag is handled. The arrays below are
            // sized after this clamp.
            nodeCount = 1;
        }

        ContentComponent components[] = new ContentComponent[nodeCount];
        boolean bdisplayerrors[] = new boolean[nodeCount];

        int index = 0;
        boolean bCorruptTagFound = false;

        Node tagNodes[] = new Node[nodeCount];
        for (int jj = 0; jj < nodeCount; jj++)
            tagNodes[jj] = l.item(jj);

        for (int ii = 0; ii < nodeCount; ii++)
        {
            Node n = tagNodes[ii];
            if (n == null) continue;

            Node parent = n.getParentNode();
            if (parent == null) continue;

            // The sibling is read before removal because a removed DOM node no longer has
            // siblings.
            Node previous = n.getPreviousSibling();
            parent.removeChild(n);
            NamedNodeMap attrs = n.getAttributes();
            Attr attrName = (Attr) attrs.getNamedItem("name");
            Attr attrDisplayError = (Attr) attrs.getNamedItem("displayerror");
            Escaper escaper = new Escaper(Escaper.URL);

            ContentComponent contentComp =
                ContentComponent.createComponent(tagName, this, n);

            String strStartComment = "Begin " + tagName;
            if (attrName != null)
            {
                strStartComment +=
                    ": " + escaper.escape(attrName.getValue());
            }
            strStartComment += " URL: " + contentComp.getURL();
            Comment cStart = doc.createComment(strStartComment);
            // When the tag had a previous sibling, the start comment takes the tag's old place
            // just after it. Otherwise the comment goes first in the parent.
            if (previous != null)
            {
                Node nextSib = previous.getNextSibling();
                if (nextSib != null)
                    parent.insertBefore(cStart, nextSib);
                else
                    parent.appendChild(cStart);
            }
            else
            {
                // With no first child, insertBefore appends.
                parent.insertBefore(cStart, parent.getFirstChild());
            }

            // The component is anchored to the start comment, since the original tag is no longer
            // in the document.
            contentComp.setPreviousNode(cStart);

            // Group components into PIA and local groups.

            // Determine if this is a PIA node:
            try
            {
                String urlStr = contentComp.getURL();
                URL url = new URL(urlStr);

                if (isPIAURL(urlStr, m_info))
                {
                    scm.put(
                        "PIA" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort(),
                        contentComp);
                }
                else
                {
                    // Not a PIA node: group local URLs, fetch others directly.
                    if (ContentGetter.isLocalURL(urlStr, m_info))
                    {
                        scm.put(
                            "LOCAL" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort(),
                            contentComp);
                    }
                    else
                    {
                        // Components that are neither PIA nor local are fetched at once with
                        // getContent(true). Grouped ones are fetched later with getContent(false).
                        contentComp.getContent(true);
                    }
                }
            }
            catch (MalformedURLException e)
            {
                // cannot parse URL; get it directly
                contentComp.getContent();
            }

                                    // Display errors unless displayerror is "false".
	        if (attrDisplayError != null
		    && attrDisplayError.getValue().equalsIgnoreCase("false"))
            {
                bdisplayerrors[index] = false;
            }
                 else
                 {
                     bdisplayerrors[index] = true;
                 }

            components[index++] = contentComp;

            String strEndComment = "End " + tagName + ": ";
            strEndComment +=
                (attrName != null) ? escaper.escape(attrName.getValue()) + " " : "";
            Comment cEnd = doc.createComment(strEndComment);
            Node nextSib = n.getNextSibling();
            if (nextSib != null)
                parent.insertBefore(cEnd, nextSib);
            else
                parent.appendChild(cEnd);

        }

        // Loop through grouped nodes and get their content
        
        int iii = 0;
        Set keys = scm.keySet();
        Iterator itr = keys.iterator();
        // All components are fetched before any is included, so each group is fetched in turn.
        while (itr.hasNext())
        {
            String idx = (String) itr.next();
            ArrayList components2 = (ArrayList) scm.get(idx);
            this.getPIAContent(components2);
            iii++;
        }

        boolean bXsiteOverrideRead = false;
        for (int ii = 0; ii < nodeCount; ii++)
        {
            // An abort stops content inclusion part way and clears the assembled document.
            if (m_bAborted)
            {
                m_docMainHTML = null;
                break;
            }
            
            // Error documents whose tag disabled error display get only an error comment instead
            // of their content.
            if ((components[ii].isErrorDoc())
                && (!bdisplayerrors[ii]) )
            {
                components[ii].includeErrorComment();
            }
            else
            {
                components[ii].includeContent();
            }
        }
    }

    /**
     * Assemble method for content which will show inside of a frame.  Because
     * frame content is an independent DOM document, we simply move the
     * contents of some other frame content into the appropriate source for
     * this frame.
     */
    public Document assembleFrame(Document docFrameSource)
    {
        this.replaceFrameComponent(
            docFrameSource,
            PortalHTMLConstants.TARGETCONTENT);
        this.replaceFrameComponent(
            docFrameSource,
            PortalHTMLConstants.ICLIENTCOMPONENT);
        this.replaceFrameComponent(
            docFrameSource,
            PortalHTMLConstants.TARGET);
        this.replaceFrameComponent(
            docFrameSource,
            PortalHTMLConstants.PAGELET);

        this.addToolsRelComment(docFrameSource);
        this.addTitle(docFrameSource);
        // Frame pages use the frame variants of the script strings.
        if (m_script.isReady())
        {
            String s1 = m_script.getScriptStr( ScriptGenerator.SF_1);
            String s2 = m_script.getScriptStr( ScriptGenerator.SF_2);

            addScript1(docFrameSource,s1);
            addScript2(docFrameSource,s2);
        }

         // fix the cross domain problem
        enableCrossDomainJavascript(docFrameSource);

        return docFrameSource;
    }

    /**
     * Function which moves the contents of some other frame source into the
     * src of *this* frame.
     */
    private void replaceFrameComponent(Document doc, String tagname)
    {
        NodeList l = doc.getElementsByTagName(tagname);

        int nodeCount = l.getLength();
        Element tagElements[] = new Element[nodeCount];
        for (int jj = 0; jj < nodeCount; jj++)
            tagElements[jj] = (Element) l.item(jj);
        for (int ii = 0; ii < nodeCount; ii++)
        {
            Element tn = tagElements[ii];
            Element previous = null;
            Node prevSibling = tn.getPreviousSibling();
            if (prevSibling instanceof Element)
                previous = (Element) prevSibling;
            // Only a tag whose immediate previous sibling is a FRAME element is handled. Its
            // content is added to that frame.
            if ((previous != null)
                && previous.getTagName().equalsIgnoreCase(
                    PortalHTMLConstants.FRAME))
            {
                Node parent = tn.getParentNode();
                if (parent != null)
                {
                    // The tag is removed before the component is built, and the component is
                    // anchored to the frame.
                    parent.removeChild(tn);
                    ContentComponent contentComp =
                        ContentComponent.createComponent(tagname, this, tn);
                    contentComp.setPreviousNode(previous);
                    contentComp.addFrameContent(previous);
                }
            }
        }
    }
  
    /**
     * Add a script to the head of the assembled page
     */
    private void addScript1(Document docMain, String functionlst)
    {
        Element script = null;
         
        // The script is appended as the head's last child; a document without a head gets none.
        Node nhead = docMain.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
        if (nhead == null) return;
        Text t = docMain.createTextNode(functionlst);
        script = docMain.createElement(PortalHTMLConstants.SCRIPT);
        script.appendChild(t);
        nhead.appendChild(script);
    }

    /**
     * Add a script to the end of the html element of the assembled page
     */
    private void addScript2(Document docMain, String functionlst)
    {
        Element script = null;

        // The document must contain an html element; the script becomes its last child.
        Node node = docMain.getElementsByTagName(PortalHTMLConstants.HTML).item(0);
        Text t = docMain.createTextNode(functionlst);
        script = docMain.createElement(PortalHTMLConstants.SCRIPT);
        script.appendChild(t);
        node.appendChild(script);
    }

    /**
     * Build and insert an HTML comment before the head of this document
     * with browser type, tools release, target URL and copyright notice.
     */
    private void addToolsRelComment(Document docHTML)
    {
        if (docHTML == null)
            return;
        // Without a session no comment is added, because the tools release comes from the session.
        if (m_info.session.getSession() == null) return;

        Properties sessProps = m_info.pSessionProps;

        String strBrowser =
            PSHttpUtil.getFieldValue(
                sessProps,
                "browserType");
        String strBrowserVersion =
            PSHttpUtil.getFieldValue(
                sessProps,
                "browserVersion");
        String strCopyright =
            "Copyright (c) 2000-2002 Example Vendor Corp.  All Rights Reserved.";
        String strBrowserType =
            strBrowser + "/" + strBrowserVersion;
        String strToolsRel =
            "ToolsRel:" + m_info.session.getSession().getToolsRel();
        String strTarget =
            "Portal Target URL: " + m_strOriginalURL;

        String strComment =
            "\n"
                + strCopyright
                + "\n"
                + strBrowserType
                + " "
                + strToolsRel
                + " "
                + strTarget;
        Comment c = docHTML.createComment(strComment);
        Node head =
            docHTML.getElementsByTagName(PortalHTMLConstants.HEAD).item(
                0);
        // The comment goes before the head element as its sibling. It is skipped when the head is
        // missing or detached.
        if (head != null && head.getParentNode() != null)
            head.getParentNode().insertBefore(c, head);
    }

    /**
     * Add a TITLE tag to the head.  If the template document already
     * contains a TITLE tag, remove it so that ours will take precedence.
     */
    private void addTitle(Document docHTML)
    {
        String title = null;

        // Prefer information from ContentRef cr to user registry info
        if (m_cr != null && m_cr.getLabel() != null)
        {
            title = m_cr.getLabel();
        }
        else
        {
            if (m_info.registry != null)
            {
                title = m_info.registry.getName();
            }
        }

        if (title == null)
        {
            title = "";
        }

        Node titleNode;
        Text title2;

        Node head =
            docHTML.getElementsByTagName(PortalHTMLConstants.HEAD).item(
                0);
        // A document without a head gets no title, and its existing title stays.
        if (head != null)
        {
            // Any existing title is removed so the document has a single title, the one added
            // below.
            Proxyizer.removeTitle(docHTML);

            titleNode = docHTML.createElement(PortalHTMLConstants.TITLE);
            title2 = docHTML.createTextNode(title);
            titleNode.appendChild(title2);
            head.appendChild(titleNode);
        }
    }

    /**
     * Enable use of JavaScript on the page in the presence of
     * cross-domain URLs by setting document.domain to the auth token
     * domain.
     */
    private void enableCrossDomainJavascript(Document docHTML)
    {
        if (docHTML == null)
            return;
        // only if an auth token domain is set will we install this javascript
        PAInfo info = m_info;

        String strDomain;
        strDomain =
            PSAuthenticator.getAuthTokenDomain(
                m_info.pSessionProps);

        // No script is added when the session has no auth token domain.
        if (strDomain == null || strDomain.equals(""))
            return;

        Element script = docHTML.createElement("script");
        script.setAttribute("language", "JavaScript");
        // A cookie-style domain such as ".example.com" becomes document.domain="example.com".
        if (strDomain.startsWith(".")) // drop a leading dot
            strDomain = strDomain.substring(1);
        Text domains =
            docHTML.createTextNode(
                "document.domain="
                    + "\""
                    + strDomain
                    + "\""
                    + ";");
         
        script.appendChild(domains);
        Node head =
            docHTML.getElementsByTagName(PortalHTMLConstants.HEAD).item(
                0);
        if (head != null)
        {
            // The domain script is placed first in the head so it runs before any other script
            // there.
            Node headfirstChild = head.getFirstChild();
            if (headfirstChild == null)
                head.appendChild(script);
            else
                head.insertBefore(script, headfirstChild);
        }
    }

    public void setTargetFrameName(String targetName)
    {
        m_strTargetName = targetName;
    }

    public String getTargetFrameName()
    {
        return m_strTargetName;
    }

    public void setHomepageTabname(String tabname)
    {
        m_strHomepageTabname = tabname;
    }

    public String getHomepageTabname()
    {
        return m_strHomepageTabname;
    }

    /**
     * Identify whether a given URL represents PIA content.  Many things are
     * called "PIA" - this function should only apply to remote pages, not
     * local locations.
     */
    private boolean isPIAURL(String strURL, PAInfo info)
    {
        // Make sure that the URL is not local.  We do this because any URL
        // which contains (for instance) /psc will be caught by the following
        // checks, but if it's on our (i.e. returning) host, then it must
        // be part of the host application.
        if (ContentGetter.isLocalURL(strURL, info))
        {
            return false;
        }
        else
        {
            // A URL is remote PIA content when "/psc/" or "iclientServlet" appears after its first
            // character, or when it begins with "PIA".
            return ( (strURL.indexOf("/psc/") > 0)
                || (strURL.indexOf("iclientServlet") > 0)
                || (strURL.indexOf("PIA") == 0));
        }
    }

    /**
     * Helper function which simply loops through all content components
     * of a group and fetches them one by one.  Currently this function is not
     * multi-threaded or synchronized.
     */
    private void getPIAContent(ArrayList aList)
    {
        // A null group is ignored. Components are fetched one at a time in list order.
        if (aList == null) return;
        
        int size = aList.size();
        for (int ii = 0; ii < size; ii++)
        {
            ContentComponent component = (ContentComponent) aList.get(ii);
            component.getContent(false);
        }
    }
}

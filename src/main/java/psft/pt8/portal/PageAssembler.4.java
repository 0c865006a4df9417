package psft.pt8.portal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import psft.pt8.auth.PSAuthenticator;
import psft.pt8.portal.template.ContentComponent;
import psft.pt8.registry.ContentRef;
import psft.pt8.util.Escaper;
import psft.pt8.util.PIAContext;
import psft.pt8.util.PSHttpUtil;

import unnamed.psp;

/**
 * Assemble the full target portal page.
 * Takes a main HTML document containing a portal template layout
 * (or a null document if the template couldn't be found), and a target
 * html document, and merges them to form one full HTML page.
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

    public PageAssembler(PAInfo info, String strOriginalURL,
                         ContentRef cr, ContentGetter getter)
    {
        m_info = info;
        m_strOriginalURL=strOriginalURL;
        m_cr = cr;
        m_getter = getter;
    }

    /**
     * Synchronized so a caller on another thread can stop assembly; replaceComponent checks the
     * flag at entry and before each inclusion.
     */
    public synchronized void abort()
    {
        m_bAborted = true;
    }

    public Document getTargetContent() { return m_docTargetContent; }
    public Document getMainHTMLDoc() { return m_docMainHTML; }
    public PAInfo getInfo() { return m_info; }
    public ContentGetter getGetter() { return m_getter; }
    public ContentRef getContentRef() { return m_cr; }
    public String getOriginalURL() { return m_strOriginalURL; }

    /**
     * Assemble the complete page
     *
     * @param mainText - the main HTML document containing layout template
     * @param targetText - the target HTML document that is the body of the page
     *
     * @return the full and complete Document in HTML
     */
    public Document assemble(Document mainText, Document targetText)
    {
        String cachedTags = "";

        m_docTargetContent = targetText;

        // handle the main (template HTML) document
        if (mainText != null)
        {
            m_docMainHTML = mainText;

            // replace the embedded component tags
            replaceComponentTags(m_docMainHTML);
        }
        else
        {
            System.out.println("Template not available");
            m_docMainHTML = targetText;
        }

        // The tools comment and title are added in both cases, to whichever document is returned.
        addToolsRelComment(m_docMainHTML);
        addTitle(m_docMainHTML);
        return m_docMainHTML;
    }


    /**
     * Look for an expire node (META refresh with cmd=expire in its content).
     *
     * @param doc the Document to search within
     *
     */
    public void addExpireNode(Document doc)
    {
        NodeList metalist = null;
        NamedNodeMap attributes = null;
        boolean found = false;

        metalist = doc.getElementsByTagName(PortalHTMLConstants.META);

        int nNumMetaTags = metalist.getLength();

        // Look through all META nodes to find one with CMD=expire
        // nodes.
        for (int i=0; i < nNumMetaTags && !found; i++)
        {
            Node meta = metalist.item(i);
            attributes = meta.getAttributes();

            if (attributes != null)
            {
                  Attr refreshattr = (Attr)attributes.getNamedItem("http-equiv");

                  if (refreshattr != null && (refreshattr.getValue()).equalsIgnoreCase("refresh"))
                  {
                    Attr contentattr = (Attr)attributes.getNamedItem("content");

                    if (contentattr != null)
                    {
                      String content = contentattr.getValue();
                        // Matching is case-insensitive and also accepts the URL-encoded form
                        // "cmd%3dexpire"; the search stops at the first match.
                        if ((content.toLowerCase().indexOf("cmd=expire") != -1)
                            || (content.toLowerCase().indexOf("cmd%3dexpire") != -1))
                            return;
                    }
                  }
            }
        }
    }   // addExpireNode()


    public void replaceComponentTags(Document doc1)
    {
        if (doc1 == null)
            return;

        if (m_bAborted)
            return;

        // replace TargetContent tags
        replaceComponent(doc1, PortalHTMLConstants.TARGETCONTENT, false);
        replaceComponent(doc1, PortalHTMLConstants.ICLIENTCOMPONENT, true);
        // replace TARGET tags
        replaceComponent(doc1, PortalHTMLConstants.TARGET, false);
        replaceComponent(doc1, PortalHTMLConstants.PAGELET, true);

    }

    public void replaceComponent(Document doc1, String tagName, boolean allowMultiple)
    {
        if (doc1 == null)
            return;

        if (m_bAborted)
            return;

        NodeList targetListNodeList = doc1.getElementsByTagName(tagName);
        int nNumTargetContentTags = targetListNodeList.getLength();

        // components grouped by the server they are fetched from
        ServerComponentMap map = new ServerComponentMap(this, nNumTargetContentTags);

        // Only TargetContent and Target are single-instance; when several appear, only the first
        // in document order is processed and the rest are left in the template as they are.
        if (!allowMultiple && nNumTargetContentTags > 1)
        {
            // there should be only one TargetContent tag
            PIAContext.getPIAContext().log("Error:  Multiple TargetContent tags found in template - ignoring.");
            nNumTargetContentTags = 1;
        }

        ContentComponent [] toBeIncluded = new ContentComponent [nNumTargetContentTags];
        boolean[] bDisplayErr = new boolean [nNumTargetContentTags];

        int  nListPosCount = 0;

        Node[] targetNodes = new Node[nNumTargetContentTags];
        for (int k = 0; k < nNumTargetContentTags; k++)
            targetNodes[k] = targetListNodeList.item(k);

        // First add a comment before and after TargetContent tag
        for (int i=0; i < nNumTargetContentTags; i++)
        {
            Node targetContentNode = targetNodes[i];
            if (targetContentNode == null)
                continue;

            Node parentNode = targetContentNode.getParentNode();
            if (parentNode == null)
                continue;

            // save the node before the TargetContent Node
            Node prevNode = targetContentNode.getPreviousSibling();

            // remove the TargetContent tag
            parentNode.removeChild(targetContentNode);

            NamedNodeMap namedNodeMap = targetContentNode.getAttributes();
            Attr attrName = (Attr) namedNodeMap.getNamedItem("name");
            Attr attrDispErr = (Attr) namedNodeMap.getNamedItem("displayerror");
            Escaper escaper = new Escaper(Escaper.URL);

            //  get content
            ContentComponent sc = ContentComponent.createComponent(tagName, this, targetContentNode);

            // Add Begin component comment
            String beginComment = "Begin " + tagName;
            if (attrName != null)
                 beginComment += ": " + escaper.escape(attrName.getValue());

            beginComment += " URL: " + sc.getURL();

            Comment startComment = doc1.createComment(beginComment);

            if (prevNode != null)
            {
                 Node nextSibling = prevNode.getNextSibling();

                 // just append at the end if the next node not available
                 if (nextSibling != null)
                     parentNode.insertBefore(startComment, nextSibling);
                 else
                     parentNode.appendChild(startComment);
            }
            else
                 parentNode.insertBefore(startComment, parentNode.getFirstChild());

            // The component places its content relative to this node, so the Begin comment has to
            // be in the tree before content is included.
            sc.setPreviousNode(startComment);


            try
            {
                // acquire the content.  In order to achieve better
                // concurrency we do something special on components
                // that are PIA components (single sign on)
                String urlstr = sc.getURL();
                URL url = new URL(urlstr);

                if (isPIAURL(urlstr, m_info))
                {
                    // found a PIA component;  store it in a
                    // table entry organized by host and port
                    map.put("PIA" + url.getProtocol() + "://" + url.getHost()+ ":" + url.getPort(),  sc);
                }
                else if (ContentGetter.isLocalURL(urlstr, m_info))
                {
                    // found a local URL, store it in a
                    // table entry organized by host and port
                    map.put("LOCAL" + url.getProtocol() + "://" + url.getHost()+ ":" + url.getPort(),  sc);
                }
                else    
                {
                     // get the content now because it's not a PIA component
                     // transform references for remote content
                    sc.getContent(true);
                }
            }
            catch (MalformedURLException ex)
            {
                // if the URL is malformed, just get the content
                sc.getContent();
            }

            // check for displayerror false attribute
            if (attrDispErr != null && (attrDispErr.getValue()).equalsIgnoreCase("false"))
                 bDisplayErr[nListPosCount] = false;
            else
                 bDisplayErr[nListPosCount] = true;

            toBeIncluded[nListPosCount++] = sc;

            String endComment = "End " + tagName + ": ";

            if (attrName != null)
                 endComment += escaper.escape(attrName.getValue()) + " ";

            Comment endCommentNode = doc1.createComment(endComment);

            Node nextSibling = targetContentNode.getNextSibling();

            if (nextSibling != null)
                 parentNode.insertBefore(endCommentNode, nextSibling);
            else
                 parentNode.appendChild(endCommentNode);
        }

        // iterate through the hash table for PIA components to
        // get the content using their blocking function
        java.util.Enumeration e = map.keys();

        int rowcount = 0;

        // go through content list and get & parse the content
        while(e.hasMoreElements())
        {
            // Each value is the list of components gathered for one PIA or local server key.
            String strKey = (String)e.nextElement();

            ArrayList list = (ArrayList)map.get(strKey);
            getPIAContent(list);
            rowcount++;
        }


        // and finally grab the content from components
        // that have been left
        for (int i = 0, j=0; i < nListPosCount; i++)
        {
            // Abort is checked before each inclusion; once set, the main document is dropped and
            // the remaining components are not included.
            if (m_bAborted)
            {
                // delete what we've gotten so far
                m_docMainHTML = null;
                break;
            }

            // Content is not checked for emptiness here since it
            // could be server error OR content that is actually empty.
            // Let the internal methods determine whether to display
            // content or not.

             if (toBeIncluded[i].isErrorDoc() &&
                  bDisplayErr[i] == false)
                  toBeIncluded[i].includeErrorComment();
             else
                  toBeIncluded[i].includeContent();
        }
    }

     public Document assembleFrame(Document doc1)
     {
          // replace TargetContent tags
          replaceFrameComponent(doc1, PortalHTMLConstants.TARGETCONTENT);
          replaceFrameComponent(doc1, PortalHTMLConstants.ICLIENTCOMPONENT);
          // replace TARGET tags
          replaceFrameComponent(doc1, PortalHTMLConstants.TARGET);
          replaceFrameComponent(doc1, PortalHTMLConstants.PAGELET);

          addToolsRelComment(doc1);

          // add title note
          addTitle(doc1);
          
          enableCrossDomainJavascript(doc1);

          return doc1;
     }

     private void replaceFrameComponent(Document doc, String targetTag)
     {
          NodeList targetListNodeList = doc.getElementsByTagName(targetTag);
          int nNumTargetContentTags = targetListNodeList.getLength();

          ContentComponent sc = null;
          String strWinTarget = null;
          Element targetElement = null;
          Element frameElement = null;

          Node[] targetNodes = new Node[nNumTargetContentTags];
          for (int k = 0; k < nNumTargetContentTags; k++)
               targetNodes[k] = targetListNodeList.item(k);

          // go through content list and get & parse the content
          for (int i = 0; i < nNumTargetContentTags; i++)
          {
               targetElement = (Element)targetNodes[i];
               strWinTarget = null;
               frameElement = null;

               if(psp.useTidy())
               {
                    frameElement = (Element)targetElement.getPreviousSibling();
               }
               else
               {
                    //with tidy the target element follows the frame element as a sibling;
                    //otherwise it is nested within the frame element.
                    frameElement = (Element)targetElement.getParentNode();
               }
               // The tag is used only when its associated element is a FRAME (case-insensitive);
               // otherwise it stays in the document untouched.
               if(frameElement == null || !frameElement.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME))
               {
                    continue;
               }

               Node parentNode = targetElement.getParentNode();

               if(parentNode == null)
                    continue;

               //remove the targetcontent node
               parentNode.removeChild(targetElement);

               sc = ContentComponent.createComponent(targetTag, this, targetElement);
               sc.setPreviousNode(frameElement);
               sc.addFrameContent(frameElement);
          }
     }

    /**
     * Add a copyright and tools release comment before the HEAD element
     */
    private void addToolsRelComment(Document doc)
    {
        if (doc == null)
            return;

        String strCopyright = "Copyright (c) 2000-2002 Acme Portal Systems, Inc.  All Rights Reserved.";

        // The comment is added only when a session exists, and only before the first HEAD that has
        // a parent.
        if (m_info.session.getSession() != null)
        {
            Properties pSessionProps = m_info.pSessionProps;
            String strBrowser = PSHttpUtil.getFieldValue(pSessionProps, "browserType");
            String strBrowserVer = PSHttpUtil.getFieldValue(pSessionProps, "browserVersion");
            String strVersion = strBrowser + "/" + strBrowserVer;
            String strToolsRel = "ToolsRel:" + m_info.session.getSession().getToolsRel();
            String strTargetLabel = "Portal Target URL: " + m_strOriginalURL;

            String strBegin = "\n";

            String strCopyrightComment = strBegin + strCopyright + "\n" +
                                         strVersion + " " +
                                         strToolsRel + " " +
                                         strTargetLabel;

            Comment cComment = doc.createComment(strCopyrightComment);

            Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);

            if (head != null)
            {
                Node headParent = head.getParentNode();
                if (headParent != null)
                    headParent.insertBefore(cComment, head);
            }
        }
    }


    private void addTitle(Document doc)
    {
        if (doc == null)
            return;

        String strTitle = null;

        // Title source order: the content reference label, then the registry name, then an empty
        // string.
        if (m_cr != null && m_cr.getLabel() != null)
        {
            strTitle = m_cr.getLabel();
        }
        else if (m_info.registry != null)
        {
            strTitle = m_info.registry.getName();
        }

        // use an empty title when no label is available
        if (strTitle == null)
            strTitle = "";

        // look for head element in document to insert title element
        Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);

        if (head != null)
        {
            // Any existing title is handled before the new one is appended as the last child of
            // HEAD, so the page's title comes from the label chosen above.
            Proxyizer.removeTitle(doc);
            Element titleel = doc.createElement(PortalHTMLConstants.TITLE);
            titleel.appendChild(doc.createTextNode(strTitle));
            head.appendChild(titleel);
        }
    }
    
    private void enableCrossDomainJavascript(Document doc)
    {
         if(doc == null)
              return;
         PAInfo pai = m_info;
         String authTokenDomain = PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);
         
         // Nothing is added when there is no auth token domain or the document has no HEAD.
         if(authTokenDomain == null || authTokenDomain.equals(""))
              return;
         Element script = doc.createElement("script");
         script.setAttribute("language", "JavaScript");
         // A cookie domain such as ".example.com" becomes "example.com", since document.domain
         // takes a host name without the leading dot.
         if(authTokenDomain.startsWith("."))
              authTokenDomain = authTokenDomain.substring(1);
              
         String js = "document.domain = " + authTokenDomain;
         script.appendChild(doc.createTextNode("document.domain=\"" + authTokenDomain + "\";"));
         Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
         
         if(head == null)
              return;
         // The script goes first in HEAD so the domain is set before any other script in the head
         // runs.
         Node firstChild = head.getFirstChild();
         if(firstChild == null)
              head.appendChild(script);
         else
              head.insertBefore(script, firstChild);
         return;
    }

    public void setTargetFrameName(String strTargetName)
    {
        m_strTargetName = strTargetName;
    }

    public String getTargetFrameName()
    {
        return m_strTargetName;
    }

    /**
     * Set the tab name that is associated with homepage tab.
     *
     * @param tabName name of homepage tab
     */
    public void setHomepageTabname(String tabName)
    {
        m_strHomepageTabname = tabName;
    }

    /**
     * Get the tab name that is associated with homepage tab.
     * @return the homepage tab name
     */
    public String getHomepageTabname()
    {
        return m_strHomepageTabname;
    }

    private boolean isPIAURL(String urlstr, PAInfo info)
    {
        if (!ContentGetter.isLocalURL(urlstr, info))
        {
           // check if the URL looks like it needs SSO
           if ((urlstr.indexOf("/psc/") > 0) ||
               (urlstr.indexOf("iclientServlet") > 0) ||
               (urlstr.indexOf("PIA") == 0))
               return true;
        }

        return false;
    }

    private void getPIAContent(ArrayList list)
    {
        // A missing list is ignored, as is an empty one.
        if (list == null)
           return;

        int len = list.size();

        for (int i=0; i < len; i++)
        {
            ContentComponent scomp = (ContentComponent)list.get(i);
            // False is passed here, unlike the true used for remote content fetched immediately.
            scomp.getContent(false);
        }
    }
}

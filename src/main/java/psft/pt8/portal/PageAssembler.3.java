/*
 * Builds a portal page as a DOM document by swapping component tags for comment-marked slots
 * filled with each component's fetched content, then adding a tools release comment, a title and
 * generated scripts. The assemble path works on the template when one is given, otherwise on the
 * target content document itself. The assembleFrame path instead ties each component tag to the
 * frame element just before it. During tag replacement, PIA and local components are grouped by
 * protocol, host and port and fetched after all tags of a kind are detached, while other
 * components are fetched as each tag is met. Calling abort makes replacement return early or
 * clears the main document, so assemble returns null.
 */
package psft.pt8.portal;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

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
 * PageAssembler takes a portal template document (or, without a template, the
 * target content document), replaces the component tags of the template with
 * the fetched content of each component, and adds the tools release comment,
 * the title and the generated scripts to the resulting document.
 */
 
public class PageAssembler 
{
    private Document m_docTargetContent = null;
    /**
     * Holds the page being built; replaceComponent sets it to null when it sees abort while
     * including content.
     */
    private Document m_docMainHTML = null;
    private ContentRef m_cr = null;
    private PAInfo m_info = null;
    private ContentGetter m_getter = null;
    private String m_strOriginalURL = null;
    private String m_strTargetName = null;
    private String m_strHomepageTabname = null;
    /**
     * Set by abort and checked at the start of replaceComponentTags and replaceComponent and
     * before each include step; nothing here clears it.
     */
    private boolean m_bAborted = false;
    /**
     * Supplies the script text that assemble and assembleFrame add, but only when its isReady
     * reports true.
     */
    private ScriptGenerator m_script;
    
    /**
     * Stores the collaborators that components read back through the getters, and creates a script
     * generator for this assembler.
     */
    public PageAssembler(PAInfo info, String strOriginalURL, 
                         ContentRef cr, ContentGetter getter) 
    {
        m_info = info;
        m_strOriginalURL = strOriginalURL;
        m_cr = cr;
        m_getter = getter;
        m_script = new ScriptGenerator();
    }

    /**
     * Only raises the flag; work in progress stops at its next check of it.
     */
    public synchronized void abort()
    {
        m_bAborted = true;
    }
    
    public Document getTargetContent() {
        return m_docTargetContent;
    }
    
    public Document getMainHTMLDoc() {
        return m_docMainHTML;
    }
    
    public PAInfo getInfo() {
        return m_info;
    }
    
    public ContentGetter getGetter() {
        return m_getter;
    }
    
    public ContentRef getContentRef() {
        return m_cr;
    }
    
    public String getOriginalURL() {
        return m_strOriginalURL;
    }
    
    
    public Document assemble(Document docTemplate, Document docTargetContent) 
    {
        m_docTargetContent = docTargetContent;
        
        //m_docMainHTML is the template document - m_docTargetContent becomes a component of this doc
        //if no template, then the target content is used as the doc
        if (docTemplate != null) {
            m_docMainHTML = docTemplate;
            replaceComponentTags(m_docMainHTML);
            // A null main document here means abort was seen while content was being included, so
            // the page is abandoned.
            if (m_docMainHTML == null) return null;
        } else {
             //if template is not available, then use target content as doc
            System.out.println("Template not available");
            m_docMainHTML = docTargetContent;
        }
        
        addToolsRelComment(m_docMainHTML);
        addTitle(m_docMainHTML);
        // SP_1 script text goes into the head, and SP_2 text is appended as the last child of the
        // html element.
        if(m_script.isReady()) {
			String s3 = m_script.getScriptStr(ScriptGenerator.SP_1);
			String s4 = m_script.getScriptStr(ScriptGenerator.SP_2);
			addScript1(m_docMainHTML, s3);
			addScript2(m_docMainHTML, s4);
		}	
        return m_docMainHTML;
    }
    
    
    /**
     * Scans meta elements for an http-equiv of refresh, in any case, whose content holds
     * cmd=expire either plain or encoded as cmd%3dexpire. It returns at the first match and does
     * not alter the document.
     */
    public void addExpireNode(Document doc) 
    {
        boolean isExpired = false;
        NodeList nlMetas = doc.getElementsByTagName(PortalHTMLConstants.META);
        
        for (int i = 0, n = nlMetas.getLength(); i < n; i++) {
            Node m = nlMetas.item(i);
            NamedNodeMap m_Attrs = m.getAttributes();
            Node nodeCmd = null;
            
            if (m_Attrs != null) {
                String refStart = "cmd=expire";
                nodeCmd = m_Attrs.getNamedItem("http-equiv");
                
	            if (nodeCmd != null && nodeCmd.getNodeValue().equalsIgnoreCase("refresh")) {
                    nodeCmd = m_Attrs.getNamedItem("content");
                    if (nodeCmd != null) {
                        String content = nodeCmd.getNodeValue();
                        // Lower-casing first lets both forms match regardless of case; for
                        // example, CMD%3DEXPIRE becomes cmd%3dexpire and matches.
                        if (content.toLowerCase().indexOf(refStart) != -1 || 
                            content.toLowerCase().indexOf("cmd%3dexpire") != -1) 
                        {
                            isExpired = true;
                            return;
                        }
                    }
                }
            }
        }
    }
    
    //replaces the target content, iclient component, target and pagelet tags
    //with the fetched content of each component
    public void replaceComponentTags(Document doc) 
    {
        if (doc == null || m_bAborted == true) return;
        
        // Each kind is handled in full before the next; only iclient components and pagelets may
        // appear more than once.
        replaceComponent(doc, PortalHTMLConstants.TARGETCONTENT, false);
        replaceComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT, true);
        replaceComponent(doc, PortalHTMLConstants.TARGET, false);
        replaceComponent(doc, PortalHTMLConstants.PAGELET, true);
    }
    
    /**
     * Works in two passes. The first detaches each tag, leaves begin and end comments in its
     * place, and either fetches its content or files it under a server key. The second fetches
     * each server group, then inserts each component's content or an error comment.
     */
    public void replaceComponent(Document doc, String name, boolean multiples) 
    {
        if (doc == null || m_bAborted == true) return;
        
        NodeList nlTargetCont = doc.getElementsByTagName(name);
        int componentCount = nlTargetCont.getLength();
        // Collects the grouped components under their server keys; each value is read back as an
        // ArrayList for getPIAContent.
        ServerComponentMap serverMap = new ServerComponentMap(this, componentCount);
        // If [TargetContent]s > 1 ignore.
        // If [Pagelet]s > 1, OK.
        if (multiples == false && componentCount > 1) {
            PIAContext.getPIAContext().log("Error:  Multiple TargetContent tags found in template - ignoring.");
            componentCount = 1;
        }
        
        // Parallel arrays indexed by compIndex: each component, and whether its fetch error should
        // be shown.
        ContentComponent[] components = new ContentComponent[componentCount];
        boolean[] bDisplayError = new boolean[componentCount];
        int compIndex = 0;
        boolean isErrorDoc = false;
        
        /*
        * Process each component tag - ex. <TargetContent>:
        * the tag is removed, begin and end comments are placed where it was,
        * and its content is fetched at once or grouped by server for later
        */
        for (int i = 0; i < componentCount; i++) 
        {
            Node nodeOrig = nlTargetCont.item(0);
            // The tag list comes from getElementsByTagName and shrinks as each tag is removed, so
            // its first item is always the next tag to process; a null item is skipped.
            if (nodeOrig == null) continue;
            
            Node nodeParent = nodeOrig.getParentNode();
            if (nodeParent == null) continue;
            
            // The previous sibling is taken before removal so the begin comment can be placed
            // where the tag stood.
            Node nodePrev = nodeOrig.getPreviousSibling();
            nodeParent.removeChild(nodeOrig);
            
            ContentComponent component = null;
            NamedNodeMap m_Attrs = nodeOrig.getAttributes();
            Node nodeName = null;
            Node nodeAttr = null;
            // URL escaping is applied to the name attribute before it goes into the begin and end
            // comments.
            Escaper escaper = new Escaper(Escaper.URL);
            
            //get the name of the component
            nodeName = m_Attrs.getNamedItem("name");
            //get the display error property (if any) of the component
            nodeAttr = m_Attrs.getNamedItem("displayerror");
            component = ContentComponent.createComponent(name, this, nodeOrig);            
            
            // Text is "Begin ", the tag name, then ": " and the escaped name attribute when one is
            // present, followed by " URL: " and the component URL.
            String strTemp = "Begin " + name + (nodeName != null ? ": " + escaper.escape(nodeName.getNodeValue()) : "");
            String strGetURL = " URL: " + component.getURL();
            Comment beginComment = doc.createComment(strTemp + strGetURL);
            // With a previous sibling, the comment goes right after it; without one, it becomes
            // the parent's first child, which is where the removed tag stood.
            if (nodePrev != null) {
                Node nodeNext = nodePrev.getNextSibling();
                if (nodeNext != null)
                    nodeParent.insertBefore(beginComment, nodeNext);
                else
                    nodeParent.appendChild(beginComment);
            }
            else {
                nodeParent.insertBefore(beginComment, nodeParent.getFirstChild());
            }
            // The begin comment, not the removed tag, is registered as the component's previous
            // node.
            component.setPreviousNode(beginComment);
            
            try {
                //PIA and local components are grouped by protocol, host and port
                //and fetched together later; any other component is fetched now
                String urlStr = component.getURL();
                // A URL that java.net.URL cannot parse skips grouping and is fetched at once
                // through the no-argument getContent.
                URL urlGet = new URL(urlStr);
                if (isPIAURL(urlStr, m_info)) {
                    String key = "PIA" + urlGet.getProtocol() +
                                          "://" + urlGet.getHost() + 
                                          ":" + urlGet.getPort();
                    serverMap.put(key, component);
                }
                else if (ContentGetter.isLocalURL(urlStr, m_info)) {
                    String key = "LOCAL" + urlGet.getProtocol() +
                                           "://" + urlGet.getHost() + 
                                           ":" + urlGet.getPort();
                    serverMap.put(key, component);
                }
                else {
                    component.getContent(true);
                }
            }
            catch (MalformedURLException ex) {
                component.getContent();
            }
            
            // A displayerror value of false, in any case, turns error display off; a missing
            // attribute or any other value leaves it on.
            if (nodeAttr != null && nodeAttr.getNodeValue().equalsIgnoreCase("false"))
                bDisplayError[compIndex] = false;
            else
                bDisplayError[compIndex] = true;
            components[compIndex++] = component;
            
            // add in end comment
            Comment endComment = doc.createComment("End " + name + ": " + (nodeName == null ? "" : escaper.escape(nodeName.getNodeValue()) + " "));
            Node nodeNext = nodeOrig.getNextSibling();
            if (nodeNext != null)
                nodeParent.insertBefore(endComment, nodeNext);
            else
                nodeParent.appendChild(endComment);
        } 
        
        // fetch the grouped components of each server
            Set set = serverMap.keySet();
            Iterator iter = set.iterator();
            int nColSubCompCount = 0;
            while (iter.hasNext()) {
                String key = (String) iter.next();
                ArrayList list = (ArrayList) serverMap.get(key);
                getPIAContent(list);
                nColSubCompCount++;
            }
            
        // Abort is checked before each include, so components already included stay in the
        // document while the main document reference is cleared.
        for (int i = 0; i < componentCount; i++) {
            if (m_bAborted == true) {
                m_docMainHTML = null;
                break;
            }
            
            // An error result becomes a comment only when displayerror was false; otherwise the
            // error content is included like normal content.
            if (components[i].isErrorDoc() == true && bDisplayError[i] == false) {
                components[i].includeErrorComment();
            }
            else 
                components[i].includeContent();
        }
    }
    
    /**
     * Frame variant: tags are tied to frames rather than fetched here. The same comment and title
     * are added, SF_1 and SF_2 scripts go into the head and the html element, and a
     * document.domain script is put first in the head. This path does not check the abort flag.
     */
    public Document assembleFrame(Document doc) 
    {
        replaceFrameComponent(doc, PortalHTMLConstants.TARGETCONTENT);
        replaceFrameComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT);
        replaceFrameComponent(doc, PortalHTMLConstants.TARGET);
        replaceFrameComponent(doc, PortalHTMLConstants.PAGELET);
        
        addToolsRelComment(doc);
        addTitle(doc);
		if(m_script.isReady()) {
			String s1 = m_script.getScriptStr(ScriptGenerator.SF_1);
			String s2 = m_script.getScriptStr(ScriptGenerator.SF_2);
			addScript1(doc, s1);
			addScript2(doc, s2);
		}	
        
        enableCrossDomainJavascript(doc);
        return doc;
    }
    
    
    /**
     * Walks the list backwards because each removal shrinks the live NodeList; going from the end
     * keeps the indices of unvisited tags valid.
     */
    private void replaceFrameComponent(Document doc, String name) 
    {
        NodeList nlTargetCont = doc.getElementsByTagName(name);
        int componentCount = nlTargetCont.getLength();
        for (int i = componentCount - 1; i >= 0; i--) {
            ContentComponent component = null;
            Element nodeFrame = null;
            
            Element nodeOrig = (Element) nlTargetCont.item(i);
            Node nodePrev = nodeOrig.getPreviousSibling();
            // A tag is handled only when the node right before it is a FRAME element, matched
            // without regard to case; a text node or any other node in between leaves the tag in
            // place.
            if (!(nodePrev instanceof Element)) continue;
            nodeFrame = (Element) nodePrev;
            
            if (nodeFrame == null || !nodeFrame.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME))
                continue;
            
            Node nodeParent = nodeOrig.getParentNode();            
            if (nodeParent == null) continue;
            nodeParent.removeChild(nodeOrig);
            
            component = ContentComponent.createComponent(name, this, nodeOrig);
            // The frame becomes the component's previous node and receives the frame content,
            // while the tag itself has already been dropped from the document.
            component.setPreviousNode(nodeFrame);
            component.addFrameContent(nodeFrame);
        }    
    }
    
   /**
    * Appends a script element holding the given text as the last child of the first head element;
    * without a head, nothing is added.
    */
   private void addScript1(Document doc, String script) {
        
        String script_name = script;
		Node nodeHead = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
		if (nodeHead == null) return;
		Node node1 = doc.createTextNode(script_name);
		Element ele1=doc.createElement(PortalHTMLConstants.SCRIPT);
		ele1.appendChild(node1);
		nodeHead.appendChild(ele1);
		
	}
	
	/**
	 * Appends the script element as the last child of the first html element, after all of its
	 * existing children.
	 */
	private void addScript2(Document doc,String script) {
		String script_name = script;
		Node nodeHead = doc.getElementsByTagName(PortalHTMLConstants.HTML).item(0);
		Node node1 = doc.createTextNode(script_name);
		Element ele1=doc.createElement(PortalHTMLConstants.SCRIPT);
		ele1.appendChild(node1);
		nodeHead.appendChild(ele1);
		
	}
 
    
    /**
     * Builds a comment of a newline, a fixed notice line, then "browserType/browserVersion
     * ToolsRel:<release> Portal Target URL: <url>", and inserts it just before the head, inside
     * the head's parent. Nothing is added without a session or a head that has a parent.
     */
    private void addToolsRelComment(Document doc) {
        if (doc == null)
            return;
        if (m_info.session.getSession() == null) return;
        Properties pSessionProps = m_info.pSessionProps;
        String s = PSHttpUtil.getFieldValue(pSessionProps, "browserType");
        String v = PSHttpUtil.getFieldValue(pSessionProps, "browserVersion");
        String c = "Copyright (c) 2000-2002 Example Vendor, Inc.  All Rights Reserved.";
        String t = s+"/"+v;
        String r = "ToolsRel:" + m_info.session.getSession().getToolsRel();
        String u = "Portal Target URL: " + m_strOriginalURL;
        String strComment = "\n" + c + "\n" + t + " " + r + " " + u;
        Comment nodeBeginComment = doc.createComment(strComment);
        Node nodeHead = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
        
        if (nodeHead != null && nodeHead.getParentNode() != null) 
            nodeHead.getParentNode().insertBefore(nodeBeginComment, nodeHead);
    }
    
    /**
     * Title source order is the content reference label, then the registry name, then an empty
     * string; for example, a null label with a registry named Home gives the title Home.
     */
    private void addTitle(Document doc) {
        String strTitle = null;
        
        if (m_cr != null && m_cr.getLabel() != null)
            strTitle = m_cr.getLabel(); //getting title from cref object
        else if (m_info.registry != null) {
            strTitle = m_info.registry.getName();  //getting title from registry object
        }
        
        if (strTitle == null) strTitle = "";
        
        //now place the title tag in the header of the document
        Node nodeHead = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
        // Existing titles are removed only when a head exists, so a document without a head keeps
        // its titles; the new title goes last in the head.
        if (nodeHead != null) {
            //first remove all title nodes
            Proxyizer.removeTitle(doc);
            //now create the new title node and attach it under the parent
            Element e1 = (Element)doc.createElement(PortalHTMLConstants.TITLE);
            Node n1 = doc.createTextNode(strTitle);
            e1.appendChild(n1);
            nodeHead.appendChild(e1);
        }
    }
    
    /**
     * Sets document.domain to the session's auth token domain with one leading dot removed, so
     * .example.com gives document.domain="example.com";. The script goes first in the head, and a
     * null or empty domain adds nothing.
     */
    private void enableCrossDomainJavascript(Document doc) {
        if (doc == null) return;
        String auth_token_domain = PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);
        if (auth_token_domain == null || auth_token_domain.equals("") == true) return;
        Element nodeScript = (Element) doc.createElement("script");
        nodeScript.setAttribute("language", "JavaScript");
        String strScriptPrefix = "document.domain=\"";
        if (auth_token_domain.startsWith(".")) {
            auth_token_domain = auth_token_domain.substring(1);
        }
        strScriptPrefix += auth_token_domain;
        Text textScript = (Text) doc.createTextNode(strScriptPrefix + "\";");
        nodeScript.appendChild(textScript);
        Node nodeHead = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
        if (nodeHead != null) {
            Node node1 = nodeHead.getFirstChild();
            if (node1 == null) 
                nodeHead.appendChild(nodeScript);
            else
                nodeHead.insertBefore(nodeScript, node1);
        }
    }
    
    public void setTargetFrameName(String strFrameName) {
        m_strTargetName = strFrameName;
    }
    
    public String getTargetFrameName() {
        return m_strTargetName;
    }
    
    public void setHomepageTabname(String strHomepage) {
        m_strHomepageTabname = strHomepage;
    }
    
    public String getHomepageTabname() {
        return m_strHomepageTabname;
    }
    
    
    private boolean isPIAURL(String strURL, PAInfo info) {
        if (ContentGetter.isLocalURL(strURL, info)) return false; 
        if (strURL.indexOf("/psc/") > 0 ||
            strURL.indexOf("iclientServlet") > 0 || 
            strURL.indexOf("PIA") == 0)
            return true;
        else
            return false;
    }
   
    /**
     * Fetches each component of one server group in list order with getContent(false); a null list
     * is ignored.
     */
    private void getPIAContent(ArrayList array) {
        if (array == null) return;
        int nSize = array.size();
        for (int i = 0; i < nSize; i++) {
            ContentComponent component = (ContentComponent)array.get(i);
            component.getContent(false);
        }
    }
}

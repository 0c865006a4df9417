package psft.pt8.portal;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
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
 * Assembles the document for the Portal.  The component tags found in the
 * Portal template (Target Content, iClient component, Target and Pagelet tags)
 * are replaced with the content they refer to, and the title, the tools release
 * comment and the generated scripts are added to the resulting document.
 */
public class PageAssembler {
   
   private Document   m_docTargetContent            = null;  // Target page DOM document, content to embed in the main template
   private Document   m_docMainHTML                 = null;  // Portal template DOM document that includes embedded target page code
   private ContentRef m_cr                          = null;  // ContentRef object
   private PAInfo     m_info                        = null;  // information for assembling and proxyizing documents
   private ContentGetter m_getter                   = null;  // object that retrieves content for the target page
   private String     m_strOriginalURL              = null;  // URL of content to display
   private String     m_strTargetName               = null;  // name of target frame (if frames are used)
   private String     m_strHomepageTabname          = null;  // homepage tab name, if any
   private boolean    m_bAborted                    = false; // flag indicating if assembling was aborted
   private ScriptGenerator m_script ;
    
   /**
    * Constructs a PageAssembler object.  Sole contructor for this class
    * @param painfo object containing information about the document to process
    * @param originalURL the URL of the initial content page to display
    * @param cr ContentRef object for the content to display
    * @param getter ContentGetter object used to download content
    */
   public PageAssembler(PAInfo painfo, String originalURL, ContentRef cr,
                        ContentGetter getter) {
      m_info         = painfo;             // information for assembling and proxyizing documents
      m_strOriginalURL = originalURL;      // URL of content to display
      m_cr           = cr;                 // ContentRef object
      m_getter       = getter;             // object that retrieves content for the target page      
      m_script       = new ScriptGenerator();          
   }
   
   /**
    * Tell PageAssembler to stop assembling.  This enables the PageAssembler to
    * exit early
    */
   public synchronized void abort() {
      m_bAborted = true;
   }
   
   /**
    * Get the Document for the Target Content
    * @return the target content Document
    */
   public Document getTargetContent() {
      return m_docTargetContent;
   }
   
   /**
    * Get the completed Document for the Portal page.  The returned
    * document has the Portal Template and all embedded Portal content
    * @return the portal page Document
    */
   public Document getMainHTMLDoc() {
      return m_docMainHTML;
   }
   
   /**
    * Get the PAInfo object for the current request
    * @return the PAInfo object associated with this request
    */
   public PAInfo getInfo() {
      return m_info;
   }
   
   /**
    * Get the ContentGetter object used by the PageAssembler 
    * for retrieving content
    * @return the ContentGetter object
    */
   public ContentGetter getGetter() {
      return m_getter;
   }
   
   /**
    * Get the ContentRef object for the current target page being processed
    * @return the ContentRef object used by the PageAssembler
    */
   public ContentRef getContentRef() {
      return m_cr;
   }
   
   /**
    * Get the URL request associated with this PageAssembler
    * @return the URL for the current content Request
    */
   public String getOriginalURL() {
      return m_strOriginalURL;
   }
   
   
   /**
    * Assembles the final Portal page.  In addition to assembling the page, 
    * this method detects and replaces any component tags
    * that are in the template with the web site content.  Without a template
    * the content document itself is used as the page.
    * @param templateDoc the Portal template document to use for this request
    * @param contentDoc the document for the Target Web page
    * @return the resulting portal page Document
    */
   public Document assemble(Document templateDoc, Document contentDoc) {
      String strTemplate = ""; // empty string 
   
      // The content document is stored before replacement, so components built from this assembler
      // can reach it through getTargetContent.
      m_docTargetContent = contentDoc;
      
      if (templateDoc != null) {
         m_docMainHTML = templateDoc;
         replaceComponentTags(m_docMainHTML);
         if (m_docMainHTML == null) {
            return null;
         }
         
      } else {
         System.out.println("Template not available");
         // Without a template, the content document itself receives the comment, title and
         // scripts.
         m_docMainHTML = contentDoc;
      }
      // Decoration runs after replacement, in this order: tools release comment, title, then the
      // generated scripts.
      addToolsRelComment(m_docMainHTML);
      addTitle(m_docMainHTML);
      // Scripts are added only when the generator reports ready. The SP_1 script goes at the end
      // of head, and the SP_2 script goes at the end of the html element.
      if(m_script.isReady()) {
	String sc1 = m_script.getScriptStr(ScriptGenerator.SP_1);
	String sc2 = m_script.getScriptStr(ScriptGenerator.SP_2);
	addScript1(m_docMainHTML,sc1);
	addScript2(m_docMainHTML,sc2);	
	
      }
      return m_docMainHTML;
   }
   
   
   /**
    * Checks for a refresh meta tag whose content contains an expire command
    */
   public void addExpireNode(Document document) {
      boolean bUseCachedTemplate = false;
      // The scan covers every meta element with http-equiv "refresh". It looks, ignoring case, for
      // "cmd=expire" or its URL-encoded form "cmd%3dexpire" in the content attribute, and stops at
      // the first match.
      NodeList list = document.getElementsByTagName(PortalHTMLConstants.META);
      int count = list.getLength();
      Node node;
      NamedNodeMap attribs;
      Attr attr;
      
      for (int i=0;i<count;i++) {
         node = list.item(i);
         attribs = node.getAttributes();
         
         if (attribs != null) {
            // Check for HTTP-Equiv atttribute
            attr = (Attr)attribs.getNamedItem("http-equiv");
            if (attr != null && attr.getValue().equalsIgnoreCase("refresh")) {
               // Check for Content attributes
               attr = (Attr)attribs.getNamedItem("content");
               if (attr != null) {
                  String strContent = attr.getValue();
                  
                  if (strContent.toLowerCase().indexOf("cmd=expire") != -1 ||
                      strContent.toLowerCase().indexOf("cmd%3dexpire") != -1) {
                     bUseCachedTemplate = true;
                     break;
                  }
               }
            }
         }
      }
      
      return;
   }
   
   /**
    * Locate templates tags (Target Content, iClient component, Target and Pagelet tags)
    * and replace them with the web site content
    * @param document the Portal page document
    */
   public void replaceComponentTags(Document document) {
      //  Replace Component
      if (document == null || m_bAborted) return;
      
      // Tags are replaced in a fixed order: Target Content, iClient component, Target, then
      // Pagelet. The boolean says whether more than one tag of that kind is accepted.
      replaceComponent(document, PortalHTMLConstants.TARGETCONTENT, false);
      replaceComponent(document, PortalHTMLConstants.ICLIENTCOMPONENT, true);      
      replaceComponent(document, PortalHTMLConstants.TARGET, false);      
      replaceComponent(document, PortalHTMLConstants.PAGELET, true);
   }
   
   
   // Depend on the flag to indicate if the component tag (such as iClientComponent)
   // accept more than one tag.
   public void replaceComponent(Document document, String tagName, boolean similarTagOK) 
   {
      int count;
      Node targetNode = null, parentNode = null, previousNode = null, nextNode = null, sibling = null;
      Attr name = null, errorAttr = null;
      ContentComponent component;
      int j, index = 0;
      String urlFromComponent;
      URL url;
      
      if (document == null || m_bAborted) {
         return;
      }

      NodeList targetnl = document.getElementsByTagName(tagName);
      count = targetnl.getLength();
      ServerComponentMap map = new ServerComponentMap(this, count);
      
      // A tag kind that accepts one occurrence is cut to the first tag in document order. The
      // ServerComponentMap above was already sized with the uncut count.
      if (!similarTagOK && count > 1) {
         PIAContext.getPIAContext().log("Error:  Multiple TargetContent tags found in template - ignoring.");
         count = 1;
      }
      ContentComponent[] components = new ContentComponent[count];
      boolean[] errorDocOK = new boolean[count];
      boolean hasPAError = false;
      
      for (j = 0; j < count; j++)
      {
         targetNode = targetnl.item(0);
			                          
         if (targetNode != null)
         {
            parentNode = targetNode.getParentNode();
            if (parentNode != null)
            {
               previousNode = targetNode.getPreviousSibling();
                    
               // Remove the component tag from the template
               parentNode.removeChild(targetNode);
                                            
               NamedNodeMap attribs = targetNode.getAttributes();                  
               name = (Attr)attribs.getNamedItem("name");                  
               errorAttr = (Attr)attribs.getNamedItem("displayerror");
               
               Escaper escaper = new Escaper(Escaper.URL);
               component = ContentComponent.createComponent(tagName, this, targetNode);
               
               String comment = "Begin ";
	       comment += tagName;
               if (name != null) {
                  comment += ": " + escaper.escape(name.getValue());
               }
               comment += " URL: " + component.getURL();
               Comment cmt = document.createComment(comment);
               
               // add Begin comment tag before the component
               if (previousNode != null) {
                  sibling = previousNode.getNextSibling();
                  
                  if (sibling != null) {
                     parentNode.insertBefore(cmt, sibling);
                  
                  } else {
                     parentNode.appendChild(cmt);
                  }
               } else {
                  parentNode.insertBefore(cmt, parentNode.getFirstChild());
               }         

               // The Begin comment is handed to the component as its previous node, so it must
               // already be in the tree before content is included at the end of this method.
               component.setPreviousNode(cmt);
               
               try {
                  urlFromComponent = component.getURL();
                  url = new URL(urlFromComponent);
                  
                  // PIA and local URLs are grouped by server and downloaded below
                  if (isPIAURL(urlFromComponent, m_info)) {
                     map.put("PIA"+url.getProtocol()+"://"+url.getHost()+":"+url.getPort(), component);
                  } else if (ContentGetter.isLocalURL(urlFromComponent,
							     m_info)) {
                     // Local URLs carry their own prefix, so a local component and a PIA component
                     // on the same server never share a group.
                     map.put("LOCAL"+url.getProtocol()+"://"+url.getHost()+":"+url.getPort(), component);
                  } else {
                     // URLs that are neither PIA nor local are fetched here, one at a time, with
                     // getContent(true). Grouped components are fetched only after the loop,
                     // through getPIAContent, which passes false.
                     component.getContent(true);
                  }
               } catch (MalformedURLException e) {
                  // A string that java.net.URL cannot parse is never grouped. It is fetched at
                  // once through the no-argument getContent.
                  component.getContent();
               }
               
               // Only displayerror="false", in any letter case, suppresses the error document. A
               // missing attribute or any other value allows it.
               if (errorAttr != null && errorAttr.getValue().equalsIgnoreCase("false")) {
                  errorDocOK[index] = false;
               
               } else {
                  errorDocOK[index] = true;
               }
               
               components[index++] = component;
              
               // add End comment tag
               cmt = document.createComment("End "+
                                             tagName +
                                             ": " + ((name == null)? "" : escaper.escape(name.getValue())+" "));
               
               nextNode = targetNode.getNextSibling();                
               if (nextNode != null) {
                  nextNode.insertBefore(cmt, nextNode);
                  
               } else {
                  parentNode.appendChild(cmt);
               }                                
            }
         }
      }
      
      // Download the content for each group of PIA and local URLs
       int groups = 0;
       ArrayList list;
       Iterator it;
       Set keys;
      keys = map.keySet();
      it = keys.iterator();
       
      // Each group is downloaded in one pass. Groups are handled in the order the map's key set
      // yields them.
      while (it.hasNext()) {
          list = (ArrayList)map.get(it.next());
          getPIAContent(list);
         groups++;
         }
       
      // Insert the content of each component into the portal page
      for (int i=0;i<count;i++) {
         // Abort is checked before each insertion. Once it is set, the remaining components are
         // not included and getMainHTMLDoc returns null.
         if (m_bAborted) {
            m_docMainHTML = null;
            break;
         }
         // An error document whose tag forbids display is replaced by an error comment. Every
         // other component, including allowed error documents, gets its content.
         if (components[i].isErrorDoc()) {
            if (!errorDocOK[i]) {
               // Replace with an HTML Comment
               components[i].includeErrorComment();
               continue;
            }
         }
         components[i].includeContent();
      }
   }


   /**
    * Assemble the Portal Document (frames cases) and initiate the embedding of content.
    * This method detects and replaces any component tags that follow
    * Frame elements in the template with the web site content.
    * @param document DOM Document representing the template
    * @return the final assembled document containing the embedded target content
    */
   public Document assembleFrame(Document document) {
      
      //  Replace Component
	  replaceFrameComponent(document, PortalHTMLConstants.TARGETCONTENT);
	  replaceFrameComponent(document, PortalHTMLConstants.ICLIENTCOMPONENT);
      replaceFrameComponent(document, PortalHTMLConstants.TARGET);
      replaceFrameComponent(document, PortalHTMLConstants.PAGELET);
      
      addToolsRelComment(document);
      addTitle(document);
      if(m_script.isReady()) {
	String sc1 = m_script.getScriptStr(ScriptGenerator.SF_1);
	String sc2 = m_script.getScriptStr(ScriptGenerator.SF_2);
	addScript1(document,sc1);
	addScript2(document,sc2);	
      }
      // The document.domain script is added only on the frames path.
      enableCrossDomainJavascript(document);
      return document;
   }
   
   /**
    * This method is used for frames and is like replaceComponent but does less work.
    * It adds no comments; the content is added to the Frame element
    * directly preceding the component tag
    * @param document the document to process
    * @param tagName the type of Portal content tag being processed
    */
   private void replaceFrameComponent(Document document, String tagName) {
      int count;
      Node targetNode = null, parentNode = null;
      ContentComponent component;
      int j;
      Element previousNode = null, tmpNode = null;
      
      NodeList targetnl = document.getElementsByTagName(tagName);              
      count = targetnl.getLength();
      
      for (j=count-1;j>=0;j--)
      {
         
         // A component tag is handled only when its immediately preceding sibling is a FRAME
         // element, compared ignoring case.
         tmpNode = (Element)targetnl.item(j); 
         previousNode = null;
         Node prevSibling = tmpNode.getPreviousSibling();
         previousNode = (prevSibling instanceof Element) ? (Element)prevSibling : null;
                 
         if (previousNode != null && 
            previousNode.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME) &&
            (targetNode = (Element)tmpNode) != null)
         {
            parentNode = targetNode.getParentNode();
            if (parentNode != null)
            {
               // Remove the component tag from the template
               parentNode.removeChild(targetNode);
                  
               component =  ContentComponent.createComponent(tagName, this, targetNode);
                  
               // The FRAME element serves as the anchor here, and no Begin or End comments are
               // added.
               component.setPreviousNode(previousNode);
               component.addFrameContent(previousNode);
            }
         }
      }
   }
   

   /**
    * Get the Portal information, store in a tools rel 
    * comment and add it to the document
    * @param document the document to add the tools rel comment to
    */
   private void addToolsRelComment(Document document) {
      // Nothing is added when there is no document or no session.
      if (document == null || m_info.session.getSession() == null) {
         return;
      }
      
      Properties props = m_info.pSessionProps;
      String browserType = PSHttpUtil.getFieldValue(props, "browserType");
      String browserVersion = PSHttpUtil.getFieldValue(props, "browserVersion");
      String strCopyright  = "Copyright (c) 2000-2003 Example Vendor, Inc.  All Rights Reserved.";
      String strBrowser    = browserType + "/" + browserVersion;
      String strToolsRel   = "ToolsRel:" + m_info.session.getSession().getToolsRel();
      String strTGTURL     = "Portal Target URL: " + m_strOriginalURL;
      String comment       = "\n" + strCopyright + "\n" +
                             strBrowser + " " + strToolsRel + " " +
                             strTGTURL;
      Comment cmt = document.createComment(comment);
      
      Node headNode = document.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
      if (headNode != null) {
         headNode.getParentNode().insertBefore(cmt, headNode);
      }
   }
   
   
   /**
    * Get the description from the current content reference
    * or content reference registry record and add it to the 
    * title of the document
    * @param document the document to add the new HTML title to
    */
   private void addTitle(Document document) {
      String strTitle = null;
      
      // The title is chosen in this order: the content ref label, then the registry description,
      // then the registry name when the description is null or empty, then an empty string. A
      // non-null empty label is still used as is.
      if (m_cr != null && m_cr.getLabel() != null) {
         strTitle = m_cr.getLabel();
         
      } else if (m_info.registry != null) {
         strTitle = m_info.registry.getDescription();
         if (strTitle == null || strTitle.equals("")) {
            strTitle = m_info.registry.getName();
         }
      }
      
      if (strTitle == null) {
         strTitle = "";         
      }
      
      Node headNode = document.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
      if (headNode != null) {
         // Remove the title node, if it exists (we'll add it later with our own new text)
         Proxyizer.removeTitle(document);
         
         Element titleElement = document.createElement(PortalHTMLConstants.TITLE);
         Text text_title = document.createTextNode(strTitle);
         titleElement.appendChild(text_title);
         headNode.appendChild(titleElement);
      }     
   }


   /**
    * If the auth token domain is set in the session properties, then 
    * enable cross domain Javascript by adding the domain property 
    * to the document header.  If the domain is set to a value such 
    * as ".domain.com", domain.com is passed to 
    * HTML code
    * 
    * @param document DOM document for the page
    */
   private void enableCrossDomainJavascript(Document document) {
      if (document == null) {
         return;
      }
      
      PAInfo objInfo = m_info;
      
      String domain = PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);
      
      // A null or empty auth token domain adds no script.
      if (domain != null && !domain.equals("")) {
         Element element = document.createElement("script");
         element.setAttribute("language", "JavaScript");
         
         // A leading dot is dropped, so ".domain.com" becomes "domain.com".
         if (domain.startsWith(".")) {
            domain = domain.substring(1);
         }
         
         Text text = document.createTextNode("document.domain=\"" + domain + "\";");
         element.appendChild(text);
         
         Node headNode = document.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
         if (headNode != null) {
            // The script becomes the first child of head, so the domain is set before other head
            // scripts run.
            Node firstChild = headNode.getFirstChild();
            
            if (firstChild == null) {
               headNode.appendChild(element);
               
            } else {
               headNode.insertBefore(element, firstChild);
            }
         }
      }
   }
   
   /**
    * When frames are used by the Portal template, the frame
    * name is passed to this object.  This method keeps a record
    * of the frame name
    * @param name the frame name to set as the frame target name
    */
   public void setTargetFrameName(String name) {
      m_strTargetName = name;
   }

   
   /**
    * Get the frame name to used for this Target Content request
    * @return the TargetFrameName property value should one exists
    */
   public String getTargetFrameName() {
      return m_strTargetName;
   }
   
   
   /**
    * Set the name of the Homepage Tabname
    * @param tabname string representing the name of the homepage tabname
    */
   public void setHomepageTabname(String tabname) {
      m_strHomepageTabname = tabname;
   }
 
   /**
    * Get the Homepage tabname given for this request.
    * @return the homepage tabname to use for the request
    */
   public String getHomepageTabname() {
      return m_strHomepageTabname;
   }
   
   
   /**
    * Determines if this is a url to an application server
    * @param url the URL to evaluate should one exist
    */
   private boolean isPIAURL(String url, PAInfo piainfo)
   {
      if (ContentGetter.isLocalURL(url, piainfo)) {
         return false;
      }
      // Local URLs never count as PIA. Otherwise a URL counts as PIA when it contains "/psc/" or
      // "iclientservlet" after position 0, or when it starts with "PIA". A match for the first two
      // at position 0 does not count.
      if (url.indexOf("/psc/") > 0 || url.indexOf("iclientservlet") > 0 ||
         url.indexOf("PIA") == 0) {
         return true;
      } else {
         return false;
      }
   }
   
   /**
    * Get the content for each content component in the list
    */
   private void getPIAContent(ArrayList list) {
      // A null list is ignored.
      if (list == null) {
         return;
      }
      
      int count = list.size();
      ContentComponent component;
      
      for (int i=0;i<count;i++) {
         component = (ContentComponent)list.get(i);
         component.getContent(false);
      }
   }

   private void addScript1(Document doc,String s1){
      String codeStr = new StringBuffer(s1).toString();
      Node  headNode = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
      if (headNode == null) {
         return;
      }
      Text  codeText = doc.createTextNode(codeStr);            
      Element scriptElement = doc.createElement(PortalHTMLConstants.SCRIPT);  
      scriptElement.appendChild(codeText); 
      // The script is appended as the last child of head.
      headNode.appendChild(scriptElement);   
      return;   
   }
   private void addScript2(Document doc,String s2){
      String codeStr = new StringBuffer(s2).toString();
      Node  htmlNode = doc.getElementsByTagName(PortalHTMLConstants.HTML).item(0);
      Text  codeText = doc.createTextNode(codeStr);              
      Element scriptElement = doc.createElement(PortalHTMLConstants.SCRIPT);  
      scriptElement.appendChild(codeText);
      // The script is appended as the last child of the html element, after any body.
      htmlNode.appendChild(scriptElement);   
      return;   
   }
}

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

/////////////////////////////////////////////////////////////////////
/**
 * This class manages the assembly of the main HTML document and the
 * target content HTML document.  The main HTML document is used
 * as the foundation of the assembled document.  This class replaces 
 * the component tags in the main HTML doc with content supplied by the 
 * remote source. 
 *
 * Then the assemble method resolves the remote content tags
 * that were replaced, and returns the completed assembled doc.
 * 
 */
public class PageAssembler {

  private Document m_docTargetContent = null;    // Remote source
  private Document m_docMainHTML      = null;    // PeopleTools or legacy
  private ContentRef m_cr             = null;    // Portal Registry Object
  private PAInfo m_info               = null;    // Portal request info
  private ContentGetter m_getter      = null;    // Content retriever
  private String m_strOriginalURL     = null;    // Original URL 
  private String m_strTargetName      = null;    // Target frame name
  private String m_strHomepageTabname = null;    // Homepage tab name
  private boolean m_bAborted          = false;   // Has assembly been aborted
  private ScriptGenerator m_script;


  public PageAssembler(PAInfo infoParm,
                       String strOriginalURLParm, 
                       ContentRef crParm,
                       ContentGetter getterParm) {	
    m_info = infoParm;
	m_strOriginalURL = strOriginalURLParm;
	m_cr = crParm;
	m_getter = getterParm;
	m_script = new ScriptGenerator();
  }


  /**
   * This method kills an assembly request from outside of the
   * assemble method.
   *
   */
  public synchronized void abort(){	
	// Synchronized setter; the flag is read in the replace methods and during content resolution.
	m_bAborted = true;
  }


  /**
   * Returns the content from the target url for the portal object.
   *
   * @return <code>Document</code> object
   */
  public Document getTargetContent(){
	return m_docTargetContent;
  }


  /**
   * Returns the content from the template url for the selected template.
   *
   * @return <code>Document</code> object
   */
  public Document getMainHTMLDoc(){
	return m_docMainHTML;
  }


  /**
   * Returns the <code>PAInfo</code> object associated with the request.
   *
   * @return <code>PAInfo</code> object
   */
  public PAInfo getInfo(){
	return m_info;
  }


  /**
   * Returns the <code>ContentGetter</code> object.
   *
   * @return <code>ContentGetter</code> object
   */  
  public ContentGetter getGetter(){
	return m_getter;
  }


  /**
   * Returns the <code>ContentRef</code> object
   * for the requested object, e.g., URL.
   *
   * @return <code>ContentRef</code> object
   */
  public ContentRef getContentRef(){
	return m_cr;
  }


 /**
  * Returns the original URL from the client.
  *
  * @return <code>String</code> object
  */
  public String getOriginalURL(){
	return m_strOriginalURL;
  }


  /** 
   * orchestrates the assembly of component tags.
   *
   * @param docMainHTML       contains PeopleTools or legacy elements, 
   *                             with the exception of the target content
   * @param docTargetContent    target content
   * @return                     assembled document
   */
  public Document assemble(Document docMainHTML,
							Document docTargetContent){
	String strScriptStart = "";
	String strScriptEnd   = "";

	m_docTargetContent = docTargetContent;

    // Without a template, the target content itself becomes the main document and no component
    // tags are replaced.
    if (docMainHTML != null)
    {
	  m_docMainHTML = docMainHTML;
	  // Replace component tags in main html document with content from remote server
	  replaceComponentTags(m_docMainHTML);
	  if (m_docMainHTML == null) return null;
	}
	else
	{
	  // We didn't get the template. Use xml doc as the html doc
	  System.out.println("Template not available");
  	  m_docMainHTML = docTargetContent;
	}


	// Add tools rel
	addToolsRelComment(m_docMainHTML);

	// Add title
	addTitle(m_docMainHTML);
	/**
	 * Now add SP_1 and SP_2 scripts if needed.
	 */
	 if (m_script.isReady()) {
		// SP_1 goes at the end of head and SP_2 at the end of html, and only when the generator is
		// ready.
		strScriptStart = m_script.getScriptStr(m_script.SP_1);
		strScriptEnd = m_script.getScriptStr(m_script.SP_2);
		addScript1(m_docMainHTML, strScriptStart);
		addScript2(m_docMainHTML, strScriptEnd);
	}

	return m_docMainHTML;
  }


  /**
   * Searches the meta refresh tags of the document for an expire command.
   *
   * @param docContent document to search
   */
  public void addExpireNode(Document docContent){
    boolean bFound = false;
	int nLength;

	NodeList nl = docContent.getElementsByTagName(PortalHTMLConstants.META);
	nLength = nl.getLength();

	for (int i = 0; i < nLength; i++) {             
      Node node = nl.item(i);
      NamedNodeMap nnm = node.getAttributes();
	  if (nnm!=null){
	    Attr attr = (Attr)nnm.getNamedItem("http-equiv");
	    if (attr != null && (attr.getValue()).equalsIgnoreCase("refresh")) { 
		  attr = (Attr)nnm.getNamedItem("content");
          if (attr != null) {
			String sContent = (String)attr.getValue();
		    // The match ignores case and also accepts the percent-encoded form, where %3d stands
		    // for '='.
		    if (sContent.toLowerCase().indexOf("cmd=expire")!=-1 ||
        		sContent.toLowerCase().indexOf("cmd%3dexpire") != -1) {
          	  bFound=true;
		  	  break;
			}   
		  }
		}
	  }
    }

	return;
  }


  /**  
   * Replaces all component tags in the document.
   * Note: Target tags are processed before Pagelet tags.
   *
   * @param doc  document with component tags
   *
   */
  public void replaceComponentTags(Document doc){
    // Order matters: TargetContent, ICLIENTCOMPONENT, Target, then Pagelet. Only ICLIENTCOMPONENT
    // and Pagelet allow more than one tag.
    if (doc == null || m_bAborted) 
	  return;

    // Replace components of type TargetContent in main doc with remote source content.
	replaceComponent(doc, PortalHTMLConstants.TARGETCONTENT, false);

    // Replace components of type ICLientComponent in main doc with remote source content.
	replaceComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT, true);

    // Replace components of type Target in main doc with remote source content.
	replaceComponent(doc, PortalHTMLConstants.TARGET, false);

    // Replace components of type Pagelet in main doc with remote source content.
	replaceComponent(doc, PortalHTMLConstants.PAGELET, true);

	return;
  }


  /**   
   * Replaces all tags of specific type in the given document.
   *
   * @param doc  document with component tags
   * @param strComponent  component to process
   * @param bMultiplesAllowed whether more than one tag of this type is processed
   *
   */
  public void replaceComponent(Document doc, 
                               String strComponent, 
							   boolean bMultiplesAllowed){
	int nLength = 0;
	int nChildCount = 0;

	if (doc == null || m_bAborted) return;

	NodeList nl;

	// Get list of all the component tags in the document
	nl = doc.getElementsByTagName(strComponent);
	nLength = nl.getLength();

	ServerComponentMap mapHosts = new ServerComponentMap(this, nLength);
	
	// If only one tag is allowed on this page
    if (!bMultiplesAllowed && (nLength > 1)) {
	  // Error - multiple tags of this type not allowed
	  PIAContext piaContext = PIAContext.getPIAContext();
	  piaContext.log("Error:  Multiple TargetContent tags found in template - ignoring.");
	  // Force number to iterate through to one
	  nLength = 1;
	}

	// These arrays are sized after the count may have been cut to one. They are filled through
	// nChildCount, which advances only for tags that were actually processed.
	ContentComponent[] oaComponents= new ContentComponent[nLength];
	boolean[] oaExportErrorPage = new boolean[nLength];

	Node[] aNodes = new Node[nLength];
	for (int i = 0; i < nLength; i++) aNodes[i] = nl.item(i);

	// Iterate component tags and build placeholder comments
    for (int i = 0; i < nLength; i++) {
	  // Get the component tag node
	  Node node = aNodes[i];
      if (node == null) continue;

      Node parent = node.getParentNode();
      if (parent == null) continue;

	  // Store previous node
	  Node prevNode = node.getPreviousSibling();

	  // The tag is detached before its attributes are read; the detached node keeps its
	  // attributes.
	  parent.removeChild(node);

	  NamedNodeMap nnm = node.getAttributes();

	  // Get the component name and error attributes
	  Attr attrName = (Attr)nnm.getNamedItem("name");
	  Attr attrError = (Attr)nnm.getNamedItem("displayerror");

 	  Escaper escaper = new Escaper(Escaper.URL);

      // Get new ContentComponent
      ContentComponent oComponent = ContentComponent.createComponent(strComponent, this, node);

	  // Create placeholder
      String strCommentText = "Begin " + strComponent;
	  if (attrName != null) {
	    // The name is URL-escaped before it goes into the comment text.
	    strCommentText += ": " + escaper.escape((String)attrName.getValue());
	  }

	  Comment comment = doc.createComment(strCommentText + " URL: " + oComponent.getURL());

	  // Insert placeholder
	  if (prevNode != null) {
  	    Node nextNode = prevNode.getNextSibling();
		if (nextNode != null) {
		  parent.insertBefore(comment, nextNode);
		} else {
		  // The end tag is the last node
		  parent.appendChild(comment);
		}
	  } else {
	    parent.insertBefore(comment, parent.getFirstChild());
	  }

      // The begin comment is handed to the component as its anchor, so it must already be in the
      // tree when content is resolved later.
      oComponent.setPreviousNode(comment);
	  try {
	    String strURL = oComponent.getURL();
	    URL url = new URL(strURL);
		if (isPIAURL(strURL, m_info)) {
		  String strKey = "PIA" + url.getProtocol() + "://" + 
		                  url.getHost() + ":" + url.getPort();
		  mapHosts.put(strKey, oComponent);
		} else if (ContentGetter.isLocalURL(strURL, m_info)) {
		  String strKey = "LOCAL" + url.getProtocol() + "://" + 
		                  url.getHost() + ":" + url.getPort();
		  mapHosts.put(strKey, oComponent);
		} else {
	      // Any other absolute URL is fetched immediately with getContent(true), while grouped
	      // ones wait for getPIAContent below.
	      oComponent.getContent(true);
		}
	  } catch (MalformedURLException muex) {
	    // Not an absolute URL; fetch the content directly
	    oComponent.getContent();
	  }

	  // The error page is shown unless displayerror is exactly "false" in any letter case; a
	  // missing attribute means true.
	  if (attrError != null && (attrError.getValue()).equalsIgnoreCase("false")){
		oaExportErrorPage[nChildCount] = false;
	  } else {
		oaExportErrorPage[nChildCount] = true;
	  } 

	  oaComponents[nChildCount++] = oComponent;				
	  
	  // Now add an end note
	  strCommentText = (attrName==null ? "" : escaper.escape((String)attrName.getValue())+" ");
      comment = doc.createComment("End " + strComponent + ": " + strCommentText);

      // Insert placeholder end tag
	  Node nextNode = node.getNextSibling();
	  if (nextNode != null) {
  	    nextNode.insertBefore(comment, nextNode);
	  } else {
	    // The end tag is the last node
	    parent.appendChild(comment);
	  }
	}
    

	// Each group of same-server components is fetched as one batch.
	Set oIDs = mapHosts.keySet();
	Iterator itr = oIDs.iterator();
	String iServerDomain;
	ArrayList arComponents;

	while (itr.hasNext()) {
	  iServerDomain = (String)itr.next();
	  arComponents = (ArrayList)mapHosts.get(iServerDomain);
	  getPIAContent(arComponents);
	}
	
	// Iterate the content components and resolve the content
	for (int i = 0; i < nChildCount; i++) {
	  // Abort is checked before each include. Once set, the main document reference is dropped and
	  // the remaining components are left unresolved.
	  if (m_bAborted) {
        m_docMainHTML = null;
		break;
      }
	  // Only a component that failed and asked to hide errors gets an error comment; every other
	  // component has its content included.
	  if (oaComponents[i].isErrorDoc() == true && oaExportErrorPage[i] == false) {
        oaComponents[i].includeErrorComment();
      } else {
        oaComponents[i].includeContent();
      }
	}
	return;
  }

	
  public Document assembleFrame(Document docContent){
	// Replace components of type TargetContent in main doc with remote source content.
	replaceFrameComponent(docContent, PortalHTMLConstants.TARGETCONTENT);

	// Replace components of type ICLientComponent in main doc with remote source content.
	replaceFrameComponent(docContent, PortalHTMLConstants.ICLIENTCOMPONENT);

    // Replace components of type Target in main doc with remote source content.
	replaceFrameComponent(docContent, PortalHTMLConstants.TARGET);

	// Replace components of type Pagelet in main doc with remote source content.
	replaceFrameComponent(docContent, PortalHTMLConstants.PAGELET);

    // Add tools rel
    addToolsRelComment(docContent);

    // Add title
    addTitle(docContent);

    /**
     * Now add SF_1 and SF_2 scripts if needed.
     */
    String scriptStart1 = "";
    String scriptStart2 = "";
    // The frame variant uses SF_1 and SF_2 in place of SP_1 and SP_2.
    if (m_script.isReady()) {
       scriptStart1 = m_script.getScriptStr(m_script.SF_1);
       scriptStart2 = m_script.getScriptStr(m_script.SF_2);
       addScript1(docContent, scriptStart1);
       addScript2(docContent, scriptStart2);
    }

    // Enable JavaScript cross domain access
    enableCrossDomainJavascript(docContent);

	return docContent;
  }


  private void replaceFrameComponent(Document doc, String component){
    // Get the component associated with the target frame
	NodeList nl = doc.getElementsByTagName(component);
	int iCount = nl.getLength();

	Node[] aNodes = new Node[iCount];
	for (int i = 0; i < iCount; i++) aNodes[i] = nl.item(i);

	for (int i = 0; i < iCount; i++) {
      Element eComp = (Element)aNodes[i];
	  Element eFrame = null;
	  // Only component tags placed after a frame element, with no other element between, are
	  // handled; any others stay in place.
	  Node prevSib = eComp.getPreviousSibling();
	  while (prevSib != null && prevSib.getNodeType() != Node.ELEMENT_NODE) prevSib = prevSib.getPreviousSibling();
	  Element eeComp = (Element)prevSib;
	  if (eeComp != null){
	    // Validate the frame tag
	  	String strFrameName = eeComp.getTagName();
		if (strFrameName.equalsIgnoreCase(PortalHTMLConstants.FRAME)){
          Node parent = eComp.getParentNode();
          if (parent == null) continue;

		  parent.removeChild(eComp);

		  // Get back a ContentComponent specific to the component tag
		  ContentComponent oComponent = ContentComponent.createComponent(component, this, eComp);
		  oComponent.setPreviousNode(eeComp);
		  // The frame element is both the anchor and the target that receives the frame content.
		  oComponent.addFrameContent(eeComp);		
		}
	  }
	}

	return;
  }


  // Add a script element to the head
  private void addScript1(Document doc, String script){
	StringBuffer scriptStart = new StringBuffer(script);
	String str = scriptStart.toString();

    NodeList htmllist = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
    // This needs a head element; item(0) returns null when there is none.
    Node n = htmllist.item(0);

    Text n2 = doc.createTextNode(str);
    Node n3 = doc.createElement(PortalHTMLConstants.SCRIPT);

    n3.appendChild(n2);
    n.appendChild(n3);

	return;
  }


  // Add a script element to the end of the html element
  private void addScript2(Document doc, String script){
	StringBuffer sb2 = new StringBuffer(script);
	String str = sb2.toString();

    NodeList htmllist = doc.getElementsByTagName(PortalHTMLConstants.HTML);
    // This needs an html element; item(0) returns null when there is none.
    Node n = htmllist.item(0);

    Text n2 = doc.createTextNode(str);
    Node n3 = doc.createElement(PortalHTMLConstants.SCRIPT);

    n3.appendChild(n2);
    n.appendChild(n3);

	return;
  }


  /**
   * Enable JavaScript cross domain access
   * by inserting the following javascript block at the
   * start of the head of the document.
   *
   * <script language="JavaScript">
   * document.domain="(domain name)";
   * </script>
   *
   */
  private void enableCrossDomainJavascript(Document doc) {
    if (doc == null ) return;

    PAInfo info = m_info;

    String domain = PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);
    // With no auth token domain, no script is added.
    if (domain == null || domain.equals("")) {
      return;
    }

	Element eScript = doc.createElement("script");
	eScript.setAttribute("language", "JavaScript");
	// Strip out leading dot if present
	if (domain.startsWith(".")) domain = domain.substring(1);
    String strScript = "document.domain = " + domain;
    eScript.appendChild(doc.createTextNode("document.domain=\"" + domain + "\";"));
    // The script is placed first in head so it runs before any other script there. Without a head
    // element nothing is added.
    Node htmllist = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
	if (htmllist != null){
  	  Node n = htmllist.getFirstChild();
	  if (n == null)
        htmllist.appendChild(eScript);
		else
	    htmllist.insertBefore(eScript, n);
	}

	return;
  }


  /**
   * Adds an HTML comment with the browser, tools release
   * and target URL information.
   *
   */
  private void addToolsRelComment(Document doc){
	Comment commentText;
	// The comment is skipped when there is no session, since the tools release comes from it.
	if (doc == null || 
        m_info.session.getSession() == null) return;

	Properties pbr = m_info.pSessionProps;
	String browserName = PSHttpUtil.getFieldValue(pbr,
		                         "browserType");
	String browserVersion = PSHttpUtil.getFieldValue(pbr,
		                         "browserVersion");
	String sCopyRight = "Copyright (c) 2000-2002 Example Vendor, Inc.  All Rights Reserved.";
	String sBrowers = browserName + "/" + browserVersion;
	String sToolsRel = "ToolsRel:" + m_info.session.getSession().getToolsRel();
	String sURL = "Portal Target URL: " + m_strOriginalURL;

	commentText = doc.createComment("\n"+sCopyRight+"\n"+sBrowers+" "+sToolsRel +" "+sURL);
	NodeList htmllist = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
    Node n = htmllist.item(0);
	if (n != null)
 	  n.getParentNode().insertBefore(commentText, n);

	return;
  }


  private void addTitle(Document doc) {
	// Add title
	String strTitle = null;
	// The title comes from the content reference label, then the registry name, and otherwise is
	// empty. Existing titles are removed first so only one remains.
	if (m_cr != null && m_cr.getLabel() != null){
	  strTitle = m_cr.getLabel();
	} else if (m_info.registry != null) {
      strTitle = m_info.registry.getName();
    }
	if (strTitle == null) {
      strTitle = "";
	}

    NodeList htmllist = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
    Node n = htmllist.item(0);
    // If there is no head, no title is added and existing titles are kept.
    if (n != null) {
      // Remove existing title tags
      Proxyizer.removeTitle(doc);
      Node n2    = doc.createElement(PortalHTMLConstants.TITLE);
      Text t3 = doc.createTextNode(strTitle);
      n2.appendChild(t3);
      n.appendChild(n2);
	}
  }


  public void setTargetFrameName(String strTargetNameParm){
	m_strTargetName = strTargetNameParm;
  }


  public String getTargetFrameName(){
	return m_strTargetName;
  }


  public void setHomepageTabname(String strHomepageTabnameParm){
	m_strHomepageTabname = strHomepageTabnameParm;
  }


  public String getHomepageTabname(){
	return m_strHomepageTabname;
  }

  private boolean isPIAURL(String strURL, PAInfo info) {
    // A URL counts as PIA only when it is not local and either contains "/psc/" or
    // "iclientservlet" past position 0, or starts with "PIA". A match at position 0 of the first
    // two strings does not count.
    if (!ContentGetter.isLocalURL(strURL, info) &&
	    (strURL.indexOf("/psc/") > 0 ||
	     strURL.indexOf("iclientservlet") > 0 ||
	     strURL.indexOf("PIA") == 0)) {
	   return true; 
	}
	return false;
  }

  private void getPIAContent(ArrayList arComponents) {
    if (arComponents == null) return;

	// Batch the component requests
	int iCount = arComponents.size();

	// Components are fetched one by one in list order with getContent(false).
	for (int i = 0; i < iCount; i++) {
      ContentComponent component = (ContentComponent)arComponents.get(i);
	  component.getContent(false);
	}
	return;
  }
}

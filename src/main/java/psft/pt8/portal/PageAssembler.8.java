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
 * Holds the documents and request data of one assembly. The document getters return null until
 * assemble has run.
 */
public class PageAssembler
{
	private Document m_docTargetContent = null;	// init by assemble
	private Document m_docMainHTML = null;		// init by assemble
	private ContentRef m_cr = null;
	private PAInfo m_info = null;
	private ContentGetter m_getter = null;
	private String m_strOriginalURL = null;
	private String m_strTargetName = null;
	private String m_strHomepageTabname = null;	// name of homepage
	private boolean m_bAborted = false;
	private ScriptGenerator m_script;

	public PageAssembler(PAInfo painfo, String strOriginalURL, ContentRef cr, ContentGetter getter)
	{
		this.m_info = painfo;
		this.m_strOriginalURL = strOriginalURL;
		this.m_cr = cr;
		this.m_getter = getter;
		m_script = new ScriptGenerator();
	}
		
	/**
	 * Sets the flag that replaceComponentTags and replaceComponent check on entry and again before
	 * each inclusion.
	 */
	public synchronized void abort()
	{
		this.m_bAborted = true;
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
	
	/** Bring together all the pieces into one document.
	 *  @param docMain - document that frames everything up and provides data 
	 * @param docTC - document that is the target content
	 * @return Document - full assembled content
	 */
	public Document assemble(Document docMain, Document docTC)
	{
		String strData = "";
		
		this.m_docTargetContent = docTC;
		
		if( docMain != null )
		{
			// fill the template:  replace components and load the template content
			this.m_docMainHTML = docMain; 
			replaceComponentTags(this.m_docMainHTML); 
		}
		else
		{
			// no template: the target content becomes the main document
			System.out.println( "Template not available" );
			// Without a template, the target content document itself receives the tools comment,
			// the title and any scripts.
			this.m_docMainHTML = docTC;
		}

		if (this.m_docMainHTML == null)
			return null;

		// These run after the components are filled, so the title replaces any title already in
		// the document.
		addToolsRelComment(this.m_docMainHTML);
		addTitle(this.m_docMainHTML);
		
		//generate script if needed
		if(m_script.isReady())
		{
			// Page assembly uses the SP_ script keys, while assembleFrame uses SF_.
			String script1 = m_script.getScriptStr(ScriptGenerator.SP_1);
			String script2 = m_script.getScriptStr(ScriptGenerator.SP_2);

			//add the generated script to document.
			addScript1(m_docMainHTML, script1);
			addScript2(m_docMainHTML, script2);
		}
		
		return m_docMainHTML;
	}
	
	public void addExpireNode(Document doc)
	{
		boolean expired = false;
	  NodeList metas = doc.getElementsByTagName(PortalHTMLConstants.META);
	  int nItems = metas.getLength();
	  for (int i = 0; i < nItems; i++)
	  {
	  	Node metaNode = metas.item(i);
	  	NamedNodeMap attrs = metaNode.getAttributes();
	  	if (attrs == null)
	  		continue;
	  	Attr httpEquiv = (Attr)attrs.getNamedItem("http-equiv");
	  	if (httpEquiv == null)
	  		continue;
	  	String attrStr = httpEquiv.getValue();
	  	if (!attrStr.equalsIgnoreCase("refresh"))
	  		continue;
	  	Attr content = (Attr)attrs.getNamedItem("content");
	  	if (content == null)
	  		continue;
	  	String valueStr = content.getValue();
	  	if (valueStr.toLowerCase().indexOf("cmd=expire") != -1 || valueStr.toLowerCase().indexOf("cmd%3dexpire") != -1)
	  	{
	  		expired = true;
	  		break;
	  	}
	  }

	}
	
	/** Replace all target content, pagelet, etc. tags within the given document.
	 *  @param doc - document to process.
	 */
	public void replaceComponentTags(Document doc)
	{
		// Components are replaced in this fixed sequence: target content, iclient components,
		// target, then pagelets. An abort before the call skips all of them.
		if (doc == null || this.m_bAborted)
			return;

		replaceComponent(doc, PortalHTMLConstants.TARGETCONTENT, false);
		replaceComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT, true);
		replaceComponent(doc, PortalHTMLConstants.TARGET, false);
		replaceComponent(doc, PortalHTMLConstants.PAGELET, true);
	}
	
	/** Replace all component tags of the given type within the given document.
	 *  @param doc - document to process.
	 *  @param strComponent - component type
	 *  @param bMultiple - whether more than one tag of this type is allowed
	 */
	public void replaceComponent(Document doc, String strComponent, boolean bMultiple)
	{
		if (doc == null || this.m_bAborted)
			return;

		NodeList nlComp = doc.getElementsByTagName(strComponent);
		int nItems = nlComp.getLength();
		ServerComponentMap serverMap = new ServerComponentMap(this, nItems);

    // When only one tag is allowed, the first is processed and the rest are left in place. The
    // server map was already sized from the full count.
    if (!bMultiple && nItems > 1)
    {
      PIAContext.getPIAContext().log("Error:  Multiple TargetContent tags found in template - ignoring.");
      nItems = 1;
    }
    
		// we need to process the components in the order in which they display...
		// we also need to batch content requests by PIA server
		// the server map associates a server id with its components
		// other components get their content right away
		ContentComponent rgContentComponents[] = new ContentComponent[nItems];
		boolean rgDisplayError[] = new boolean[nItems];
		Node rgNodes[] = new Node[nItems];
		for (int k = 0; k < nItems; k++)
			rgNodes[k] = nlComp.item(k);
		// i walks the tag list while j counts only the components actually built, so both arrays
		// fill in document order with no gaps.
		for (int i = 0, j = 0; i < nItems; i++)
		{
			Node node = rgNodes[i];
			if (node != null)
			{
                Node parent = node.getParentNode();

                if (parent != null)
                {
                    /*
                         Remember the previous sibling before removing the node, so the comment can be
                         placed where the component was; without a sibling the comment goes at the end.
                    */

                    Node previousSibling = node.getPreviousSibling();
                    // The node is detached first, but its attributes are still read afterwards,
                    // and its old position is kept through previousSibling and parent.
                    parent.removeChild(node);


                    NamedNodeMap attrs = node.getAttributes();
                    Attr attrName = (Attr)attrs.getNamedItem("name");
                    Attr attrDispErr = (Attr)attrs.getNamedItem("displayerror");
                    Escaper urlEscaper = new Escaper(Escaper.URL);
                    ContentComponent component = ContentComponent.createComponent(strComponent, this, node);
                    //  include descriptive comment
                    String strCommentBody = "Begin " + strComponent;

                    if (attrName != null)
                        strCommentBody += ": " + urlEscaper.escape(attrName.getValue());

                    // The name is URL-escaped, but the component URL is written into the comment
                    // as it is.
                    strCommentBody += " URL: " + component.getURL();

                    Comment comment = doc.createComment(strCommentBody);


                    //  insert comment before node
                    if (previousSibling != null)
                    {
                        Node insertPoint = previousSibling.getNextSibling();
                        if (insertPoint != null)
                        {
                            parent.insertBefore(comment, insertPoint);
                        }
                        else
                        {
                            parent.appendChild(comment);
                        }
                    }
                    else
                    {
                        parent.appendChild(comment);
                    }


                    // remember to insert it again later
                    component.setPreviousNode(comment);

                    try
                    {
                        String strURL = component.getURL();
                        URL url = new URL(strURL);

                        if (isPIAURL(strURL, this.m_info))
                            serverMap.put("PIA" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort(), component);
                        else if(ContentGetter.isLocalURL(strURL, this.m_info))
                            serverMap.put("LOCAL" + url.getProtocol() + "://" + url.getHost() + ":" + url.getPort(), component);
                        else
                            component.getContent(true);
                    }
                    catch (MalformedURLException e)
                    {
                        // we do not know what type of content this is, so assume it may be local stuff
                        // we know for sure it is not a pia url
                        component.getContent();
                    }

                    // Only a displayerror value of "false", in any case, hides an error page
                    // behind a comment; a missing attribute or any other value shows it.
                    if (attrDispErr != null && attrDispErr.getValue().equalsIgnoreCase("false"))
                        rgDisplayError[j] = false;
                    else
                        rgDisplayError[j] = true;

                    rgContentComponents[j++] = component;

                    // The closing comment repeats the escaped name followed by a space, or no name
                    // when the tag has none.
                    comment = doc.createComment("End " + strComponent + ": " +
                            ((attrName == null) ? "" :
				                		    (urlEscaper.escape(attrName.getValue()) + " ")));

                    Node next = node.getNextSibling();
                    if (next != null)
                    {
                        next.insertBefore(comment, next);
                    }
                    else
                    {
                        parent.appendChild(comment);
                    }
                }
			}
		}

		// now let's do the PIA server specific content gets
		int nUnique = 0;
		// Hashtable key order does not follow the document, which is why content is included later
		// in a separate loop by index.
		Set serverSet = ((Hashtable)serverMap).keySet();
		Iterator it = serverSet.iterator();
		while(it.hasNext())
		{
			String strServerUrl = (String)it.next();
			ArrayList rgContent = (ArrayList)((Hashtable)serverMap).get(strServerUrl);
			
			getPIAContent(rgContent);
			nUnique++;
		}

		// now let's insert all the parsed documents if we have them
		boolean bIsErrorPage = false;
		// Content is included only after every fetch, in tag order. An abort clears the main
		// document and stops inclusion.
		for (int i = 0; i < nItems; i++)
		{
			if (this.m_bAborted)
			{
				this.m_docMainHTML = null;
				break;
			}
			
			if (rgContentComponents[i].isErrorDoc())
			{
                if (rgDisplayError[i])
				{
					// note:  this is the error display asked for and we should display it
                    rgContentComponents[i].includeContent();
				}
                else
                    rgContentComponents[i].includeErrorComment();
			}
			else
			{
                rgContentComponents[i].includeContent();
			}
		}
	}

	// doc is whole document; fills in the frames from the document while removing
	// nodes as it's done (so that it doesn't need to worry about correlating frames with
	// their content in the next replace call)
	public Document assembleFrame(Document doc)
	{
		replaceFrameComponent(doc, PortalHTMLConstants.TARGETCONTENT);
		replaceFrameComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT);
		replaceFrameComponent(doc, PortalHTMLConstants.TARGET);
		replaceFrameComponent(doc, PortalHTMLConstants.PAGELET);
		addToolsRelComment(doc);
		addTitle(doc);
		
		//generate script if needed
		if(m_script.isReady())
		{
			String script1 = m_script.getScriptStr(ScriptGenerator.SF_1);
			String script2 = m_script.getScriptStr(ScriptGenerator.SF_2);
			
			//add the generated script to document.
			addScript1(doc, script1);
			addScript2(doc, script2);
		}
		// This runs after the generated scripts, but its script is still placed first in head.
		enableCrossDomainJavascript(doc);
	
		return doc;
	}

	private void replaceFrameComponent(Document doc, String strComponent)
	{
		NodeList nl = doc.getElementsByTagName(strComponent);
		int nItems = nl.getLength();
		Node rgFrameNodes[] = new Node[nItems];
		for( int k = 0; k < nItems; k++ )
			rgFrameNodes[k] = nl.item(k);

		for( int i = 0; i < nItems; i++ )
		{
			Element currentElem = (Element)rgFrameNodes[i];

			Element prevElem = null;
			// Only a component whose immediate previous sibling is a FRAME element is handled.
			// That frame receives the content, and the component tag is removed.
			Node prevNode = currentElem.getPreviousSibling();
			if( prevNode instanceof Element )
				prevElem = (Element)prevNode;
			
			if( prevElem != null && 
				prevElem.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME) )
			{
				Node parentNode = currentElem.getParentNode();
				if( parentNode == null)
					continue;
				
				parentNode.removeChild(currentElem); // remove before modifying target frame
				
				// modify target frame
				ContentComponent component = ContentComponent.createComponent(strComponent, this, currentElem);
				component.setPreviousNode( prevElem );
				
				component.addFrameContent( prevElem );
			}
		}
	}

	/** Add a toolsRel comment to the document.
	 *  @param doc - document to process.
	 */
	private void addToolsRelComment(Document doc)
	{
		// Without a live session there is no tools release to report, so no comment is added.
		if (doc == null || this.m_info.session.getSession() == null)
			return;

    Properties props = this.m_info.pSessionProps;
    String strBrowserType = PSHttpUtil.getFieldValue(props, "browserType");
    String strBrowserVersion = PSHttpUtil.getFieldValue(props, "browserVersion");
    String strCopyright = "Copyright (c) 2000-2003 Example Corp.  All Rights Reserved.";
    String strBrowser = strBrowserType + "/" + strBrowserVersion;
    String strToolsRel = "ToolsRel:" + this.m_info.session.getSession().getToolsRel();
    String strOriginalURL = "Portal Target URL: " + this.m_strOriginalURL;
		String strCommentBody = "\n" + strCopyright + "\n" + strBrowser + " " + strToolsRel + " " + strOriginalURL;          

		Comment comment = doc.createComment(strCommentBody);
		Node body = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0); 
		if (body != null)
			body.getParentNode().insertBefore(comment, body);
	}
	
	/**
	 * Title precedence is the registry label, then the template description, then the page name;
	 * if none is found the title is empty. Nothing is added when the document has no head.
	 */
	private void addTitle(Document doc)
	{
		String strTitle = null;
		
		// see if we have a registry label
		if (this.m_cr != null && this.m_cr.getLabel() != null)
			strTitle = this.m_cr.getLabel();
		else if (this.m_info.registry != null)
		{
			// see if we have a template description
			strTitle = this.m_info.registry.getDescription();
			// An empty description falls through to the name.
			if (strTitle == null || strTitle.equals(""))
			{
				// see if we have a page name
				strTitle = this.m_info.registry.getName();
			}
		}
		
		if (strTitle == null)
			strTitle = "";
			
		Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0); 
		if (head != null)
		{
			// remove any existing title before appending the new one
	    	Proxyizer.removeTitle(doc);
			
			Element title = doc.createElement(PortalHTMLConstants.TITLE);
			Text text = doc.createTextNode(strTitle);

			title.appendChild(text);
			head.appendChild(title);
		}
	}

	/**	Make changes to the DOM so that cross domain javascript
     *	will work.
     *	We will insert a script to set 
     *	document.domain to the desired value
	 */
	private void enableCrossDomainJavascript(Document doc)
	{
		if (doc == null)
			return;

        // get the domain value that needs to be used
        PAInfo pasession = this.m_info;
        String strDomain = PSAuthenticator.getAuthTokenDomain(this.m_info.pSessionProps);
        // Without an auth token domain, no script is added.
        if (strDomain == null || strDomain.equals(""))
        {
			return;
        }

		Element script = doc.createElement("script");
		script.setAttribute( "language", "JavaScript" );
		// A leading dot is dropped, so ".b.com" produces document.domain="b.com";.
		if (strDomain.startsWith("."))
			strDomain = strDomain.substring(1);
		String strText = "document.domain = " + strDomain;
		Text text = doc.createTextNode("document.domain=\"" + strDomain + "\";");
		script.appendChild(text);
		
		Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
		if (head != null)
		{
            // insert the script as the first child of head
            Node scriptNode = head.getFirstChild();
            if (scriptNode == null)
			    head.appendChild(script);
            else
                head.insertBefore(script, scriptNode);
		}
	}

	
	public void setTargetFrameName(String strName)
	{
		this.m_strTargetName = strName;
	}
	
	public String getTargetFrameName()
	{
		return this.m_strTargetName;
	}
	
	public void setHomepageTabname(String strTabname)
	{
		this.m_strHomepageTabname = strTabname;
	}
	
	public String getHomepageTabname()
	{
		return this.m_strHomepageTabname;
	}
	
	/**
	 * A URL is PIA only if it is not local and either contains "/psc/" or "iclientservlet" past
	 * position 0, or starts with "PIA".
	 */
	private boolean isPIAURL(String strURL, PAInfo pasession)
	{
		if (!ContentGetter.isLocalURL(strURL, pasession) &&
			(strURL.indexOf("/psc/") > 0 || strURL.indexOf("iclientservlet") > 0 || strURL.indexOf("PIA") == 0))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Components for one server are fetched in the order they were added, which is document order.
	 */
	private void getPIAContent(ArrayList rgContentComponents)
	{
		if (rgContentComponents == null)
			return;
			
		int nLength = rgContentComponents.size();
		
		for (int i = 0; i < nLength; ++i)
		{
			ContentComponent component = (ContentComponent)rgContentComponents.get(i);
			component.getContent(false);
		}
	}
	
	/**
	 * The script is appended as the last child of the first head element.
	 */
	private void addScript1(Document doc, String script)
	{
		StringBuffer sb = new StringBuffer(script);
		
		Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
		
		Text textScript = doc.createTextNode(sb.toString());
		
		Element element = doc.createElement(PortalHTMLConstants.SCRIPT);
		element.appendChild(textScript);
		
		head.appendChild(element);
	}
	
	/**
	 * The script is appended as the last child of the html element, after head and body.
	 */
	private void addScript2(Document doc, String script)
	{
		StringBuffer sb = new StringBuffer(script);
		
		Node html = doc.getElementsByTagName(PortalHTMLConstants.HTML).item(0);
		
		Text textScript = doc.createTextNode(sb.toString());
		
		Element element = doc.createElement(PortalHTMLConstants.SCRIPT);
		element.appendChild(textScript);
		
		html.appendChild(element);
	}
}

package psft.pt8.portal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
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
 * PageAssembler assembles the Portal page.  After content has been retrieved,
 * then this class pulls them all into the Portal template.
 */

public class PageAssembler
{
	private Document m_docTargetContent = null;
	private Document m_docMainHTML = null;
	private ContentRef m_cr = null;  // null if direct URL target
	private PAInfo m_info = null;
	private ContentGetter m_getter = null;
	private String m_strOriginalURL = null;  // url of the original target
	private String m_strTargetName = null;
  // used for storing the name of the tab that should be used as
  // a custom home page.
  private String m_strHomepageTabname = null;
	private boolean m_bAborted = false;

	public PageAssembler(PAInfo info, String strOriginalURL, ContentRef cr,
		ContentGetter getter)
	{
		m_info = info;
		m_strOriginalURL = strOriginalURL;
		m_cr = cr;
		m_getter = getter;
	}


	/**
	 * The flag is checked when tag replacement starts and before each component's content is
	 * included.
	 */
	public synchronized void abort() { m_bAborted = true; }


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

	public Document assemble(Document docTemplate, Document docTargetContent)
	{
		Document docToReturn = null;
		String strErrTemplate = "";
		m_docTargetContent = docTargetContent;

	  // get the template
	  if ( docTemplate != null )
	  {
	    // Component tags are replaced only when a template exists. Otherwise the target content
	    // itself is returned as the page, with its tags left in place.
	    m_docMainHTML = docTemplate;
	    replaceComponentTags(m_docMainHTML); 
	  }
	  else
	  {
	    System.out.println("Template not available");
	    m_docMainHTML = docTargetContent;
	  } // end of template loading 

		// add a comment
		addToolsRelComment(m_docMainHTML);

		// add a title
		addTitle(m_docMainHTML);

		docToReturn = m_docMainHTML;
		return docToReturn;
	}




  public void addExpireNode(Document doc) 
  {
    NodeList lst = doc.getElementsByTagName(PortalHTMLConstants.META);
    int nCount = lst.getLength();
    boolean bExpireFound = false;
    for (int i = 0; i < nCount; ++i) 
    {
      Node n = lst.item(i);
      NamedNodeMap nnm = n.getAttributes();
      if (nnm != null) 
      {
        Attr attr = (Attr)nnm.getNamedItem("http-equiv");
        if (attr != null) 
        {
          if (attr.getValue().equalsIgnoreCase("refresh")) 
          {
            Attr cont = (Attr)nnm.getNamedItem("content");
            if (cont != null) 
            {
              String sCont = cont.getValue();
              if (
								  sCont.toLowerCase().indexOf("cmd=expire") != -1
								||
								  sCont.toLowerCase().indexOf("cmd%3dexpire") != -1
							) 
              {
                bExpireFound = true;
                break;
              }
            }
          }
        }
      }
    }
  }


	
	public void replaceComponentTags(Document doc)
	{
		if(doc == null)
			return;
		if(m_bAborted)
			return;


		// TARGETCONTENT and TARGET accept one tag each. ICLIENTCOMPONENT and PAGELET accept any
		// number.
		replaceComponent(doc, PortalHTMLConstants.TARGETCONTENT, false);
		replaceComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT, true);
		replaceComponent(doc, PortalHTMLConstants.TARGET, false);
		replaceComponent(doc, PortalHTMLConstants.PAGELET, true);
	}

	public void replaceComponent(Document doc, String strComponentTagName, 
		boolean bMultiple)
	{
		if(doc == null)
			return;
		if(m_bAborted)
			return;
		
		NodeList lst = doc.getElementsByTagName(strComponentTagName);

		int nCount = lst.getLength();
		int i;
		Node origNode;
		ServerComponentMap map = new ServerComponentMap(this, nCount);
		ContentComponent cp;
		Attr nameAttr;
		String strLabel;
		Comment comment;
		Node prev, next, parent;
		boolean setDisplayError[];

		// if a user has added more than one component tag even though it is not
		//  allowed, make it to read in only the first one.
		if(!bMultiple && nCount > 1)
		{
			PIAContext ctx = PIAContext.getPIAContext();
			ctx.log("Error:  Multiple TargetContent tags found in template - ignoring.");
			// Only the first tag of a single-use type is processed. Any further tags of that type
			// are left in the document as they are.
			nCount = 1;
		}
		
		//for each component of the component tags
		ContentComponent cpArray[] = new ContentComponent[nCount];

		// initialize the array which indicates if an iclientcomponent should
		// display an error if an error occurred: default to true
		int errCounter = 0;
		setDisplayError = new boolean[nCount];
		for(i=0 ; i<nCount ; i++)
		{
			origNode = lst.item(0);
			if(origNode == null)
				continue;
			parent = origNode.getParentNode();
			if(parent == null)
				continue;
			
			// The previous sibling is taken before the tag is removed, so the begin comment can go
			// where the tag stood.
			prev = origNode.getPreviousSibling();
			parent.removeChild(origNode);

			NamedNodeMap nnm = origNode.getAttributes();
			nameAttr = (Attr)nnm.getNamedItem("name");

			Attr attrDisplayError = (Attr)nnm.getNamedItem("displayerror");

			// Escape nameAttr if not null
			Escaper escaper = new Escaper(Escaper.URL);

			// Create the component
			cp = ContentComponent.createComponent(strComponentTagName, this,
						origNode);

			// Create a comment for matching up start tag with possible
			//  end tag.
			strLabel = "Begin " + strComponentTagName;
			// The component name is URL-escaped before it goes into the comment text.
			if (nameAttr != null)
				strLabel = strLabel + ": " + escaper.escape(nameAttr.getValue());

			comment = doc.createComment(strLabel + " URL: " + cp.getURL());
			
			// Insert the component's comment in place of the begin tag
			if ( prev != null ) {
				// Add comment after prev
				if ((next=prev.getNextSibling()) != null) {
					// This is NOT the last node
					parent.insertBefore(comment, next);
				}
				else {
					// add the comment as last node
					parent.appendChild(comment);
				}
			} 
			else {
				// the first node
				parent.insertBefore(comment, parent.getFirstChild());
			}
			// The tag itself is gone, so the begin comment becomes the component's anchor node.
			cp.setPreviousNode(comment);

			try {
				String strURL = cp.getURL();
				URL url = new URL(strURL);
				if(isPIAURL(strURL, m_info)) 
				{
					map.put("PIA" + url.getProtocol() + "://" + url.getHost() + ":" + 
						url.getPort(), cp);
				} 
				else 
				{
					if (ContentGetter.isLocalURL(strURL, m_info)) 
					{
						map.put("LOCAL" + url.getProtocol() + "://" + url.getHost() + ":" +
							url.getPort(), cp);
					}
					else
					{
						// Do something to get non-PIA content
						cp.getContent(true);
					}
				}
				
			} 
			catch (MalformedURLException mue) 
			{
				// not a valid URL: retrieve the content directly
				cp.getContent();
			}

			// set the displayerror flag
			if(attrDisplayError != null)
			{
				String err = attrDisplayError.getValue();

				// Only the value "false", in any case, turns error display off. Any other value,
				// including an empty one, leaves it on, as does a missing attribute.
				if(err.equalsIgnoreCase("false"))
				{
					setDisplayError[errCounter] = false;
				}
				else
				{
					setDisplayError[errCounter] = true;
				}
			}
			else
			{
				setDisplayError[errCounter] = true;
			}
			
			// Add cp to array so we can get its content
			cpArray[errCounter++] = cp;
		
			// Create end comment
			strLabel = "End " + strComponentTagName + ": ";
			if (nameAttr != null)
				strLabel = strLabel + escaper.escape(nameAttr.getValue()) + " ";
			comment = doc.createComment(strLabel);
			
			// Insert the component's end comment at the original place
			if ((next = origNode.getNextSibling()) != null) {
				// Add comment after origNode
				// This is NOT the last node
				next.insertBefore(comment, next);
			}
			else {
				// This IS THE LAST NODE
				parent.appendChild(comment);
			}
		}   // end of for( i = 0 ; i < for nCount; i++)


		String strHashKey;
		// The batches are fetched only after the loop, so each list holds every component for that
		// server.
		Iterator iter = map.keySet().iterator();
		int iCount = 0;
		while (iter.hasNext()) 
		{
			strHashKey = (String)(iter.next());
			// Fetch the content for each server:port combination
			getPIAContent((ArrayList)map.get(strHashKey));
			iCount++;
		}
		

		// include the retrieved content of each component
		for(i=0 ; i<errCounter ; i++)
		{
      if(m_bAborted) 
			{
				m_docMainHTML = null;   // Just terminate things
        break;
      }

			// Content that is not an error is always included. Error content is included only when
			// its tag allowed errors to show; otherwise only an error comment goes in.
			if(!cpArray[i].isErrorDoc())
			{
				cpArray[i].includeContent();
			}
			else
			if(cpArray[i].isErrorDoc() && setDisplayError[i])
			{
				cpArray[i].includeContent();
			}
			else
				cpArray[i].includeErrorComment();
		}

	}

	
	
	public Document assembleFrame(Document doc)
	{
		replaceFrameComponent(doc, PortalHTMLConstants.TARGETCONTENT);
		replaceFrameComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT);
		replaceFrameComponent(doc, PortalHTMLConstants.TARGET);
		replaceFrameComponent(doc, PortalHTMLConstants.PAGELET);

  	// Let's add a relevant comment
    addToolsRelComment(doc);

   	//  Let's add the proper Title
    addTitle(doc);

		// need to enable cross domain JavaScript
		enableCrossDomainJavascript(doc);

		return doc;
	}





	private void replaceFrameComponent(Document doc, String name)
	{
		NodeList lst = doc.getElementsByTagName(name);

		int nCount = lst.getLength();
		int i;
		ContentComponent cp;
		Node parent;
		Element frameSource;
    Element e;

		// for each component
		for(i=nCount-1 ; i>=0 ; i--)
		{
			// Only components tied to a FRAME element are handled. Under tidy the frame is the
			// tag's previous sibling; otherwise it is the tag's parent.
			e = (Element)lst.item(i);
			parent = null;

			// locate the frame element belonging to the component
			if(psp.useTidy())
				frameSource = (Element)e.getPreviousSibling();
			else
				frameSource = (Element)e.getParentNode();

			// only valid for components in a frame
			if(frameSource == null)
				continue;
			if(!frameSource.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME))
				continue;
			
			parent = e.getParentNode();
			if(parent == null)
				continue;

			// remove the node and create the ContentComponent
			parent.removeChild(e);
			cp = ContentComponent.createComponent(name, this, e);
			// The frame element, not a comment, serves as the component's anchor.
			cp.setPreviousNode(frameSource);

			// add the content
			cp.addFrameContent(frameSource);
		}
	}


	
	private void addToolsRelComment(Document doc)
	{
		if(doc == null)
			return;

		// Without a session there is no tools release to report, so no comment is added.
		if(m_info.session.getSession() == null)
			return;
		
		Properties propSession = m_info.pSessionProps;
		String strBrowserType = PSHttpUtil.getFieldValue(propSession, "browserType");
		String strBVersion = PSHttpUtil.getFieldValue(propSession, "browserVersion");
		String strCopyright = "Copyright (c) 2000-2003 Northwind Systems.  All Rights Reserved.";
    String brinfo = strBrowserType + "/" + strBVersion;
    String toolsrelStr = "ToolsRel:"+m_info.session.getSession().getToolsRel();
		String origURL = "Portal Target URL: " + m_strOriginalURL;
		Comment comment = doc.createComment("\n" + strCopyright + "\n" + brinfo + " " + toolsrelStr + " " + origURL);
    Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
    if (head != null) 
		{
			head.getParentNode().insertBefore(comment, head);
		}
	}




	private void addTitle(Document doc)
	{
		String strTitle = null;
    // The title comes from the content reference label first, then the registry description, then
    // the registry name, and finally an empty string.
    if (m_cr != null && m_cr.getLabel() != null) 
		{
       strTitle = m_cr.getLabel();
    } 
		else 
		if (m_info.registry != null) 
		{
       strTitle = m_info.registry.getDescription();
       if (strTitle == null || strTitle.equals("")) {
           strTitle = m_info.registry.getName();
           }
    }
        
    if (strTitle == null) {
       strTitle = "";
    }
        
    Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);

    if (head != null) 
		{
      // Any existing title is removed first so the page ends up with exactly one.
      Proxyizer.removeTitle(doc);
      Node titleNode = doc.createElement(PortalHTMLConstants.TITLE);
      titleNode.appendChild(doc.createTextNode(strTitle));
      head.appendChild(titleNode);
    }					
	}



	
	private void enableCrossDomainJavascript(Document doc)
	{
		if(doc == null)
			return;
    //      
    // Enables java script to work in between different domains by setting the document.domain
    // property to the value on the request object if any
    PAInfo pa = m_info;
    String domain = 
				PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);

    // With no auth token domain, the page is left unchanged.
    if (domain != null && !domain.equals("")) 
		{
       org.w3c.dom.Element input = doc.createElement("script");
       input.setAttribute("language", "JavaScript");
       // A leading dot is dropped, so ".abc.com" becomes "abc.com" in the script.
       String strSetDocDomain = (domain.startsWith("."))
			 	? domain.substring(1)   // get rid of preceeding .
				: domain;
       input.appendChild(doc.createTextNode("document.domain=\"" + strSetDocDomain + "\";"));

       Node head = doc.getElementsByTagName(PortalHTMLConstants.HEAD).item(0);
       if (head != null) 
			 {
          // The script goes first in the head, so document.domain is set before any other head
          // content.
          Node first = head.getFirstChild();
          if (first == null) 
					{
             head.appendChild(input);
          } 
					else 
					{
             head.insertBefore(input, first);
          }
       }
    }
	}
	
	
	


  public void setTargetFrameName(String strTarget)
	{
    m_strTargetName = strTarget;
	}


	public String getTargetFrameName()
	{
		return m_strTargetName;
	}

  /**
   * Set a tabname to be used as the custom home page.
   */
  public void setHomepageTabname(String strHomepageTabname){
    m_strHomepageTabname = strHomepageTabname;
  }

  /**
   * Returns a tabname to be used as the custom home page.
   */
  public String getHomepageTabname(){
    return( m_strHomepageTabname);
  }


	private boolean isPIAURL(String strURL, PAInfo info)
	{
		boolean bRet = false;
		// A URL that ContentGetter treats as local is never a PIA URL.
		if ( ContentGetter.isLocalURL(strURL, info))
			bRet = false;
		else
		if ( strURL.indexOf("/psc/") > 0 || strURL.indexOf("iclientservlet") > 0 || strURL.indexOf("PIA") == 0 )
			bRet = true;
		return bRet;
	}


	private void getPIAContent(ArrayList cpNodes)
	{
	  if (cpNodes == null) 
		{
			return; // Nothing to do
	  }

    int i;
    ContentComponent cp;
    int iSize = cpNodes.size();
    for (i = 0; i < iSize; ++i) 
		{
 			cp = (ContentComponent)cpNodes.get(i);
      cp.getContent(false);
    }
	}



}

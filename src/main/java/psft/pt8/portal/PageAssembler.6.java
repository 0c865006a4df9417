package psft.pt8.portal;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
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

public class PageAssembler {

    private Document m_docTargetContent = null;
    private Document m_docMainHTML = null;
    private ContentRef m_cr = null;
    private PAInfo m_info = null;
	private com.sydalia.ifweb.Collection.ps.ScriptGenerator m_script = null;
  
    private ContentGetter m_getter = null;

    private String m_strOriginalURL = null;
    private String m_strTargetName = null;
	private String m_strHomepageTabname = null;
    
    private boolean m_bAborted = false;

    public PageAssembler(PAInfo info, String strOriginalURL, ContentRef jcr, ContentGetter contentObj){
        m_info = info;
        m_strOriginalURL = strOriginalURL;
        m_cr = jcr;
        m_getter = contentObj;
		// Each assembler gets its own script generator.
		m_script = new com.sydalia.ifweb.Collection.ps.ScriptGenerator();
    }

    /**
     * Sets the flag that replaceComponentTags and replaceComponent check before starting and
     * before each content inclusion.
     */
    public synchronized void abort() {
        m_bAborted = true;
    }

    public Document getTargetContent() {
        return m_docTargetContent;
    }
    
    public Document getMainHTMLDoc() {
    	return m_docMainHTML;
    }
    
    public PAInfo getInfo(){
        return m_info;
    }

    public ContentGetter getGetter(){
        return m_getter;
    }

    public ContentRef getContentRef(){
        return m_cr;
    }
    public String getOriginalURL(){
        return m_strOriginalURL;
    }


    public Document assemble(Document docTemplate, Document docTargetContent) {
        // Take the target content object and place it in the
        // template wherever the component tags are found.

        this.m_docTargetContent = docTargetContent;

        // Without a template, the target content is returned as the page and no component tags are
        // replaced.
        if (docTemplate!=null) {
		m_docMainHTML = docTemplate;
		replaceComponentTags(m_docMainHTML);
        }
        else {
		System.out.println("Template not available");
                m_docMainHTML = docTargetContent;
	}

	//Add ToolsRel info
        addToolsRelComment(m_docMainHTML);
        addTitle(m_docMainHTML);

        // Scripts are added only when the generator is ready: SP_1 goes into HEAD and SP_2 at the
        // end of the HTML element.
        if (m_script.isReady()) {
           String script1    = m_script.getScriptStr(com.sydalia.ifweb.Collection.ps.ScriptGenerator.SP_1);
           String script2    = m_script.getScriptStr(com.sydalia.ifweb.Collection.ps.ScriptGenerator.SP_2);
           addScript1(m_docMainHTML, script1);
           addScript2(m_docMainHTML, script2);
       }

        return m_docMainHTML;
    }

    public void addExpireNode(Document doc){
        // This looks at the <META> REFRESH tag to see if the
        // user has requested a refresh.  In that case, the motor
        // returns with a <META> with a "expires=t0" command, to 
        // force an actual reload from the motor.

        boolean bFound = false;

        // Finds a refresh META whose content holds "cmd=expire", or its URL-encoded form
        // "cmd%3dexpire", in any case.
        NodeList nMETAList = doc.getElementsByTagName(PortalHTMLConstants.META);
        int i, ns = nMETAList.getLength();
        for (i = 0; i < ns; i++) {
           Node nd = nMETAList.item(i);
           NamedNodeMap metas = nd.getAttributes();
           if (metas == null) continue;

           Attr attrhttpequiv = (Attr)metas.getNamedItem("http-equiv"); 
           if (attrhttpequiv == null) continue;

           if (!attrhttpequiv.getValue().equalsIgnoreCase("refresh")) continue;

		
           Attr attrcontent = (Attr)metas.getNamedItem("content");
           if (attrcontent == null) continue;

           String sVal = attrcontent.getValue();
           if (sVal.toLowerCase().indexOf("cmd=expire") != -1) {
               bFound = true;
               break;	
           } else if (sVal.toLowerCase().indexOf("cmd%3dexpire") != -1) {
               bFound = true;
               break;
           }
        }

    }
    public void replaceComponentTags(Document doc){

        if (doc==null || m_bAborted==true) return;

        // TARGETCONTENT and TARGET are single-instance; ICLIENTCOMPONENT and PAGELET may appear
        // many times.
        replaceComponent(doc, PortalHTMLConstants.TARGETCONTENT, false);
        replaceComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT, true);
        replaceComponent(doc, PortalHTMLConstants.TARGET, false);
        replaceComponent(doc, PortalHTMLConstants.PAGELET, true);

    }

    public void replaceComponent(Document doc, String componentName, boolean bMultipleInstances){
        
        if (doc==null || m_bAborted==true) return;
        
        NodeList componentList = doc.getElementsByTagName(componentName);
        int ns = componentList.getLength();

        // Takes the full tag count before it is trimmed below. Each key maps to the list of
        // components for one protocol, host and port, so each host is loaded as one batch.
        ServerComponentMap hobj = new ServerComponentMap(this, ns);
            // a map with keys 'servername' and value 'array' of components to be loaded

        if (!bMultipleInstances && ns>1) {
            // If there is more than one TargetContent tag, then
            // only process the first one.
            PIAContext.getPIAContext().log("Error:  Multiple TargetContent tags found in template - ignoring.");
            // Only the first tag is replaced. Further tags of a single-instance component stay in
            // the document unchanged.
            ns = 1;
        }

        ContentComponent rr[] = new ContentComponent[ns];
        boolean bDisplayError[] = new boolean[ns];
        int nc = 0;
        Node nodes[] = new Node[ns];
        for (int i = 0; i<ns; i++) nodes[i] = componentList.item(i);
        for (int i = 0; i<ns; i++) {

            Node node = nodes[i];
            if (node == null) continue;
    
            Node govParent = node.getParentNode();
            if (govParent == null) continue;
                // we can't do anything if we can't get to its
                // parent.
    
            Node govSibling = node.getPreviousSibling();
            // The previous sibling is kept before removal so the begin comment can mark where the
            // tag stood.
            govParent.removeChild(node);

	    NamedNodeMap attrnodes = node.getAttributes();

            Attr attrname = (Attr)attrnodes.getNamedItem("name"); // allows spaces
	    Attr attrDisplayError = (Attr)attrnodes.getNamedItem("displayerror");

	    Escaper HTTPescaper = new Escaper(Escaper.URL);
            ContentComponent r = ContentComponent.createComponent(componentName, this, node);

	    String strBeginContent = "Begin "+componentName;

	    if (attrname != null) {
   		// The name is URL-escaped before it goes into the comment text.
   		strBeginContent += (": " + HTTPescaper.escape(attrname.getValue()));
            }

            Comment cmt = doc.createComment(strBeginContent + " URL: " + r.getURL());
            if (govSibling != null) {
		Node nextNode = govSibling.getNextSibling();
                if (nextNode != null) {
			govParent.insertBefore(cmt,nextNode);
		}	
		else {
			govParent.appendChild(cmt);
		}
	    }
            else {
	    	govParent.appendChild(cmt);
            }

            // The begin comment is the anchor where this component's content is later included.
            r.setPreviousNode(cmt);
     
            // check to see if the requested URL is a PIA URL		
  
            try
            {
	        String strURL = r.getURL();

	        //Construct a URL just to extract the Protocol, Port and Host.
	        URL localURL = new URL(strURL);
 
	        //if PIA URL (Contains "iclientservlet" or "psc") 
	        // add this component to be loaded in N/W GETs
	        if( true == isPIAURL( strURL, m_info ) )
	        {
	          //construct a buffer to store the Host + Port together, so that we can 
	          // differentiate b/w two different hosts on the same PIA.
	          
        	  hobj.put("PIA"+localURL.getProtocol()+"://"+localURL.getHost()+":"+localURL.getPort(), r);
	        }
	         // Else if local URL, attach protocol and host before 
                 // adding this component to be loaded in N/W GETs 
	        else if( true == ContentGetter.isLocalURL( strURL, m_info ) )
	        {
	            //construct a buffer to store the Host + Port together, so that we can 
	            // differentiate b/w two different hosts on the same PIA
	            hobj.put("LOCAL"+localURL.getProtocol()+"://"+localURL.getHost()+":"+localURL.getPort(), r);
	        }
	        else
	        {
	            //if the request is not a PIA URL at this point, then it
	            //is assumed to have the protocol and host added to it. Get the
	            //target content here...
	            r.getContent(true);
	        }
            }
            catch( MalformedURLException e )
            {
                // A URL that java.net.URL cannot parse has no host to group by, so its content is
                // fetched at once.
                r.getContent();
            }
	    // Any displayerror value other than "false" (case-insensitive), or no attribute at all,
	    // shows errors.
	    if (attrDisplayError != null && attrDisplayError.getValue().equalsIgnoreCase("false")) {
		bDisplayError[nc] = false;
	    }
	    else {
		bDisplayError[nc] = true;
            }
            rr[nc++] = r;

	    String strEndContent = "End "+componentName+": ";
	    if (attrname != null) strEndContent += (HTTPescaper.escape(attrname.getValue()) + " ");
            Comment  endCmt = doc.createComment(strEndContent);
            Node nextNode = node.getNextSibling();
            if (nextNode != null) {
		nextNode.insertBefore(endCmt,nextNode);
	    }
            else {
	    	govParent.appendChild(endCmt);
            }
     
		
       }

        // Now,  calling getContent for the PIA urls which need to be added with protocol and host
       // Looping thru list of "PIAProtocol:Host:Port" keys 
       for (String key : (Set<String>) ((Hashtable) hobj).keySet()) 
       {
              //Send arraylist of components for the same host
              getPIAContent((ArrayList)((Hashtable) hobj).get(key));
       }
        
        // Content is put back in tag order. Abort is checked before each component, so components
        // already included stay in the document while m_docMainHTML becomes null.
        for (int i = 0; i < nc; i++) {
           if (m_bAborted == true) {
                m_docMainHTML = null;
               break;
           }
		

           // An error document is swapped for a comment only when displayerror is "false";
           // otherwise the error content is shown like normal content.
           if (rr[i].isErrorDoc() && !bDisplayError[i]) {
			rr[i].includeErrorComment();
           }
	   else 
	   	rr[i].includeContent();

        }

        return;
    }

    public Document assembleFrame(Document doc)
    {
        replaceFrameComponent(doc, PortalHTMLConstants.TARGETCONTENT);
        replaceFrameComponent(doc, PortalHTMLConstants.ICLIENTCOMPONENT);
        replaceFrameComponent(doc, PortalHTMLConstants.TARGET);
        replaceFrameComponent(doc, PortalHTMLConstants.PAGELET);
 
        addToolsRelComment(doc);
        addTitle(doc);
        // Frame pages use SF_1 and SF_2 in place of the SP_ scripts used by assemble().
        if (m_script.isReady()) {
           String script1    = m_script.getScriptStr(com.sydalia.ifweb.Collection.ps.ScriptGenerator.SF_1);
           String script2    = m_script.getScriptStr(com.sydalia.ifweb.Collection.ps.ScriptGenerator.SF_2);
           addScript1(doc, script1);
           addScript2(doc, script2);
       }

        enableCrossDomainJavascript(doc);

        return doc;
    }

    private void replaceFrameComponent(Document doc, String componentName)
    {
        

        NodeList componentList = doc.getElementsByTagName(componentName);
        int ns = componentList.getLength();
        Node nodes[] = new Node[ns];
        for (int i = 0; i < ns; i++) nodes[i] = componentList.item(i);
        for (int i = 0; i < ns; i++) 
        {
            Element node = (Element)nodes[i];
            Element govSibling = null;

            Node prevNode = node.getPreviousSibling();
            govSibling = (prevNode instanceof Element) ? (Element)prevNode : null;

            // Only a component tag directly preceded by a FRAME element is replaced. All others
            // stay in the document as they are.
            if (govSibling == null  ||
                (!govSibling.getTagName().equalsIgnoreCase(PortalHTMLConstants.FRAME)))
            {
               continue;
            }

            Node govParent = node.getParentNode();

            if (govParent == null) continue;
                // we can't do anything if we can't get to its
                // parent.

            govParent.removeChild(node);
            ContentComponent r = ContentComponent.createComponent(componentName, this, node);

            // Frame content is attached to the FRAME element itself rather than inlined.
            r.setPreviousNode(govSibling);
            r.addFrameContent(govSibling);
        }
    }

    private void addToolsRelComment(Document doc)
    {
        String strToolsRel;

        if (doc == null) return;
        // The tools release comment needs a live session, so without one the page gets no such
        // comment.
        if (m_info.session.getSession() == null) return;

        Properties pSessionProps = m_info.pSessionProps;
        String sBrowser = PSHttpUtil.getFieldValue(pSessionProps, "browserType");
        String sBrowserVers = PSHttpUtil.getFieldValue(pSessionProps, "browserVersion");
        String sCopyRight = "Copyright (c) 2000-2002 Example Software, Inc.  All Rights Reserved.";
        String sToolsRel = sBrowser + "/" + sBrowserVers;
        strToolsRel = "ToolsRel:"+m_info.session.getSession().getToolsRel();
        sToolsRel += (" " + strToolsRel);
        String strPSPortal = "Portal Target URL: "+m_strOriginalURL;
        sToolsRel += (" " + strPSPortal);

        Comment cmt = doc.createComment("\n"+sCopyRight+"\n"+ sToolsRel);

        NodeList  nHEADList = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
        Node nHead = null;
        if (nHEADList != null) {
          nHead = nHEADList.item(0);
          if (nHead != null) {
            nHead.getParentNode().insertBefore(cmt, nHead);
          }
        }
    }

    private void addTitle(Document doc)
    {
        String strTitle = null;
        // The content reference label wins over the registry name.
        if (m_cr != null && m_cr.getLabel() != null) {
	      strTitle = m_cr.getLabel();
        }
        else if (m_info.registry!=null){
	      strTitle = m_info.registry.getName();
        }
        
        // A title element is still written, empty, when neither a content label nor a registry
        // name exists.
        if (strTitle == null)
              strTitle = "";

        NodeList  nHeadList = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
        Node nHead = null;
        if (nHeadList != null) {
          nHead = nHeadList.item(0);
          if (nHead != null) {
           // Any existing title is handed to Proxyizer.removeTitle before the new one is appended
           // to the first HEAD.
           Proxyizer.removeTitle(doc);
           Element govTitle = doc.createElement(PortalHTMLConstants.TITLE); 
           govTitle.appendChild(doc.createTextNode(strTitle));
           nHead.appendChild(govTitle);
          }
        }

    }

       /**
        * The document must contain a HEAD element, since its first one is used without a null
        * check.
        */
       private void addScript1(Document doc, String script1)
       {
        String strScript1 = (new StringBuffer(script1)).toString();

        NodeList  nHeadList = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
           Node nHead = nHeadList.item(0);
           Text text1 = doc.createTextNode(strScript1);
           Node newscriptnode = doc.createElement(PortalHTMLConstants.SCRIPT);
           newscriptnode.appendChild(text1);
           nHead.appendChild(newscriptnode);
       }

       /**
        * The document must contain an HTML element; the script goes after all of its existing
        * children.
        */
       private void addScript2(Document doc, String script2)
       {
        String strScript2 = (new StringBuffer(script2)).toString();

        NodeList  nHTMLList = doc.getElementsByTagName(PortalHTMLConstants.HTML);
           Node nHTML = nHTMLList.item(0);
           Text text2 = doc.createTextNode(strScript2);
           Node newscriptnode2 = doc.createElement(PortalHTMLConstants.SCRIPT);
           newscriptnode2.appendChild(text2);
           nHTML.appendChild(newscriptnode2);
       }



  // Sets document.domain so scripts from the same auth token domain can interact

   private void enableCrossDomainJavascript(Document doc) {
       if (doc == null) return;

       String strDomainName = PSAuthenticator.getAuthTokenDomain(m_info.pSessionProps);
       // Without an auth token domain, document.domain is left alone.
       if (strDomainName == null || strDomainName.equals("")) return;
       // <script language="javascript">
       Element govScript = doc.createElement("script");
	   govScript.setAttribute("language", "JavaScript");

       // A cookie-style domain such as ".example.com" becomes "example.com", the form
       // document.domain takes.
       if(strDomainName.startsWith("."))strDomainName  = strDomainName.substring(1) ; 
       // <script language="javascript">document.domain = [strDomainName];</script>
       govScript.appendChild(doc.createTextNode("document.domain=" + "\"" + strDomainName + "\";"));
       // Append the script to HEAD
       NodeList  nHEADList = doc.getElementsByTagName(PortalHTMLConstants.HEAD);
       Node nHead = nHEADList.item(0);
       
       // Inserted as the first HEAD child so the domain is set before any other head script runs.
       // Nothing is added when there is no HEAD.
       if(nHead != null)
       {
            //Get the first child
            Node ftChild = nHead.getFirstChild();
            //If no child was found
            if( ftChild == null ) 
                nHead.appendChild(govScript);
            else // insert it before first child
                nHead.insertBefore(govScript, ftChild);
       }

       return;
   }

   public void setTargetFrameName(String strFrameName) {
        m_strTargetName = strFrameName;
   }
   public String getTargetFrameName() {
        return m_strTargetName;
   }

   //set/get homepage tabname
   public void setHomepageTabname(String homepagetabname) {
        m_strHomepageTabname = homepagetabname;
   }
   public String getHomepageTabname() {
        return m_strHomepageTabname;
   }

   /**
    * isPIAURL
    * Checks if the given URL is a PIA URL.
    * It must not be a Local URL, and must contain "/psc/" or
    * "iclientServlet", or start with "PIA".
    *
    * @param strURL    The url that has to be verified.
    * @return true/false to indicate PIA/not PIA URLs
    */
   private boolean isPIAURL( String strURL, PAInfo paInfo )
   {
        // Local URLs never count as PIA URLs. "/psc/" and "iclientServlet" must appear after
        // position 0 and match case exactly, while "PIA" must start the string.
        return ( ( false == ContentGetter.isLocalURL( strURL, paInfo ) ) &&
                ( strURL.indexOf("/psc/") > 0 ||
                 strURL.indexOf("iclientServlet") > 0 ||
                 strURL.indexOf("PIA") == 0
                ) );
   }//end : isPIAURL( String, PAInfo )
 
   /**
    * getPIAContent
    * Calls the getContent method on each of the Content Component in the list passed to it.
    *
    * @param v      the list having the Content Components to be loaded from the same host.
    */
   private void getPIAContent( ArrayList v )
   {
        if( null == v || v == null ) return;
        
        int nSize = v.size();
        for( int i=0; i<nSize; i++ )
        {
            ContentComponent c = (ContentComponent)v.get(i);
            c.getContent(false);
        }
   }//end : getPIAContent(ArrayList)
}

// Plain stand-in for the host framework's portal tag names, lower case as the HTML parser gives them.
package psft.pt8.portal;

public interface PortalHTMLConstants
{
  String HTML = "html";
  String HEAD = "head";
  String TITLE = "title";
  String META = "meta";
  String SCRIPT = "script";
  String FRAME = "frame";
  String TARGETCONTENT = "targetcontent";
  String ICLIENTCOMPONENT = "iclientcomponent";
  String TARGET = "target";
  String PAGELET = "pagelet";
}

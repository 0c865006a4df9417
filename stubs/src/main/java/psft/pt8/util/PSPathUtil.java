// Plain stand-in for the host framework: reads a path of the form
// /<site>/<portal>/<node>/<type>/<content id>.
package psft.pt8.util;

public class PSPathUtil
{
  private final String[] segments;

  public PSPathUtil(String pathInfo)
  {
    segments = pathInfo == null ? new String[0] : pathInfo.split("/");
  }

  String getSegment(int index)
  {
    return index < segments.length && segments[index].length() > 0 ? segments[index] : null;
  }

  public String getPortal()
  {
    return getSegment(2);
  }

  public String getNode()
  {
    return getSegment(3);
  }
}

// Plain stand-in for the host framework: groups a page's components by the server they come from.
package psft.pt8.portal;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import psft.pt8.portal.template.ContentComponent;

public class ServerComponentMap extends LinkedHashMap<String, ArrayList<ContentComponent>>
{
  public ServerComponentMap(PageAssembler assembler, int size)
  {
    super(Math.max(size, 1));
  }

  public void put(String key, ContentComponent component)
  {
    ArrayList<ContentComponent> group = get(key);
    if (group == null)
      put(key, group = new ArrayList<ContentComponent>());
    group.add(component);
  }
}

// Plain stand-in for the host framework: what the page assembler reads about the portal request.
package psft.pt8.portal;

import java.util.Properties;

import psft.pt8.adapter.PSHttpServletRequest;
import psft.pt8.jb.JBEntry;
import psft.pt8.registry.PortalRegistry;

public class PAInfo
{
  public final PSHttpServletRequest request;
  public final Properties pSessionProps;
  public final JBEntry session;
  public final PortalRegistry registry;

  public PAInfo(PSHttpServletRequest request, Properties pSessionProps, JBEntry session, PortalRegistry registry)
  {
    this.request = request;
    this.pSessionProps = pSessionProps;
    this.session = session;
    this.registry = registry;
  }
}

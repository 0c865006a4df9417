// Plain stand-in for the host framework's portal registry: only its name is read.
package psft.pt8.registry;

public class PortalRegistry
{
  private final String name;

  public PortalRegistry(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}

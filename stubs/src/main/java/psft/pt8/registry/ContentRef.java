// Plain stand-in for the host framework's portal registry entry: the content reference of a page.
package psft.pt8.registry;

public class ContentRef
{
  private final String label;

  public ContentRef(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }
}

// Plain stand-in for the host framework: removes a directory left behind, with what it holds.
package psft.pt8.util;

import java.io.File;

public class DirRemover
{
  public DirRemover(String path)
  {
    remove(new File(path));
  }

  static void remove(File file)
  {
    File[] children = file.listFiles();
    if (children != null)
      for (File child : children)
        remove(child);
    file.delete();
  }
}

// Plain stand-in for the host framework: removes a viewed attachment once the browser has had
// time to fetch it.
package psft.pt8.util;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class FileRemover
{
  static final long DELAY_MILLIS = 60000;
  private static final Timer TIMER = new Timer("FileRemover", true);

  public FileRemover(String directory, String fileName)
  {
    final File file = new File(directory, fileName);
    TIMER.schedule(new TimerTask() {
      public void run()
      {
        file.delete();
        file.getParentFile().delete();
      }
    }, DELAY_MILLIS);
  }
}

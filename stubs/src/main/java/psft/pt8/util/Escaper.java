// Plain stand-in for the host framework: escapes text for use in a URL.
package psft.pt8.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Escaper
{
  public static final int URL = 1;

  public Escaper(int mode)
  {
  }

  public String escape(String text)
  {
    try {
      return URLEncoder.encode(text, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}

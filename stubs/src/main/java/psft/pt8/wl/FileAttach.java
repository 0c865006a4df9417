// Plain stand-in for the host framework: reads a multipart upload through the Servlet 3 parts API,
// saving each file in a new directory of its own under its original base name.
package psft.pt8.wl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import psft.pt8.util.PSHttpUtil;

public class FileAttach
{
  /** The name under which the uploaded file's own name is asked for. */
  static final String ORIGINAL = "#ICOrigFileName";

  private final HttpServletRequest request;
  private final Map<String, String> fields = new HashMap<String, String>();
  private final List<String> fileFields = new ArrayList<String>();
  private final Map<String, String> savedNames = new HashMap<String, String>();
  private final File saveDirectory;
  private int fileSize = 0;

  public FileAttach(HttpServletRequest request, HttpSession session, Properties props) throws IOException, ServletException
  {
    this.request = request;
    saveDirectory = Files.createTempDirectory("psattach").toFile();
    for (Part part : request.getParts()) {
      String submitted = part.getSubmittedFileName();
      if (submitted == null) {
        try (InputStream in = part.getInputStream()) {
          fields.put(part.getName(), new String(PSHttpUtil.readAll(in), StandardCharsets.UTF_8));
        }
        continue;
      }
      fileFields.add(part.getName());
      String name = new File(submitted.replace('\\', '/')).getName();
      if (name.length() == 0)
        continue; // no file chosen: the field has no saved name
      try (InputStream in = part.getInputStream()) {
        Files.copy(in, new File(saveDirectory, name).toPath());
      }
      savedNames.put(part.getName(), name);
      if (!savedNames.containsKey(ORIGINAL)) {
        savedNames.put(ORIGINAL, name);
        fileSize = (int) part.getSize();
      }
    }
  }

  /** A form field of the upload, else a parameter of the request's URL. */
  public String getParameter(String name)
  {
    String value = fields.get(name);
    return value != null ? value : request.getParameter(name);
  }

  public Enumeration getFileNames()
  {
    return Collections.enumeration(fileFields);
  }

  public String getFilesystemName(String name)
  {
    return savedNames.get(name);
  }

  public File getFileAttachment()
  {
    return saveDirectory;
  }

  public String getSaveDirectory()
  {
    return saveDirectory.getPath();
  }

  public int getFilesize()
  {
    return fileSize;
  }
}

// Plain stand-in for the host framework: a request that carries a file attachment's form fields,
// with the return code and directory of the upload.
package psft.pt8.adapter;

import psft.pt8.wl.FileAttach;

public class CPSHttpRequestFilter extends CPSHttpRequest
{
  private final FileAttach attach;
  private String returnCode;
  private String attachDir;

  public CPSHttpRequestFilter(PSHttpServletRequest request, FileAttach attach, boolean jrun, String[] customHeaders)
  {
    super(request, jrun, customHeaders);
    this.attach = attach;
  }

  public String getParameter(String name)
  {
    return attach.getParameter(name);
  }

  public FileAttach getAttach()
  {
    return attach;
  }

  public void setReturnCode(String returnCode)
  {
    this.returnCode = returnCode;
  }

  public String getReturnCode()
  {
    return returnCode;
  }

  public void setAttachDir(String attachDir)
  {
    this.attachDir = attachDir;
  }

  public String getAttachDir()
  {
    return attachDir;
  }
}

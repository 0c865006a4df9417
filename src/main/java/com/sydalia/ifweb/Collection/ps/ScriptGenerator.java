/*
 * Builds six variants of a client-side script from two template files and an ini file found in a
 * "veritas_i4t" folder under the working directory. The constructor runs the steps in order:
 * resolve the folder and read AgentLocation, load and patch the templates, then derive servlet,
 * frame and page variants. Every step shares the path and script fields, so each depends on the
 * one before it. Callers check isReady() and fetch a variant with getScriptStr using the index
 * constants. Failures are appended to a log file in the same folder.
 */
package com.sydalia.ifweb.Collection.ps;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ScriptGenerator{

  static String configName = "config";
  static String preciseName = "veritas_i4t";
  /**
   * Relative at first; readIniFile prefixes the working directory once, and writeMsg and
   * readTemplateScript rely on the resolved value.
   */
  private String path = preciseName+File.separator;
  private String iniFileName = "pss.ini";
  private File iniFileHandler = null;
  private String logFileName = "ScriptGenerator.log";
  private File logFileHandler = null;
  private String tplFileName1 = "ClientS1.tpl";
  private String tplFileName2 = "ClientS2.tpl";
  private String script1 = null;
  private String script2 = null;
  private String scriptServlet1 = null;
  private String scriptServlet2 = null;
  private String scriptFrame1 = null;
  private String scriptFrame2 = null;
  private String scriptPage1 = null;
  private String scriptPage2 = null;
  /**
   * Index values accepted by getScriptStr, pairing each variant (servlet, frame, page) with
   * template 1 or 2.
   */
  public static int SS_1 = 0;
  public static int SS_2 = 1;
  public static int SF_1 = 2;
  public static int SF_2 = 3;
  public static int SP_1 = 4;
  public static int SP_2 = 5;

  /**
   * Set only when the constructor completes every step.
   */
  private boolean scriptReady = false;
  private Properties iniProperty = null;
  private String ipString = null;

  private String agentLocation = null;

  /**
   * Returns false, via writeMsg, when the ini file is missing, unreadable, unloadable or lacks
   * AgentLocation, so agentLocation is non-null on success.
   */
  private boolean readIniFile(){ 
    iniProperty = new Properties();
    FileInputStream propertyStream = null;
    String userDir = null;
    // Resolve the working directory from the absolute path of a dummy file name
    userDir = new File("test.test").getAbsolutePath();

    // For "/opt/app/test.test" this leaves "/opt/app/", so path becomes "/opt/app/veritas_i4t/".
    int tempPosition = userDir.indexOf("test.test");
    if (tempPosition!=-1) {
      userDir = userDir.substring(0,tempPosition);
    }
    if (userDir.endsWith(File.separator)) {
      path = userDir + path;
    }
    else {
      path = userDir + File.separator + path;
    }

    // Get a handle to ini file
    iniFileHandler = new File(path + iniFileName);
    // Check to see if ini file exists
    if (!iniFileHandler.exists()) 
      return writeMsg("ini file not found");
    // Check to see if ini file readable
    if (!iniFileHandler.canRead()) 
      return writeMsg("can not read file");
        if ((iniProperty != null)) {
          try {
                // The stream is closed here on success and in the catch block on failure.
                propertyStream = new FileInputStream(iniFileHandler);
                iniProperty.load(propertyStream);
                propertyStream.close();
          } catch (IOException ex) {
                // Close the stream.
                if ((propertyStream != null)) {
                  try {
                        propertyStream.close();
                  } catch (IOException logAndIgnore) {
                  }
                }
                propertyStream = null;
                return writeMsg("can not load ini file");
          }

      // read properties
      agentLocation = iniProperty.getProperty("AgentLocation");

          if (agentLocation == null) 
                return writeMsg("AgentLocation filed not found");
    }
    return true;
  }

  /**
   * Needs agentLocation from readIniFile; an unreadable or empty template yields "" and fails the
   * check below.
   */
  private boolean readTemplateScript(){
    // read in file contents
    String scriptTemplate1 = fileToString(path+tplFileName1);
    String scriptTemplate2 = fileToString(path+tplFileName2);
    if (scriptTemplate1.equalsIgnoreCase("")||scriptTemplate2.equalsIgnoreCase(""))
      return writeMsg("tpl files not found");
    
    // inserts in the AgentLocation and isFrameSetVar variables
    int index = scriptTemplate1.indexOf("@@var@@");
    if (index == -1)
      return writeMsg("@@var@@ label not found in Client1.tpl");
    // The two declarations replace the marker back to back with no newline, so they land on the
    // marker's line.
    scriptTemplate1 = scriptTemplate1.substring(0, index)+
    "var isFrameSet = \"false\";"+
    "var AgentLocation = \"\";"+
    scriptTemplate1.substring(index +"@@var@@".length(), scriptTemplate1.length());
    // locate the AgentLocation variable in the script
    index = scriptTemplate1.indexOf("var AgentLocation = \"\";");
    // The empty declaration just written is found again and, when AgentLocation is non-empty,
    // rewritten with its value, for example var AgentLocation = "agent";.
    if (index == -1)
      return writeMsg("AgentLocation variable not found in Client1.tpl");
    // inserts in the real value
    if (!agentLocation.equalsIgnoreCase(""))
      scriptTemplate1 = scriptTemplate1.substring(0, index)+
      "var AgentLocation = \""+ agentLocation +
      "\";" + scriptTemplate1.substring(index +
      "var AgentLocation = \"\";".length(),
      scriptTemplate1.length());
    
    // script1 keeps isFrameSet "false"; setFrameString works on a copy to flip it.
    script1 = scriptTemplate1;
    script2 = scriptTemplate2;
    return true;
  }
  
  /**
   * Short-circuits, so a failure leaves later variant fields as null or partly built.
   */
  private boolean setScript(){
    if (!setServletString())
      return false;
    if (!setFrameString())
      return false;
    if (!setPageString())
      return false;
    return true;
  }

  /**
   * The servlet variants keep every line, only trimmed and with blank lines removed by
   * convertStringToVec.
   */
  private boolean setServletString()
  {
        scriptServlet1 = "";
        scriptServlet2 = "";

        Vector v1 = convertStringToVec(script1);
        Vector v2 = convertStringToVec(script2);

        for (int i=0; i<=v1.size()-1; i++)
        {
          String tempStr = v1.elementAt(i).toString();
          scriptServlet1 = scriptServlet1 + tempStr;
          // Newlines go between lines only, so no trailing newline is added.
          if (i!=v1.size()-1)
                scriptServlet1 = scriptServlet1 + "\n";
        } //for1
 
        for ( int i=0; i<=v2.size()-1; i++ )
        {
          String tempStr = v2.elementAt(i).toString();
          scriptServlet2 = scriptServlet2 + tempStr;
          if (i!=v2.size()-1)
            scriptServlet2 = scriptServlet2 + "\n";
        } //for2
        return true;
  }
  /**
   * The frame variant differs from the page variant only in isFrameSet being "true" in template 1.
   */
  private boolean setFrameString()
  {
        scriptFrame1 = "";
        scriptFrame2 = "";
        // Only the first occurrence of the false declaration is changed.
        String tempTemplate1 = script1;
        int index = script1.indexOf("var isFrameSet = \"false\"");
        if (index == -1)
          return writeMsg("isFrameSet variable not found in Client1.tpl");
        // build in the value of "true"
        tempTemplate1 = tempTemplate1.substring(0, index)+
        "var isFrameSet = \"true\""+
        tempTemplate1.substring(index +"var isFrameSet = \"false\"".length(), tempTemplate1.length());

        Vector v1 = convertStringToVec(tempTemplate1);
        Vector v2 = convertStringToVec(script2);
 
        // Drop the first and last lines of each template for the Frame
        v1.removeElementAt(v1.size()-1);
        v1.removeElementAt(0);
        v2.removeElementAt(v2.size()-1);
        v2.removeElementAt(0);
 
        for ( int i=0; i<=v1.size()-1; i++ )
        {
          String tempStr = v1.elementAt(i).toString();
          scriptFrame1 = scriptFrame1 + tempStr;
          if (i!=v1.size()-1)
            scriptFrame1 = scriptFrame1 + "\n";
        } //for1
 
        for ( int i=0; i<=v2.size()-1; i++ )
        {
          String tempStr = v2.elementAt(i).toString();
          scriptFrame2 = scriptFrame2 + tempStr;
          if (i!=v2.size()-1)
            scriptFrame2 = scriptFrame2 + "\n";
        } //for2
        return true;
  }
  /**
   * Same line dropping as the frame variant, but template 1 keeps isFrameSet "false".
   */
  private boolean setPageString()
  {
        scriptPage1 = "";
        scriptPage2 = "";

        Vector v1 = convertStringToVec(script1);
        Vector v2 = convertStringToVec(script2);

        // Drop the first and last lines of each template for the page
        v1.removeElementAt(v1.size()-1);
        v1.removeElementAt(0);
        v2.removeElementAt(v2.size()-1);
        v2.removeElementAt(0);

        for ( int i=0; i<=v1.size()-1; i++ )
        {
          String tempStr = v1.elementAt(i).toString();
          scriptPage1 = scriptPage1 + tempStr;
          if (i!=v1.size()-1)
            scriptPage1 = scriptPage1 + "\n";
        } //for1

        for ( int i=0; i<=v2.size()-1; i++ )
        {
          String tempStr = v2.elementAt(i).toString();
          scriptPage2 = scriptPage2 + tempStr;
          if (i!=v2.size()-1)
            scriptPage2 = scriptPage2 + "\n";
        } //for2
        return true;
  }

  private void setReady() { scriptReady = true; }
  public boolean isReady() { return scriptReady; }
  
  /**
   * Any index outside 0 to 5 gives null; fields are also null if the constructor stopped before
   * setting them.
   */
  public String getScriptStr(int i){
    String str = null;
    switch (i) {
      case 0:
        str = scriptServlet1;
        break;
      case 1:
        str = scriptServlet2;
        break;
      case 2:
        str = scriptFrame1;
        break;
      case 3:
        str = scriptFrame2;
        break;
      case 4:
        str = scriptPage1;
        break;
      case 5:
        str = scriptPage2;
        break;
      default:
        str = null;
    }
    return str;
  }
  
  /**
   * Inserts a character before every occurrence of delimter: a second delimter when direction is
   * true, otherwise insertion.
   */
  public String doubleTheCharacter(String str, char delimter, boolean direction, char insertion){
    StringBuffer X = new StringBuffer(str);
    int stringLength = X.length();
    int i = 0;
    while (i< stringLength){
        if (X.charAt(i)==delimter){
        // For "a'b" with direction true, the result is "a''b".
        if (direction) 
          X = X.insert(i, delimter);
        else
          X = X.insert(i, insertion);
        stringLength = X.length();
        // Together with the i++ below, this skips both the inserted character and the original, so
        // the new copy is not matched again.
        i++;
        }
      i++;
    } // while
    return  X.toString();
  }
  
  public Vector convertStringToVec(String str){
    Vector tempVec = new Vector();
    // StringTokenizer merges runs of CR and LF, so blank lines yield no token and both "\n" and
    // "\r\n" endings work.
    StringTokenizer st = new StringTokenizer(str.trim(), "\r\n");
    while (st.hasMoreElements())
        tempVec.addElement(st.nextToken().trim());
    return tempVec;
  }

  /**
   * Joins with no separator, so line breaks lost in convertStringToVec are not restored.
   */
  public String convertVecToString(Vector vec){
    String tempStr = new String();
    for (int i=0; i < vec.size(); i++)
      tempStr = tempStr + vec.elementAt(i).toString();
    return tempStr;
  }
  
  /**
   * Returns "" for a missing or unreadable file or an IOException, so callers cannot tell these
   * apart from an empty file.
   */
  public String fileToString(String fileName){
    String s = "";
        File file = new File(fileName);
        if ( file.isFile() && file.exists() && file.canRead() ) {
          try {
                RandomAccessFile inputFile = new RandomAccessFile(file,"r");
                inputFile.getFilePointer();
                byte bytes[]= new byte [(int)inputFile.length()];
                inputFile.readFully(bytes);
                inputFile.close();
                // Bytes are decoded with the platform default charset.
                s = new String(bytes);
                inputFile = null;
                bytes = null;
          } catch (IOException ex) {
          }
        }
        return s;
  }

  
  /**
   * Appends the message between two tilde lines and always returns false, so callers can write
   * return writeMsg(...) to log and fail at once.
   */
  public boolean writeMsg(String msg){  
    logFileHandler = new File(path+logFileName);
    String logEntry = msg;
    try {
      if (!logFileHandler.exists())
        logFileHandler.createNewFile();
      
      FileWriter fileWriter = new FileWriter(path+logFileName, true);
      BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
      bufferedWriter.write("~~~~~~~~~~~~~~~~~~~~~~~");
      bufferedWriter.newLine();
      bufferedWriter.write(logEntry);
      bufferedWriter.newLine();
      bufferedWriter.write("~~~~~~~~~~~~~~~~~~~~~~~");
      bufferedWriter.newLine();
      bufferedWriter.flush();
      bufferedWriter.close();
    } catch (IOException ex) {
    }
    // Write errors are swallowed, so the result is false whether or not logging worked.
    return false;
  }

  /**
   * Puts header just before the first "<body" tag, matched case-insensitively, and appends footer
   * after the whole page, not inside the body.
   */
  public String insertScriptIntoPage(String page, String header, String footer){
    String tempPage = new String(page);
    // Lower-casing only locates the index; the slices come from the original page, keeping its
    // case.
    int index = tempPage.toLowerCase().indexOf("<body");
    if (index==-1)
        return page;
    else {
        // For "<html><BODY>x</BODY></html>" the result is "<html>" + header +
        // "<BODY>x</BODY></html>" + footer.
        tempPage = page.substring(0, index) +
        header +
        page.substring(index, page.length()) +
        footer;
        return tempPage;
    }
  }

  public ScriptGenerator() {
    // The order matters: each step reads fields set by the one before it.
    if (!readIniFile()||!readTemplateScript()||!setScript())
        return;
    setReady();
  }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sydalia.ifweb.Collection.ps.ScriptGenerator;

/** Runs in a working directory of its own, into which it copies the shipped veritas_i4t files. */
public class ScriptGeneratorTest
{
  static final File SHIPPED = new File(System.getProperty("basedir", "."), "veritas_i4t");
  static final File DIR = new File("veritas_i4t");

  @Before
  public void copyShippedFiles() throws Exception
  {
    DIR.mkdirs();
    for (File f : DIR.listFiles())
      f.delete();
    for (String name : new String[] {"pss.ini", "ClientS1.tpl", "ClientS2.tpl"})
      Files.copy(new File(SHIPPED, name).toPath(), new File(DIR, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  static void write(String name, String text) throws Exception
  {
    Files.write(new File(DIR, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  static String log() throws Exception
  {
    File log = new File(DIR, "ScriptGenerator.log");
    return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
  }

  @Test
  public void shippedFilesGiveTheSixScripts() throws Exception
  {
    ScriptGenerator g = new ScriptGenerator();
    assertTrue(g.isReady());
    String settings = "var AgentLocation = \"http://localhost:8080/pssagent/collect\";";
    String servlet1 = g.getScriptStr(ScriptGenerator.SS_1);
    assertTrue(servlet1.startsWith("<script"));
    assertTrue(servlet1.endsWith("</script>"));
    assertTrue(servlet1.contains("var isFrameSet = \"false\";" + settings));
    assertTrue(g.getScriptStr(ScriptGenerator.SS_2).contains("AgentLocation + \"?isFrameSet=\" + isFrameSet"));
    String frame1 = g.getScriptStr(ScriptGenerator.SF_1);
    assertTrue(frame1.startsWith("var isFrameSet = \"true\";" + settings));
    assertTrue(g.getScriptStr(ScriptGenerator.SP_1).startsWith("var isFrameSet = \"false\";" + settings));
    for (int i : new int[] {ScriptGenerator.SF_1, ScriptGenerator.SF_2, ScriptGenerator.SP_1, ScriptGenerator.SP_2})
      assertFalse(g.getScriptStr(i).contains("script>"));
    assertEquals(g.getScriptStr(ScriptGenerator.SF_2), g.getScriptStr(ScriptGenerator.SP_2));
    assertNull(g.getScriptStr(6));
  }

  @Test
  public void missingFileKeyOrLabelLeavesItNotReadyWithTheReasonLogged() throws Exception
  {
    String[][] cases = {
      {"pss.ini", null, "ini file not found"},
      {"pss.ini", "Other=1\n", "AgentLocation filed not found"},
      {"ClientS2.tpl", null, "tpl files not found"},
      {"ClientS1.tpl", "<script>\nvar a;\n</script>\n", "@@var@@ label not found"},
    };
    for (String[] c : cases) {
      copyShippedFiles();
      if (c[1] == null)
        new File(DIR, c[0]).delete();
      else
        write(c[0], c[1]);
      ScriptGenerator g = new ScriptGenerator();
      assertFalse(c[2], g.isReady());
      assertTrue(c[2], log().contains(c[2]));
    }
  }

  @Test
  public void emptyAgentLocationIsKeptEmpty() throws Exception
  {
    write("pss.ini", "AgentLocation=\n");
    ScriptGenerator g = new ScriptGenerator();
    assertTrue(g.isReady());
    assertTrue(g.getScriptStr(ScriptGenerator.SP_1).startsWith("var isFrameSet = \"false\";var AgentLocation = \"\";"));
  }

  @Test
  public void scriptGoesBeforeTheFirstBodyTagAndTheFooterAfterThePage()
  {
    ScriptGenerator g = new ScriptGenerator();
    assertEquals("<html>H<BODY x>a<body>F", g.insertScriptIntoPage("<html><BODY x>a<body>", "H", "F"));
    assertEquals("<p>no body</p>", g.insertScriptIntoPage("<p>no body</p>", "H", "F"));
  }

  @Test
  public void textHelpers() throws Exception
  {
    ScriptGenerator g = new ScriptGenerator();
    assertEquals("a''b''", g.doubleTheCharacter("a'b'", '\'', true, '\\'));
    assertEquals("a\\'b", g.doubleTheCharacter("a'b", '\'', false, '\\'));
    Vector v = g.convertStringToVec("  one \r\n\r\n  two\n");
    assertEquals(Arrays.asList("one", "two"), v);
    assertEquals("onetwo", g.convertVecToString(v));
    write("text.txt", "x\ny");
    assertEquals("x\ny", g.fileToString(new File(DIR, "text.txt").getAbsolutePath()));
    assertEquals("", g.fileToString(new File(DIR, "none.txt").getAbsolutePath()));
  }
}

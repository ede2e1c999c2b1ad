/*
 * Loads a text file, disables text/plain on the base and loads it again to get a DisabledPilot
 * whose Label names the type. It then enables the type once more and checks that the text pilot
 * and the file's text return.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Label;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MimeTypeEnabledTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void disabledTypeShowsDisabledPilot() throws Exception {
    StormHost host = new StormHost();
    String a = StormHost.write(tmp.getRoot(), "a.txt", "secret text");
    host.load(a, "main");
    Viewport view = host.base.findViewportByName("main");
    assertEquals("ice.pilots.text.ThePilot", view.getPilot().getClass().getName());

    host.base.setMimeTypeEnabled("text/plain", false);
    assertFalse(host.base.isMimeTypeEnabled("text/plain"));
    host.load(a, "main");
    // The viewport looked up after the first load is the same object each later load into "main"
    // uses.
    assertTrue(view.getPilot() instanceof DisabledPilot);
    assertEquals("Content of type text/plain is not shown",
                 ((Label) view.getPilotComponent()).getText());

    host.base.setMimeTypeEnabled("text/plain", true);
    host.load(a, "main");
    assertEquals("ice.pilots.text.ThePilot", view.getPilot().getClass().getName());
    assertEquals("secret text\n", ((java.awt.TextComponent) view.getPilotComponent()).getText());
  }
}

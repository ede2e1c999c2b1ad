/*
 * Writes a two-line text file and, for awt and then for swing, loads it into a windowed host and
 * waits for the pilot component to show. It compares the text shown against the file and checks
 * the pilot type. It then zooms the viewport to 512 and back to 256 and checks that the font
 * returns to the pilot's default size.
 */
package ice.pilots.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Component;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A text/plain file rendered through StormBase shows in a window, under awt and under swing.
 */
public class TextPilotTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsTextFileInAwtAndSwingWindow() throws Exception {
    String url = StormHost.write(tmp.getRoot(), "a.txt", "first line\nsecond line\n");
    String[] toolkits = {"awt", "swing"};
    for (int i = 0; i < toolkits.length; i++) {
      String toolkit = toolkits[i];
      StormHost host = new StormHost(toolkit);
      host.load(url, "main");
      Viewport view = host.base.findViewportByName("main");
      Component comp = view.getPilotComponent();
      // Up to 100 polls of 100 ms, about 10 seconds, for the component to show with a nonzero
      // width.
      for (int n = 0; n < 100 && !(comp.isShowing() && comp.getWidth() > 0); n++)
        Thread.sleep(100);
      // Under swing the component is a JScrollPane wrapping a JTextArea; otherwise it is cast
      // directly to an AWT TextArea.
      String shown = (comp instanceof JScrollPane)
        ? ((JTextArea)((JScrollPane)comp).getViewport().getView()).getText()
        : ((java.awt.TextArea)comp).getText();
      assertEquals(toolkit, "first line\nsecond line\n", shown);
      assertTrue(toolkit, view.getPilot() instanceof ThePilot);
      assertTrue(toolkit, comp.isShowing() && comp.getWidth() > 0);
      // zoomed to 200 percent and back, the text shows in the base size again
      view.setZoom(512);
      view.setZoom(256);
      // The same pilot component is cast to VisualComponent to read its font.
      assertEquals(toolkit, ThePilot.DEFAULT_FONT_SIZE, ((VisualComponent) comp).getTheFont().getSize());
      host.base.closeViewport("main");
      host.base.dispose();
    }
  }
}

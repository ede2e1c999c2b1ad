package ice.pilots.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * A text/plain file rendered through StormBase shows in a window, under awt and under swing.
 */
public class TextPilotTest {

  @Test
  public void showsTextFileInAwtAndSwingWindow() throws Exception {
    File file = File.createTempFile("pilots", ".txt");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write("first line\nsecond line\n");
    w.close();
    String[] toolkits = {"awt", "swing"};
    for (int i = 0; i < toolkits.length; i++) {
      final String toolkit = toolkits[i];
      final Window[] window = new Window[1];
      StormBase base = new StormBase();
      base.setComponentToolkitName(toolkit);
      base.setViewportCallback(new ViewportCallback() {
        public void init(StormBase b) {}
        public Container createTopLevelContainer(Viewport v) {
          Window win = toolkit.equals("swing") ? (Window)new JFrame() : new Frame();
          win.setSize(400, 300);
          win.setVisible(true);
          window[0] = win;
          return win instanceof JFrame ? ((JFrame)win).getContentPane() : (Container)win;
        }
        public void disposeTopLevelContainer(Viewport v) { window[0].dispose(); }
        public void processViewportMessage(Viewport v, String m, Object r, Object p) {}
      });
      base.renderContent(file.toURI().toString(), null, "main");
      Viewport view = base.findViewportByName("main");
      String shown = null;
      Component comp = null;
      for (int n = 0; n < 100 && !("first line\nsecond line\n".equals(shown) && comp.isShowing()
          && comp.getWidth() > 0); n++) {
        Thread.sleep(100);
        comp = view.getPilotComponent();
        if (comp instanceof java.awt.TextArea)
          shown = ((java.awt.TextArea)comp).getText();
        else if (comp instanceof JScrollPane)
          shown = ((JTextArea)((JScrollPane)comp).getViewport().getView()).getText();
      }
      assertEquals(toolkit, "first line\nsecond line\n", shown);
      assertTrue(toolkit, view.getPilot() instanceof ThePilot);
      assertTrue(toolkit, comp.isShowing() && comp.getWidth() > 0);
      base.closeViewport("main");
      base.dispose();
    }
  }
}

package ice.pilots.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.junit.Test;

/**
 * A GIF, a PNG and a JPEG rendered through StormBase each show, and Viewport.setZoom changes the
 * size they show at.
 */
public class ImagePilotTest {

  @Test
  public void showsImagesAndZooms() throws Exception {
    String[][] cases = {{"gif", "awt"}, {"png", "swing"}, {"jpg", "awt"}};
    for (int i = 0; i < cases.length; i++) {
      String format = cases[i][0];
      final String toolkit = cases[i][1];
      BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics pg = picture.getGraphics();
      pg.setColor(Color.red);
      pg.fillRect(0, 0, 40, 30);
      pg.dispose();
      File file = File.createTempFile("pilots", "." + format);
      file.deleteOnExit();
      assertTrue(ImageIO.write(picture, format.equals("jpg") ? "jpeg" : format, file));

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
      ThePilot pilot = null;
      Component comp = null;
      for (int n = 0; n < 100; n++) {
        Thread.sleep(100);
        comp = view.getPilotComponent();
        if (view.getPilot() instanceof ThePilot && comp != null && comp.isShowing()) {
          pilot = (ThePilot)view.getPilot();
          if (pilot.getImage() != null && pilot.getWidth() == 40)
            break;
        }
      }
      assertEquals(format, 40, pilot.getWidth());
      assertEquals(format, 30, pilot.getHeight());
      assertEquals(format, new Dimension(40, 30), inner(comp).getPreferredSize());
      MediaTracker tracker = new MediaTracker(comp);
      tracker.addImage(pilot.getImage(), 0);
      tracker.waitForAll();
      assertTrue(format, isRed(paint(pilot), 30, 20));
      assertTrue(format, !isRed(paint(pilot), 70, 50));

      view.setZoom(512);
      assertEquals(format, 80, pilot.getWidth());
      assertEquals(format, new Dimension(80, 60), inner(comp).getPreferredSize());
      assertTrue(format, isRed(paint(pilot), 70, 50));
      base.closeViewport("main");
      base.dispose();
    }
  }

  /** The component inside the pilot's scroll pane. */
  private static Component inner(Component comp) {
    if (comp instanceof JScrollPane)
      return ((JScrollPane)comp).getViewport().getView();
    return ((Container)comp).getComponent(0);
  }

  private static BufferedImage paint(ThePilot pilot) {
    BufferedImage canvas = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = canvas.getGraphics();
    pilot.paint(g);
    g.dispose();
    return canvas;
  }

  private static boolean isRed(BufferedImage canvas, int x, int y) {
    Color c = new Color(canvas.getRGB(x, y));
    return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
  }
}

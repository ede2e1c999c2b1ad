/*
 * For each of three image formats, writes a solid red 40x30 picture with ImageIO and loads it into
 * a windowed host using the paired toolkit. It checks the image pilot's size, the preferred size
 * of the component it shows in, and which pixels turn red when it paints onto an offscreen canvas.
 * It then repeats these checks after zooming to twice the size.
 */
package ice.pilots.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A GIF, a PNG and a JPEG rendered through StormBase each show, and Viewport.setZoom changes the
 * size they show at.
 */
public class ImagePilotTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void showsImagesAndZooms() throws Exception {
    // Each pair is an image format and the component toolkit the host uses for it.
    String[][] cases = {{"gif", "awt"}, {"png", "swing"}, {"jpg", "awt"}};
    for (int i = 0; i < cases.length; i++) {
      String format = cases[i][0];
      BufferedImage picture = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics pg = picture.getGraphics();
      pg.setColor(Color.red);
      pg.fillRect(0, 0, 40, 30);
      pg.dispose();
      File file = tmp.newFile("a." + format);
      // ImageIO names its JPEG writer "jpeg", so the "jpg" extension is mapped; write returns
      // false when no writer exists, which fails the assert.
      assertTrue(ImageIO.write(picture, format.equals("jpg") ? "jpeg" : format, file));

      StormHost host = new StormHost(cases[i][1]);
      host.load(file.toURI().toString(), "main");
      Viewport view = host.base.findViewportByName("main");
      ThePilot pilot = (ThePilot)view.getPilot();
      Component comp = view.getPilotComponent();
      // Polls up to 100 times at 100 ms, about 10 seconds, until the component shows and the pilot
      // has the image at its 40-pixel width.
      for (int n = 0; n < 100 && !(comp.isShowing() && pilot.getImage() != null
          && pilot.getWidth() == 40); n++)
        Thread.sleep(100);
      assertEquals(format, 40, pilot.getWidth());
      assertEquals(format, 30, pilot.getHeight());
      assertEquals(format, new Dimension(40, 30), inner(comp).getPreferredSize());
      // Waits until the image's pixels have loaded, so the paints below draw them.
      MediaTracker tracker = new MediaTracker(comp);
      tracker.addImage(pilot.getImage(), 0);
      tracker.waitForAll();
      // (30,20) lies inside the 40x30 image and (70,50) lies outside it, so before zooming only
      // the first is red.
      assertTrue(format, isRed(paint(pilot), 30, 20));
      assertTrue(format, !isRed(paint(pilot), 70, 50));

      // 512 is twice the base zoom of 256: width 40 becomes 80, and (70,50) now lies inside the
      // 80x60 image.
      view.setZoom(512);
      assertEquals(format, 80, pilot.getWidth());
      assertEquals(format, new Dimension(80, 60), inner(comp).getPreferredSize());
      assertTrue(format, isRed(paint(pilot), 70, 50));
      // Closing the viewport and disposing the base ends this case, and the next format starts
      // with a new host.
      host.base.closeViewport("main");
      host.base.dispose();
    }
  }

  /** The component inside the pilot's scroll pane. */
  private static Component inner(Component comp) {
    // Under swing the pilot component is a JScrollPane; otherwise the first child of the container
    // is taken.
    if (comp instanceof JScrollPane)
      return ((JScrollPane)comp).getViewport().getView();
    return ((Container)comp).getComponent(0);
  }

  private static BufferedImage paint(ThePilot pilot) {
    // 100x100 is large enough to hold the zoomed 80x60 image.
    BufferedImage canvas = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = canvas.getGraphics();
    pilot.paint(g);
    g.dispose();
    return canvas;
  }

  private static boolean isRed(BufferedImage canvas, int x, int y) {
    Color c = new Color(canvas.getRGB(x, y));
    // The thresholds leave room for the colour loss of JPEG, instead of requiring exact red.
    return c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60;
  }
}

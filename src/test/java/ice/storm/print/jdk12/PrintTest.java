package ice.storm.print.jdk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Printing a text file and an image: the pilot's printer gives the page count, each page paints
 * through PrintablePage into a Graphics, and PageableDocument.print fails cleanly without a
 * printer.
 */
public class PrintTest {

  @Test
  public void printsTextAndImagePages() throws Exception {
    File text = File.createTempFile("pilots", ".txt");
    text.deleteOnExit();
    FileWriter w = new FileWriter(text);
    for (int i = 0; i < 200; i++)
      w.write("line number " + i + "\n");
    w.close();
    File image = File.createTempFile("pilots", ".png");
    image.deleteOnExit();
    BufferedImage picture = new BufferedImage(1000, 300, BufferedImage.TYPE_INT_RGB);
    Graphics pg = picture.getGraphics();
    pg.setColor(Color.blue);
    pg.fillRect(0, 0, 1000, 300);
    pg.dispose();
    ImageIO.write(picture, "png", image);

    final Frame frame = new Frame();
    StormBase base = new StormBase();
    base.setViewportCallback(new ViewportCallback() {
      public void init(StormBase b) {}
      public Container createTopLevelContainer(Viewport v) { return frame; }
      public void disposeTopLevelContainer(Viewport v) { frame.dispose(); }
      public void processViewportMessage(Viewport v, String m, Object r, Object p) {}
    });
    final Vector loaded = new Vector();
    base.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if ("contentLoading".equals(e.getPropertyName()) && "end".equals(e.getNewValue()))
          loaded.addElement(e);
      }
    }, null);

    StormPrinter printer = load(base, text, loaded).createPrinter();
    // 200 lines do not fit on one Letter page; each page carries lines.
    int pages = printer.getPageCount();
    assertTrue("text pages " + pages, pages > 1 && pages < 200);
    for (int i = 0; i < pages; i++)
      assertTrue("text page " + i, countPixels(printer, i, pages) > 0);
    new PageableDocument(printer).print();

    Pilot imagePilot = load(base, image, loaded);
    MediaTracker tracker = new MediaTracker(frame);
    tracker.addImage(((ice.pilots.image.ThePilot)imagePilot).getImage(), 0);
    tracker.waitForAll();
    printer = imagePilot.createPrinter();
    // 1000 points wide on a 540 point imageable width: two pages side by side.
    assertEquals(2, printer.getPageCount());
    assertTrue(countPixels(printer, 0, 2) > countPixels(printer, 1, 2));
    assertTrue(countPixels(printer, 1, 2) > 0);
    new PageableDocument(printer).print();
    base.dispose();
  }

  /** Renders the file and waits until its parse has ended. */
  private static Pilot load(StormBase base, File file, Vector loaded) throws Exception {
    int before = loaded.size();
    base.renderContent(file.toURI().toString(), null, "main");
    for (int n = 0; n < 100 && loaded.size() == before; n++)
      Thread.sleep(100);
    return base.findViewportByName("main").getPilot();
  }

  /** Prints one page through PrintablePage and counts the non-white pixels. */
  private static int countPixels(StormPrinter printer, int page, int pages) {
    BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics g = sheet.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 612, 792);
    PageFormat pf = PageFormatConverter.getPageFormat(printer.getStormPageFormat());
    assertEquals(Printable.PAGE_EXISTS, new PrintablePage(printer, page).print(g, pf, page));
    assertEquals(Printable.NO_SUCH_PAGE, new PrintablePage(printer, pages).print(g, pf, pages));
    g.dispose();
    int count = 0;
    for (int y = 0; y < 792; y++)
      for (int x = 0; x < 612; x++)
        if (sheet.getRGB(x, y) != 0xffffffff)
          count++;
    return count;
  }
}

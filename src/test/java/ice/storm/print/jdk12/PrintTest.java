package ice.storm.print.jdk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.Pilot;
import ice.storm.StormHost;
import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Printing a text file and an image: the pilot's printer gives the page count, each page paints
 * through PrintablePage into a Graphics, and PageableDocument.print fails cleanly without a
 * printer.
 */
public class PrintTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTextAndImagePages() throws Exception {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < 200; i++)
      text.append("line number " + i + "\n");
    File image = tmp.newFile("a.png");
    BufferedImage picture = new BufferedImage(1000, 300, BufferedImage.TYPE_INT_RGB);
    Graphics pg = picture.getGraphics();
    pg.setColor(Color.blue);
    pg.fillRect(0, 0, 1000, 300);
    pg.dispose();
    ImageIO.write(picture, "png", image);

    StormHost host = new StormHost();
    StormPrinter printer = load(host, StormHost.write(tmp.getRoot(), "a.txt", text.toString()))
      .createPrinter();
    // 200 lines do not fit on one Letter page; each page carries lines.
    int pages = printer.getPageCount();
    assertTrue("text pages " + pages, pages > 1 && pages < 200);
    for (int i = 0; i < pages; i++)
      assertTrue("text page " + i, countPixels(printer, i, pages) > 0);
    new PageableDocument(printer).print();

    Pilot imagePilot = load(host, image.toURI().toString());
    MediaTracker tracker = new MediaTracker(new Panel());
    tracker.addImage(((ice.pilots.image.ThePilot)imagePilot).getImage(), 0);
    tracker.waitForAll();
    printer = imagePilot.createPrinter();
    // 1000 points wide on a 540 point imageable width: two pages side by side.
    assertEquals(2, printer.getPageCount());
    assertTrue(countPixels(printer, 0, 2) > countPixels(printer, 1, 2));
    assertTrue(countPixels(printer, 1, 2) > 0);
    new PageableDocument(printer).print();
    host.base.dispose();
  }

  /** Renders the URL, waits for its load and returns the pilot. */
  private static Pilot load(StormHost host, String url) throws Exception {
    host.load(url, "main");
    return host.base.findViewportByName("main").getPilot();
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

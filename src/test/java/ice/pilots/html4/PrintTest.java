/*
 * Tests printing of loaded HTML pages through the pilot's StormPrinter. Each test writes HTML, and
 * sometimes solid-colour PNG images, into a temporary folder, loads it into the viewport "main"
 * and creates a printer from that viewport's pilot. Each sets a StormPageFormat before asking for
 * the page count. Where pages are rendered, each one goes into a BufferedImage whose pixels are
 * matched against the exact image colours, and every test disposes its printer at the end.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import ice.storm.StormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;
import ice.util.unit.Unit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a 20x20 PNG filled with one colour, so a printed pixel can be matched against that
   * exact 24-bit RGB value.
   */
  static void png(File f, Color c) throws Exception {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(c);
    g.fillRect(0, 0, 20, 20);
    ImageIO.write(img, "png", f);
  }

  /** Lines holding one 20px red image each, then a forced page break before a blue image. */
  @Test
  public void pagesBreakBetweenLinesAndAtForcedBreaks() throws Exception {
    png(new File(tmp.getRoot(), "r.png"), Color.red);
    png(new File(tmp.getRoot(), "b.png"), Color.blue);
    // The first paragraph starts 30px down, and each image ends with a br, so the twenty 20px
    // images stack as twenty lines: 30 + 400 rows, more than one 250-high page holds.
    StringBuffer html = new StringBuffer("<html><body><p style='margin-top: 30px'>");
    for (int i = 0; i < 20; i++)
      html.append("<img src=r.png width=20 height=20><br>");
    // page-break-before: always starts the blue paragraph on a fresh page, so blue is expected
    // only on the last page.
    html.append("</p><p style='page-break-before: always'><img src=b.png width=20 height=20></p></body></html>");
    StormHost host = new StormHost();
    host.load(StormHost.write(tmp.getRoot(), "p.html", html.toString()), "main");
    host.waitReady("main");
    StormPrinter printer = host.base.findViewportByName("main").getPilot().createPrinter();

    StormPageFormat format = new StormPageFormat();
    format.setPageSize(new Unit(200), new Unit(250));
    // Each decoration paint records "page/count", so the loop can check that printing page n
    // painted the decoration with that page and the total.
    final Vector decorated = new Vector();
    format.addDecoration(new PageDecoration() {
      public void paint(Graphics g, int page, int count, StormPageFormat f) {
        decorated.addElement(page + "/" + count);
      }
    });
    printer.setStormPageFormat(format);
    int count = printer.getPageCount();
    // Over one page of red lines plus the forced break gives at least three pages.
    assertTrue("pages " + count, count > 2);

    // The margins locate the content on the rendered page; left + 10 is the middle column of the
    // 20px images.
    int top = (int) format.getMargin(StormPageFormat.TOP);
    int left = (int) format.getMargin(StormPageFormat.LEFT);
    // Stays -1 until the first blue pixel is seen, and carries over from page to page.
    int blueTop = -1;
    for (int page = 0; page < count; page++) {
      // Each page is drawn on a fresh white image, so unpainted pixels are never red or blue.
      BufferedImage img = new BufferedImage((int) format.getPageWidth(), (int) format.getPageHeight(),
          BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      printer.printPage(g, page);
      g.dispose();
      // Counts consecutive red rows; a non-red row after 1 to 19 or 21 and more red rows fails, as
      // when a line's top 8 rows fell on the previous page and only 12 show here.
      int run = 0;
      // Every band of red rows down the first image column is a whole 20px line.
      for (int y = 0; y < img.getHeight(); y++) {
        // getRGB returns alpha in the top byte; the mask leaves only the colour.
        int rgb = img.getRGB(left + 10, y) & 0xffffff;
        if (rgb == 0xff0000) {
          run++;
        } else {
          assertTrue("page " + page + " cut a line at y " + y, run == 0 || run == 20);
          run = 0;
        }
        if (rgb == 0x0000ff && blueTop < 0)
          blueTop = y;
      }
      // Since blueTop persists, earlier pages must still read -1, and on the last page blue must
      // start less than 30 rows below the top margin.
      if (page == count - 1)
        assertTrue("blue image on the last page, near its top", blueTop >= top && blueTop < top + 30);
      else
        assertEquals(-1, blueTop);
      // The last recorded decoration belongs to the page just printed.
      assertEquals(page + "/" + count, decorated.lastElement());
    }
    // One decoration call per printed page.
    assertEquals(count, decorated.size());
    printer.dispose();
  }

  /** Three 100px red cells in a table at (20, 310), inside a block, on 128 point wide pages. */
  @Test
  public void wideTableInABlockIsSlicedWhereItLies() throws Exception {
    png(new File(tmp.getRoot(), "r.png"), Color.red);
    String cell = "<td><img src=r.png width=100 height=20></td>";
    StormHost host = new StormHost();
    // The 300px div puts the table's top at y 310, past the first 250-high page, and the 20px
    // margin puts its left edge at x 20; three 100px cells make it 300 wide on a 200-wide page.
    host.load(StormHost.write(tmp.getRoot(), "t.html", "<html><body style='margin:0'>"
        + "<div style='height:300px'>x</div><div style='margin-left:20px'><div style='height:10px'></div>"
        + "<table cellspacing=0 cellpadding=0 border=0><tr>" + cell + cell + cell + "</tr></table>"
        + "</div></body></html>"), "main");
    host.waitReady("main");
    StormPrinter printer = host.base.findViewportByName("main").getPilot().createPrinter();
    StormPageFormat format = new StormPageFormat();
    format.setPageSize(new Unit(200), new Unit(250));
    printer.setStormPageFormat(format);
    int red = 0;
    for (int page = 0; page < printer.getPageCount(); page++) {
      // The image is not cleared and starts black, which never counts as red.
      BufferedImage img = new BufferedImage(200, 250, BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      printer.printPage(g, page);
      g.dispose();
      // Red is summed over every pixel of every page, so the total does not depend on which page
      // or slice a cell falls on; 3 cells of 100 by 20 give 6000.
      for (int y = 0; y < 250; y++)
        for (int x = 0; x < 200; x++)
          if ((img.getRGB(x, y) & 0xffffff) == 0xff0000)
            red++;
    }
    // Every cell is printed whole, once.
    assertEquals(3 * 100 * 20, red);
    printer.dispose();
  }

  /** Scale to fit shrinks a 1000px paragraph onto the page; an emptied document has no pages. */
  @Test
  public void scaleToFitAndEmptiedDocument() throws Exception {
    StormHost host = new StormHost();
    DDocument doc = DomBuildTest.load(host, StormHost.write(tmp.getRoot(), "s.html",
        "<html><body style='margin:0'><p style='width:1000px'>wide</p></body></html>"));
    StormPrinter printer = host.base.findViewportByName("main").getPilot().createPrinter();
    StormPageFormat format = new StormPageFormat();
    // With scale to fit on and the default page size, the 1000px paragraph must shrink to one page
    // no wider than the imageable width.
    format.setScaleToFitEnabled(true);
    printer.setStormPageFormat(format);
    assertEquals(1, printer.getPageCount());
    assertTrue("width " + printer.getDimension().width,
        printer.getDimension().width <= format.getImageableWidth());

    // Removing the only paragraph leaves an empty body; the format is set again, and the printer
    // then reports zero pages.
    doc.getDBody().removeChild(doc.getElementsByTagName("p").item(0));
    printer.setStormPageFormat(format);
    assertEquals(0, printer.getPageCount());
    printer.dispose();
  }
}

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
    StringBuffer html = new StringBuffer("<html><body><p style='margin-top: 30px'>");
    for (int i = 0; i < 20; i++)
      html.append("<img src=r.png width=20 height=20><br>");
    html.append("</p><p style='page-break-before: always'><img src=b.png width=20 height=20></p></body></html>");
    StormHost host = new StormHost();
    host.load(StormHost.write(tmp.getRoot(), "p.html", html.toString()), "main");
    host.waitReady("main");
    StormPrinter printer = host.base.findViewportByName("main").getPilot().createPrinter();

    StormPageFormat format = new StormPageFormat();
    format.setPageSize(new Unit(200), new Unit(250));
    final Vector decorated = new Vector();
    format.addDecoration(new PageDecoration() {
      public void paint(Graphics g, int page, int count, StormPageFormat f) {
        decorated.addElement(page + "/" + count);
      }
    });
    printer.setStormPageFormat(format);
    int count = printer.getPageCount();
    assertTrue("pages " + count, count > 2);

    int top = (int) format.getMargin(StormPageFormat.TOP);
    int left = (int) format.getMargin(StormPageFormat.LEFT);
    int blueTop = -1;
    for (int page = 0; page < count; page++) {
      BufferedImage img = new BufferedImage((int) format.getPageWidth(), (int) format.getPageHeight(),
          BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      printer.printPage(g, page);
      g.dispose();
      int run = 0;
      // Every band of red rows down the first image column is a whole 20px line.
      for (int y = 0; y < img.getHeight(); y++) {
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
      if (page == count - 1)
        assertTrue("blue image on the last page, near its top", blueTop >= top && blueTop < top + 30);
      else
        assertEquals(-1, blueTop);
      assertEquals(page + "/" + count, decorated.lastElement());
    }
    assertEquals(count, decorated.size());
    printer.dispose();
  }
}

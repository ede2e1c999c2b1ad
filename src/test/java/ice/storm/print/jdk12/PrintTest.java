package ice.storm.print.jdk12;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.storm.Pilot;
import ice.storm.StormHost;
import ice.storm.StormPrinter;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.File;

import javax.imageio.ImageIO;
import javax.print.attribute.standard.MediaSize;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Printing a text file and an image: the pilot's printer gives the page count, each page paints
 * through PrintablePage into a Graphics, and PageableDocument.print reports a PrinterException
 * without a printer.
 */
public class PrintTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void printsTextAndImagePages() throws Exception {
    StringBuffer text = new StringBuffer();
    // 200 lines are more than one page can hold.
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
    // Fewer pages than lines means each page carries more than one line.
    assertTrue("text pages " + pages, pages > 1 && pages < 200);
    for (int i = 0; i < pages; i++)
      assertTrue("text page " + i, countPixels(printer, i, pages) > 0);
    print(printer);

    Pilot imagePilot = load(host, image.toURI().toString());
    // The image must be fully loaded before the printer is made, or the pages would not hold the
    // whole picture.
    MediaTracker tracker = new MediaTracker(new Panel());
    tracker.addImage(((ice.pilots.image.ThePilot)imagePilot).getImage(), 0);
    tracker.waitForAll();
    printer = imagePilot.createPrinter();
    // 1000 points wide on a 540 point imageable width: two pages side by side.
    assertEquals(2, printer.getPageCount());
    // Page 0 holds 540 of the 1000 columns and page 1 holds the remaining 460, so page 0 has more
    // ink.
    assertTrue(countPixels(printer, 0, 2) > countPixels(printer, 1, 2));
    assertTrue(countPixels(printer, 1, 2) > 0);
    print(printer);
    host.base.dispose();
  }

  /** A word wider than the page is cut by characters; the words around it are printed too. */
  @Test
  public void wrapKeepsTheWordsAroundAnOverWideWord() throws Exception {
    StringBuffer word = new StringBuffer();
    // 120 W characters are wider than the imageable width, so the wrap has to cut the word.
    for (int i = 0; i < 120; i++)
      word.append('W');
    StormHost host = new StormHost();
    int alone = ink(load(host, StormHost.write(tmp.getRoot(), "w.txt", word + "\n")).createPrinter());
    int around = ink(load(host, StormHost.write(tmp.getRoot(), "a.txt", "aaaa " + word + " bbbb\n"))
      .createPrinter());
    int words = ink(load(host, StormHost.write(tmp.getRoot(), "b.txt", "aaaa bbbb\n")).createPrinter());
    // The word is cut at other places, so a few pixels may differ.
    assertEquals(alone + words, around, 10);
    host.base.dispose();
  }

  /** Preset paper sizes are in points, and a landscape format stays landscape. */
  @Test
  public void presetPaperSizes() {
    StormPageFormat format = new StormPageFormat();
    format.setPageSize(StormPageFormat.ISO_A4);
    // Points are inches × 72, so the assertions allow a tolerance of 1 point.
    assertEquals(MediaSize.ISO.A4.getX(MediaSize.INCH) * 72, format.getPageWidth(), 1);
    assertEquals(MediaSize.ISO.A4.getY(MediaSize.INCH) * 72, format.getPageHeight(), 1);
    format.setPageSize(StormPageFormat.EXECUTIVE);
    assertEquals(MediaSize.Other.EXECUTIVE.getX(MediaSize.INCH) * 72, format.getPageWidth(), 1);
    format.setOrientation(StormPageFormat.LANDSCAPE);
    // Letter is 8.5 × 11 inches, which is 612 × 792 points. Setting the size after choosing
    // landscape keeps the width at 792.
    format.setPageSize(StormPageFormat.NA_LETTER);
    assertEquals(792, format.getPageWidth(), 0);
    format.setOrientation(StormPageFormat.PORTRAIT);
    assertEquals(612, format.getPageWidth(), 0);
  }

  /** Prints through a PrinterJob; with no printer here the job reports a PrinterException. */
  private static void print(StormPrinter printer) {
    // Only a PrinterException is swallowed, so any other failure in the print path still fails the
    // test.
    try {
      new PageableDocument(printer).print();
    } catch (PrinterException noPrinter) {
    }
  }

  /** The non-white pixels of all pages. */
  private static int ink(StormPrinter printer) {
    int count = 0;
    for (int i = 0; i < printer.getPageCount(); i++)
      count += countPixels(printer, i, printer.getPageCount());
    return count;
  }

  /** Renders the URL, waits for its load and returns the pilot. */
  private static Pilot load(StormHost host, String url) throws Exception {
    host.load(url, "main");
    return host.base.findViewportByName("main").getPilot();
  }

  /** Prints one page through PrintablePage and counts the non-white pixels. */
  private static int countPixels(StormPrinter printer, int page, int pages) {
    // The sheet is Letter at one pixel per point. A TYPE_INT_RGB image starts black, so it is
    // filled white first.
    BufferedImage sheet = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics g = sheet.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 612, 792);
    PageFormat pf = PageFormatConverter.getPageFormat(printer.getStormPageFormat());
    assertEquals(Printable.PAGE_EXISTS, new PrintablePage(printer, page).print(g, pf, page));
    // An index equal to the page count must be refused, which checks the upper bound.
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

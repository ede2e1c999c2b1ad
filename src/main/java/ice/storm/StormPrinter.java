package ice.storm;

import ice.storm.print.StormPageFormat;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The printable rendering of a pilot's content, made by Pilot.createPrinter.
 */
public interface StormPrinter {
  StormPageFormat getStormPageFormat();

  void setStormPageFormat(StormPageFormat format);

  /**
   * Page indexes for printPage run from 0 up to one less than this count.
   */
  int getPageCount();

  /** Draws one page with the page origin at (0,0). */
  void printPage(Graphics g, int pageIndex);

  /** Draws the whole content, unpaged. */
  void print(Graphics g);

  Dimension getDimension();

  void setZoom(int zoom);

  int getZoom();

  void dispose();
}

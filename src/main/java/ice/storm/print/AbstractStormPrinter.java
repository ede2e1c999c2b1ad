package ice.storm.print;

import ice.storm.StormPrinter;

/**
 * Common state of the pilots' printers: the page format, the page count of the last layout and
 * the current page index.
 */
public abstract class AbstractStormPrinter implements StormPrinter {

  /**
   * The format pages are laid out for. Never null: a default to start with.
   */
  protected StormPageFormat pageFormat = new StormPageFormat();

  /**
   * The number of pages found by the last layout (getPageCount).
   */
  protected int numberOfPages;

  /**
   * The current page; -1 after each new layout.
   */
  protected int currentPageIndex = -1;

  /**
   * Returns the stored object itself, not a copy.
   */
  public StormPageFormat getStormPageFormat() {
    return pageFormat;
  }

  /**
   * Stores the format and marks its imageable area as changed, so the next getPageCount lays the
   * pages out again.
   */
  public void setStormPageFormat(StormPageFormat format) {
    pageFormat = format;
    // Raised even when the same object is passed back, so in-place edits get laid out again.
    pageFormat.setImageableAreaChangedFlag(true);
  }
}

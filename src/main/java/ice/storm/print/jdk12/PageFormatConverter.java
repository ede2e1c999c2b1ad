package ice.storm.print.jdk12;

import ice.storm.print.StormPageFormat;
import ice.util.unit.Unit;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * Converts between StormPageFormat and java.awt.print.PageFormat. Both measure in points.
 */
class PageFormatConverter {

  /**
   * A PageFormat with the same page size, orientation and imageable area.
   */
  static PageFormat getPageFormat(StormPageFormat format) {
    double width = format.getPageWidth();
    double height = format.getPageHeight();
    double left = format.getMargin(StormPageFormat.LEFT);
    double top = format.getMargin(StormPageFormat.TOP);
    double imageableWidth = format.getImageableWidth();
    double imageableHeight = format.getImageableHeight();
    PageFormat pf = new PageFormat();
    Paper paper = new Paper();
    if (format.getOrientation() == StormPageFormat.LANDSCAPE) {
      // StormPageFormat holds the turned page; the Paper is upright. In LANDSCAPE the page's x
      // runs up the paper from its bottom and the page's y runs along the paper from its left.
      paper.setSize(height, width);
      // The paper's y offset is the page's right margin. A 792x612 page with left 36, top 18 and a
      // 702x576 imageable area gives a 612x792 paper with area (18, 54, 576, 702).
      paper.setImageableArea(top, width - left - imageableWidth, imageableHeight, imageableWidth);
      pf.setPaper(paper);
      pf.setOrientation(PageFormat.LANDSCAPE);
    } else {
      paper.setSize(width, height);
      // Portrait needs no turning: page and paper coordinates coincide.
      paper.setImageableArea(left, top, imageableWidth, imageableHeight);
      pf.setPaper(paper);
      pf.setOrientation(PageFormat.PORTRAIT);
    }
    return pf;
  }

  /**
   * A new StormPageFormat with the size, orientation and margins of the PageFormat.
   */
  static StormPageFormat getStormPageFormat(PageFormat pf) {
    StormPageFormat format = new StormPageFormat();
    Paper paper = pf.getPaper();
    format.setPageSize(new Unit(paper.getWidth()), new Unit(paper.getHeight()));
    // Both LANDSCAPE and REVERSE_LANDSCAPE become LANDSCAPE, so the reverse turn is not kept.
    if (pf.getOrientation() != PageFormat.PORTRAIT)
      format.setOrientation(StormPageFormat.LANDSCAPE);
    // PageFormat answers in the coordinates of the turned page, as StormPageFormat does.
    double left = pf.getImageableX();
    double top = pf.getImageableY();
    // Right and bottom are what remains. Width 612, imageable x 72 and imageable width 468 give a
    // right margin of 72.
    double right = pf.getWidth() - left - pf.getImageableWidth();
    double bottom = pf.getHeight() - top - pf.getImageableHeight();
    format.setMargin(new Unit(left), StormPageFormat.LEFT);
    format.setMargin(new Unit(right), StormPageFormat.RIGHT);
    format.setMargin(new Unit(top), StormPageFormat.TOP);
    format.setMargin(new Unit(bottom), StormPageFormat.BOTTOM);
    return format;
  }
}

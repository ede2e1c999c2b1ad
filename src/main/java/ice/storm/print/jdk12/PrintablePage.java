package ice.storm.print.jdk12;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;

/**
 * One page of a StormPrinter as an entry of a java.awt.print.Book. The page printed is the one
 * given to the constructor, not the index the book passes.
 */
class PrintablePage implements Printable {

  private StormPrinter printer;

  private int pageIndex;

  PrintablePage(StormPrinter printer, int pageIndex) {
    this.printer = printer;
    this.pageIndex = pageIndex;
  }

  /**
   * bookIndex is ignored. A relayout that leaves no more pages than the stored index gives
   * NO_SUCH_PAGE.
   */
  public int print(Graphics g, PageFormat pf, int bookIndex) {
    if (pageIndex >= printer.getPageCount())
      return NO_SUCH_PAGE;
    printer.printPage(g, pageIndex);
    return PAGE_EXISTS;
  }
}

package ice.storm.print;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * A header or footer painted on every printed page, for example a page number or a title in the
 * margins. StormPageFormat keeps its decorations and is Serializable, so decorations are too.
 */
public interface PageDecoration extends Serializable {

  /**
   * Paints the decoration.
   * @param g graphics covering the whole page, clipped to the page size.
   * @param pageIndex the 0-based index of the page being printed.
   * @param pageCount the number of pages of the document.
   * @param format the page format; getHeaderFooterFont gives the font to use.
   */
  void paint(Graphics g, int pageIndex, int pageCount, StormPageFormat format);
}

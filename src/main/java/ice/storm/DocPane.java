package ice.storm;

import java.awt.Image;

/**
 * An abstract class representing a Container for a Document.  The name is somewhat misleading,
 * since some Docpanes don't actually display the document, they are just containers for determining
 * how often or if repaint requests get made.
 */
public abstract class DocPane {
  
  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the document width.
   */
    public abstract int getDocWidth();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the document height.
   */
    public abstract int getDocHeight();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the origin x coordinate of the document.
   */
    public abstract int getScrollX();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the origin y coordinate of the document.
   */
    public abstract int getScrollY();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the pane width, NOT the document width.
   */
    public abstract int getPaneWidth();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the pane height, NOT the document height.
   */
    public abstract int getPaneHeight();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @param x the new scroll x coordinate.
   * @param y the new scroll y coordinate.
   */
    public abstract void setScrollPosition(int x, int y);

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   */
    public void updateScrollbars(boolean repaint) {
    }

  /**
   * Returns the maximum horizontal scroll position.  This is the 
   * document width, or 0 if that is negative.
   * @return the maximum horizontal scroll position.
   */
    public final int getScrollMaxX() {
	// A negative document width gives a maximum scroll of 0.
	int rVal = getDocWidth();
	return ((rVal < 0) ? 0 : rVal);
    }

  /**
   * Returns the maximum vertical scroll position.  This is the 
   * document height, or 0 if that is negative.
   * @return the maximum vertical scroll position.
   */
    public final int getScrollMaxY() {
	int rVal = getDocHeight();
	return ((rVal < 0) ? 0 : rVal);
    }

  /**
   * Returns the desired viewable horizontal scroll position based on
   * the passed value.
   * @param x the <b>desired</b> horizontal position.
   * @return the <b>real</b> viewable horizontal scroll position.
   */
    public final int getScrollX(int x) {
	// Clamps a requested position into the range 0 to getScrollMaxX.
	if (x < 0) return 0;
	if (x > getScrollMaxX()) return getScrollMaxX();
	return x;
    }

  /**
   * Returns the desired viewable vertical scroll position based on
   * the passed value.
   * @param y the <b>desired</b> vertical position.
   * @return the <b>real</b> viewable vertical scroll position.
   */
    public final int getScrollY(int y) {
	if (y < 0) return 0;
	if (y > getScrollMaxY()) return getScrollMaxY();
	return y;
    }

  /**
   * @param x The x coordinate of the point to be checked.
   * @param y The y coordinate of the point to be checked.
   * @return true if this point appears to be currently visible.
   */
    public final boolean isVisibleOnScreen(int x, int y) {
      int scrollX = getScrollX();
      // The pane's right and bottom edges are exclusive, so x equal to scrollX plus the pane width
      // is outside.
      if ((scrollX <= x) && (x < (scrollX + getPaneWidth()))) {
        int scrollY = getScrollY();
        return ((scrollY <= y) && (y < (scrollY + getPaneHeight())));
      }
      return false;
    }

  /**
   * Determines if the parameters are valid position values.
   * @param x The x coordinate of the scroll position to be checked.
   * @param y The y coordinate of the scroll position to be checked.
   * @return true if you can scroll this document to the passed values.
   */
    public final boolean canScroll(int x, int y) {
      // Unlike the visibility test, the maximum is inclusive, so scrolling to exactly the document
      // width is allowed.
      return ((0 <= x) && (x <= getScrollMaxX()) && (0 <= y) && (y <= getScrollMaxY()));
    }
  
  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @param b sets the autorepaint state of the pane.
   */
    public abstract void setAutoRepaint(boolean b);
  
  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @return the current autorepaint state of the pane.
   */
    public abstract boolean doesAutoRepaint();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @param x The x coordinate of the initial point to be revalidated.
   * @param y The y coordinate of the initial point to be revalidated.
   * @param w The width of the revalidation range.
   * @param h The height of the revalidation range.
   */
    public abstract void revalidate(int x, int y, int w, int h);

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   */
    public abstract void reqClear();
  
  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   */
    public abstract void reqRepaint();

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @param x The x coordinate of the initial point to be repainted.
   * @param y The y coordinate of the initial point to be repainted.
   * @param w The width of the repainted range.
   * @param h The height of the repainted range.
   */
    public abstract void reqRepaint(int x, int y, int w, int h);

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   */
    public abstract void setCursor(int which);

  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   */
    public abstract void setCursorChangeable(boolean b);
  
  /**
   * THIS METHOD IS FOR INTERNAL STORM USE ONLY.
   * @param w The width of the image to be created.
   * @param h The height of the image to be created.
   */
    public abstract Image createImage(int w, int h);
}

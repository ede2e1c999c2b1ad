package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Anything an ObjectBox can host: a form control, an image, a marquee, an embedded view or a
 * scroller. The box sizes it from its preferred size (or the css size) and paints it through
 * draw at the box origin.
 */
public interface ObjectPainter {

  /**
   * Paints at the box origin. Painters that are real components paint nothing or a placeholder.
   */
  void draw(Graphics g);

  /**
   * Binds the painter to its box; null detaches it.
   */
  void setBox(ObjectBox box);

  /**
   * The box last passed to setBox, or null when detached.
   */
  ObjectBox getBox();

  /**
   * Preferred width; a negative value means unknown.
   */
  int getPrefWidth();

  /**
   * Preferred height; a negative value means unknown.
   */
  int getPrefHeight();

  /**
   * The size chosen by the layout.
   */
  void setPainterSize(int width, int height);

  /**
   * Releases the painter and removes it from its container.
   */
  void dispose();

  /**
   * Re-reads the element's attributes after one of them changed.
   */
  void onElementAttrChange(DElement el, DAttr attr);

  /**
   * ObjectBox calls the colour setters only with non-null colours.
   */
  void setForeground(Color c);

  void setBackground(Color c);

  void setBorderVisible(boolean visible);

  /**
   * Applies the css font.
   */
  void setFontHints(CSSAttribs css);
}

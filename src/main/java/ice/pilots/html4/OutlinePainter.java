package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Vector;

/**
 * Keeps track of the translation applied to the Graphics while the box tree is painted, and
 * collects the outlines met on the way so that they are drawn last, on top of everything.
 */
class OutlinePainter {

  /**
   * Sum of the translations made through translate, so recorded outlines are in the coordinates
   * the painting started from.
   */
  private int tx, ty;
  /** recorded outlines: int[] {x, y, w, h, width} followed by their Color */
  private Vector outlines = new Vector();

  void clear() {
    tx = ty = 0;
    outlines.removeAllElements();
  }

  void translate(Graphics g, int dx, int dy) {
    g.translate(dx, dy);
    tx += dx;
    ty += dy;
  }

  /**
   * Paints box with its origin at (x, y) and records its outline, if it has one.
   */
  void drawBox(Graphics g, CSSBox box, int x, int y) {
    translate(g, x, y);
    try {
      box.paint(g);
    } finally {
      // In finally so the origin is restored even if paint throws.
      translate(g, -x, -y);
    }
    // Recorded after the box paints; a FloatBox never gets one here.
    if (box.css != null && (box.css.misc & 2) != 0 && !(box instanceof FloatBox)) {
      addRectangle(box, x, y, box.width, box.height);
    }
  }

  /**
   * Records an outline around the rectangle, given in the current paint coordinates.
   */
  void addRectangle(CSSBox box, int x, int y, int w, int h) {
    CSSAttribs css = box.css;
    int ow = css.outline_width;
    if (ow <= 0 || css.outline_style == CSSLookup.KW_NONE) return;
    if (box.cssLayout != null && ow > box.cssLayout.maxOutlineWidth) {
      // The largest outline width seen is kept on the layout.
      box.cssLayout.maxOutlineWidth = ow;
    }
    Color color = css.outline_color;
    // Without an outline colour the text colour is used.
    if (color == null) color = css.color;
    outlines.addElement(new int[] { tx + x, ty + y, w, h, ow });
    outlines.addElement(color);
  }

  void paint(Graphics g) {
    // Entries come in pairs of rectangle and colour; i + 1 < size skips an unpaired last entry.
    for (int i = 0; i + 1 < outlines.size(); i += 2) {
      int[] r = (int[])outlines.elementAt(i);
      Color color = (Color)outlines.elementAt(i + 1);
      if (color == null || color == CSSAttribs.COLOR_TRANSPARENT) continue;
      g.setColor(color);
      for (int k = 0; k < r[4]; k++) {
        // Each pass lies one pixel further out: width 2 around (0,0,10,10) draws (-1,-1,11,11) and
        // (-2,-2,13,13).
        g.drawRect(r[0] - k - 1, r[1] - k - 1, r[2] + 2 * k + 1, r[3] + 2 * k + 1);
      }
    }
  }
}

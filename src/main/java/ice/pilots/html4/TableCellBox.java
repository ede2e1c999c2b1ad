package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A table cell (or the table caption): a block laid out at the width of the columns it spans,
 * with a float manager of its own. The row group stretches it to the height of the rows it spans
 * and moves its content by its vertical alignment.
 */
class TableCellBox extends BlockBox {

  /** content height before the cell was stretched to a specified height */
  int tbc_height;

  int colSpan = 1;
  int rowSpan = 1;
  /** first column, set when the cell is added to its row */
  int colIndex;

  /** downward shift of the content inside the stretched cell */
  int contentOffset;

  private FloatManager ownFloats;

  TableCellBox(DElement elem, CSSAttribs css, CSSLayout cssLayout, byte flags) {
    super(elem, css, cssLayout, flags);
    if (elem != null) {
      colSpan = parseSpan(elem.getAttribute("colspan"));
      rowSpan = parseSpan(elem.getAttribute("rowspan"));
    }
  }

  /**
   * Only leading digits count: "3px" gives 3; "", "abc", "0" and "-2" give 1. The cap of 1000 is
   * checked inside the loop, so long digit strings cannot overflow.
   */
  private static int parseSpan(String value) {
    if (value == null) return 1;
    int n = 0;
    value = value.trim();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < '0' || c > '9') break;
      n = n * 10 + (c - '0');
      if (n > 1000) return 1000;
    }
    return n < 1 ? 1 : n;
  }

  /**
   * Lays the cell out at the given width, with its own floats; floats that stick out below the
   * content make the cell taller.
   */
  void layout(int width, int availHeight) {
    // Reset before each layout; stretchTo sets contentOffset afresh afterwards.
    tbc_height = 0;
    contentOffset = 0;
    // ownerDX records how far the layout moved the box from its x before the layout.
    int startX = ox;
    ownFloats = new FloatManager(0, width);
    ownFloats.setOwner(this, 0);
    layout(width, availHeight, ownFloats);
    ownFloats.ownerDX = startX - ox;
    height += ownFloats.skipTill(width);
  }

  /**
   * Height of the content, without the stretching to a specified height.
   */
  int getContentHeight() {
    // tbc_height counts only when it is positive and below height.
    return tbc_height > 0 && tbc_height < height ? tbc_height : height;
  }

  /**
   * Stretches the cell to its final height and places the content by vertical-align
   * (16 top, 17 bottom, 144 middle; others stay at the top).
   */
  void stretchTo(int h) {
    // Read before height changes, so the offset depends on the content's height, not the old cell
    // height.
    int content = getContentHeight();
    // A cell never becomes shorter than its laid-out height.
    if (h < height) h = height;
    height = h;
    int extra = h - content;
    // Example: content 40 stretched to 100 gives an offset of 60 at the bottom and 30 in the
    // middle.
    if (extra <= 0) contentOffset = 0;
    else if (css.vertical_align_type == 17) contentOffset = extra;
    else if (css.vertical_align_type == 144) contentOffset = extra / 2;
    else contentOffset = 0;
  }

  public void paint(Graphics g) {
    if (contentOffset == 0) {
      super.paint(g);
    } else {
      Rectangle clip = g.getClipBounds();
      if (clip == null) clip = new Rectangle(0, 0, width, height);
      if ((css.misc & 1) != 0) ScrollBox.paintDecoration(this, g, clip, 0, width, height);
      OutlinePainter outline = cssLayout.outlinePainter;
      outline.translate(g, 0, contentOffset);
      Object[] saved = ScrollBox.hideDecoration(css);
      try {
        super.paint(g);
      } finally {
        ScrollBox.restoreDecoration(css, saved);
        outline.translate(g, 0, -contentOffset);
      }
    }
    // The cell's own floats move with the content in both branches.
    FloatPainter.paintOwnFloats(g, ownFloats, contentOffset);
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    // Hit testing undoes the content shift.
    CSSBox f = FloatPainter.getOwnFloatAt(ownFloats, x, y - contentOffset, p);
    if (f != null) return f;
    return super.getBoxAt(x, y - contentOffset, p);
  }

  void findAbsolutePosition(Point p) {
    p.y += contentOffset;
    super.findAbsolutePosition(p);
  }

  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    FloatManager.findOrigin(this, p);
    r.setBounds(p.x, p.y, width, height);
  }
}

package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of an element with overflow scroll or auto. Its content is laid out as a block of its own
 * (with its own floats), shown in the css size with room for the scrollbars, clipped, and
 * shifted by the scroll offsets. The scrollbars are the scroller painter that
 * DocPaneXml.createScroller makes; CSSLayout wraps it in an ObjectBox and adds it as a child
 * after the tree is built, and this box keeps that ObjectBox out of the flow. The scroller
 * reports its position through ObjectBox.setScrollOffset.
 */
class ScrollBox extends BlockBox {

  /** room kept for a scrollbar */
  static final int BAR = 16;

  /**
   * The scroller's box is kept out of the first/next chain, so content layout, painting and hit
   * testing never meet it as a flow child.
   */
  private ObjectBox objectBox;
  private FloatManager ownFloats;
  int scrollX, scrollY;
  /** size of the scrolled content */
  int contentWidth, contentHeight;

  ScrollBox(DElement elem, CSSAttribs css, CSSLayout cssLayout, byte flags) {
    super(elem, css, cssLayout, flags);
  }

  ObjectBox getObjectBox() {
    return objectBox;
  }

  CSSBox addChild(CSSBox box) {
    if (box instanceof ObjectBox) {
      objectBox = (ObjectBox)box;
      // Not linked into the child chain; a second ObjectBox replaces the first.
      box.next = null;
      box.setParentBox(this);
      return this;
    }
    return super.addChild(box);
  }

  void dispose() {
    if (objectBox != null) objectBox.dispose();
    objectBox = null;
    ownFloats = null;
    super.dispose();
  }

  void setScrollOffset(int x, int y) {
    // The largest offsets show the end of the content in the view, which is the box less the bar
    // room. Example: contentWidth 300 and width 216 give a view of 200 and a maxX of 100.
    int maxX = contentWidth - (width - BAR);
    int maxY = contentHeight - (height - BAR);
    if (x > maxX) x = maxX;
    if (y > maxY) y = maxY;
    // The bounds are applied max first, then zero, so content smaller than the view always ends at
    // offset 0.
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (x != scrollX || y != scrollY) {
      scrollX = x;
      scrollY = y;
      reqRepaint();
    }
  }

  /**
   * Lays the content out at the css width less the vertical bar, then shows it in the css size.
   * The outer manager only advances by the visible height.
   */
  public void layout(int containingWidth, int containingHeight, FloatManager fm) {
    int startY = fm.getY();
    short misc = css.misc;
    int paddingRight = css.padding_right;
    int paddingBottom = css.padding_bottom;
    // Bit 0x80, which hideDecoration also clears, is off while BlockBox lays out the content. The
    // finally block restores it with the paddings, so the css is unchanged even if layout throws.
    css.misc &= ~0x80;
    // The extra padding keeps the bar room out of the content width and adds it below the content.
    css.padding_right += BAR;
    css.padding_bottom += BAR;
    // Taken before layout so that ownerDX can record how far the layout moved the box.
    int startX = ox;
    // The content floats against its own manager, starting at x 0, so inner floats never meet the
    // outer flow.
    ownFloats = new FloatManager(0, containingWidth);
    ownFloats.setOwner(this, 0);
    try {
      super.layout(containingWidth, containingHeight, ownFloats);
      // skipTill adds the height of floats that reach below the last line.
      contentHeight = height + ownFloats.skipTill(containingWidth);
    } finally {
      css.misc = misc;
      css.padding_right = paddingRight;
      css.padding_bottom = paddingBottom;
    }
    ownFloats.ownerDX = startX - ox;
    // the scrolled extent, measured like the visible part (the box less the bar room)
    contentWidth = width;
    // The children's extents are read only for a pure block.
    if (isPureBlock) {
      for (CSSBox b = first; b != null; b = b.next) {
        if (b.ox + b.width > contentWidth) contentWidth = b.ox + b.width;
      }
    }
    // The padding added above counted BAR into width and height; it is taken off again.
    contentWidth -= BAR;
    contentHeight -= BAR;
    // A fixed css height sets the visible height, plus padding, borders and bar room, whatever the
    // content's height.
    if (css.height != CSSAttribs.AUTO && (css.percentage_flag & 8) == 0) {
      height = css.height + css.padding_top + css.padding_bottom + BAR
          + css.border_top_width + css.border_bottom_width;
    }
    // The content is never smaller than the view, so the largest offsets are never negative and
    // the clamps below cannot make a scroll offset negative.
    if (contentHeight < height - BAR) contentHeight = height - BAR;
    if (contentWidth < width - BAR) contentWidth = width - BAR;
    // Keeps an old offset valid after the content has shrunk.
    if (scrollY > contentHeight - (height - BAR)) scrollY = contentHeight - (height - BAR);
    if (scrollX > contentWidth - (width - BAR)) scrollX = contentWidth - (width - BAR);
    // Moves the outer flow to exactly the visible height below startY.
    fm.advance(height - (fm.getY() - startY));
    // The scroller covers the whole box, from its own origin.
    if (objectBox != null) {
      objectBox.ox = 0;
      objectBox.oy = 0;
      objectBox.setSize(width, height);
    }
  }

  void calcMinMaxWidths() {
    // A positive minWidth means the widths, BAR included, are already set; returning keeps BAR
    // from being added twice.
    if (minWidth > 0) return;
    super.calcMinMaxWidths();
    minWidth += BAR;
    maxWidth += BAR;
  }

  /**
   * Background and borders stay in place; the content is clipped to the inside of the borders
   * and shifted by the scroll offsets; the scroller is drawn on top.
   */
  public void paint(Graphics g0) {
    Rectangle clip = g0.getClipBounds();
    // Without a clip, the whole box is painted.
    if (clip == null) clip = new Rectangle(0, 0, width, height);
    // Background and borders are painted before the content shift, so they do not scroll.
    if ((css.misc & 1) != 0) paintDecoration(this, g0, clip, 0, width, height);
    int bl = css.border_left_width, bt = css.border_top_width;
    // The view is the inside of the borders less the bar room. Example: width 216 with borders of
    // 2 and 2 gives 196.
    int vw = width - bl - css.border_right_width - BAR;
    int vh = height - bt - css.border_bottom_width - BAR;
    OutlinePainter outline = cssLayout.outlinePainter;
    // A copy is used so the content clip does not reach the scroller painted on g0.
    Graphics g = g0.create();
    try {
      g.clipRect(bl, bt, vw, vh);
      // The shift goes through the outline painter and is undone there explicitly, even though g
      // is disposed.
      outline.translate(g, -scrollX, -scrollY);
      // Without this, BlockBox.paint would paint the background and borders again, shifted and
      // clipped.
      Object[] saved = hideDecoration(css);
      try {
        super.paint(g);
      } finally {
        restoreDecoration(css, saved);
      }
      // The floats of this box's own manager are painted here, in scrolled coordinates.
      FloatPainter.paintOwnFloats(g, ownFloats, 0);
      outline.translate(g, scrollX, scrollY);
    } finally {
      g.dispose();
    }
    // Painted on g0 after the content, so the scroller is neither clipped nor shifted and lies on
    // top.
    if (objectBox != null && (css.misc & 1) != 0) {
      cssLayout.paintCallback(g0, objectBox.getObjectPainter());
    }
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    int bl = css.border_left_width, bt = css.border_top_width;
    int vw = width - bl - css.border_right_width - BAR;
    int vh = height - bt - css.border_bottom_width - BAR;
    // Border and bar area: inside the box this is the scroller, else the box itself; p keeps
    // unshifted coordinates.
    if (x < bl || y < bt || x >= bl + vw || y >= bt + vh) {
      p.x = x;
      p.y = y;
      return objectBox != null && x >= 0 && y >= 0 && x < width && y < height ? objectBox : this;
    }
    // Inside the view, the point is moved into content coordinates, and the own floats are tested
    // before the flow.
    CSSBox f = FloatPainter.getOwnFloatAt(ownFloats, x + scrollX, y + scrollY, p);
    if (f != null) return f;
    return super.getBoxAt(x + scrollX, y + scrollY, p);
  }

  /**
   * Positions inside the box are shifted by the scroll offsets.
   */
  void findAbsolutePosition(Point p) {
    p.x -= scrollX;
    p.y -= scrollY;
    super.findAbsolutePosition(p);
  }

  void findBoundingBox(Rectangle r) {
    // The bounds are those of the visible box, not of the scrolled content.
    Point p = new Point();
    FloatManager.findOrigin(this, p);
    r.setBounds(p.x, p.y, width, height);
  }

  /**
   * Paints the background and the borders of a box's css in (x, 0, w, h).
   */
  static void paintDecoration(CSSBox box, Graphics g, Rectangle clip, int x, int w, int h) {
    CSSAttribs c = box.css;
    box.paintBackground(g, clip, x, 0, w, h, 0);
    box.paintBorders(g, clip, x, 0, w, h,
        c.border_top_width > 0 && c.border_top_style != CSSLookup.KW_NONE,
        c.border_bottom_width > 0 && c.border_bottom_style != CSSLookup.KW_NONE,
        c.border_left_width > 0 && c.border_left_style != CSSLookup.KW_NONE,
        c.border_right_width > 0 && c.border_right_style != CSSLookup.KW_NONE);
  }

  /**
   * Takes background, borders and the overflow clip off a box's css, so that BlockBox.paint
   * paints only the content; the box has painted those itself. Returns what restoreDecoration
   * needs.
   */
  static Object[] hideDecoration(CSSAttribs css) {
    // The order here must match restoreDecoration; misc travels as an int and is cast back to
    // short.
    Object[] saved = new Object[] {
      css.background_color, css.background_image,
      new int[] { css.border_top_style, css.border_right_style, css.border_bottom_style,
                  css.border_left_style, css.misc }
    };
    css.background_color = null;
    css.background_image = null;
    css.border_top_style = css.border_right_style = css.border_bottom_style = css.border_left_style = CSSLookup.KW_NONE;
    css.misc &= ~0x80;
    return saved;
  }

  static void restoreDecoration(CSSAttribs css, Object[] saved) {
    css.background_color = (Color)saved[0];
    css.background_image = saved[1];
    int[] v = (int[])saved[2];
    css.border_top_style = v[0];
    css.border_right_style = v[1];
    css.border_bottom_style = v[2];
    css.border_left_style = v[3];
    css.misc = (short)v[4];
  }
}

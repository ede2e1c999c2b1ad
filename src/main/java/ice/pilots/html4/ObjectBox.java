package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

/**
 * Inline leaf box that hosts one ObjectPainter: a form control, an image, a marquee, an embedded
 * view or the scroller of a ScrollBox. It is the only child of the replaced element's box and
 * shares that box's css. It sizes itself from the css size or the painter's preferred size, sits
 * on the baseline, and paints through CSSLayout.paintCallback.
 */
public class ObjectBox extends CSSBox {

  private ObjectPainter painter;
  private boolean sizeSent;
  private boolean fontSent;
  /** image map area with the keyboard focus */
  private DNode focusedArea;
  /** space of a single-child inline parent above and below the object (border and padding) */
  private int extraTop, extraBottom;
  /** whether the parent is an inline box with this box as its only child: this box paints its
   * background and borders, which the parent leaves out */
  private boolean soleChild;

  ObjectBox(ObjectPainter painter, CSSLayout layout) {
    super(layout);
    this.painter = painter;
  }

  public ObjectPainter getObjectPainter() {
    return painter;
  }

  void setParentBox(CSSBox parentBox) {
    super.setParentBox(parentBox);
    if (parentBox != null) {
      // Shares the replaced element's css and element, so style and events refer to that element.
      css = parentBox.css;
      element = parentBox.element;
    }
  }

  DNode getDomNode() {
    return parentBox != null ? parentBox.getDomNode() : null;
  }

  /**
   * The node under a point in box coordinates: an AREA of the element's image map that contains
   * it, otherwise the element.
   */
  DNode getDomNode(int x, int y) {
    DNode node = getDomNode();
    HTMLCollection areas = getMapAreas(node);
    if (areas != null) {
      for (int i = 0; i < areas.getLength(); i++) {
        DAreaElement area = (DAreaElement)areas.item(i);
        // Areas are tried in collection order; the first that contains the point wins.
        if (area.containsPoint(x, y, width, height)) return area;
      }
    }
    return node;
  }

  /**
   * The AREA elements of the image map the node uses, or null.
   */
  private static HTMLCollection getMapAreas(DNode node) {
    if (!(node instanceof DElement)) return null;
    DElement elem = (DElement)node;
    String usemap = elem.getAttribute(112);
    // usemap holds a leading character before the map name: "#nav" looks up "nav". One character
    // or less names no map.
    if (usemap == null || usemap.length() <= 1) return null;
    Node map = elem.doc.getMaps().namedItem(usemap.substring(1));
    // A named item that is not a MAP gives no areas.
    return map instanceof DMapElement ? ((DMapElement)map).getAreas() : null;
  }

  /**
   * Draws (typeId 21, focus) or removes (22, blur) the focus mark of an image map area.
   */
  void onBoxFocusChange(DNode area, int typeId) {
    if (typeId == 21) {
      focusedArea = area;
    } else if (typeId == 22 && focusedArea == area) {
      focusedArea = null;
    }
    reqRepaint();
  }

  /**
   * Pushes the css colours to the painter after a colour or background change.
   */
  void updatePainterColors() {
    if (css == null) return;
    if (css.color != null) painter.setForeground(css.color);
    if (css.background_color != null) painter.setBackground(css.background_color);
  }

  /**
   * Whether the hosted component should be shown: the box is visible and not inside a clipped or
   * scrolled-away area.
   */
  public boolean checkIfVisible() {
    if (cssLayout == null || css == null || parentBox == null) return false;
    if ((css.misc & 1) == 0) return false;
    Point me = new Point();
    findAbsolutePosition(me);
    for (CSSBox b = parentBox; b != null; b = b.parentBox) {
      // A ScrollBox clips everything inside it except its own scroller.
      boolean scroller = b instanceof ScrollBox && ((ScrollBox)b).getObjectBox() != this;
      if (scroller || (b.getType() == BOX_BLOCK && b.css != null && (b.css.misc & 0x80) != 0 && b != parentBox)) {
        Point o = new Point();
        FloatManager.findOrigin(b, o);
        int w = b.width, h = b.height;
        if (scroller) {
          // The scroll bars cover BAR on the right and at the bottom, so that strip counts as
          // hidden.
          w -= ScrollBox.BAR;
          h -= ScrollBox.BAR;
        }
        // Partial overlap counts as visible; only a box wholly outside a clipping ancestor is
        // hidden.
        if (me.x + width <= o.x || me.x >= o.x + w || me.y + height <= o.y || me.y >= o.y + h) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Works out the size from the css size or the painter's preferred size, and passes it to the
   * painter when it changed.
   */
  private void computeSize() {
    if (!fontSent && css != null) {
      // Font hints are sent once per box; later css changes do not resend them.
      fontSent = true;
      painter.setFontHints(css);
    }
    if (parentBox instanceof ScrollBox && ((ScrollBox)parentBox).getObjectBox() == this) {
      // The ScrollBox sets this size through setSize; computing it here would override that.
      return;  // sized by the scroll box
    }
    int pw = painter.getPrefWidth();
    int ph = painter.getPrefHeight();
    int w = -1, h = -1;
    if (css.width != CSSAttribs.AUTO) {
      w = css.width;
      // A percentage width is of the container's content width: 50 of 600 gives 300.
      if ((css.percentage_flag & 0x100000) != 0) w = css.width * getContainerWidth() / 100;
    }
    // Percentage heights are treated as auto.
    if (css.height != CSSAttribs.AUTO && (css.percentage_flag & 8) == 0) {
      h = css.height;
    }
    if (w >= 0 && h < 0 && pw > 0 && ph > 0) {
      // Keeps the aspect ratio: a 100x50 image given width 200 gets height 100.
      h = ph * w / pw;
    } else if (h >= 0 && w < 0 && pw > 0 && ph > 0) {
      w = pw * h / ph;
    }
    // An unknown (negative) preferred size falls back to the container width and the font's line
    // height.
    if (w < 0) w = pw >= 0 ? pw : getContainerWidth();
    if (h < 0) h = ph >= 0 ? ph : css.getFontMetrics().getHeight();

    extraTop = extraBottom = 0;
    // Recomputed on every size pass, since siblings can appear or go.
    soleChild = parentBox.getType() == BOX_INLINE && parentBox.getFirstChild() == this && next == null;
    if (soleChild) {
      CSSAttribs pc = parentBox.css;
      extraTop = pc.border_top_width + pc.padding_top;
      extraBottom = pc.border_bottom_width + pc.padding_bottom;
    }
    // The painter hears of the size the first time and then only on a change.
    if (!sizeSent || w != width || h != height) {
      width = w;
      height = h;
      sizeSent = true;
      painter.setPainterSize(w, h);
    }
  }

  /**
   * Content width of the enclosing block from its last layout.
   */
  private int getContainerWidth() {
    for (CSSBox b = parentBox; b != null; b = b.parentBox) {
      if (b.getType() == BOX_BLOCK && b.width > 0) {
        // Content width: 600 wide with 1px borders and 10px padding on both sides gives 578.
        return b.width - b.css.border_left_width - b.css.padding_left
            - b.css.border_right_width - b.css.padding_right;
      }
    }
    // 0 when no enclosing block has been laid out yet.
    return 0;
  }

  /**
   * Sets the size directly; used by a ScrollBox for its scroller, which also takes the new
   * content size from it.
   */
  void setSize(int w, int h) {
    width = w;
    height = h;
    sizeSent = true;
    painter.setPainterSize(w, h);
  }

  void calcMinMaxWidths() {
    computeSize();
    // A fixed width: the object cannot shrink or grow in table and shrink-to-fit sizing.
    minWidth = maxWidth = width;
  }

  int calcBreaks() {
    computeSize();
    numBreaks = 0;
    // The object never breaks across lines.
    totalWidth = width;
    return 0;
  }

  int getBreaks(int[] breaks, int offset) {
    return 0;
  }

  /**
   * Sits on the baseline with its full height (plus the border and padding of a single-child
   * inline parent) above it.
   */
  long getChunkDescentAscent(int offset, int len, LineBox lineBox) {
    // The parent's top border and padding sit above the object, its bottom ones below the
    // baseline.
    int h = height + extraTop;
    return wrapDescentAscent(extraBottom, h, h + extraBottom);
  }

  /**
   * Paints the hosted object. The Graphics is already at the top of the object's line slot; the
   * slot's offset in the line is kept in oy for findAbsolutePosition.
   */
  void paintChunk(Graphics g, int offset, int len, LineBox lineBox, int id) {
    // oy is set before the visibility check so hit-testing and findAbsolutePosition stay right
    // while hidden.
    oy = (lineBox != null ? lineBox.getYDeflectionOfChunk(id) : 0) + extraTop;
    if (css == null || (css.misc & 1) == 0) return;
    if (soleChild) {
      // The parent decoration goes first so the object paints over it.
      paintParentBorders(g);
    }
    // Restored in finally so later chunks get the Graphics at the line slot even if painting
    // throws.
    if (extraTop != 0) g.translate(0, extraTop);
    try {
      cssLayout.paintCallback(g, painter);
      if (focusedArea instanceof DAreaElement) {
        Rectangle r = ((DAreaElement)focusedArea).getShapeBounds(width, height);
        g.setColor(css.color != null ? css.color : Color.black);
        // The -1 keeps the mark inside the area's shape bounds.
        CSSUtil.drawStyledLine(g, r.x, r.y, r.x + r.width - 1, r.y, 148, 1);
        CSSUtil.drawStyledLine(g, r.x, r.y + r.height - 1, r.x + r.width - 1, r.y + r.height - 1, 148, 1);
        CSSUtil.drawStyledLine(g, r.x, r.y, r.x, r.y + r.height - 1, 148, 1);
        CSSUtil.drawStyledLine(g, r.x + r.width - 1, r.y, r.x + r.width - 1, r.y + r.height - 1, 148, 1);
      }
    } finally {
      if (extraTop != 0) g.translate(0, -extraTop);
    }
  }

  /**
   * The inline parent paints its background and borders only around several children, so those
   * of an element with the object as its only child (an IMG with a border) are painted here.
   */
  private void paintParentBorders(Graphics g) {
    CSSAttribs pc = parentBox.css;
    int left = pc.border_left_width + pc.padding_left;
    int w = left + width + pc.padding_right + pc.border_right_width;
    int h = extraTop + height + extraBottom;
    Rectangle clip = g.getClipBounds();
    // With no clip, the whole decoration area is painted.
    if (clip == null) clip = new Rectangle(-left, 0, w, h);
    ScrollBox.paintDecoration(parentBox, g, clip, -left, w, h);
  }

  void paint(Graphics g) {
    paintChunk(g, 0, width, null, boxId);
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    p.x = x;
    // The point becomes relative to the object inside its line slot.
    p.y = y - oy;
    return this;
  }

  public void findAbsolutePosition(Point p) {
    if (parentBox instanceof ScrollBox && ((ScrollBox)parentBox).getObjectBox() == this) {
      // The scroller sits at its ScrollBox's origin, not in a line.
      FloatManager.findOrigin(parentBox, p);
      return;
    }
    super.findAbsolutePosition(p);
  }

  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.setBounds(p.x, p.y, width, height);
  }

  public void invalidate() {
    super.invalidate();
  }

  public void reqReflow() {
    // Reflow requests after the box left its layout are dropped.
    if (cssLayout != null) super.reqReflow();
  }

  void dispose() {
    focusedArea = null;
    super.dispose();
  }

  /**
   * Scroll position set by the scroller of a ScrollBox.
   */
  public void setScrollOffset(int x, int y) {
    // Ignored unless the parent is a ScrollBox.
    if (parentBox instanceof ScrollBox) {
      ((ScrollBox)parentBox).setScrollOffset(x, y);
    }
  }

  /**
   * Width of the content a ScrollBox scrolls, for its scroller.
   */
  public int getScrollWidth() {
    // Outside a ScrollBox the box's own width is the scroll width.
    return parentBox instanceof ScrollBox ? ((ScrollBox)parentBox).contentWidth : width;
  }

  /**
   * Height of the content a ScrollBox scrolls, for its scroller.
   */
  public int getScrollHeight() {
    return parentBox instanceof ScrollBox ? ((ScrollBox)parentBox).contentHeight : height;
  }
}

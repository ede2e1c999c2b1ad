package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of a BUTTON element: an inline-level box that holds one block with the button's content,
 * laid out at its preferred width. The block carries the element's style, so it paints the
 * button face and takes the :hover, :active and :focus styles.
 */
class ButtonBox extends CSSBox {

  private BlockBox block;

  ButtonBox(DElement elem, CSSAttribs css, CSSLayout cssLayout, byte flags) {
    super(elem, css, cssLayout);
    // Both this box and the inner block get the dynamic flags; applyDynamicStyle picks which one
    // reacts.
    dynamic = flags;
    block = new BlockBox(elem, css, cssLayout, flags);
    block.setParentBox(this);
  }

  CSSBox getBlock() {
    return block;
  }

  int getType() {
    return BOX_INLINE;
  }

  DNode getDomNode() {
    return element;
  }

  CSSBox getFirstChild() {
    return block;
  }

  CSSBox getLast() {
    return block;
  }

  CSSBox addChild(CSSBox box) {
    block.addChild(box);
    return this;
  }

  void notifyChildrenGenerated() {
    block.notifyChildrenGenerated();
  }

  private int marginLeft() {
    // Negative margins, and AUTO, which is negative, count as 0 in all four helpers.
    return css.margin_left > 0 ? css.margin_left : 0;
  }

  private int marginRight() {
    return css.margin_right > 0 ? css.margin_right : 0;
  }

  private int marginTop() {
    return css.margin_top > 0 ? css.margin_top : 0;
  }

  private int marginBottom() {
    return css.margin_bottom > 0 ? css.margin_bottom : 0;
  }

  void calcMinMaxWidths() {
    block.calcMinMaxWidths();
    // Min equals max, so a button never shrinks below its preferred width.
    minWidth = maxWidth = block.maxWidth + marginLeft() + marginRight();
  }

  /**
   * A button does not wrap: it is laid out at once, at its preferred width.
   */
  int calcBreaks() {
    block.calcMinMaxWidths();
    int w = block.maxWidth + marginLeft() + marginRight();
    block.ox = 0;
    block.oy = 0;
    // Laid out with a fresh float manager of its own width; a height of -1 is passed.
    block.layout(w, -1, new FloatManager(0, w));
    block.oy = marginTop();
    numBreaks = 0;
    // Counts the x offset layout gave the block. ox 3, width 80 and right margin 5 give 88.
    totalWidth = block.ox + block.width + marginRight();
    width = totalWidth;
    height = block.height + marginTop() + marginBottom();
    return 0;
  }

  int getBreaks(int[] breaks, int offset) {
    return 0;
  }

  /**
   * The baseline of the button text lines up with the line's baseline.
   */
  long getChunkDescentAscent(int offset, int len, LineBox lineBox) {
    CSSAttribs c = block.css;
    FontMetrics fm = c.getFontMetrics();
    int descent = fm.getDescent() + c.padding_bottom + c.border_bottom_width + marginBottom();
    // Capped at the height, so the ascent is never negative. Descent 7 in a 20 high button gives
    // ascent 13.
    if (descent > height) descent = height;
    return wrapDescentAscent(descent, height - descent, height);
  }

  void paintChunk(Graphics g, int offset, int len, LineBox lineBox, int id) {
    // oy follows the line on each paint, and getBoxAt reads it, so hit tests use the last painted
    // position.
    oy = lineBox != null ? lineBox.getYDeflectionOfChunk(id) : 0;
    cssLayout.outlinePainter.drawBox(g, block, block.ox, block.oy);
  }

  void paint(Graphics g) {
    paintChunk(g, 0, width, null, boxId);
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    y -= oy;
    if (x >= block.ox && x < block.ox + block.width && y >= block.oy && y < block.oy + block.height) {
      return block.getBoxAt(x - block.ox, y - block.oy, p);
    }
    p.x = x;
    p.y = y;
    // A point in the margins outside the block hits the button itself.
    return this;
  }

  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.setBounds(p.x, p.y, width, height);
  }

  void applyDynamicStyle(int eventType) {
    // a block without dynamic style hands the event to its parent, which is this box
    if (block.dynamic > 0) block.applyDynamicStyle(eventType);
    else super.applyDynamicStyle(eventType);
  }

  void propagateVisibility(short visibility, boolean propagate) {
    block.propagateVisibility(visibility, propagate);
  }

  void dispose() {
    block.dispose();
    super.dispose();
  }

  int getCount(int type, Point p) {
    return block.getCount(type, p);
  }

  CSSBox findChildByIndex_r(int type, int index, Point p) {
    return block.findChildByIndex_r(type, index, p);
  }

  String getText(int type, int index, AccessPosition position) {
    return block.getText(type, index, position);
  }
}

package ice.pilots.html4;

import java.awt.Point;

/**
 * In-flow placeholder of a floated box. The floated block itself is laid out and placed by the
 * FloatManager of the enclosing block when the placeholder is reached (directly among block
 * children, or while a line holding it is measured), and it is painted by FloatPainter or by the
 * box that owns the manager.
 */
class FloatBox extends CSSBox {

  private CSSBox block;

  /** manager that placed the block; its root gives the block's coordinate origin */
  FloatManager origin;

  FloatBox(CSSBox block, CSSLayout layout) {
    super(block.element, block.css, layout);
    this.block = block;
    // The placeholder becomes the block's parent, so FloatManager.setOrigin can find it and record
    // the placing manager.
    block.setParentBox(this);
  }

  CSSBox getBlock() {
    return block;
  }

  int getType() {
    return BOX_FLOAT_PLACEHOLDER;
  }

  int calcBreaks() {
    // The placeholder takes no width and offers no break points in a line.
    numBreaks = 0;
    totalWidth = 0;
    return 0;
  }

  int getBreaks(int[] breaks, int offset) {
    return 0;
  }

  /**
   * Reached while a line is measured: the float is handed to the enclosing block, which places
   * it and makes the line be measured again.
   */
  long getChunkDescentAscent(int offset, int len, LineBox lineBox) {
    CSSBox b = parentBox;
    while (b != null && !(b instanceof BlockBox)) {
      b = b.parentBox;
    }
    // With no enclosing BlockBox the float is never placed.
    if (b != null) {
      ((BlockBox)b).addFloater(block);
    }
    return 0;
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    // Hits on the float are found through the float chains, not through the placeholder.
    return null;
  }

  /**
   * The block's ox and oy are relative to the root of the manager that placed it.
   */
  void findAbsolutePosition(Point p) {
    // Before the block is placed there is no origin and p stays unchanged.
    if (origin != null) origin.findRootPosition(p);
  }

  void propagateVisibility(short visibility, boolean propagate) {
    block.propagateVisibility(visibility, propagate);
  }

  void dispose() {
    // The placeholder owns the block, so it disposes it too.
    block.dispose();
    origin = null;
    super.dispose();
  }
}

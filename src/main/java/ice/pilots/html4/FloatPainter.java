package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Paints and hit-tests a chain of boxes linked through their next fields, each at its own ox/oy:
 * the floats of the top-level FloatManager, in document coordinates. Boxes with a negative
 * z-index are painted before the normal flow, the others after it.
 */
class FloatPainter {

  protected CSSBox first;

  void clear() {
    first = null;
  }

  /**
   * Appends a chain of boxes.
   */
  void add(CSSBox chainHead) {
    // The chain is walked to its end, so each add costs the current chain length.
    if (first == null) {
      first = chainHead;
    } else {
      CSSBox b = first;
      while (b.next != null) b = b.next;
      b.next = chainHead;
    }
  }

  CSSBox getFirst() {
    return first;
  }

  void paintNegativeZ_Indices(Graphics g) {
    for (CSSBox b = first; b != null; b = b.next) {
      if (b.css.z_index < 0) paintBox(g, b);
    }
  }

  void paintPositiveZ_Indices(Graphics g) {
    for (CSSBox b = first; b != null; b = b.next) {
      if (b.css.z_index >= 0) paintBox(g, b);
    }
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    return getBoxAtChain(first, x, y, p);
  }

  /**
   * Paints one box of the chain at its ox/oy; a PositionedBox is only painted when asked from
   * here, not from the flow it may also sit in.
   */
  static void paintBox(Graphics g, CSSBox b) {
    PositionedBox pb = b instanceof PositionedBox ? (PositionedBox)b : null;
    // outOfFlow is a counter, so nested calls balance; the finally restores it even when painting
    // throws.
    if (pb != null) pb.outOfFlow++;
    try {
      b.cssLayout.outlinePainter.drawBox(g, b, b.ox, b.oy);
    } finally {
      if (pb != null) pb.outOfFlow--;
    }
  }

  /**
   * Paints the floats that a box keeps in its own FloatManager, in that box's coordinates moved
   * down by dy.
   */
  static void paintOwnFloats(Graphics g, FloatManager fm, int dy) {
    if (fm == null || fm.getFirstFloater() == null) return;
    // Floats in a manager are painted only when it has an owner; paintOwnFloats needs it set.
    OutlinePainter outline = fm.owner.cssLayout.outlinePainter;
    outline.translate(g, fm.ownerDX, dy);
    try {
      for (CSSBox b = fm.getFirstFloater(); b != null; b = b.next) {
        paintBox(g, b);
      }
    } finally {
      // The translation is undone in finally, so a failing paint leaves the graphics unshifted.
      outline.translate(g, -fm.ownerDX, -dy);
    }
  }

  /**
   * Hit-tests the floats that a box keeps in its own FloatManager; x and y are in that box's
   * coordinates.
   */
  static CSSBox getOwnFloatAt(FloatManager fm, int x, int y, Point p) {
    // Only x carries ownerDX; y is already in the box's coordinates.
    return fm == null ? null : getBoxAtChain(fm.getFirstFloater(), x - fm.ownerDX, y, p);
  }

  /**
   * Hit-tests a chain; later boxes lie on top of earlier ones.
   */
  static CSSBox getBoxAtChain(CSSBox head, int x, int y, Point p) {
    CSSBox hit = null;
    for (CSSBox b = head; b != null; b = b.next) {
      // The last box that contains the point wins, because it is painted last.
      if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height) {
        hit = b;
      }
    }
    return hit == null ? null : getBoxAtBox(hit, x, y, p);
  }

  /**
   * Hit-tests one box at its ox/oy; like paintBox, a PositionedBox answers only when asked from
   * here.
   */
  static CSSBox getBoxAtBox(CSSBox b, int x, int y, Point p) {
    PositionedBox pb = b instanceof PositionedBox ? (PositionedBox)b : null;
    if (pb != null) pb.outOfFlow++;
    try {
      // The box is asked in its own coordinates.
      return b.getBoxAt(x - b.ox, y - b.oy, p);
    } finally {
      if (pb != null) pb.outOfFlow--;
    }
  }
}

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

  FloatPainter() {
  }

  void clear() {
    first = null;
  }

  /**
   * Appends a chain of boxes.
   */
  void add(CSSBox chainHead) {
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
    OutlinePainter outline = b.cssLayout.outlinePainter;
    if (b instanceof PositionedBox) {
      PositionedBox pb = (PositionedBox)b;
      pb.outOfFlow++;
      try {
        outline.drawBox(g, b, b.ox, b.oy);
      } finally {
        pb.outOfFlow--;
      }
    } else {
      outline.drawBox(g, b, b.ox, b.oy);
    }
  }

  /**
   * Paints a chain of floats that a box keeps in its own FloatManager, in that box's coordinates.
   */
  static void paintChain(Graphics g, CSSBox head) {
    for (CSSBox b = head; b != null; b = b.next) {
      paintBox(g, b);
    }
  }

  /**
   * Hit-tests a chain; later boxes lie on top of earlier ones.
   */
  static CSSBox getBoxAtChain(CSSBox head, int x, int y, Point p) {
    CSSBox hit = null;
    for (CSSBox b = head; b != null; b = b.next) {
      if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height) {
        hit = b;
      }
    }
    if (hit == null) return null;
    if (hit instanceof PositionedBox) {
      PositionedBox pb = (PositionedBox)hit;
      pb.outOfFlow++;
      try {
        return hit.getBoxAt(x - hit.ox, y - hit.oy, p);
      } finally {
        pb.outOfFlow--;
      }
    }
    return hit.getBoxAt(x - hit.ox, y - hit.oy, p);
  }
}

package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Box of an absolutely or fixed positioned element. It is laid out, placed, painted and
 * hit-tested by BoxList or FixedPainter, so its ox/oy are final document (or viewport)
 * coordinates. If it also sits in its parent's flow, the flow only records its static position
 * there: it takes no room, and the flow neither paints nor hit-tests it.
 */
class PositionedBox extends BlockBox {

  /** greater than zero while BoxList or FixedPainter works on the box */
  int outOfFlow;
  /** the flow reached the box; staticX/staticY are its position in the flow parent */
  boolean inFlow;
  int staticX, staticY;
  /** the floats of the box's own formatting context */
  FloatManager ownFloats;

  PositionedBox(DElement elem, CSSAttribs css, CSSLayout cssLayout, byte flags) {
    super(elem, css, cssLayout, flags);
  }

  /**
   * Moves the box after a script changed left or top, without a new layout.
   */
  void changeTopAndLeft(int dx, int dy) {
    // Repainting before and after the move redraws both the old and the new area.
    reqRepaint();
    ox += dx;
    oy += dy;
    reqRepaint();
  }

  public void layout(int containingWidth, int containingHeight, FloatManager fm) {
    // A pass from the normal flow only records the static position, unless position is 125.
    if (outOfFlow == 0 && css.position != 125) {
      inFlow = true;
      staticX = ox;
      staticY = oy;
      // Zero size so the box takes no room in its parent's flow.
      width = 0;
      height = 0;
      return;
    }
    super.layout(containingWidth, containingHeight, fm);
  }

  public void paint(Graphics g) {
    // The flow does not paint it; BoxList or FixedPainter does.
    if (outOfFlow == 0) return;
    super.paint(g);
    // The box's own floats go on top of its content.
    FloatPainter.paintOwnFloats(g, ownFloats, 0);
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    if (outOfFlow == 0) return null;
    // Own floats are tested first because they are painted on top.
    CSSBox f = FloatPainter.getOwnFloatAt(ownFloats, x, y, p);
    if (f != null) return f;
    return super.getBoxAt(x, y, p);
  }
}

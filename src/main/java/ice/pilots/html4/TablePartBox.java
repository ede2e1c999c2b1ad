package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A row group or a row of a table: a block-level box whose children, from getFirstChild(), are
 * chained through next. Content that is not a child of the right kind goes into an anonymous
 * child.
 */
abstract class TablePartBox extends CSSBox {

  /** the anonymous child that takes the content since the last proper child */
  CSSBox anonChild;

  TablePartBox(DElement elem, CSSAttribs css, CSSLayout cssLayout) {
    super(elem, css, cssLayout);
  }

  /**
   * A new anonymous child with the given css.
   */
  abstract CSSBox newAnonChild(CSSAttribs anonCss);

  /**
   * Adds content that is not a child of the right kind to the anonymous child of the given
   * display, made when needed; empty text is dropped.
   */
  CSSBox addToAnonChild(CSSBox box, int display) {
    // Empty text is dropped, so the white space between rows or cells makes no anonymous box.
    if (box instanceof TextBox && ((TextBox)box).isEmpty()) {
      return this;
    }
    if (anonChild == null) {
      // The anonymous css inherits from this box's css; only the display comes from the caller.
      CSSAttribs anonCss = new CSSAttribs(cssLayout.sdata, css);
      anonCss.display = display;
      CSSBox anon = newAnonChild(anonCss);
      // anonChild is set after addChild, because addChild of a proper child clears it.
      addChild(anon);
      anonChild = anon;
    }
    // Loose content keeps going into the same anonymous child until a proper child is added.
    anonChild.addChild(box);
    return this;
  }

  int getType() {
    return BOX_BLOCK;
  }

  DNode getDomNode() {
    return element;
  }

  void findBoundingBox(Rectangle r) {
    Point p = new Point();
    findAbsolutePosition(p);
    r.setBounds(p.x, p.y, width, height);
  }

  void propagateVisibility(short visibility, boolean firstTime) {
    // On a first call, the children are visited only when setVisibility reports a change;
    // otherwise they are always visited.
    if (!firstTime || setVisibility(visibility)) {
      for (CSSBox b = getFirstChild(); b != null; b = b.next) {
        b.propagateVisibility(visibility, true);
      }
    }
  }

  void dispose() {
    CSSBox b = getFirstChild(), n;
    while (b != null) {
      // next is read before dispose, which may clear it.
      n = b.next;
      b.dispose();
      b = n;
    }
    anonChild = null;
    super.dispose();
  }

  int getCount(int type, Point p) {
    int count = 0;
    for (CSSBox b = getFirstChild(); b != null; b = b.next) {
      count += b.getCount(type, p);
    }
    return count;
  }

  CSSBox findChildByIndex_r(int type, int index, Point p) {
    for (CSSBox b = getFirstChild(); b != null; b = b.next) {
      CSSBox found = b.findChildByIndex_r(type, index, p);
      if (found != null) return found;
    }
    return null;
  }
}

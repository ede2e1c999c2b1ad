package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Registry of the absolutely and relatively positioned boxes of a document, each with the base
 * box its offsets are taken from. After the normal flow is laid out, layout() gives every box its
 * final document position. Boxes that the flow does not paint (relative blocks, code 125, and
 * PositionedBoxes) are painted and hit-tested from here, on top of the flow and the floats.
 */
class BoxList {

  /** base boxes and child boxes, index for index */
  private Vector bases = new Vector();
  private Vector children = new Vector();
  /** children in paint order (ascending z-index, document order within one z-index) */
  private Vector paintOrder = new Vector();

  void clear() {
    bases.removeAllElements();
    children.removeAllElements();
    paintOrder.removeAllElements();
  }

  void addChild(CSSBox base, CSSBox child) {
    bases.addElement(base);
    children.addElement(child);
    // Only a box without a parent is attached, and never to itself, since a box may be registered
    // as its own base.
    if (child.parentBox == null && base != child) {
      child.setParentBox(base);
    }
  }

  /**
   * Replaces a box that was swapped for another (an inline turned into a block).
   */
  void substitute(CSSBox oldBox, CSSBox newBox) {
    for (int i = 0; i < children.size(); i++) {
      // A box may be both a child and the base of others, so both vectors are checked at every
      // index.
      if (children.elementAt(i) == oldBox) children.setElementAt(newBox, i);
      if (bases.elementAt(i) == oldBox) bases.setElementAt(newBox, i);
    }
  }

  void layout(CSSBox topBox) {
    // Rebuilt on each layout. Relative inlines never enter it; getBoxAt reaches them through
    // children.
    paintOrder.removeAllElements();
    for (int i = 0; i < children.size(); i++) {
      CSSBox base = (CSSBox)bases.elementAt(i);
      CSSBox child = (CSSBox)children.elementAt(i);
      // Boxes without a layout are neither placed, painted nor hit-tested.
      if (child.cssLayout == null) continue;

      // Left wins over right and top over bottom. Right 10 with left auto gives dx -10.
      if (child.css.position == 125) {
        // relative: shifted from its place in the flow
        int dx = 0, dy = 0;
        if (child.css.left != CSSAttribs.AUTO) dx = child.css.left;
        else if (child.css.right != CSSAttribs.AUTO) dx = -child.css.right;
        if (child.css.top != CSSAttribs.AUTO) dy = child.css.top;
        else if (child.css.bottom != CSSAttribs.AUTO) dy = -child.css.bottom;
        // Only relative blocks move and join the paint order. Inlines keep their flow place and
        // record the shift in relX and relY.
        if (child.getType() == CSSBox.BOX_BLOCK) {
          Point p = new Point();
          if (child.parentBox != null) FloatManager.findOrigin(child.parentBox, p);
          // Adds to ox/oy instead of setting them, which turns them into document coordinates. A
          // run without a fresh flow layout of the box shifts it again.
          child.ox += p.x + dx;
          child.oy += p.y + dy;
          addPainted(child);
        } else if (child instanceof InlineBox) {
          ((InlineBox)child).relX = dx;
          ((InlineBox)child).relY = dy;
        }
        continue;
      }

      // absolute: placed in the padding box of the base
      int bx = 0, by = 0, bw, bh;
      // Without a base, the document is the containing block, at least as tall as the pane. Height
      // 300 with a 600 pane gives bh 600.
      if (base == null || base == topBox) {
        bw = topBox.width;
        bh = topBox.height;
        if (cssViewportHeight(topBox) > bh) bh = cssViewportHeight(topBox);
      } else if (base.getType() == CSSBox.BOX_BLOCK) {
        Point p = new Point();
        FloatManager.findOrigin(base, p);
        // Padding box of the base. Origin x 100 with 2px side borders and width 200 gives bx 102
        // and bw 196.
        bx = p.x + base.css.border_left_width;
        by = p.y + base.css.border_top_width;
        bw = base.width - base.css.border_left_width - base.css.border_right_width;
        bh = base.height - base.css.border_top_width - base.css.border_bottom_width;
      } else {
        // An inline base lends its bounding box.
        Rectangle r = new Rectangle();
        base.findBoundingBox(r);
        bx = r.x;
        by = r.y;
        bw = r.width;
        bh = r.height;
      }
      layoutPositioned(child, bx, by, bw, bh, true);
      addPainted(child);

      // the document grows to hold the box
      if (child.ox + child.width > topBox.width && child.css.position != 6) {
        topBox.width = child.ox + child.width;
      }
      if (child.oy + child.height > topBox.height) {
        topBox.height = child.oy + child.height;
      }
    }
  }

  private static int cssViewportHeight(CSSBox topBox) {
    CSSLayout layout = topBox.cssLayout;
    if (layout != null && layout.docPane != null) return layout.docPane.getPaneHeight();
    return 0;
  }

  private void addPainted(CSSBox child) {
    int z = child.css.z_index;
    // Inserts after the last entry with z-index at or below z, so equal z keeps registration
    // order. For z [0,0,2], z 1 goes to index 2.
    int i = paintOrder.size();
    while (i > 0 && ((CSSBox)paintOrder.elementAt(i - 1)).css.z_index > z) i--;
    paintOrder.insertElementAt(child, i);
  }

  /**
   * Lays out an absolutely positioned or fixed box in the containing block (cbX, cbY, cbW, cbH)
   * and sets its ox/oy in the coordinates of that block's frame. Without left/right (top/bottom)
   * the box keeps its static position from the flow, when allowed and known.
   */
  static void layoutPositioned(CSSBox box, int cbX, int cbY, int cbW, int cbH, boolean allowStatic) {
    CSSAttribs css = box.css;
    // Auto margins count as 0.
    int marginLeft = css.margin_left != CSSAttribs.AUTO ? css.margin_left : 0;
    int marginRight = css.margin_right != CSSAttribs.AUTO ? css.margin_right : 0;
    int marginTop = css.margin_top != CSSAttribs.AUTO ? css.margin_top : 0;
    int marginBottom = css.margin_bottom != CSSAttribs.AUTO ? css.margin_bottom : 0;

    box.calcMinMaxWidths();

    int containingWidth;
    if (css.width != CSSAttribs.AUTO) {
      if (css.position == 6) {
        // BlockBox takes the containing width as the width of a fixed box
        int w = (css.percentage_flag & 0x100000) != 0 ? css.width * cbW / 100 : css.width;
        containingWidth = w + css.padding_left + css.padding_right
            + css.border_left_width + css.border_right_width;
      } else {
        containingWidth = cbW;
      }
    } else if (css.left != CSSAttribs.AUTO && css.right != CSSAttribs.AUTO) {
      // With both sides given the width follows from them. cbW 800, left 10 and right 20 give 770.
      containingWidth = cbW - css.left - css.right;
      if (css.position == 6) containingWidth -= marginLeft + marginRight;
    } else {
      // shrink to fit
      int avail = cbW - (css.left != CSSAttribs.AUTO ? css.left : 0) - marginLeft - marginRight;
      int w = avail;
      if (w > box.maxWidth) w = box.maxWidth;
      if (w < box.minWidth) w = box.minWidth;
      containingWidth = w;
      if (css.position != 6) containingWidth += marginLeft + marginRight;
    }
    // Negative widths from large offsets or margins are clamped to 0.
    if (containingWidth < 0) containingWidth = 0;

    PositionedBox pb = box instanceof PositionedBox ? (PositionedBox)box : null;
    // Keeps the static position from the flow before ox/oy are reset for layout.
    int staticX = box.ox, staticY = box.oy;
    box.ox = 0;
    box.oy = 0;
    FloatManager fm = new FloatManager(0, containingWidth);
    fm.setOwner(box, 0);
    // Counted rather than flagged so nested layouts work. The finally block restores the counter
    // even when layout throws.
    if (pb != null) pb.outOfFlow++;
    try {
      box.layout(containingWidth, cbH, fm);
    } finally {
      if (pb != null) pb.outOfFlow--;
    }
    // Whatever x offset layout leaves in ox is kept and added to the final x, and the owned floats
    // are shifted back by it.
    int gapX = box.ox;
    fm.ownerDX = -gapX;
    if (pb != null) pb.ownFloats = fm;
    // Matches the width rule above: position 6 leaves its horizontal margins out.
    int outerW = box.width + (css.position == 6 ? 0 : marginLeft + marginRight);
    int outerH = box.height + marginTop + marginBottom;

    int x, y;
    if (css.left != CSSAttribs.AUTO) {
      x = cbX + css.left;
    } else if (css.right != CSSAttribs.AUTO) {
      // Right edge: cbX 0, cbW 800, right 10 and outerW 200 give x 590.
      x = cbX + cbW - css.right - outerW;
    } else if (allowStatic && box.parentBox != null && (pb == null || pb.inFlow)) {
      Point p = new Point();
      FloatManager.findOrigin(box.parentBox, p);
      x = p.x + (pb != null ? pb.staticX : staticX);
    } else if (allowStatic && box.parentBox != null && box.parentBox.getType() == CSSBox.BOX_BLOCK) {
      // not in the flow: the top left of the parent's content stands for the static position
      Point p = new Point();
      FloatManager.findOrigin(box.parentBox, p);
      x = p.x + box.parentBox.css.border_left_width + box.parentBox.css.padding_left;
    } else {
      x = cbX;
    }
    if (css.top != CSSAttribs.AUTO) {
      y = cbY + css.top;
    } else if (css.bottom != CSSAttribs.AUTO) {
      y = cbY + cbH - css.bottom - outerH;
    } else if (allowStatic && box.parentBox != null && (pb == null || pb.inFlow)) {
      Point p = new Point();
      FloatManager.findOrigin(box.parentBox, p);
      y = p.y + (pb != null ? pb.staticY : staticY);
    } else if (allowStatic && box.parentBox != null && box.parentBox.getType() == CSSBox.BOX_BLOCK) {
      // not in the flow: the top left of the parent's content stands for the static position
      Point p = new Point();
      FloatManager.findOrigin(box.parentBox, p);
      y = p.y + box.parentBox.css.border_top_width + box.parentBox.css.padding_top;
    } else {
      y = cbY;
    }
    box.ox = x + gapX;
    // Only the top margin is added here; the horizontal offset comes from gapX.
    box.oy = y + marginTop;
  }

  void paint(Graphics g) {
    for (int i = 0; i < paintOrder.size(); i++) {
      FloatPainter.paintBox(g, (CSSBox)paintOrder.elementAt(i));
    }
  }

  /**
   * The topmost positioned box under the point, in document coordinates.
   */
  CSSBox getBoxAt(int x, int y, Point p) {
    // Back to front, so the topmost box is tried first. A miss inside its bounds falls through to
    // the boxes beneath.
    for (int i = paintOrder.size() - 1; i >= 0; i--) {
      CSSBox b = (CSSBox)paintOrder.elementAt(i);
      if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height) {
        CSSBox found = FloatPainter.getBoxAtBox(b, x, y, p);
        if (found != null) return found;
      }
    }
    // relative inlines stay in the flow but are skipped by its hit test
    for (int i = children.size() - 1; i >= 0; i--) {
      CSSBox b = (CSSBox)children.elementAt(i);
      if (b.cssLayout != null && b.css.position == 125 && b.getType() != CSSBox.BOX_BLOCK) {
        Rectangle r = new Rectangle();
        b.findBoundingBox(r);
        if (r.contains(x, y)) {
          // p gets the point relative to the box's bounding box.
          p.x = x - r.x;
          p.y = y - r.y;
          return b;
        }
      }
    }
    return null;
  }

  CSSBox findCSSBox(DNode node) {
    // Registry order decides: the first subtree holding the node wins.
    for (int i = 0; i < children.size(); i++) {
      CSSBox found = find_r((CSSBox)children.elementAt(i), node);
      if (found != null) return found;
    }
    return null;
  }

  private static CSSBox find_r(CSSBox box, DNode node) {
    if (box.getDomNode() == node) return box;
    for (CSSBox c = box.getFirstChild(); c != null; c = c.next) {
      CSSBox found = find_r(c, node);
      if (found != null) return found;
    }
    return null;
  }
}

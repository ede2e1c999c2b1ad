package ice.pilots.html4;

import java.awt.Point;
import java.util.Vector;

/**
 * Tracks the left and right floats of one block formatting context against the current y while
 * blocks are laid out. All coordinates are in the manager's root coordinates: x = 0 is the left
 * edge given to the constructor, y = 0 is where the layout started. The edges move with
 * translate and the current y with advance.
 * <p>
 * Placed floats are chained through their next field. A float laid out with a manager of its own
 * (BlockBox.addFloater) hands the floats of that manager to this one when it is placed, so that
 * they are painted and hit-tested together with it.
 */
class FloatManager {

  /**
   * The manager whose contains() answered false last; BlockBox.addFloater creates the float's own
   * manager right after that question, so the new manager knows the one it belongs to.
   */
  private static FloatManager lastQueried;

  private int left, right;
  private int y;
  private boolean newFloaters;

  /** placed floats: box, then int[] {x, y, w, h, side} (root coordinates, margins included) */
  private Vector placed = new Vector();
  private CSSBox first, last;

  /** manager of the float whose layout created this one */
  FloatManager parent;
  /** managers created for floats that are not placed yet */
  private Vector pendingChildren;

  /**
   * Box whose origin (shifted by ownerDX) is the root of this manager; null means the document.
   */
  CSSBox owner;
  int ownerDX;

  FloatManager(int left, int right) {
    this.left = left;
    this.right = right;
    // The new manager belongs to the one that last answered contains() with false; that is
    // cleared, so only one manager is attached to it.
    parent = lastQueried;
    lastQueried = null;
    if (parent != null) {
      if (parent.pendingChildren == null) parent.pendingChildren = new Vector();
      parent.pendingChildren.addElement(this);
    }
  }

  /**
   * Makes this manager the root of a box's own formatting context (table cell, scroll box,
   * positioned box): its floats are not handed to any other manager.
   */
  void setOwner(CSSBox owner, int ownerDX) {
    // An owned manager keeps its floats, so its parent must not adopt it when a float is placed.
    if (parent != null && parent.pendingChildren != null) {
      parent.pendingChildren.removeElement(this);
    }
    parent = null;
    this.owner = owner;
    this.ownerDX = ownerDX;
  }

  void translate(int dLeft, int dRight) {
    left += dLeft;
    right += dRight;
  }

  void advance(int dy) {
    y += dy;
    // Only floats placed since the last advance count as new.
    newFloaters = false;
  }

  int getY() {
    return y;
  }

  private int leftEdge(int atY) {
    int edge = left;
    // Entries alternate box, rect; odd indexes hold the rects.
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      // A left float covers atY when atY lies in [top, top + height); the edge is the right end of
      // the furthest such float.
      if (r[4] == 0 && r[1] <= atY && atY < r[1] + r[3] && r[0] + r[2] > edge) {
        edge = r[0] + r[2];
      }
    }
    return edge;
  }

  private int rightEdge(int atY) {
    int edge = right;
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      if (r[4] == 1 && r[1] <= atY && atY < r[1] + r[3] && r[0] < edge) {
        edge = r[0];
      }
    }
    return edge;
  }

  private boolean isActive(int atY) {
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      if (r[1] <= atY && atY < r[1] + r[3]) return true;
    }
    return false;
  }

  /**
   * The lowest bottom of the floats that are active at atY, or atY when there is none.
   */
  private int nextBottom(int atY) {
    int next = Integer.MAX_VALUE;
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      if (r[1] <= atY && atY < r[1] + r[3] && r[1] + r[3] < next) {
        next = r[1] + r[3];
      }
    }
    // Returns atY when nothing is active, and otherwise a value greater than atY, so the callers'
    // loops always move down or stop.
    return next == Integer.MAX_VALUE ? atY : next;
  }

  int getAvailableWidth() {
    int w = rightEdge(y) - leftEdge(y);
    // Floats may overlap past each other; a negative width becomes 0.
    return w < 0 ? 0 : w;
  }

  int getAvailableX() {
    // Relative to the manager's left edge, not to root x = 0.
    return leftEdge(y) - left;
  }

  boolean hasActiveFloaters() {
    return isActive(y);
  }

  private int clear(int side) {
    int bottom = y;
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      if (r[4] == side && r[1] + r[3] > bottom) {
        bottom = r[1] + r[3];
      }
    }
    int d = bottom - y;
    if (d > 0) advance(d);
    return d;
  }

  int clearLeft() {
    return clear(0);
  }

  int clearRight() {
    return clear(1);
  }

  /**
   * Moves down until width is free (or no float is active any more) and returns the distance.
   */
  int skipTill(int width) {
    int startY = y;
    int ny = y;
    // Stops once the width fits or no float covers ny; a width that never fits ends below the last
    // float.
    while (isActive(ny) && rightEdge(ny) - leftEdge(ny) < width) {
      ny = nextBottom(ny);
    }
    int d = ny - startY;
    advance(d);
    return d;
  }

  boolean contains(CSSBox box) {
    if (placed.contains(box)) return true;
    // Remembered for the next FloatManager constructor, which takes it as its parent.
    lastQueried = this;
    return false;
  }

  boolean containsNewFloaters() {
    return newFloaters;
  }

  CSSBox getFirstFloater() {
    return first;
  }

  /**
   * Places a laid-out float at the current y (or lower, until it fits) on the side given by its
   * css float bits. On entry its ox and oy hold its own left and top margins.
   */
  void addFloater(CSSBox box) {
    CSSAttribs css = box.css;
    // Bit 2 of do_floats selects the right side (1), otherwise left (0).
    int side = (css.do_floats & 2) != 0 ? 1 : 0;
    int marginRight = css.margin_right > 0 ? css.margin_right : 0;
    int marginBottom = css.margin_bottom > 0 ? css.margin_bottom : 0;
    int gapX = box.ox;
    // Example: left margin (ox) 5, width 100, right margin 10 gives w = 115; negative right or
    // bottom margins count as 0.
    int w = box.ox + box.width + marginRight;
    int h = box.oy + box.height + marginBottom;

    // a float is never placed above an earlier one
    int fy = y;
    // The float's top is never above the top of any earlier float.
    for (int i = 1; i < placed.size(); i += 2) {
      int[] r = (int[])placed.elementAt(i);
      if (r[1] > fy) fy = r[1];
    }
    int fx;
    while (true) {
      int le = leftEdge(fy), re = rightEdge(fy);
      fx = side == 0 ? le : re - w;
      // A float that is wider than the free space is placed once no float is active at fy.
      if (le + w <= re || !isActive(fy)) break;
      fy = nextBottom(fy);
    }
    // ox and oy held the margins, so they become the position plus the margins.
    box.ox += fx;
    box.oy += fy;
    placed.addElement(box);
    placed.addElement(new int[] { fx, fy, w, h, side });
    setOrigin(box);
    append(box);
    newFloaters = true;

    // adopt the floats of the manager that laid this float out
    if (pendingChildren != null) {
      // Adopted floats move by the placed x without the left margin (fx) and by the block's final
      // oy.
      int dx = box.ox - gapX;
      int dy = box.oy;
      for (int i = 0; i < pendingChildren.size(); i++) {
        FloatManager child = (FloatManager)pendingChildren.elementAt(i);
        CSSBox f = child.first;
        while (f != null) {
          CSSBox nf = f.next;
          f.ox += dx;
          f.oy += dy;
          setOrigin(f);
          append(f);
          f = nf;
        }
        // The child keeps no floats, so none are painted or hit-tested twice.
        child.first = child.last = null;
        child.parent = null;
      }
      pendingChildren = null;
    }
  }

  private void append(CSSBox box) {
    // A box may come from another chain; its old next must not follow it.
    box.next = null;
    if (first == null) first = box;
    else last.next = box;
    last = box;
  }

  private void setOrigin(CSSBox floatBlock) {
    if (floatBlock.parentBox instanceof FloatBox) {
      ((FloatBox)floatBlock.parentBox).origin = this;
    }
  }

  /**
   * Adds the document position of this manager's root.
   */
  void findRootPosition(Point p) {
    if (owner != null) {
      findOrigin(owner, p);
      p.x += ownerDX;
      if (owner instanceof ScrollBox) {
        // Contents of a scroll box are shifted by its scroll offset.
        p.x -= ((ScrollBox)owner).scrollX;
        p.y -= ((ScrollBox)owner).scrollY;
      }
    }
  }

  /**
   * Adds the document position of a box's own origin. Unlike findAbsolutePosition it does not
   * map the point through the line table of a block with inline content.
   */
  static void findOrigin(CSSBox box, Point p) {
    p.x += box.ox;
    p.y += box.oy;
    int pos = box.css != null ? box.css.position : 0;
    // The climb stops at these position values and at the root box.
    if (pos == 125 || pos == 126 || pos == 6 || box.parentBox == null) return;
    box.parentBox.findAbsolutePosition_int(p);
  }
}

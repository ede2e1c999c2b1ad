package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keyboard focus of one document: the focusable elements in document order with their boxes, the
 * focused element, and TAB traversal. Moving the focus sends DOM blur and focus events, gives the
 * keyboard focus to the element's control (or to the pane) and scrolls the element into view.
 */
public class FocusManager {

  private DocPaneXml docPane;
  private CSSLayout cssLayout;

  /** focusable elements in registration order, which is document order */
  private Vector elements = new Vector();
  /** element to box */
  private Hashtable boxes = new Hashtable();
  private DNode focused;
  private boolean frameFocused;

  FocusManager(DocPaneXml docPane, CSSLayout cssLayout) {
    this.docPane = docPane;
    this.cssLayout = cssLayout;
  }

  void registerNewElement(CSSBox box, DElement elem) {
    // An element registered again gets its new box but keeps its first place in the order.
    if (boxes.put(elem, box) == null) {
      elements.addElement(elem);
    }
  }

  void clearElements() {
    elements.removeAllElements();
    // The focused element is kept here; layoutComplete drops it when it is not registered again.
    boxes.clear();
  }

  DNode getFocusedElement() {
    return focused;
  }

  void layoutComplete() {
    // a focused element that is no longer shown loses the focus silently
    if (focused != null && !boxes.containsKey(focused)) {
      focused = null;
    }
  }

  /**
   * Moves the focus to the node and gives the keyboard focus to its control or to the pane; null
   * blurs the focused element.
   */
  void setFocusedBox(DNode node) {
    focusNode(node, true);
  }

  /**
   * A control of this document received the keyboard focus.
   */
  void onControlFocus(DNode node) {
    focusNode(node, false);
  }

  private void focusNode(DNode node, boolean moveKeyboardFocus) {
    // only shown focusable elements take the focus
    if (node != null && !boxes.containsKey(node)) return;
    if (node == focused) {
      if (node != null) {
        // the box tree may have been rebuilt: mark the new box without firing events again
        CSSBox box = cssLayout.findCSSBox(node);
        if (box != null && cssLayout.focusedBox != box) {
          cssLayout.focusedBox = box;
          box.applyDynamicStyle(21);
          docPane.reqRepaint();
        }
        if (moveKeyboardFocus) requestFocus();
      }
      return;
    }
    DNode old = focused;
    focused = node;
    if (old != null) {
      // Blur goes out before focus; its handlers may move the focus, so focused is checked again
      // below.
      fireFocusEvent(old, 22);
      // a blurred control gives the keyboard focus back to the pane
      if (node == null && moveKeyboardFocus) docPane.requestPaneFocus();
    }
    // Focus is sent only if no blur handler moved the focus elsewhere.
    if (node != null && focused == node) {
      fireFocusEvent(node, 21);
      if (moveKeyboardFocus && focused == node) {
        // An element without a control leaves the keyboard focus on the pane.
        if (!requestFocus()) {
          docPane.requestPaneFocus();
        }
        scrollIntoView(node);
      }
    }
    docPane.reqRepaint();
  }

  private void fireFocusEvent(DNode node, int type) {
    DOMEvent ev = cssLayout.doc.createDOMEvent(type);
    if (ev instanceof DOMUIEvent) {
      // areas are found again through the position of their rectangle
      Rectangle r = bounds(node);
      ((DOMUIEvent)ev).setPosX(r.x);
      ((DOMUIEvent)ev).setPosY(r.y);
    }
    node.dispatchEvent(ev);
  }

  /**
   * The rectangle of the node in the document; the origin and size of its box when the box
   * gives no bounding box.
   */
  private Rectangle bounds(DNode node) {
    Rectangle r = new Rectangle();
    cssLayout.theView.findBoundingBox(node, r);
    // An empty bounding box falls back to the box's own origin and size.
    if (r.width == 0 && r.height == 0) {
      CSSBox box = cssLayout.findCSSBox(node);
      if (box != null) {
        Point p = new Point();
        box.findAbsolutePosition(p);
        r.setBounds(p.x, p.y, box.width, box.height);
      }
    }
    return r;
  }

  private void scrollIntoView(DNode node) {
    Rectangle r = bounds(node);
    int sx = docPane.getScrollX();
    int sy = docPane.getScrollY();
    int w = docPane.getPaneWidth();
    int h = docPane.getPaneHeight();
    int nx = sx;
    int ny = sy;
    // Scrolls up to the element's top, or down to its bottom without passing its top; example: y
    // 900, height 800, pane 600 gives 1100, limited to 900.
    if (r.y < sy) {
      ny = r.y;
    } else if (r.y + r.height > sy + h) {
      ny = r.y + r.height - h;
      if (ny > r.y) ny = r.y;
    }
    if (r.x < sx) {
      nx = r.x;
    } else if (r.x + r.width > sx + w) {
      nx = r.x + r.width - w;
      if (nx > r.x) nx = r.x;
    }
    if (nx != sx || ny != sy) {
      docPane.setScrollPosition(docPane.getScrollX(nx), docPane.getScrollY(ny));
    }
  }

  boolean isFrameFocused() {
    return frameFocused;
  }

  void setFrameFocused(boolean frameFocused) {
    if (this.frameFocused != frameFocused) {
      this.frameFocused = frameFocused;
      docPane.reqRepaint();
    }
  }

  /**
   * Gives the keyboard focus to the control of the focused element. Returns false when the
   * focused element has no control.
   */
  public boolean requestFocus() {
    if (focused == null) return false;
    ObjectPainter painter = cssLayout.getObjectPool().getNodePainter(focused);
    if (painter == null || painter.getBox() == null) return false;
    return docPane.focusControl(painter);
  }

  /**
   * Moves the focus to the next (or previous) focusable element in document order, wrapping
   * around at the ends.
   */
  void moveFocus(boolean forward) {
    int n = elements.size();
    if (n == 0) return;
    // An unfocused or unregistered start lies just outside the list, so the first step reaches
    // index 0 (forward) or n - 1 (backward).
    int start = (focused == null) ? -1 : elements.indexOf(focused);
    if (start < 0) start = forward ? -1 : n;
    // Each element is tried once; the focused one comes last.
    for (int i = 1; i <= n; i++) {
      int idx = forward ? start + i : start - i;
      // Wraps negative indexes too: n = 5, idx = -1 gives 4.
      idx = ((idx % n) + n) % n;
      DElement el = (DElement)elements.elementAt(idx);
      if (canTakeFocus(el)) {
        setFocusedBox(el);
        return;
      }
    }
  }

  private boolean canTakeFocus(DElement el) {
    if (el.getAttribute(38) != null) return false; // disabled
    // An element with tag id 47 and type hidden never takes the focus.
    if (el.tagId == 47 && "hidden".equalsIgnoreCase(el.getAttribute("type"))) return false;
    CSSBox box = (CSSBox)boxes.get(el);
    if (box == null || box.css == null) return false;
    return (box.css.misc & 1) != 0; // visible
  }
}

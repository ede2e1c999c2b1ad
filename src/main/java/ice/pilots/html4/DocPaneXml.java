package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Hashtable;

import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * The pane that shows an HTML document. It binds the toolkit panel to the CSS layout: it lays out
 * and paints the document for the panel, turns the AWT events of the panel and of the form
 * controls into DOM events, and creates the form controls. The toolkit subclasses (awt.DocView,
 * swing.DocView) supply the components.
 */
public abstract class DocPaneXml extends DocPane {

  ThePilot pilot;
  CSSLayout cssLayout;
  FocusManager focusManager;

  private boolean autoRepaint = true;
  private boolean cursorChangeable = true;
  private int currentCursor = Cursor.DEFAULT_CURSOR;
  /** size of the last layout */
  private int layoutWidth = -1;
  private int layoutHeight = -1;
  /** radio groups: form (or this pane for radios outside forms) to name to group */
  private Hashtable radioGroups = new Hashtable();

  /**
   * Creates the components; scrolling is 0 (auto), 1 (yes) or 2 (no).
   */
  public abstract void init(int scrolling);

  /**
   * The outer component handed to the viewport.
   */
  public abstract Component getPaneComponent();

  /**
   * The panel the document is painted on; control positions are relative to it.
   */
  protected abstract Container getDocPanel();

  /**
   * The control that shows the form element, or null when nothing is shown.
   */
  public abstract ObjectPainter createFormControl(DElement elem);

  /**
   * The painter that scrolls the content of an element with overflow scroll or auto.
   */
  public abstract ObjectPainter createScroller();

  /**
   * A draggable divider between frames, or null.
   */
  public abstract Component createFramesDividerComponent();

  /**
   * A new group for the radio buttons of one name in one form.
   */
  protected abstract Object createRadioGroup();

  /**
   * Resets the pane when the document is cleared and hides the controls.
   */
  public void do_clear() {
    // -1 makes the next docLayout lay out whatever size it gets.
    layoutWidth = -1;
    layoutHeight = -1;
    // The new document's radios must not join the old document's groups.
    radioGroups.clear();
    // Controls are hidden, not removed from the panel.
    Component[] children = getDocPanel().getComponents();
    for (int i = 0; i < children.length; i++) {
      children[i].setVisible(false);
    }
  }

  /**
   * Lays the document out again and repaints it, through the toolkit's validation.
   */
  public void revalidate() {
    getDocPanel().invalidate();
    getPaneComponent().validate();
    getDocPanel().repaint();
  }

  /**
   * Places the pane, and the frames and dividers of a frameset document, in the bounds the
   * viewport gives.
   */
  public void revalidate(int x, int y, int w, int h) {
    getPaneComponent().setBounds(x, y, w, h);
    getPaneComponent().validate();
    // A frameset's frames are placed in the same bounds.
    if (pilot != null && pilot.framesetData != null) pilot.framesetData.layout(x, y, w, h);
  }

  /**
   * The group of the radio buttons with the same name in the same form.
   */
  protected Object getRadioGroup(DElement elem) {
    HTMLFormElement form = ((HTMLInputElement)elem).getForm();
    // Radios outside any form are grouped under this pane.
    Object key = (form == null) ? this : form;
    Hashtable byName = (Hashtable)radioGroups.get(key);
    if (byName == null) {
      byName = new Hashtable();
      radioGroups.put(key, byName);
    }
    String name = elem.getAttribute("name");
    // Radios without a name share one group within their form.
    if (name == null) name = "";
    Object group = byName.get(name);
    if (group == null) {
      group = createRadioGroup();
      byName.put(name, group);
    }
    return group;
  }

  /**
   * The label of an INPUT button: its value, or the default of its type.
   */
  public static String getButtonLabel(DInputElement element) {
    String value = element.getValue();
    // Only null falls back to a default; an empty value stays "".
    if (value != null) return value;
    String type = element.getType();
    if ("reset".equalsIgnoreCase(type)) return "Reset";
    if ("submit".equalsIgnoreCase(type)) return "Submit";
    // Other types, such as button, get an empty label.
    return "";
  }

  /**
   * Selects the text of the control that shows the node (element.select()).
   */
  public abstract void onNodeSelectCall(DNode node);

  public void bind(ThePilot pilot, CSSLayout layout) {
    this.pilot = pilot;
    this.cssLayout = layout;
    layout.docPane = this;
    focusManager = new FocusManager(this, layout);
    layout.setFocusManager(focusManager);
  }

  public ThePilot getPilot() {
    return pilot;
  }

  public boolean isPilotDisposed() {
    return pilot == null || pilot.isDisposed();
  }

  // ----------------------------------------------------- layout and paint, for the panel

  /**
   * Lays the document out for a panel of the given size, when it changed or the size did.
   */
  public void docLayout(int w, int h) {
    // nothing is laid out while the parser builds the tree; the parser requests a refresh after
    if (pilot.noLayoutUpdate != 0) return;
    // A zero size is skipped and the stored size kept, so the next real size still lays out.
    if (w <= 0 || h <= 0) return;
    if (!cssLayout.isLayoutValid() || w != layoutWidth || h != layoutHeight) {
      layoutWidth = w;
      layoutHeight = h;
      cssLayout.layout(w, h);
    }
  }

  /**
   * Scrolls to a pending reference or preset position once the layout is done.
   */
  public void docPostLayout() {
    cssLayout.postLayout();
  }

  public void docPaint(Graphics g) {
    Rectangle clip = g.getClipBounds();
    // Without a clip nothing is cleared, and the layout paints over the old content.
    if (clip != null) {
      g.setColor(Color.white);
      g.fillRect(clip.x, clip.y, clip.width, clip.height);
    }
    cssLayout.paint(g);
  }

  public void docPaintFixed(Graphics g) {
    cssLayout.paintFixed(g);
  }

  public boolean docContainsFixedBoxes() {
    return cssLayout.containsFixedBoxes();
  }

  /**
   * Selects the text from the first to the second point, both in panel coordinates.
   */
  public void docSetSelection(int x1, int y1, int x2, int y2) {
    cssLayout.setSelection(x1, y1, x2, y2, getScrollX(), getScrollY());
  }

  public void docClearSelection() {
    cssLayout.clearSelection();
  }

  public int getDocWidth() {
    return cssLayout.getWidth();
  }

  public int getDocHeight() {
    return cssLayout.getHeight();
  }

  public int getPaneWidth() {
    return getDocPanel().getWidth();
  }

  public int getPaneHeight() {
    return getDocPanel().getHeight();
  }

  /**
   * A right-to-left document starts scrolled to its right edge.
   */
  public void updateScrollbars(boolean rtl) {
    if (rtl) {
      // The target x is the document width minus the pane width, e.g. 1200 - 800 = 400.
      setScrollPosition(getScrollX(getDocWidth() - getPaneWidth()), getScrollY());
    }
  }

  // ----------------------------------------------------- DocPane

  public void setAutoRepaint(boolean b) {
    autoRepaint = b;
    // Turning repainting back on repaints everything once.
    if (b) reqRepaint();
  }

  public boolean doesAutoRepaint() {
    return autoRepaint;
  }

  public void reqClear() {
    reqRepaint();
  }

  public void reqRepaint() {
    Component c = getDocPanel();
    if (c != null) c.repaint();
  }

  /**
   * Repaints a rectangle given in document coordinates.
   */
  public void reqRepaint(int x, int y, int w, int h) {
    Component c = getDocPanel();
    // Document to panel: x 500 with scroll x 300 repaints at panel x 200.
    if (c != null) c.repaint(x - getScrollX(), y - getScrollY(), w, h);
    // the boxes inside a fixed box have viewport coordinates, which the scroll does not move
    if (c != null && cssLayout.containsFixedBoxes()) c.repaint(x, y, w, h);
  }

  public void setCursor(int which) {
    // An unchanged cursor is not set again, and the stored cursor changes only when the panel
    // exists.
    if (!cursorChangeable || which == currentCursor) return;
    Component c = getDocPanel();
    if (c == null) return;
    currentCursor = which;
    Cursor cursor;
    try {
      cursor = Cursor.getPredefinedCursor(which);
    } catch (IllegalArgumentException e) {
      // An unknown cursor type shows the default, while currentCursor still records the requested
      // value.
      cursor = Cursor.getDefaultCursor();
    }
    c.setCursor(cursor);
  }

  public void setCursorChangeable(boolean b) {
    cursorChangeable = b;
  }

  public Image createImage(int w, int h) {
    Component c = getDocPanel();
    return (c == null) ? null : c.createImage(w, h);
  }

  // ----------------------------------------------------- focus

  /**
   * Gives the keyboard focus to a control; returns false when it cannot take it.
   */
  protected boolean focusControl(ObjectPainter painter) {
    // A painter that is not a component cannot take the focus.
    if (!(painter instanceof Component)) return false;
    ((Component)painter).requestFocus();
    return true;
  }

  protected void requestPaneFocus() {
    Component c = getDocPanel();
    if (c != null) c.requestFocus();
  }

  // ----------------------------------------------------- events

  public boolean onComponentEvent(Component src, AWTEvent e) {
    return onComponentEvent(src, e, null);
  }

  /**
   * Turns an AWT event of the panel or of a control into DOM events. Returns true when the
   * component should process the event itself, false when it was consumed. A key event with a
   * target is handed back to target.handleEvent by the default action instead.
   */
  public boolean onComponentEvent(Component src, AWTEvent e, EventListener target) {
    if (isPilotDisposed()) return true;
    if (e instanceof MouseEvent) {
      onMouseEvent(src, (MouseEvent)e);
      // The component still processes every mouse event itself.
      return true;
    }
    if (e instanceof KeyEvent) {
      return onKeyEvent((KeyEvent)e, target);
    }
    if (e instanceof FocusEvent) {
      onFocusEvent(src, (FocusEvent)e);
    }
    return true;
  }

  private void onMouseEvent(Component src, MouseEvent e) {
    int type;
    switch (e.getID()) {
    case MouseEvent.MOUSE_MOVED:
    // Moves and drags both become type 6.
    case MouseEvent.MOUSE_DRAGGED: type = 6; break;
    case MouseEvent.MOUSE_PRESSED: type = 3; break;
    case MouseEvent.MOUSE_RELEASED: type = 4; break;
    case MouseEvent.MOUSE_ENTERED: type = 5; break;
    case MouseEvent.MOUSE_EXITED: type = 7; break;
    case MouseEvent.MOUSE_CLICKED:
      onMouseClicked(src, e);
      return;
    // Three units scroll 60 pixels down; negative units scroll up.
    case MouseEvent.MOUSE_WHEEL:
      // each unit moves as far as the scroll bars' unit increment (20 pixels)
      setScrollPosition(getScrollX(), getScrollY() + ((MouseWheelEvent)e).getUnitsToScroll() * 20);
      return;
    default: return;
    }
    // a control that the pointer leaves for the panel (or the reverse) is not an exit of the pane
    if (src != getDocPanel() && (type == 5 || type == 7)) type = 6;
    // The source may be a control, so the point is turned into panel coordinates first.
    cssLayout.handleEvent(createMouseEvent(type, toPanel(src, e.getX(), e.getY()), e));
  }

  private DOMUIEvent createMouseEvent(int type, Point p, MouseEvent e) {
    DOMUIEvent ev = (DOMUIEvent)cssLayout.doc.createDOMEvent(type);
    ev.setPosX(p.x);
    ev.setPosY(p.y);
    ev.setScroll(getScrollX(), getScrollY());
    ev.setSystemEvent(e);
    return ev;
  }

  /**
   * A click goes to the node under the pointer, and a second click is also a double click.
   */
  private void onMouseClicked(Component src, MouseEvent e) {
    Point p = toPanel(src, e.getX(), e.getY());
    Point pos = new Point();
    DNode node = null;
    DNode imageNode = null;
    // Only the box lookup holds the layout lock; the events are dispatched after it is released.
    synchronized (cssLayout.getLock()) {
      // Before the first layout, a click does nothing.
      if (cssLayout.topBox == null) return;
      CSSBox box = cssLayout.getBoxAt(p.x, p.y, getScrollX(), getScrollY(), pos);
      if (box instanceof ObjectBox) {
        node = ((ObjectBox)box).getDomNode(pos.x, pos.y);
        // On an image map, node is the area and imageNode keeps the image it belongs to.
        if (node != box.getDomNode()) imageNode = box.getDomNode();
      } else if (box != null) {
        node = box.getDomNode();
      }
    }
    if (node == null) return;
    dispatchClick(1, node, imageNode, pos, e);
    // Listeners of the first click may dispose the pilot, which would make the double click go
    // nowhere.
    if (e.getClickCount() == 2 && !isPilotDisposed()) {
      dispatchClick(2, node, imageNode, pos, e);
    }
  }

  private void dispatchClick(int type, DNode node, DNode imageNode, Point pos, MouseEvent e) {
    DOMUIEvent ev = createMouseEvent(type, pos, e);
    ev.detail = e.getClickCount();
    ev.nodeAfterMap = imageNode;
    node.dispatchEvent(ev);
  }

  private boolean onKeyEvent(KeyEvent e, EventListener target) {
    int type;
    switch (e.getID()) {
    case KeyEvent.KEY_PRESSED: type = 8; break;
    case KeyEvent.KEY_TYPED: type = 9; break;
    case KeyEvent.KEY_RELEASED: type = 10; break;
    default: return true;
    }
    // Keys go to the focused element, or else to the body. With neither, the component handles the
    // key.
    DNode node = focusManager.getFocusedElement();
    if (node == null) node = (DNode)cssLayout.doc.getBody();
    if (node == null) return true;

    DOMUIEvent ev = (DOMUIEvent)cssLayout.doc.createDOMEvent(type);
    ev.setScroll(getScrollX(), getScrollY());
    ev.setSystemEvent(e);
    // The default actor lets DefaultActionHandler return the key to the control.
    ev.setDefaultActor(target);
    boolean notPrevented = node.dispatchEvent(ev);
    if (target != null) {
      // the control replays the key unless the default path already did or a script prevented it
      if (notPrevented && !ev.isDefaultDone()) target.handleEvent(ev);
      // With a target the component never processes the key itself; only handleEvent replays it.
      return false;
    }
    if (notPrevented && !ev.isDefaultDone()) return true;
    // a native peer must not act on the key either
    e.consume();
    return false;
  }

  private void onFocusEvent(Component src, FocusEvent e) {
    if (e.getID() == FocusEvent.FOCUS_LOST) {
      // Losing the focus only clears the frame flag; the focused element stays.
      focusManager.setFrameFocused(false);
      return;
    }
    if (e.getID() != FocusEvent.FOCUS_GAINED) return;
    focusManager.setFrameFocused(true);
    // focus that AWT passes on by itself (the panel hides its controls while it scrolls) is
    // nobody's choice: the focused element stays, and the panel gives the focus back
    FocusEvent.Cause cause = e.getCause();
    if (cause == FocusEvent.Cause.TRAVERSAL_FORWARD || cause == FocusEvent.Cause.TRAVERSAL_BACKWARD
        || cause == FocusEvent.Cause.ROLLBACK) return;
    if (src == getDocPanel()) {
      // the pane itself took the focus: a focused control is left
      DNode focused = focusManager.getFocusedElement();
      if (focused != null) {
        ObjectPainter painter = cssLayout.getObjectPool().getNodePainter(focused);
        // An element shown by a component gives up the focus box. An element drawn by the layout,
        // such as a link, keeps it.
        if (painter instanceof Component) focusManager.setFocusedBox(null);
      }
      return;
    }
    // a control (or a component inside one) took the focus
    for (Component c = src; c != null && c != getDocPanel(); c = c.getParent()) {
      // The nearest ObjectPainter above the source is the control. The search ends there even when
      // it has no box.
      if (c instanceof ObjectPainter) {
        ObjectBox box = ((ObjectPainter)c).getBox();
        if (box != null && box.getDomNode() != null) {
          focusManager.onControlFocus(box.getDomNode());
        }
        return;
      }
    }
  }

  /**
   * Translates a point of a component inside the panel into panel coordinates.
   */
  private Point toPanel(Component src, int x, int y) {
    Component panel = getDocPanel();
    for (Component c = src; c != null && c != panel; c = c.getParent()) {
      // The offsets add up to the panel. A point (5, 5) in a control at (100, 40) is (105, 45) in
      // the panel.
      x += c.getX();
      y += c.getY();
    }
    return new Point(x, y);
  }
}

package ice.pilots.html4;

import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Child viewport that shows the content of an IFRAME, OBJECT or APPLET inside the page. It is a
 * child of the page's viewport, and its pilot component lives in the page's document panel,
 * where it is placed over its ObjectBox whenever the box is laid out or painted.
 */
public class EmbeddedObject extends Viewport implements ObjectPainter {

  private ObjectBox box;
  private int prefWidth = 300, prefHeight = 150;
  private int width, height;
  /** bounds last given to the child pane */
  private int lastX = Integer.MIN_VALUE, lastY, lastW, lastH;

  public EmbeddedObject(StormBase storm, DElement elem) {
    super(storm, elem.getAttribute(63));
    ThePilot pilot = elem.doc.getPilot();
    if (pilot != null) {
      Viewport host = pilot.getPilotViewport();
      if (host != null) host.addChild(this);
      CSSLayout layout = pilot.getCSSLayout();
      if (layout != null && layout.docPane != null) {
        Component panel = layout.docPane.getDocPanel();
        // Only a Container can hold the pilot component, so any other document panel leaves the
        // container unset.
        if (panel instanceof Container) setContainer((Container)panel);
      }
    }
  }

  /**
   * Preferred size from the width and height attributes.
   */
  void setDefaultSize(int w, int h) {
    prefWidth = w;
    prefHeight = h;
  }

  public int getPrefWidth() {
    return prefWidth;
  }

  public int getPrefHeight() {
    return prefHeight;
  }

  public void setPainterSize(int w, int h) {
    width = w;
    height = h;
    place();
  }

  /**
   * The child paints itself; drawing only keeps it over the box.
   */
  public void draw(Graphics g) {
    place();
  }

  /**
   * Moves the child pane over the box, in the coordinates of the scrolled document panel.
   */
  private void place() {
    ObjectBox b = box;
    if (b == null || b.cssLayout == null) return;
    Point p = new Point();
    b.findAbsolutePosition(p);
    DocPaneXml pane = b.cssLayout.docPane;
    if (pane != null) {
      p.x -= pane.getScrollX();
      p.y -= pane.getScrollY();
    }
    Component c = getPilotComponent();
    if (c != null) {
      boolean visible = b.checkIfVisible();
      // The pane is shown only while its box is visible, and is touched only when that state
      // changes.
      if (c.isVisible() != visible) c.setVisible(visible);
      Container parent = c.getParent();
      // Z-order 0 is the front of an AWT container, so the child pane stays above the other
      // components of the document panel.
      if (parent != null && parent == getContainer() && parent.getComponentZOrder(c) != 0) {
        parent.setComponentZOrder(c, 0);
      }
    }
    // The child is laid out again only when its bounds change; lastX = Integer.MIN_VALUE forces
    // the next call to lay it out.
    if (p.x != lastX || p.y != lastY || width != lastW || height != lastH) {
      lastX = p.x;
      lastY = p.y;
      lastW = width;
      lastH = height;
      viewportLayout(p.x, p.y, width, height);
    }
  }

  protected void setPilot(Pilot pilot) {
    super.setPilot(pilot);
    // A new pilot brings a new component, which must get its bounds even if the box has not moved.
    lastX = Integer.MIN_VALUE;
    // Without a box there is nowhere to place the component, so it stays hidden until setBox.
    if (box == null) {
      Component c = getPilotComponent();
      if (c != null) c.setVisible(false);
    }
    place();
  }

  public void setBox(ObjectBox box) {
    this.box = box;
    Component c = getPilotComponent();
    if (box == null) {
      if (c != null) c.setVisible(false);
    } else {
      // A new box may lie where the old one did, so the bounds are forced to be given again.
      lastX = Integer.MIN_VALUE;
      place();
    }
  }

  public ObjectBox getBox() {
    return box;
  }

  /**
   * Closes the child viewport and removes its component.
   */
  public void dispose() {
    // The box is cleared first, so a place() reached during super.dispose returns at once.
    box = null;
    super.dispose();
  }

  /**
   * A new src of an IFRAME loads the new location.
   */
  public void onElementAttrChange(DElement el, DAttr attr) {
    // Changes to any other attribute are ignored.
    if (attr == null || !"src".equalsIgnoreCase(attr.getName())) return;
    if (el instanceof DIFrameElement) {
      ThePilot pilot = el.doc.getPilot();
      if (pilot != null) pilot.objectPool.loadIFrame((DIFrameElement)el, this);
    }
  }

  /**
   * Colours, border and font hints of the page are ignored.
   */
  public void setForeground(Color c) {
  }

  public void setBackground(Color c) {
  }

  public void setBorderVisible(boolean visible) {
  }

  public void setFontHints(CSSAttribs css) {
  }
}

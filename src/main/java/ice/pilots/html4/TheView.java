package ice.pilots.html4;

import ice.storm.DocPane;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class TheView implements AbstractView {

  private DDocument doc;

  CSSLayout cssLayout;

  TheView(DDocument doc, CSSLayout cssLayout) {
    this.doc = doc;
    this.cssLayout = cssLayout;
  }

  public void reqReflow() {
    cssLayout.refresh();
  }

  public DocumentView getDocument() {
    return doc;
  }

 public DocPane getDocPane() {
   return cssLayout.docPane;
 }

 public FocusManager getFocusManager() {
    return cssLayout.getFocusManager();
  }

  public int getWidth() {
    return cssLayout.getWidth();
  }

  public int getHeight() {
    return cssLayout.getHeight();
  }

  public void setZoom(int zoom) {
    cssLayout.setLayoutZoom(zoom);
  }

  public int getZoom() {
    return cssLayout.getLayoutZoom();
  }

  int getViewWidth() {
    return getDocPane() != null ? getDocPane().getPaneWidth() : getWidth();
  }

  int getViewHeight() {
    return getDocPane() != null ? getDocPane().getPaneHeight() : getHeight();
  }

  public void findBoundingBox(DNode node, Rectangle rectangle) {
    if (node.getNameId() == 6) {
      ((DAreaElement)node).findBoundingBox(rectangle);
    }
    else {
      CSSBox cssBox = cssLayout.findCSSBox(node);
      if (cssBox != null) {
        cssBox.findBoundingBox(rectangle);
      }
    }
  }

  public ObjectPainter getNodePainter(DNode node) {
    CSSBox cssBox = cssLayout.findCSSBox(node);
    if (cssBox != null) {
      ObjectBox objectBox = cssLayout.getWrappedObjectBoxOrNull(cssBox);
      if (objectBox != null) {
        return objectBox.getObjectPainter();
      }
    }
    return null;
  }

  public static Object getToolkitComponent(DNode node) {
    ThePilot pilot = node.doc.getPilot();
    if (pilot != null) {
      // Only painters that are AWT components are returned; any other painter gives null.
      ObjectPainter painter = pilot.getView().getNodePainter(node);
      if (painter instanceof Component) {
        return painter;
      }
    }
    return null;
  }

  public ObjectPainter getNodeScroller(DNode node) {
    CSSBox cssBox = cssLayout.findCSSBox(node);
    // Walks up to the nearest ScrollBox ancestor, including the node's own box.
    while (cssBox != null) {
      if (cssBox instanceof ScrollBox) {
        return ((ScrollBox)cssBox).getObjectBox().getObjectPainter();
      }
      else {
        cssBox = cssBox.parentBox;
      }
    }
    return null;
  }

  /**
   * Returns an element that is used in calculation of the
   * offsetLeft and offsetTop properties of the given node.
   * @param node a node for which the query is executed
   * @return an element used in calculation of the offsetLeft
   * and offsetTop properties of the node
   */
  DElement getOffsetParent(DNode node) {
    CSSBox box = cssLayout.findCSSBox(node);
      // first the immediate parent
    if (box != null)
      for(box = box.parentBox ; box != null ; box = box.parentBox) {
        DElement elem = box.element;
        // A box with no element stops the search with null rather than skipping to a further
        // ancestor.
        if (elem == null)
          return null;
        // Boxes of the node itself are passed over, so the node is never its own offset parent.
        if (elem == node)
          continue;
        // Positioned boxes and the element with tag id 13 end the search; tag ids 79 and 81 do so
        // too even when they are not positioned.
        if (box instanceof PositionedBox || elem.tagId == 13)
          return elem;
        else {
          if (elem.tagId == 79 || elem.tagId == 81)
            return elem;
        }
      }
    return null;
  }
  
 /**
  * Return the number of pixels between the left outer border edge
  * of an element to the left outer border edge of the element's
  * offsetParent.
  * @param node a node for which the query is executed
  * @return the number of pixels between the left outer border
  * edge of the element's  offsetParent
  */
  int getOffsetLeft(DNode node) {
    return getOffsetLeftOrTop(node, true);
  }
  
 /**
  * Return the number of pixels between the top outer border edge of
  * an element to the top outer border edge of the element's  offsetParent.
  * @param node a node for which the query is executed
  * @return the number of pixels between the top outer border edge of
  * an element to the top outer border edge of the element's offsetParent
  */
  int getOffsetTop(DNode node) {
    return getOffsetLeftOrTop(node, false);
  }
  
 /**
  * Calculates offsetLeft or offsetTop property for node.
  * Return the number of pixels between : top or left outer border edge
  * of an element to the left or top outer border edge of the element's
  * offsetParent.
  * @param node a node for which the query is executed
  * @return the number of pixels between the top or left outer border edge
  * of an element to the left or top outer border edge of its offsetParent
  */
  private int getOffsetLeftOrTop(DNode node, boolean isOffsetLeft) {
    int currentOffset = 0;
    Rectangle bounds = new Rectangle();
    // findLaidOutBoundingBox is used rather than findBoundingBox, so that a node with no box yet
    // may cause a layout on the event thread.
    findLaidOutBoundingBox(node, bounds);
    if (isOffsetLeft)
      currentOffset = bounds.x;
    else
      currentOffset = bounds.y;
    
    DElement parent = getOffsetParent(node);
    // When the offset parent has tag id 13, or there is none, the result is the offset from the
    // origin of the layout, not from a parent box.
    if (parent != null && parent.tagId != 13) {
      findLaidOutBoundingBox(parent, bounds);
      if (isOffsetLeft)
        currentOffset = currentOffset - bounds.x;
      else
        currentOffset = currentOffset - bounds.y;
    }
    return currentOffset;
  }  
  
  void findLaidOutBoundingBox(DNode node, Rectangle rectangle) {
    if (node.getNameId() == 6) {
      ((DAreaElement)node).findBoundingBox(rectangle);
    }
    else {
      CSSBox box = cssLayout.findCSSBox(node);
      if (box != null) {
        box.findBoundingBox(rectangle);
      }
      else {

        // No box yet: on the event thread, lay out now and try again
        if (doc.pilot.getStorm().isEventThread()) {
          DocPaneXml pane = cssLayout.docPane;
          if (pane != null) {
            int w = pane.getPaneWidth();
            int h = pane.getPaneHeight();
            if (w>0 && h>0) {
              cssLayout.layout(w,h);
              CSSBox box2 = cssLayout.findCSSBox(node);
              if (box2 != null) {
                box2.findBoundingBox(rectangle);
                return;
              }
            }
          }
        }
        
        // The fallback keeps x and y as they were and sets only the size: the whole view for tag
        // id 13, a fixed default size for any other node.
        if (node.tagId == 13) {
          rectangle.width = getViewWidth();
          rectangle.height = getViewHeight();
        }
        else {
          rectangle.width = 108;
          rectangle.height = 24;
        }
      }
    }
  }

  void updateFrameList() {
    // Off the event thread, or when the layout is still valid, this does nothing.
    if (doc.pilot.getStorm().isEventThread() && !cssLayout.isLayoutValid()) {
      DocPaneXml pane = cssLayout.docPane;
      if (pane != null) {
        int w = pane.getPaneWidth();
        int h = pane.getPaneHeight();
        if (w>0 && h>0) cssLayout.layout(w,h);
      }
    }
  }

  public void findPosition(DNode node, Point point) {
    CSSBox cssBox = cssLayout.findCSSBox(node);
    if (cssBox != null) {
      cssBox.findAbsolutePosition(point);
    }
  }

  void processFocusCall(DElement element) {
    if (element.isFocusable()) {
      FocusManager focusManager = getFocusManager();
      if (focusManager != null) {
        focusManager.setFocusedBox(element);
      }
    }
  }

  void processBlurCall(DNode node) {
    FocusManager focusManager = getFocusManager();
    if (focusManager != null) {
      focusManager.setFocusedBox(null);
    }
  }

  void processSelectCall(DNode node) {
     cssLayout.docPane.onNodeSelectCall(node);
  }

  private final Vector clickTargets = new Vector(5);

  void processClickCall(DNode node) {
    DOMEvent de = doc.createDOMEvent(1, node);
    // Off the event thread the click is queued rather than dispatched at once.
    if (!doc.pilot.getStorm().isEventThread()) {
      doc.processEventLater(de, 0L);
    }
    else {
      // A node already in the list is skipped, so a click handler that clicks the same node again
      // does not recurse; the list works as a stack.
      if (!clickTargets.contains(node)) {
        clickTargets.addElement(node); // Prevents recursives
        try {
          doc.processEvent(de);
        }
        finally {
          clickTargets.removeElementAt(clickTargets.size()-1);
        }
      }
    }
  }

}

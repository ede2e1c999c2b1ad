/*
 * An AWT panel that shows a document: it paints through an offscreen back buffer, keeps the
 * current and requested scroll offsets, and turns mouse drags into scrolling or text selection.
 * Scrolling records the target offset, hides embedded child components and repaints; paint shifts
 * already drawn pixels with copyArea where it can and paints only the exposed strip. Once
 * scrolling has settled, showChildren moves each child to its box's position minus the scroll
 * offset. doLayout lays out the document, fits both scrollbars to its size, and then shows the
 * children again. Events reach the handlers only when docView.onComponentEvent accepts them.
 */
package ice.pilots.html4.awt;

import ice.debug.Debug;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;
import ice.util.JVMCapabilities;
import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

/**
 * This class is here for caching and scrolling purposes.
 */
class DocPanel extends Panel implements AWTEventListenerCallback {


  private DocView docView;

  /**
   * sx, sy are the offset the screen and buffer currently show; nsx, nsy are the offset asked for
   * by scroll or doLayout, which paint adopts after shifting the pixels by the difference.
   */
  int sx = 0, sy = 0;
  int nsx = 0, nsy = 0;

  /**
   * Sized to the panel; doLayout drops it when the size changes and removeNotify flushes it, and
   * paint creates it again lazily.
   */
  private Image offscreenBuffer = null; // back buffer

  boolean reflow_req = false;
  private boolean clear_req = false; // pas utilise

  /**
   * Guard so hideChildren and showChildren each act only once per change of state.
   */
  private boolean childrenHidden = false;

    /**
     * Pixels per auto-scroll step while a selection drag is past the top or bottom edge, and the
     * minimum gap in milliseconds between steps.
     */
    private int scrollHeight;
    private int scrollTimeout;
    /**
     * Latest drag Y; verifyScrollTime compares it with a timer's Y to see whether the mouse has
     * stayed still.
     */
    private int lastDraggedY;
    // Mouse coords of start position of cursor drag
    private int scrollMouseX = -1;
    private int scrollMouseY = -1;
    /**
     * -1 means no selection drag is in progress; mouseReleased resets it.
     */
    private int selectMouseX = -1;
    private int selectMouseY = -1;

    /**
     * Button ids as used by isButtonDown: 0 is the left button, 1 the right; a negative id never
     * matches.
     */
    private int selectButton = 0;
    private int scrollButton = 1;

    private boolean reclaimFocusOnScroll = false;
    /**
     * Time of the last scroll; showChildren waits docView.repaintTimeout after it, and doLayout
     * sets it to 0 so children appear at once.
     */
    private long scrollTimestamp = 0L;
    /**
     * Set by showChildren; paint clears it first and forces showChildren if painting did not reach
     * it.
     */
    private boolean childrenValidated;

  public boolean isFocusTraversable() {
  	return true;
  }

  DocPanel(DocView docView) {
    this.docView = docView;

    // Enable events
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
        | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

    // No layout manager; children are placed only by syncDom in showChildren.
    setLayout(null);

    scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", 14);
    scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 100);
    reclaimFocusOnScroll = Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");
    String v = Defs.sysProperty("ice.pilots.html4.selectButton");
    // With text selection disabled, the property value is replaced by "none" before parsing,
    // whatever the system property says.
    if (!docView.enableTextSelection) v = "none";
    selectButton = ComponentFactory.parseButton(v, selectButton);
    scrollButton = ComponentFactory.parseButton(Defs.sysProperty("ice.pilots.html4.scrollButton"), scrollButton);

    // The reflective listener is only set up when the runtime reports major version 1 and minor
    // version 4 or higher.
    if (JVMCapabilities.getMajorVersion()==1 && JVMCapabilities.getMinorVersion()>=4) {
      addEventListenerReflectively();
    }

  }

  private void addEventListenerReflectively() {
    try {
      // The class is looked up by name and its first public constructor is called with this panel;
      // the instance is not kept, and any failure, a missing class included, is caught and only
      // traced.
      Class clazz = Class.forName("ice.util.awt.jdk12.AWTEventListener");
      java.lang.reflect.Constructor constr = clazz.getConstructors()[0];
      constr.newInstance(this);
      if (Debug.trace) Debug.trace("Custom AWTEventListener constructed.");
    }
    catch(Throwable th) {
      if (Debug.trace) Debug.trace("Problem constructing custom AWTEventListener.");
      if (Debug.ex) Debug.ex(th);
    }
  }

  public Component add(Component c) {
    // Children start hidden; showChildren places them with syncDom.
    c.setVisible(false);
    if (JVMCapabilities.getMajorVersion()==1 && JVMCapabilities.getMinorVersion()==1) {
      super.add(c);
    }
    else {
      // Text components are added with input methods disabled,
      // which are enabled again afterwards.
      if (c instanceof FormInputText || c instanceof FormTextArea) {
        try {
          // Input methods are switched off for the add and on again afterwards; if reflection
          // throws before super.add, the component is not added.
          Method method = c.getClass().getMethod("enableInputMethods", new Class[] {Boolean.TYPE});
          method.invoke(c, new Object[] {Boolean.FALSE});
          super.add(c);
          method.invoke(c, new Object[] {Boolean.TRUE});
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      else {
        super.add(c);
      }
    }
    return c;
  }

  public void removeNotify() {
    if (offscreenBuffer != null) {
      offscreenBuffer.flush();
      offscreenBuffer = null;
    }
    super.removeNotify();
  }

  private void hideChildren() {
    // Runs under the AWT tree lock; the component count is read once, so an index error from a
    // concurrent removal is caught and the loop ends.
    synchronized(getTreeLock()) {
      if (childrenHidden) {
        return;
      }
      childrenHidden = true;

      final int N = getComponentCount();
      try {
        for(int i = 0; i<N; i++) {
          Component c = getComponent(i);
          if (c.isVisible()) {
            c.setVisible(false);
          }
        }
      } catch(ArrayIndexOutOfBoundsException e) {
        // children changed meanwhile
      }
    }
  }

  void showChildren() {
    // wait until scrolling has settled
    if ((System.currentTimeMillis() - scrollTimestamp) < docView.repaintTimeout ) {
      return;
    }

    synchronized(getTreeLock()) {
      if (!childrenHidden) {
        return;
      }
      childrenHidden = false;

      final int N = getComponentCount();
      try {
        for(int i = 0; i<N; i++) {
          Component c = getComponent(i);
          if (c instanceof Movable) {
            Movable m = (Movable)c;
            ObjectBox box = m.getBox();
            if (box != null) {
              Point absp = new Point(0, 0);
              box.findAbsolutePosition(absp);
              // Children use panel coordinates, so the scroll offset is subtracted: a box at (300,
              // 1200) with sx 0 and sy 1000 is placed at (300, 200).
              m.syncDom(absp.x-sx, absp.y-sy, box.checkIfVisible());
            }
          }
        }
      } catch(ArrayIndexOutOfBoundsException e) {
        return;
      }
    }

    Component owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    // Focus goes back to the view's focus manager, or to this panel if that fails, when the
    // property asks for it or when focus was already here or in a child.
    if (reclaimFocusOnScroll || owner == this || isAncestorOf(owner)) {
      if (!docView.getPilot().getView().getFocusManager().requestFocus()) {
        // otherwise set focus to back
        requestFocus();
      }
    }
    childrenValidated = true;
  }

  public void doLayout() {
    if (docView.isPilotDisposed()) {
      return;
    }

    Dimension d = getSize();
    int w = d.width;
    int h = d.height;

    // The buffer must match the panel size, so any mismatch drops it.
    if (offscreenBuffer != null) {
      int osbw = offscreenBuffer.getWidth(null);
      int osbh = offscreenBuffer.getHeight(null);
      if (osbw != w || osbh != h) {
        offscreenBuffer.flush();
        offscreenBuffer = null;
      }
    }

    // Layout errors are only traced, so the scrollbars are still updated below.
    try {
      docView.docLayout(w, h);
    } catch (Exception e) {
      if (Debug.ex) Debug.ex(e);
      if (Debug.trace) {
        Debug.trace("Layout exception: "+e);
      }
    }

    Scrollbar vbar = docView.vbar;
    Scrollbar hbar = docView.hbar;

    if (vbar != null && isVisible()) {
      int old_value = vbar.getValue();

      final int doc_height = docView.getDocHeight();

      // The visible amount is capped at the document size, and the value is pulled back so the
      // view never runs past the end: document height 1000, panel 400 and old value 800 give
      // 800+400 > 1000, so value and sy become 600.
      int nh = (h>doc_height) ? doc_height : h;
      if (old_value+nh>doc_height) {
        old_value = doc_height-nh;
        nsy = sy = old_value;
      }

      vbar.setValues(old_value, nh, 0, doc_height);
      vbar.setBlockIncrement(nh);
      vbar.setUnitIncrement(20);

      old_value = hbar.getValue();
      final int doc_width = docView.getDocWidth();
      int nw = (w>doc_width) ? doc_width : w;
      if (old_value+nw>doc_width) {
        old_value = doc_width-nw;
        nsx = sx = old_value;
      }

      hbar.setValues(old_value, nw, 0, doc_width);
      hbar.setBlockIncrement(nw);
      hbar.setUnitIncrement(20);

      boolean validate_req = false;
      if (doc_height<=nh) {
        // Hiding a bar is skipped when validateTreeNesting is above 1; showing one has no such
        // limit.
        if (vbar.isVisible() && docView.validateTreeNesting<=1) {
          vbar.setVisible(false);
          validate_req = true;
        }
      }
      else if (!vbar.isVisible()) {
        vbar.setVisible(true);
        validate_req = true;
      }

      if (doc_width<=nw) {
        if (hbar.isVisible() && docView.validateTreeNesting<=1) {
          hbar.setVisible(false);
          validate_req = true;
        }
      }
      else if (!hbar.isVisible()) {
        hbar.setVisible(true);
        validate_req = true;
      }

      // A bar changed visibility, so the panel tree is revalidated and this pass returns before
      // docPostLayout; the rest runs on a doLayout that changes no bar.
      if (validate_req) {
        docView._panePanel.validateTree();
        return;
      }
    }

    docView.docPostLayout();

      sx = nsx;
      sy = nsy;

    // Forces showChildren to run, since the new layout may have moved every box.
    childrenHidden = true;
    scrollTimestamp = 0L;
    showChildren();
  }

  /**
   * Only applied when docView.canScroll allows it; pixels move later, in paint.
   */
  void scroll(int nsx, int nsy) {
    if (docView.canScroll(nsx, nsy)) {
      this.nsx = nsx;
      this.nsy = nsy;

      hideChildren();
      repaint();
      scrollTimestamp = System.currentTimeMillis();

      docView.postShowChildren(this);
    }
  }

  public void setBounds(int x, int y, int w, int h) {
    // Negative sizes are traced and clamped to zero before reaching AWT.
    if (w<0 || h<0) {
      if (Debug.trace) Debug.trace("Error: negative dimension: w="+w+" h="+h);
      if (w<0) w = 0;
      if (h<0) h = 0;
    }
    super.setBounds(x,y,w,h);
  }

  public void update(Graphics g) {
    // Skips the default background clear; the back buffer covers the whole clip.
    paint(g);
  }

  /**
   * When true, the next paint redraws the clip fully instead of shifting pixels; paint resets it
   * at the end.
   */
  boolean preventOptimisedPaintOnce = false;

  public void paint(Graphics g) {

    if (docView.isPilotDisposed()) {
      return;
    }

    if (!docView.doesAutoRepaint()) {
      return;
    }

    if (g == null) return;

    Rectangle clip = g.getClipBounds();

    Dimension d = getSize();

    // Nothing to paint when the clip lies wholly outside the panel.
    if (clip != null) {
      if (clip.x>=d.width) {
        return;
      }
      if (clip.y>=d.height) {
        return;
      }
      if (clip.x+clip.width<0) {
        return;
      }
      if (clip.y+clip.height<0) {
        return;
      }
    }

    if (offscreenBuffer == null) {
      try {
          offscreenBuffer = createImage(d.width, d.height);
      } catch (Exception e) {
        return;
      }
    }

    final Graphics og = offscreenBuffer.getGraphics();

    // Without a graphics context the buffer is dropped so the next paint makes a new one.
    if (og == null) {
      if (offscreenBuffer != null) offscreenBuffer.flush();
      offscreenBuffer = null;
      return;
    }

    // Pixels are shifted only without fixed boxes, with at most one axis changed and with a
    // full-panel clip; vertical moves are checked first. Scrolling down from sy 100 to nsy 140 in
    // a 400 high panel copies rows 40..400 up by 40 and clips to the 40-pixel strip at y 360, the
    // only part painted.
    if (!preventOptimisedPaintOnce && !docView.docContainsFixedBoxes() && (nsx == sx || nsy == sy)) {     // possible copyArea

      if (clip == null || (clip.width == d.width && clip.height == d.height)) {  // no clipping

        if (nsy < sy) { // scroll up
          if (sy - nsy < d.height) {  // something to scroll
            g.copyArea(0, 0, d.width, d.height - (sy - nsy), 0, sy - nsy);
            g.setClip(0, 0, d.width, sy - nsy);
          }
        }
        else if (nsy > sy) {  // scroll down
          if (nsy - sy < d.height) {  // something to scroll
            g.copyArea(0, nsy - sy, d.width, d.height - (nsy - sy), 0, sy - nsy);
            g.setClip(0, d.height - (nsy - sy), d.width, nsy - sy);
          }
        }
        else if (nsx < sx) {  // scroll left
          if (sx - nsx < d.width) {  // something to scroll
            g.copyArea(0, 0, d.width - (sx - nsx), d.height, sx - nsx, 0);
            g.setClip(0, 0, sx - nsx, d.height);
          }
        }
        else if (nsx > sx) {  // scroll right
          if (nsx - sx < d.width) {  // something to scroll
            g.copyArea(nsx - sx, 0, d.width - (nsx - sx), d.height, sx - nsx, 0);
            g.setClip(d.width - (nsx - sx), 0, nsx - sx, d.height);
          }
        }
        clip = g.getClipBounds();

        sy = nsy;
        sx = nsx;
      }
    }
    else {
      sy = nsy;
      sx = nsx;
    }

    // With no clip the whole panel is painted.
    if (clip == null) {
      g.setClip(0, 0, d.width, d.height);
      clip = g.getClipBounds();
    }

    og.setClip(clip);

    childrenValidated = false;
      paintInto(og, clip);

    if (!childrenValidated) {
      childrenHidden = true;
      showChildren();
    }

    og.dispose();

    // Only the clip area is copied from the buffer to the screen.
    if (offscreenBuffer != null) {
        g.drawImage(offscreenBuffer, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, clip.x, clip.y, clip.x + clip.width, clip.y + clip.height, null);
    }

    preventOptimisedPaintOnce = false;
  }

  private void paintInto(Graphics og, Rectangle clip) {
    // Document content is drawn in document coordinates, so both translation and clip move by the
    // scroll offset.
    og.translate(-sx, -sy);
    og.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);

    docView.docPaint(og);
    og.translate(sx, sy);

    // Fixed boxes are drawn after the translation is undone, in panel coordinates, so they do not
    // scroll.
    docView.docPaintFixed(og);
  }

  // buttonID 0: left button (or no modifiers), 1: right button
  private boolean isButtonDown (int buttonID, InputEvent ev) {
    if (buttonID < 0) return false;
    int mod = ev.getModifiers();
    // An event without modifiers counts as button 0.
    if(buttonID == 0 && ((mod == 0) || ((mod & InputEvent.BUTTON1_MASK) != 0))) {
      return true;
    }
    else if(buttonID == 1 && ((mod & InputEvent.BUTTON3_MASK) != 0)) return true;
    else return false;
  }

  /**
   * Drag with the scroll button moves along the axis with the larger motion, opposite to the drag:
   * dragging down 30 pixels gives y = -30, so sy drops by 30.
   */
  private void mouseDragged(MouseEvent event) {
    lastDraggedY = event.getY();
    if(isButtonDown(scrollButton, event)) {
      if(scrollMouseX >= 0) {
        int x = scrollMouseX - event.getX();
        int y = scrollMouseY - event.getY();

        if (java.lang.Math.abs(x) > java.lang.Math.abs(y))
          y = 0;
        else x = 0;
        docView.setScrollPosition(sx + x, sy + y);
      }
      scrollMouseX = event.getX();
      scrollMouseY = event.getY();
    }
    else if(isButtonDown(selectButton, event)) {
      if(selectMouseX >= 0) {
        int scroll = 0;
        // A selection drag beyond the bottom or top edge scrolls by scrollHeight per step.
        if (event.getY() > this.getSize().height)
          scroll = scrollHeight;
        else if (event.getY() < 0)
          scroll = -scrollHeight;
        scrollAndSelect(scroll, event.getX(), event.getY());
      }
      else {
        selectMouseX = event.getX();
        selectMouseY = event.getY();
      }
    }
  }

  /**
   * Carries a pending auto-scroll step back to the event thread.
   */
  private static class ScrollTimer implements Runnable {
    final DocPanel owner;
    final int dragY;
    final int selX;
    final int scr;
    ScrollTimer(DocPanel owner, int selX, int dragY, int scr) {
      this.owner = owner;
      this.dragY = dragY;
      this.scr = scr;
      this.selX = selX;
    }
    public void run() {
      owner.verifyScrollTime(this);
    }
  }

  /**
   * Steps are throttled by scrollTimeout and stop at either end of the vertical bar; the anchor Y
   * shifts by the scroll so it stays on the same content. A timer is queued for each step, so
   * scrolling goes on while the mouse stays outside the panel.
   */
  private void scrollAndSelect(int scroll, int selX, int dragY) {
    if (scroll!=0) {
      long tm = System.currentTimeMillis();
      if (tm-scrollTimestamp>scrollTimeout) {
        int max = docView.vbar.getMaximum();
        int visible = docView.vbar.getVisibleAmount();
        int curVal = docView.vbar.getValue();
        if (scroll>0 && curVal+visible==max) return;
        if (scroll<0 && curVal==0) return;
        docView.setScrollPosition(sx, sy+scroll);
        scrollTimestamp = tm;
        selectMouseY -= scroll;
      }
      ScrollTimer st = new ScrollTimer(this, selX, dragY, scroll);
      docView.getPilot().getStorm().runOnEventThreadLater(st, scrollTimeout+10);
    }
    docView.docSetSelection(selectMouseX, selectMouseY, selX, dragY + scroll);
  }

  /**
   * Ends the repeat once the button is released or the mouse has moved since the timer was queued.
   */
  void verifyScrollTime(ScrollTimer st) {
    if (selectMouseX==-1) return;
    if (st.dragY==lastDraggedY) {
      scrollAndSelect(st.scr, st.selX, st.dragY);
    }
  }

  private void mousePressed(MouseEvent event) {
    // Any press takes focus; a select-button press also clears the old selection.
    requestFocus();

    if(isButtonDown(selectButton, event)) {
      docView.docClearSelection();
    }
  }

  private void mouseReleased(MouseEvent event) {
    scrollMouseX = -1;
    selectMouseX = -1;
  }

  private void mouseExited(MouseEvent event) {
    scrollMouseX = -1;
  }

  private void mouseClicked(MouseEvent event) {
    if (isButtonDown(selectButton, event)) {
      int clickCount = event.getClickCount();
      int x = event.getX();
      int y = event.getY();
      Html4DocumentAccess hda = new Html4DocumentAccess(docView.getPilot());
      // Only click counts 2 and 4 change the selection, with modes 2 and 0; other counts do
      // nothing.
      switch (clickCount) {
      case 4:
        hda.setSelection(0, x, y);
        break;

      case 2:
        hda.setSelection(2, x, y);
        break;
      }
    }
  }

  protected void processEvent(AWTEvent event) {
    // docView.onComponentEvent can consume the event; otherwise listeners run first through super,
    // then the handlers.
    if (docView.onComponentEvent(this, event)) {
      super.processEvent(event);
      int id = event.getID();
      switch (id) {
        
        default: break;

        case MouseEvent.MOUSE_CLICKED:
          mouseClicked((MouseEvent)event);
          break;

        case MouseEvent.MOUSE_PRESSED:
          mousePressed((MouseEvent)event);
          break;

        case MouseEvent.MOUSE_RELEASED:
          mouseReleased((MouseEvent)event);
          break;

        case MouseEvent.MOUSE_EXITED:
          mouseExited((MouseEvent)event);
          break;

        case MouseEvent.MOUSE_DRAGGED:
          mouseDragged((MouseEvent)event);
          break;
      }
    }
  }

  public void receiveEvent(AWTEvent event) {
    // Only events whose source is this panel are processed.
    if (this.equals(event.getSource())) {
      processEvent(event);
    }
  }

}

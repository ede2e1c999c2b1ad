package ice.pilots.html4;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.EventListener;

/**
 * The built-in default actions: following links and image-map areas, submitting and resetting
 * forms, moving the focus with TAB, activating the focused element with ENTER and scrolling the
 * document with the arrow and page keys.
 */
class DefaultActionHandler extends DefaultEventHandler {

  private ThePilot pilot;
  private KeyAdapter keyHandler;

  DefaultActionHandler(ThePilot pilot) {
    this.pilot = pilot;
  }

  public void setKeyHandler(KeyAdapter keyHandler) {
    this.keyHandler = keyHandler;
  }

  public void handleDefaultAction(DOMEvent event) {
    // After disposal no default action runs.
    if (pilot.isDisposed()) return;
    Object t = event.getTarget();
    // A target that is not a node drops clicks; key handling still runs, with a null target.
    DNode target = (t instanceof DNode) ? (DNode)t : null;
    switch (event.getTypeId()) {
    case 1: // click
      if (target != null) onClick(event, target);
      break;
    case 8: // key down
    case 9: // key press
    case 10: // key up
      onKey(event, target);
      break;
    }
  }

  private void onClick(DOMEvent event, DNode target) {
    // The clicked node may be text inside the link, so the ancestors are searched too.
    for (DNode n = target; n != null; n = n.getParentDNode()) {
      if (!(n instanceof DElement)) continue;
      DElement el = (DElement)n;
      // An A or AREA without href does not end the search, so an enclosing link or control further
      // up can still act.
      if (el.tagId == 1 || el.tagId == 6) { // a, area
        String href = el.getAttribute("href");
        if (href != null) {
          followLink(href, el.getAttribute("target"));
          return;
        }
      } else if (el instanceof DInputElement) {
        ((DInputElement)el).doClickAction(event);
        // An input does its own click action, and nothing above it is searched.
        return;
      } else if (el.tagId == 15) { // button
        String type = el.getAttribute("type");
        DFormElement form = findForm(el);
        if (form != null) {
          // A button with no type attribute submits. Any other type does nothing, and the search
          // still ends.
          if (type == null || "submit".equalsIgnoreCase(type)) {
            form.userSubmit(el);
          } else if ("reset".equalsIgnoreCase(type)) {
            form.userReset();
          }
        }
        return;
      }
    }
  }

  private static DFormElement findForm(DElement control) {
    // A form control knows its form; any other element uses its nearest FORM ancestor.
    if (control instanceof FormTypeElement) {
      return ((FormTypeElement)control).getDForm();
    }
    for (DNode n = control.getParentDNode(); n != null; n = n.getParentDNode()) {
      if (n instanceof DFormElement) return (DFormElement)n;
    }
    return null;
  }

  /**
   * Loads the link into the viewport named by target: none or "_self" is the document's own
   * viewport, "_parent" and "_top" its ancestors, any other name a named (or new) viewport. A
   * reference within the document only scrolls.
   */
  private void followLink(String href, String target) {
    // Trimmed before the '#' test, so " #top" also only scrolls.
    href = href.trim();
    boolean self = target == null || target.length() == 0 || "_self".equalsIgnoreCase(target);
    // Only a self target scrolls in place; "#x" with another target loads the resolved URL there.
    if (self && href.startsWith("#")) {
      pilot.gotoRef(href.substring(1));
      return;
    }
    String url = pilot.getDDocument().resolveUrl(href);
    StormBase storm = pilot.getStorm();
    Viewport vp = pilot.getPilotViewport();
    if (self) {
      storm.renderContent(url, null, vp);
    } else if ("_parent".equalsIgnoreCase(target)) {
      Viewport parent = vp.getParent();
      // A viewport without a parent loads into itself.
      storm.renderContent(url, null, parent != null ? parent : vp);
    } else if ("_top".equalsIgnoreCase(target)) {
      storm.renderContent(url, null, vp.getTopParent());
    } else {
      storm.renderContent(url, null, target);
    }
  }

  private void onKey(DOMEvent event, DNode target) {
    Object sys = event.getSystemEvent();
    if (!(sys instanceof KeyEvent)) return;
    KeyEvent ke = (KeyEvent)sys;
    DocPaneXml pane = pilot.getCSSLayout().docPane;

    // the host hook sees the key first
    if (keyHandler != null) {
      switch (ke.getID()) {
      case KeyEvent.KEY_PRESSED: keyHandler.keyPressed(ke); break;
      case KeyEvent.KEY_RELEASED: keyHandler.keyReleased(ke); break;
      case KeyEvent.KEY_TYPED: keyHandler.keyTyped(ke); break;
      }
      // Once the host consumed the key, the document does nothing more with it.
      if (ke.isConsumed()) {
        event.setDefaultDone();
        return;
      }
    }
    // Checked after the host hook, so the host sees keys even without a pane.
    if (pane == null) return;

    // a key that a form control handed to the document goes back to the control
    EventListener control = event.getDefaultActor();
    // When a control hands the key over, TAB, ENTER and scrolling are skipped here.
    if (control != null) {
      control.handleEvent(event);
      return;
    }

    // Typed and released keys have no default action here.
    if (ke.getID() != KeyEvent.KEY_PRESSED) return;
    int code = ke.getKeyCode();
    switch (code) {
    case KeyEvent.VK_TAB: {
      FocusManager fm = pilot.getCSSLayout().getFocusManager();
      if (fm != null) {
        // SHIFT+TAB moves backward.
        fm.moveFocus((ke.getModifiers() & InputEvent.SHIFT_MASK) == 0);
        event.setDefaultDone();
      }
      return;
    }
    case KeyEvent.VK_ENTER:
      if (target instanceof DElement) {
        if (onEnter((DElement)target)) event.setDefaultDone();
      }
      return;
    }
    // Arrow and page keys in a form control do not scroll the document.
    if (target instanceof FormTypeElement) return;

    int x = pane.getScrollX();
    int y = pane.getScrollY();
    switch (code) {
    case KeyEvent.VK_UP: y -= 20; break;
    case KeyEvent.VK_DOWN: y += 20; break;
    case KeyEvent.VK_LEFT: x -= 20; break;
    case KeyEvent.VK_RIGHT: x += 20; break;
    case KeyEvent.VK_PAGE_UP: y -= pane.getPaneHeight(); break;
    case KeyEvent.VK_PAGE_DOWN: y += pane.getPaneHeight(); break;
    case KeyEvent.VK_HOME: y = 0; break;
    // END overshoots and is clamped below.
    case KeyEvent.VK_END: y = pane.getDocHeight(); break;
    default: return;
    }
    // the largest position shows the end of the document at the bottom of the pane
    x = Math.max(0, Math.min(x, pane.getDocWidth() - pane.getPaneWidth()));
    // A 1000-pixel document in a 400-pixel pane allows y up to 600. A document shorter than the
    // pane gives a negative limit, clamped to 0.
    y = Math.max(0, Math.min(y, pane.getDocHeight() - pane.getPaneHeight()));
    pane.setScrollPosition(x, y);
    event.setDefaultDone();
  }

  /**
   * ENTER follows a focused link, submits the form of a text field and clicks a focused button.
   */
  private boolean onEnter(DElement el) {
    switch (el.tagId) {
    case 1: // a
    case 6: // area
      // A link without href leaves ENTER unhandled.
      if (el.getAttribute("href") == null) return false;
      pilot.getView().processClickCall(el);
      return true;
    case 47: { // input
      String type = el.getAttribute("type");
      // An input without a type attribute counts as a text field. It submits with no submitting
      // element.
      if (type == null || "text".equalsIgnoreCase(type) || "password".equalsIgnoreCase(type)) {
        DFormElement form = findForm(el);
        // Outside a form, ENTER is still consumed.
        if (form != null) form.userSubmit(null);
        return true;
      }
      if ("submit".equalsIgnoreCase(type) || "reset".equalsIgnoreCase(type)
          || "image".equalsIgnoreCase(type) || "button".equalsIgnoreCase(type)) {
        pilot.getView().processClickCall(el);
        return true;
      }
      return false;
    }
    case 15: // button
      pilot.getView().processClickCall(el);
      return true;
    }
    return false;
  }
}

package ice.pilots.html4.swing;

import ice.pilots.html4.DOMUIEvent;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The list inside a FormSelectList. Its events go to the document first; the up and down keys
 * come back through handleEvent unless a script prevents them.
 */
class MyList extends JList implements EventListener {

  private DocView docView;

  MyList(DocView docView) {
    this.docView = docView;
  }

  protected void processEvent(AWTEvent e) {
    // Only up and down get the list as target. Every other event reaches Swing only when
    // onComponentEvent allows it.
    MyList target = null;
    if (e instanceof KeyEvent) {
      int code = ((KeyEvent)e).getKeyCode();
      if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN) {
        target = this;
      }
    }
    if (docView.onComponentEvent(this, e, target)) {
      super.processEvent(e);
    }
  }

  // replays a key event that the document handed back
  public void handleEvent(Event evt) {
    DOMUIEvent e = (DOMUIEvent)evt;
    // Calls super directly, so the replayed event does not go through the document a second time.
    super.processEvent((AWTEvent)e.getSystemEvent());
    e.setDefaultDone();
  }

  /**
   * TAB arrives as a key event and does not move Swing focus.
   */
  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }
}

package ice.pilots.html4.swing;

import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DTextAreaElement;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JTextArea;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * The text area inside a swing FormTextArea. Its events go to the document first; the arrow keys
 * come back through handleEvent, and TAB moves the document focus. A real focus loss after an
 * edit fires the DOM change event.
 */
class MyTextArea extends JTextArea implements EventListener {

  private DocView docView;
  private DTextAreaElement text;
  private String startValue;

  MyTextArea(int rows, int cols, DocView docView, DTextAreaElement text) {
    super(rows, cols);
    this.docView = docView;
    this.text = text;
  }

  protected void processEvent(AWTEvent e) {
    MyTextArea target = null;
    int id = e.getID();
    // Only pressed and released events carry a key code, so typed events never get a target.
    if (id == KeyEvent.KEY_PRESSED || id == KeyEvent.KEY_RELEASED) {
      int code = ((KeyEvent)e).getKeyCode();
      if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
          || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {
        target = this;
      }
    }
    if (docView.onComponentEvent(this, e, target)) {
      super.processEvent(e);
    }
  }

  protected void processFocusEvent(FocusEvent e) {
    if (e.getID() == FocusEvent.FOCUS_GAINED) {
      // Set only if empty, so focus regained after a temporary loss keeps the value from the start
      // of the edit.
      if (startValue == null) startValue = getText();
    } else if (e.getID() == FocusEvent.FOCUS_LOST && !e.isTemporary()) {
      if (startValue != null && !startValue.equals(getText())) {
        text.dispatchChange();
      }
      // Cleared so that the next focus gain records a fresh start value.
      startValue = null;
    }
    super.processFocusEvent(e);
  }

  // replays a key event that the document handed back
  public void handleEvent(Event evt) {
    DOMUIEvent e = (DOMUIEvent)evt;
    // Bypasses this class's processEvent so that the document does not see the event twice.
    super.processEvent((AWTEvent)e.getSystemEvent());
    e.setDefaultDone();
  }

  public boolean getFocusTraversalKeysEnabled() {
    return false;
  }
}

package ice.util.awt.jdk12;

import ice.util.awt.AWTEventListenerCallback;
import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.lang.ref.WeakReference;

/**
 * Global AWT event listener that forwards mouse wheel events to a callback. It registers
 * itself with the toolkit when created, holds the callback weakly and removes itself once
 * the callback has been collected.
 */
public class AWTEventListener implements java.awt.event.AWTEventListener {

  private final WeakReference callback;

  public AWTEventListener(AWTEventListenerCallback cb) {
    // Held weakly, so the toolkit's registration does not keep the callback alive.
    callback = new WeakReference(cb);
    Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
  }

  public void eventDispatched(AWTEvent event) {
    AWTEventListenerCallback cb = (AWTEventListenerCallback) callback.get();
    if (cb == null) {
      // Removal waits for the next wheel event after collection; until then the listener stays
      // registered.
      Toolkit.getDefaultToolkit().removeAWTEventListener(this);
      return;
    }
    cb.receiveEvent(event);
  }
}

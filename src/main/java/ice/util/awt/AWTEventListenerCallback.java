package ice.util.awt;

import java.awt.AWTEvent;

/**
 * Receiver of AWT events observed globally (see ice.util.awt.jdk12.AWTEventListener).
 */
public interface AWTEventListenerCallback {

  /**
   * Called on the event thread, once for each forwarded event.
   */
  void receiveEvent(AWTEvent event);
}

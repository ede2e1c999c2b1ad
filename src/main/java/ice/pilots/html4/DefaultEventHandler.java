package ice.pilots.html4;

import java.awt.event.KeyAdapter;

/**
 * Performs the default action of a DOM event after it has been dispatched, unless a listener
 * prevented it or a form control already did it. A host may install its own handler through
 * ThePilot.setDefaultEventHandler.
 */
public abstract class DefaultEventHandler {

  /**
   * Sets the host hook that sees the key events of the document first.
   */
  public abstract void setKeyHandler(KeyAdapter keyHandler);

  /**
   * Performs the default action of the event.
   */
  public abstract void handleDefaultAction(DOMEvent event);
}

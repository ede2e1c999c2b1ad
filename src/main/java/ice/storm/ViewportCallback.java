package ice.storm;

import java.awt.Container;

/**
 * What a host application implements to own the top-level windows of a StormBase and to hear
 * its viewport messages. It is called from load threads as well as from the event thread.
 */
public interface ViewportCallback {
  /**
   * Like every method here, this may run on a load thread rather than the event thread.
   */
  void init(StormBase base);

  /** Returns a fresh container for a new top-level viewport, or null on failure. */
  Container createTopLevelContainer(Viewport viewport);

  /**
   * The counterpart of createTopLevelContainer for the same viewport.
   */
  void disposeTopLevelContainer(Viewport viewport);

  /** Receives every viewport message; a RuntimeException on "contentLoading"/"request" vetoes the load. */
  void processViewportMessage(Viewport viewport, String msg, Object req, Object param);
}

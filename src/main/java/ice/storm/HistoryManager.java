package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Back, forward and reload for the viewports of a StormBase. It also hears every viewport
 * message. Viewport names or ids identify the viewports.
 */
public interface HistoryManager extends PropertyChangeListener {
  /** A load of cl into the viewport is about to be shown. */
  void goingSomewhere(ContentLoader cl, String viewportId);

  void reload(String viewportName);

  void goBack(String viewportName);

  /**
   * canGoBack and canGoForward tell whether goBack and goForward for the same name would move.
   */
  boolean canGoBack(String viewportName);

  void goForward(String viewportName);

  boolean canGoForward(String viewportName);

  void clearHistoryForViewport(Viewport viewport);
}

/*
 * Runs one asynchronous viewport load on a daemon thread; shouldStop only sets a volatile flag
 * that isStopRequested reports.
 */
package ice.storm;

import ice.debug.Debug;

/**
 * The daemon thread that runs one asynchronous load of a viewport.
 */
final class LoadThread extends Thread {
  private final Viewport viewport;
  LoadSession loadSession;
  private volatile boolean stopRequested;

  private LoadThread(Viewport viewport) {
    super("Load " + viewport.getId());
    this.viewport = viewport;
  }

  static LoadThread create(Viewport viewport) {
    LoadThread t = new LoadThread(viewport);
    // As a daemon, an unfinished load does not keep the JVM running.
    t.setDaemon(true);
    return t;
  }

  boolean isStopRequested() {
    return stopRequested;
  }

  void shouldStop() {
    stopRequested = true;
  }

  public void run() {
    try {
      viewport.runAsynchronousLoad(loadSession);
    } catch (RuntimeException ex) {
      if (Debug.ex) Debug.ex(ex);
    }
  }
}

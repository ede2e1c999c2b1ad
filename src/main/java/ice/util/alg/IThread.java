package ice.util.alg;

import ice.debug.Debug;

/**
 * Engine thread: a named thread whose uncaught exceptions go to the debug log.
 */
public class IThread extends Thread {

  public IThread(Runnable target, String name) {
    super(target, name);
    setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
      public void uncaughtException(Thread t, Throwable e) {
        // Goes to the debug log when Debug.ex is on, otherwise to standard error.
        if (Debug.ex) Debug.ex(e);
        else e.printStackTrace();
      }
    });
  }
}

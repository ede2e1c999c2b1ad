package ice.util.awt;

import java.awt.EventQueue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs tasks on the AWT event thread after a delay. The timer thread is a daemon and is
 * created on first use.
 */
public class TimedAWTExecutor {

  private Timer timer;
  private boolean shutdown;

  /** Posts r to the AWT event queue after delayMillis; callable from any thread. */
  public synchronized void invokeLater(final Runnable r, long delayMillis) {
    // After shutdown, tasks are dropped silently, including zero-delay ones.
    if (shutdown) return;
    if (delayMillis <= 0) {
      // A zero or negative delay skips the timer, so no timer thread is started.
      EventQueue.invokeLater(r);
      return;
    }
    // A daemon thread, so pending tasks never keep the JVM alive.
    if (timer == null) timer = new Timer("TimedAWTExecutor", true);
    timer.schedule(new TimerTask() {
      public void run() {
        EventQueue.invokeLater(r);
      }
    }, delayMillis);
  }

  public boolean isEventThread() {
    return EventQueue.isDispatchThread();
  }

  /** Stops the timer thread and drops the pending tasks. */
  public synchronized void shutdown() {
    shutdown = true;
    if (timer != null) {
      // Drops tasks still waiting. Runnables already posted to the event queue still run.
      timer.cancel();
      timer = null;
    }
  }
}

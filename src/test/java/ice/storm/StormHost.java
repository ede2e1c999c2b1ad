package ice.storm;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A host for the tests: a StormBase whose top-level viewports live in panels (or in shown
 * windows of a toolkit), with a record of the viewport messages that reach the callback and the
 * global listener.
 */
public class StormHost extends CallbackAdapter implements PropertyChangeListener {
  public final StormBase base = new StormBase();
  public final Vector created = new Vector(); // <Viewport>
  public final Vector disposed = new Vector(); // <Viewport>
  public final Vector callbackMessages = new Vector(); // "name msg param"
  public final Vector listenerMessages = new Vector(); // "name msg param"
  /**
   * Number of loads that ended or failed. It is guarded by this monitor and is what runAndWait
   * waits on.
   */
  private int loadsDone;
  private final String windowToolkit; // null for panels
  private final Hashtable windows = new Hashtable(); // <Viewport, Window>

  public StormHost() {
    this(null);
  }

  /** With a toolkit ("awt" or "swing"), the top-level viewports open in shown windows of it. */
  public StormHost(String windowToolkit) {
    this.windowToolkit = windowToolkit;
    if (windowToolkit != null)
      base.setComponentToolkitName(windowToolkit);
    base.setViewportCallback(this);
    base.addPropertyChangeListener(this, null);
  }

  /**
   * A bare panel is never laid out by a parent, so it is given its size here. Windows are shown so
   * their components become showing.
   */
  public Container createTopLevelContainer(Viewport view) {
    created.addElement(view);
    if (windowToolkit == null) {
      Panel p = new Panel();
      p.setSize(400, 300);
      return p;
    }
    Window win = windowToolkit.equals("swing") ? (Window) new JFrame() : new Frame();
    win.setSize(400, 300);
    win.setVisible(true);
    windows.put(view, win);
    // Swing content goes into the JFrame's content pane; an awt Frame is itself the container.
    return (win instanceof JFrame) ? ((JFrame) win).getContentPane() : (Container) win;
  }

  public void disposeTopLevelContainer(Viewport view) {
    disposed.addElement(view);
    // Panels are never put into windows, so remove returns null for them and nothing is disposed.
    Window win = (Window) windows.remove(view);
    if (win != null)
      win.dispose();
  }

  public void processViewportMessage(Viewport view, String msg, Object req, Object param) {
    callbackMessages.addElement(view.getName() + " " + msg + " " + param);
  }

  /**
   * Synchronized because loadsDone and notifyAll need this monitor while events arrive from load
   * threads.
   */
  public synchronized void propertyChange(PropertyChangeEvent e) {
    Viewport view = (Viewport) e.getSource();
    listenerMessages.addElement(view.getName() + " " + e.getPropertyName() + " " + e.getNewValue());
    // Only the end states of a load, "end" and "error", are counted; other values such as "begin"
    // are not.
    if ("contentLoading".equals(e.getPropertyName())
        && ("end".equals(e.getNewValue()) || "error".equals(e.getNewValue()))) {
      loadsDone++;
      notifyAll();
    }
  }

  /** Runs r and waits until one more load has ended or failed. */
  public void runAndWait(Runnable r) throws InterruptedException {
    int before;
    synchronized (this) {
      // Taking the count before r runs means a load that ends while r is still running is counted.
      before = loadsDone;
    }
    // r runs without the lock: it may need the AWT tree lock, which the event thread holds while
    // it reports messages here.
    r.run();
    synchronized (this) {
      // Waits for up to 10 s in total. The loop also covers spurious wakeups. A load that ends in
      // any viewport counts.
      long end = System.currentTimeMillis() + 10000;
      while (loadsDone == before && System.currentTimeMillis() < end)
        wait(end - System.currentTimeMillis());
      if (loadsDone == before)
        throw new AssertionError("load did not finish");
    }
  }

  /** Renders url into the named viewport and waits for the load. */
  public void load(final String url, final String viewportName) throws InterruptedException {
    runAndWait(new Runnable() {
      public void run() {
        base.renderContent(url, null, viewportName);
      }
    });
  }

  /** Waits until the named viewport's load thread has finished. */
  public void waitReady(String viewportName) throws InterruptedException {
    // Gives up without error after 10 s, so callers check the state themselves.
    long end = System.currentTimeMillis() + 10000;
    while (!"ready".equals(base.getViewportState(viewportName)) && System.currentTimeMillis() < end)
      Thread.sleep(10);
  }

  /** Writes text to a file in dir and returns its URL. */
  public static String write(File dir, String name, String text) throws IOException {
    File f = new File(dir, name);
    // Overwrites a file that already exists, which the reload test depends on.
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return f.toURI().toURL().toExternalForm();
  }
}

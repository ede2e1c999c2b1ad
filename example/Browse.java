/*
 * Opens one URL in one window. main gives a StormBase the chosen component toolkit and this object
 * as its viewport callback, then asks it to render the URL. init stores that base, which close
 * handlers use. createTopLevelContainer builds an AWT Frame or a Swing JFrame and records it in
 * windows, where disposeTopLevelContainer and title messages look it up.
 */
package example;

import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportCallback;

import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * Example host: shows one URL in a window.
 * Usage: java -cp target/classes example/Browse.java URL [awt|swing]
 */
public class Browse implements ViewportCallback {

  private StormBase base;

  private String toolkit;

  /** The window of each top-level viewport. */
  private Hashtable windows = new Hashtable();

  Browse(String toolkit) {
    this.toolkit = toolkit;
  }

  public static void main(String[] args) {
    if (args.length < 1) {
      System.err.println("usage: Browse URL [awt|swing]");
      System.exit(2);
    }
    // Any second argument other than "swing" gives an AWT Frame; with none, "awt" is used.
    String toolkit = args.length > 1 ? args[1] : "awt";
    StormBase base = new StormBase();
    base.setComponentToolkitName(toolkit);
    base.setViewportCallback(new Browse(toolkit));
    base.renderContent(args[0], null, (String)null);
  }

  public void init(StormBase base) {
    this.base = base;
  }

  public Container createTopLevelContainer(final Viewport viewport) {
    Window window;
    Container container;
    if ("swing".equals(toolkit)) {
      JFrame frame = new JFrame(viewport.getName());
      // Content goes into the JFrame's content pane, while windows keeps the frame itself.
      container = frame.getContentPane();
      window = frame;
    } else {
      Frame frame = new Frame(viewport.getName());
      container = frame;
      window = frame;
    }
    window.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        // This only asks the base to close the viewport; the handler does not dispose the window.
        base.closeViewport(viewport.getId());
      }
    });
    window.setSize(800, 600);
    windows.put(viewport, window);
    window.setVisible(true);
    return container;
  }

  public void disposeTopLevelContainer(Viewport viewport) {
    Window window = (Window)windows.remove(viewport);
    if (window != null)
      window.dispose();
  }

  public void processViewportMessage(Viewport viewport, String msg, Object req, Object param) {
    if ("title".equals(msg)) {
      Window window = (Window)windows.get(viewport);
      // JFrame extends Frame, so titles reach both toolkits' windows; a null param leaves the
      // title as it is.
      if (window instanceof Frame && param != null)
        ((Frame)window).setTitle(param.toString());
    }
  }
}

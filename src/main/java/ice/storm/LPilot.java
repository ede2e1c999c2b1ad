package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

/**
 * A lightweight pilot that paints itself into a Graphics at its own (zoomed) size.
 */
public abstract class LPilot extends Pilot {

  public abstract void paint(Graphics g);

  public abstract int getWidth();

  public abstract int getHeight();

  /** Scales the content to the given size when painting. */
  public abstract void setSize(int width, int height);

  /**
   * Re-lays out and repaints the pilot's component on the event thread after a change of size
   * or zoom. Any thread may call it; without a component it does nothing.
   */
  protected void refreshViewport() {
    Viewport view = getPilotViewport();
    StormBase storm = getStorm();
    // Before StormBase attaches the pilot to a viewport, there is nothing to refresh.
    if (view == null || storm == null)
      return;
    final Component comp = view.getPilotComponent();
    if (comp == null)
      return;
    storm.runOnEventThreadLater(new Runnable() {
      public void run() {
        // Invalidating first makes the parent's validate lay the component out again at its new
        // size.
        comp.invalidate();
        Container parent = comp.getParent();
        if (parent != null)
          parent.validate();
        else
          comp.validate();
        comp.repaint();
      }
    }, 0);
  }
}

package ice.pilots.image.swing;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * Swing holder of the image pilot: a scroll pane around a component that the pilot paints its
 * (zoomed) picture into.
 */
public class TheContainer extends JScrollPane implements ImageComponent {

  private ThePilot pilot;

  private Picture picture = new Picture();

  public TheContainer() {
    // The pane scrolls whenever the picture's preferred size exceeds the viewport.
    setViewportView(picture);
  }

  public void init(ThePilot pilot) {
    this.pilot = pilot;
  }

  public void updateYourself() {
    // Both calls may come from any thread: Swing posts them to the event thread.
    picture.revalidate();
    picture.repaint();
  }

  /**
   * The view of the scroll pane; its preferred size is the zoomed picture size.
   */
  class Picture extends JComponent {

    public Dimension getPreferredSize() {
      // Empty until init gives a pilot.
      if (pilot == null)
        return new Dimension(0, 0);
      return new Dimension(pilot.getWidth(), pilot.getHeight());
    }

    protected void paintComponent(Graphics g) {
      if (pilot != null)
        pilot.paint(g);
    }
  }
}

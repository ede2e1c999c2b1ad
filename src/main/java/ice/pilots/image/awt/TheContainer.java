package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.ScrollPane;

/**
 * AWT holder of the image pilot: a scroll pane around a canvas that the pilot paints its
 * (zoomed) picture into.
 */
public class TheContainer extends ScrollPane implements ImageComponent {

  private ThePilot pilot;

  private Picture picture = new Picture();

  public TheContainer() {
    // Scrollbars appear only while the picture is larger than the pane.
    super(ScrollPane.SCROLLBARS_AS_NEEDED);
    add(picture);
  }

  public void init(ThePilot pilot) {
    this.pilot = pilot;
  }

  public void updateYourself() {
    // AWT layout is not posted to the event thread by itself, so the update is queued there with
    // no delay.
    pilot.getStorm().runOnEventThreadLater(new Runnable() {
      public void run() {
        // Invalidating the canvas makes validate ask again for its preferred size, which is the
        // new zoomed size.
        picture.invalidate();
        validate();
        picture.repaint();
      }
    }, 0);
  }

  /**
   * The canvas inside the scroll pane; its preferred size is the zoomed picture size.
   */
  class Picture extends Canvas {

    public Dimension getPreferredSize() {
      // Before init there is no pilot, so the picture takes no room.
      if (pilot == null)
        return new Dimension(0, 0);
      return new Dimension(pilot.getWidth(), pilot.getHeight());
    }

    public void paint(Graphics g) {
      if (pilot != null)
        pilot.paint(g);
    }
  }
}

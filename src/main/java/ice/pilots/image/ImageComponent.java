package ice.pilots.image;

import java.awt.Cursor;

/**
 * The on-screen holder of an image pilot. Implementations are java.awt.Component subclasses with
 * a public no-argument constructor, loaded by name as ice.pilots.image.TOOLKIT.TheContainer.
 */
public interface ImageComponent {

  /**
   * Stores the pilot whose picture this component shows.
   */
  void init(ThePilot pilot);

  /**
   * Lays the component out again and repaints it after the picture's size or zoom changed. Called
   * from image loading threads as well as the event thread.
   */
  void updateYourself();

  /**
   * Same signature as Component.setCursor, so a Component subclass already has it.
   */
  void setCursor(Cursor cursor);
}

package ice.pilots.html4.swing;

import ice.pilots.html4.ObjectBox;

/**
 * A child component of the document panel that follows the position of its box.
 */
interface Movable {

  /**
   * The box that syncDom positions the component for.
   */
  ObjectBox getBox();

  /**
   * Places the component at panel coordinates and shows or hides it.
   */
  void syncDom(int x, int y, boolean visible);
}

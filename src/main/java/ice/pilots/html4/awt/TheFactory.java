package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * Shows HTML documents with AWT components.
 */
public class TheFactory extends ComponentFactory {

  /**
   * Each call makes a new AWT document pane.
   */
  public DocPaneXml createDocPane() {
    return new DocView();
  }
}

package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * Shows HTML documents with Swing components.
 */
public class TheFactory extends ComponentFactory {

  public DocPaneXml createDocPane() {
    // Each call makes a new, unshared DocView.
    return new DocView();
  }
}

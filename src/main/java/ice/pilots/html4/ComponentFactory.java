package ice.pilots.html4;

/**
 * Toolkit plug-in of the HTML pilot, loaded by name as ice.pilots.html4.&lt;toolkit&gt;.TheFactory.
 * It gives the CSS media and creates the document pane.
 */
public abstract class ComponentFactory {

  /**
   * Maps the value of a mouse button property to 0 (button 1, the left button), 1 (button 3, the
   * right button) or -1 ("none", matches no button). Null or unknown values give def.
   */
  public static int parseButton(String spec, int def) {
    if (spec == null) return def;
    spec = spec.trim();
    // The number forms compare exactly, while the word forms ignore case.
    if (spec.equalsIgnoreCase("none")) return -1;
    // The results are indices 0 and 1, not the AWT button numbers 1 and 3.
    if (spec.equals("1") || spec.equalsIgnoreCase("left") || spec.equalsIgnoreCase("button1")) {
      return 0;
    }
    if (spec.equals("3") || spec.equalsIgnoreCase("right") || spec.equalsIgnoreCase("button3")) {
      return 1;
    }
    return def;
  }

  /**
   * The CSS media the documents are laid out for.
   */
  public String getMedia() {
    // Subclasses for a toolkit may override this to lay out for other media.
    return "screen";
  }

  /**
   * A new document pane, or null when nothing is shown.
   */
  public abstract DocPaneXml createDocPane();

  /**
   * Releases the state the factory keeps per document.
   */
  public void dispose() {
  }
}

package ice.pilots.html4;

import ice.storm.StormHost;
import java.io.File;

/**
 * A page loaded through StormBase and laid out at 400x300 by its pilot's CSSLayout, with the
 * computed style of an element read from its box as the layout reads it.
 */
class StyledPage {
  final StormHost host;
  final ThePilot pilot;
  final DDocument doc;
  CSSLayout layout;

  /** Loads html (written as page.html into dir) into a host's viewport "main". */
  StyledPage(StormHost host, File dir, String html) throws Exception {
    this.host = host;
    host.load(StormHost.write(dir, "page.html", html), "main");
    host.waitReady("main");
    pilot = (ThePilot) host.base.findViewportByName("main").getPilot();
    doc = pilot.getDDocument();
    // print() replaces this layout, and css() and text() read whichever layout is current.
    layout = pilot.getCSSLayout();
    layout();
  }

  /** Lays the page out again; a changed document is regenerated first. */
  void layout() {
    // The viewport size is fixed, so tests can rely on the same widths every time.
    layout.layout(400, 300);
  }

  /** Switches to a print layout of the same document. */
  void print() {
    // Only the layout is switched; the document and pilot stay the same.
    layout = pilot.createCSSLayout("print", doc);
  }

  DElement element(String id) {
    return (DElement) doc.getElementById(id);
  }

  /** The style of the element's box, null when the element has no box. */
  CSSAttribs css(String id) {
    // Returns the first non-text box of the element, searching depth first.
    CSSBox b = find(layout.topBox, element(id));
    return b == null ? null : b.css;
  }

  /** The text of the element's box, generated content included. */
  String text(String id) {
    CSSBox b = find(layout.topBox, element(id));
    return b == null ? null : text(b);
  }

  private static String text(CSSBox b) {
    // Text boxes are leaves. Children are joined in order with no separator.
    if (b instanceof TextBox) return new String(((TextBox) b).getText());
    StringBuffer sb = new StringBuffer();
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
      sb.append(text(c));
    }
    return sb.toString();
  }

  private static CSSBox find(CSSBox b, DNode n) {
    if (b == null) return null;
    // Text boxes are skipped so the match is the element's own box and not a text run inside it.
    if (b.getDomNode() == n && !(b instanceof TextBox)) return b;
    for (CSSBox c = b.getFirstChild(); c != null; c = c.next) {
      CSSBox r = find(c, n);
      if (r != null) return r;
    }
    return null;
  }

  void dispose() {
    // Disposes the whole StormBase of the host, not only the viewport "main".
    host.base.dispose();
  }
}

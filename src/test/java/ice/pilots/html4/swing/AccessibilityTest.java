/*
 * Loads an HTML page with a title, bold text and two links into a swing-toolkit viewport, shows it
 * in a frame, and checks the accessibility view of its document panel. That view gives the name
 * from the title, the text flattened to characters, word lookup, caret, per-character attributes
 * and the hypertext links. The panel is found by walking the component tree and the test waits for
 * layout before reading it. The first link is then activated through runAndWait, so the location
 * check runs only after the load that the click starts has ended.
 */
package ice.pilots.html4.swing;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleHypertext;
import javax.accessibility.AccessibleText;
import javax.swing.JFrame;
import javax.swing.text.AttributeSet;
import javax.swing.text.html.CSS;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccessibilityTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Depth-first search of the container tree; returns the first DocPanel met, or null when there
   * is none under c.
   */
  static DocPanel find(Component c) {
    if (c instanceof DocPanel) return (DocPanel) c;
    if (c instanceof Container) {
      Component[] cs = ((Container) c).getComponents();
      for (int i = 0; i < cs.length; i++) {
        DocPanel p = find(cs[i]);
        if (p != null) return p;
      }
    }
    return null;
  }

  @Test
  public void textAttributesAndLinks() throws Exception {
    StormHost host = new StormHost();
    host.base.setComponentToolkitName("swing");
    String target = StormHost.write(tmp.getRoot(), "t.html", "<html><body>target</body></html>");
    host.load(StormHost.write(tmp.getRoot(), "a.html",
        "<html><head><title>Acc</title></head><body><p>Hello <b>bold</b> world</p>"
        + "<p><a href='t.html'>Go there</a> and <a href='t.html'>back</a></p></body></html>"), "main");
    host.waitReady("main");
    Viewport view = host.base.findViewportByName("main");
    JFrame frame = new JFrame();
    frame.getContentPane().add(view.getTopLevelContainer());
    frame.setSize(400, 300);
    frame.setVisible(true);
    DocPanel panel = find(view.getContainer());
    // Loops with no time limit until the panel has been laid out with a nonzero width.
    while (panel.getWidth() == 0)
      Thread.sleep(10);
    // let the layout's pending refresh (at most 500 ms away) run first
    Thread.sleep(600);

    AccessibleContext ac = panel.getAccessibleContext();
    assertTrue(ac instanceof AccessibleHypertextPanel);
    assertEquals("Acc", ac.getAccessibleName());
    AccessibleText text = ac.getAccessibleText();
    int n = text.getCharCount();
    StringBuffer all = new StringBuffer();
    for (int i = 0; i < n; i++)
      all.append(text.getAtIndex(AccessibleText.CHARACTER, i));
    // The paragraphs join with no separator: "Hello bold world" takes indices 0 to 15, so "Go
    // there" starts at 16, as the link's start index below confirms.
    assertEquals("Hello bold worldGo there and back", all.toString());
    // Index 7 falls inside "bold", which takes indices 6 to 9.
    assertEquals("bold", text.getAtIndex(AccessibleText.WORD, 7));
    assertEquals(7, text.getCaretPosition());

    // attributes beyond the first character: plain text, then the blue link text
    AttributeSet plain = text.getCharacterAttribute(12);
    // Index 12 is inside "world" (11 to 15), which is plain text; index 17 is inside "Go there"
    // (16 to 23), which is link text.
    AttributeSet linked = text.getCharacterAttribute(17);
    assertNotNull(plain);
    assertNotNull(linked);
    assertFalse(plain.getAttribute(CSS.Attribute.COLOR).equals(linked.getAttribute(CSS.Attribute.COLOR)));

    AccessibleHypertext hypertext = (AccessibleHypertext) text;
    assertEquals(2, hypertext.getLinkCount());
    // Index 3 is in "Hello" and outside any link, so -1; index 30 is in "back" (29 to 32), which
    // is the second link, index 1.
    assertEquals(-1, hypertext.getLinkIndex(3));
    assertEquals(1, hypertext.getLinkIndex(30));
    final AccessibleHyperlink link = hypertext.getLink(0);
    assertEquals("Go there", link.getAccessibleActionDescription(0));
    assertEquals(16, link.getStartIndex());
    // The end index is one past the last character: 16 + 8 letters of "Go there" = 24.
    assertEquals(24, link.getEndIndex());
    // The assert inside run executes on this thread, and runAndWait returns only when the load the
    // action starts has ended or failed.
    host.runAndWait(new Runnable() {
      public void run() {
        assertTrue(link.doAccessibleAction(0));
      }
    });
    assertEquals(target, view.getLocation());
    frame.dispose();
  }
}

/*
 * Tests mouse selection by dispatching synthetic button-1 MouseEvents straight to the document's
 * DocPanel in a 400x300 frame. A drag selects a span of text, a double click a word and a
 * quadruple click all text, each checked through the pilot's selected text.
 */
package ice.pilots.html4.awt;

import static org.junit.Assert.*;

import ice.pilots.html4.ThePilot;
import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SelectionTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Depth-first search of the component tree; returns the first DocPanel found, or null when there
   * is none.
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

  static void mouse(DocPanel p, int id, int x, int y, int clicks) {
    // dispatchEvent delivers the event on the calling thread, bypassing the system event queue;
    // clicks sets the click count that picks the selection mode.
    p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, x, y, clicks, false));
  }

  @Test
  public void dragDoubleAndQuadrupleClickSelect() throws Exception {
    StormHost host = new StormHost();
    host.load(StormHost.write(tmp.getRoot(), "s.html",
        "<html><body style='margin: 0'><p style='margin: 0'>alpha beta gamma</p><p>delta</p></body></html>"), "main");
    host.waitReady("main");
    Viewport view = host.base.findViewportByName("main");
    ThePilot pilot = (ThePilot) view.getPilot();
    Frame frame = new Frame();
    frame.add(view.getTopLevelContainer());
    frame.setSize(400, 300);
    frame.setVisible(true);
    DocPanel panel = find(view.getContainer());
    while (panel.getWidth() == 0)
      Thread.sleep(10);
    // let the layout's pending refresh (at most 500 ms away) run first
    Thread.sleep(600);
    // the first drag event anchors the selection, as a real drag starts a few pixels on
    mouse(panel, MouseEvent.MOUSE_PRESSED, 1, 5, 1);
    mouse(panel, MouseEvent.MOUSE_DRAGGED, 1, 5, 0);
    // With zero margins, y 5 is on the first line; dragging from x 1 to x 60 covers "alpha" and
    // part of "beta".
    mouse(panel, MouseEvent.MOUSE_DRAGGED, 60, 5, 0);
    mouse(panel, MouseEvent.MOUSE_RELEASED, 60, 5, 1);
    String dragged = pilot.getSelectedText();
    assertTrue(dragged, dragged.startsWith("alpha b"));
    assertFalse(dragged, dragged.contains("gamma"));

    // A click count of 2 at the same point selects the word under it.
    mouse(panel, MouseEvent.MOUSE_CLICKED, 60, 5, 2);
    assertEquals("beta", pilot.getSelectedText());

    mouse(panel, MouseEvent.MOUSE_CLICKED, 60, 5, 4);
    // All text is selected, with the two paragraphs joined with no separator.
    assertEquals("alpha beta gammadelta", pilot.getSelectedText());
    frame.dispose();
  }
}

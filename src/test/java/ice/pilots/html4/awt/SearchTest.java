/*
 * Tests text search in a page shown in a 400x300 AWT frame: "Needle" in the first paragraph, sixty
 * filler paragraphs, then "needle   there" at the end. Each find selects the match and may scroll
 * the document pane, checked through the selected text and scroll position.
 */
package ice.pilots.html4.awt;

import static org.junit.Assert.*;

import ice.pilots.html4.Search;
import ice.pilots.html4.ThePilot;
import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Frame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void findsForwardAndBackwardScrollsAndReportsNoMatch() throws Exception {
    StringBuffer html = new StringBuffer("<html><body><p>first Needle here</p>");
    for (int i = 0; i < 60; i++)
      html.append("<p>filler ").append(i).append("</p>");
    html.append("<p>last needle   there</p></body></html>");
    StormHost host = new StormHost();
    host.load(StormHost.write(tmp.getRoot(), "f.html", html.toString()), "main");
    host.waitReady("main");
    Viewport view = host.base.findViewportByName("main");
    ThePilot pilot = (ThePilot) view.getPilot();
    Frame frame = new Frame();
    frame.add(view.getTopLevelContainer());
    frame.setSize(400, 300);
    frame.setVisible(true);
    DocPanel panel = SelectionTest.find(view.getContainer());
    // The frame is laid out on the AWT thread; polling until the panel has a width waits for that.
    while (panel.getWidth() == 0)
      Thread.sleep(10);
    // let the layout's pending refresh (at most 500 ms away) run first
    Thread.sleep(600);

    Search search = pilot.getSearch();
    // With these arguments the match ignores case: "needle" selects "Needle".
    assertTrue(search.find("needle", true, false));
    assertEquals("Needle", pilot.getSelectedText());
    // The first match is at the top, so the pane does not scroll.
    assertEquals(0, pilot.getDocPane().getScrollY());

    assertTrue(search.find("NEEDLE there", true, false));
    // The three spaces in the source collapse to one, so the match and the selected text use a
    // single space.
    assertEquals("needle there", pilot.getSelectedText());
    int down = pilot.getDocPane().getScrollY();
    // The last paragraph lies far below 300px, so selecting it scrolled the pane down.
    assertTrue(down > 0);

    // A false result with third argument true; with it false, the same search finds "Needle" above
    // and scrolls back up.
    assertFalse(search.find("needle", false, true));
    assertTrue(search.find("needle", false, false));
    assertEquals("Needle", pilot.getSelectedText());
    assertTrue(pilot.getDocPane().getScrollY() < down);

    // A search with no match returns false.
    assertFalse(search.find("haystack", true, false));
    frame.dispose();
  }
}

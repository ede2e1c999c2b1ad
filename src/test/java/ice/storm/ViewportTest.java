/*
 * Checks named targets. Loading into "main" twice reuses its viewport and creates a single
 * top-level container. Loading into "_blank" makes a new viewport that is found by its id.
 * closeViewport removes "main", disposes its container and clears its pilot.
 */
package ice.storm;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewportTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void namedTargetsBlankAndClose() throws Exception {
    StormHost host = new StormHost();
    String a = StormHost.write(tmp.getRoot(), "a.txt", "a");
    String b = StormHost.write(tmp.getRoot(), "b.txt", "b");
    host.load(a, "main");
    Viewport main = host.base.findViewportByName("main");
    assertNotNull(main);
    // created grows on each createTopLevelContainer call, one per new top-level viewport.
    assertEquals(1, host.created.size());
    host.waitReady("main");
    assertEquals("ready", host.base.getViewportState("main"));

    host.load(b, "main");
    assertSame(main, host.base.findViewportByName("main"));
    assertEquals(1, host.created.size());
    assertEquals(b, main.getLocation());

    host.load(a, "_blank");
    assertEquals(2, host.created.size());
    // created keeps creation order, so index 1 is the viewport opened for _blank.
    Viewport blank = (Viewport) host.created.elementAt(1);
    assertNotSame(main, blank);
    // A _blank viewport has no given name, so it is looked up by its id.
    assertSame(blank, host.base.findViewportByName(blank.getId()));
    assertEquals(a, blank.getLocation());

    host.base.closeViewport("main");
    assertNull(host.base.findViewportByName("main"));
    assertNull(host.base.getViewportState("main"));
    assertEquals(1, host.disposed.size());
    assertSame(main, host.disposed.elementAt(0));
    assertNull(main.getPilot());
  }
}

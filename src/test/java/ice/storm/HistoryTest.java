/*
 * Checks viewport history by loading two text files into "main", then going back, going forward
 * and reloading. Each navigation runs through runAndWait, so location and canGoBack/canGoForward
 * are read only after the load it starts has ended. A second test loads a frameset of two
 * framesets and checks that every viewport in it has its own history id.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistoryTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void backForwardAndReload() throws Exception {
    final StormHost host = new StormHost();
    String a = StormHost.write(tmp.getRoot(), "a.txt", "first");
    String b = StormHost.write(tmp.getRoot(), "b.txt", "second");
    host.load(a, "main");
    // With a single entry there is nothing to go back to.
    assertFalse(host.base.canGoBack("main"));
    host.load(b, "main");
    Viewport view = host.base.findViewportByName("main");
    assertEquals(b, view.getLocation());
    assertTrue(host.base.canGoBack("main"));
    assertFalse(host.base.canGoForward("main"));

    host.runAndWait(new Runnable() { public void run() { host.base.goBack("main"); } });
    assertEquals(a, view.getLocation());
    assertFalse(host.base.canGoBack("main"));
    assertTrue(host.base.canGoForward("main"));

    host.runAndWait(new Runnable() { public void run() { host.base.goForward("main"); } });
    assertEquals(b, view.getLocation());
    assertFalse(host.base.canGoForward("main"));

    // Rewriting b.txt before the reload shows that the reload reads the file again; the pilot's
    // text has a trailing newline that the file does not.
    StormHost.write(tmp.getRoot(), "b.txt", "changed");
    host.runAndWait(new Runnable() { public void run() { host.base.reload("main"); } });
    assertEquals("changed\n", ((java.awt.TextComponent) view.getPilotComponent()).getText());
    // Reloading leaves the history as it was: b is still the latest entry, with a behind it.
    assertTrue(host.base.canGoBack("main"));
    assertFalse(host.base.canGoForward("main"));
  }

  @Test
  public void nestedFramesHaveDistinctHistoryIds() throws Exception {
    StormHost host = new StormHost();
    StormHost.write(tmp.getRoot(), "a.txt", "a");
    // Viewports: the top one, two inner.html frames, and two a.txt frames inside each of those, so
    // 1 + 2 + 4 = 7.
    StormHost.write(tmp.getRoot(), "inner.html",
        "<frameset rows='50%,*'><frame src=a.txt><frame src=a.txt></frameset>");
    host.load(StormHost.write(tmp.getRoot(), "top.html",
        "<frameset cols='50%,*'><frame src=inner.html><frame src=inner.html></frameset>"), "main");
    Viewport main = host.base.findViewportByName("main");
    Vector all = new Vector();
    long end = System.currentTimeMillis() + 10000;
    // Frames load after the top load has ended, so this polls for up to 10 seconds, refilling the
    // list each time.
    while (all.size() < 7 && System.currentTimeMillis() < end) {
      Thread.sleep(10);
      all.clear();
      main.getViewAndAllChildren(all);
    }
    HashSet ids = new HashSet();
    for (int i = 0; i < all.size(); i++)
      ids.add(((Viewport) all.elementAt(i)).getHistoryId());
    // Seven distinct ids in the set means no two of the seven viewports share one.
    assertEquals(7, ids.size());
  }
}

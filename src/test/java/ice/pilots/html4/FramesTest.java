/*
 * Drives a StormHost through framed pages written into a temporary folder and checks the frames
 * from outside. waitFor polls a named viewport until it shows a URL and is ready, click fires a
 * DOM event on a link in a named viewport's document, and mouse sends AWT mouse events straight to
 * a component. The tests cover frameset geometry and dragging its dividers, a nested frameset with
 * no slot left for it, link targets with back and forward over the frames, and iframe and object
 * embedding with the order of their onload. Each test makes its own StormHost.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Framesets laid out in child viewports with draggable dividers, link targets and back/forward
 * through the frames, and iframes and objects shown inline.
 */
public class FramesTest {
  /**
   * Holds the pages each test writes; JUnit creates the folder before every test and deletes it
   * afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Waits until the named viewport has loaded url. */
  static Viewport waitFor(StormHost host, String name, String url) throws InterruptedException {
    // Polls every 10 ms for up to 10 seconds. A viewport counts only when it exists, its location
    // equals url exactly and its state is "ready", so a viewport still loading url is not
    // returned. On timeout the AssertionError fails the test and names the frame.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      Viewport v = host.base.findViewportByName(name);
      if (v != null && url.equals(v.getLocation()) && "ready".equals(host.base.getViewportState(name)))
        return v;
      Thread.sleep(10);
    }
    throw new AssertionError(name + " did not load " + url);
  }

  /** Clicks the i-th link of the document in the named viewport. */
  static void click(StormHost host, String name, int i) {
    // Reaches the document through the viewport's ThePilot, so the named viewport must exist and
    // hold an HTML pilot. The event is dispatched on a.first and nothing here waits; the caller
    // uses waitFor to see the load it starts.
    DDocument doc = ((ThePilot) host.base.findViewportByName(name).getPilot()).getDDocument();
    DNode a = (DNode) doc.getElementsByTagName("a").item(i);
    a.first.dispatchEvent(doc.createDOMEvent(1));
  }

  /**
   * Sends one event with button 1 and a click count of 1. x and y are in the component's own
   * coordinates, so a divider is pressed at offsets within its 4 pixels.
   */
  static void mouse(Component c, int id, int x, int y) {
    c.dispatchEvent(new MouseEvent(c, id, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  @Test
  public void framesetSizesFramesAndDividersDrag() throws Exception {
    File dir = tmp.getRoot();
    String a = StormHost.write(dir, "a.html", "<p>a");
    String top = StormHost.write(dir, "top.html", "<frameset rows='100,*'><frame name=banner src=a.html>"
        + "<frameset cols='25%,75%'><frame name=nav src=a.html noresize><frame name=content src=a.html>"
        + "</frameset><noframes><p>No frames</noframes></frameset>");
    StormHost host = new StormHost();
    host.load(top, "main");
    Viewport banner = waitFor(host, "banner", a);
    Viewport nav = waitFor(host, "nav", a);
    Viewport content = waitFor(host, "content", a);
    DDocument doc = ((ThePilot) host.base.findViewportByName("main").getPilot()).getDDocument();
    // The noframes content still becomes part of the main document's tree while the frames are
    // shown.
    assertEquals("No frames", doc.getElementsByTagName("noframes").item(0).getTextContent());

    // the 400x300 container lays out its viewport as the toolkit would
    Container c = banner.getContainer();
    c.doLayout();
    // The expected rectangles follow from rows 100,* and cols 25%,75% with 4-pixel dividers: the
    // banner is 100 - 4 = 96 high, nav is 100 - 4 = 96 wide, and content starts at x 100 with the
    // other 300 columns and at y 100 with the other 200 rows.
    assertEquals(new Rectangle(0, 0, 400, 96), banner.getPilotComponent().getBounds());
    assertEquals(new Rectangle(0, 100, 96, 200), nav.getPilotComponent().getBounds());
    assertEquals(new Rectangle(100, 100, 300, 200), content.getPilotComponent().getBounds());
    // Points inside the 4-pixel gaps, y 98 under the banner and x 98 right of nav, hit the divider
    // components themselves.
    Component bannerDivider = c.getComponentAt(10, 98);
    Component navDivider = c.getComponentAt(98, 150);
    assertEquals(new Rectangle(0, 96, 400, 4), bannerDivider.getBounds());

    // drag the divider below the banner 50 pixels down
    mouse(bannerDivider, MouseEvent.MOUSE_PRESSED, 10, 2);
    mouse(bannerDivider, MouseEvent.MOUSE_DRAGGED, 10, 52);
    mouse(bannerDivider, MouseEvent.MOUSE_RELEASED, 10, 52);
    // Pressing at y 2 and dragging to y 52 moves the divider 50 down: the banner grows from 96 to
    // 146, and content starts at 150 with 300 - 150 = 150 rows left.
    assertEquals(new Rectangle(0, 0, 400, 146), banner.getPilotComponent().getBounds());
    assertEquals(new Rectangle(100, 150, 300, 150), content.getPilotComponent().getBounds());

    // the nav frame has noresize
    mouse(navDivider, MouseEvent.MOUSE_PRESSED, 2, 10);
    mouse(navDivider, MouseEvent.MOUSE_DRAGGED, 52, 10);
    mouse(navDivider, MouseEvent.MOUSE_RELEASED, 52, 10);
    // The drag 50 to the right leaves content where the previous drag put it, so noresize on nav
    // keeps the column divider fixed.
    assertEquals(new Rectangle(100, 150, 300, 150), content.getPilotComponent().getBounds());
  }

  @Test
  public void framesetAfterTheRootEndsIsSkipped() throws Exception {
    File dir = tmp.getRoot();
    String a = StormHost.write(dir, "a.html", "<p>a");
    // the first nested frameset does not fit, and closing it ends the root
    String top = StormHost.write(dir, "top.html", "<frameset cols='50%,50%'>"
        + "<frame name=one src=a.html><frame name=two src=a.html>"
        + "<frameset rows='*'><frame src=a.html></frameset><frameset rows='*'><frame src=a.html></frameset>"
        + "</frameset>");
    StormHost host = new StormHost();
    host.load(top, "main");
    // The root's cols give two columns, both filled by one and two, so the nested framesets have
    // no slot; the test passes when these two frames still load.
    waitFor(host, "one", a);
    waitFor(host, "two", a);
  }

  @Test
  public void targetsLoadIntoFramesAndHistoryGoesThroughThem() throws Exception {
    File dir = tmp.getRoot();
    String a = StormHost.write(dir, "a.html", "<p>a");
    String b = StormHost.write(dir, "b.html", "<p>b");
    String c = StormHost.write(dir, "c.html", "<p>c");
    String d = StormHost.write(dir, "d.html", "<p>d");
    String top = StormHost.write(dir, "top.html",
        "<frameset cols='30%,*'><frame name=nav src=nav.html><frame name=content src=inner.html></frameset>");
    String inner = StormHost.write(dir, "inner.html",
        "<frameset rows='50%,*'><frame name=leaf src=leaf.html><frame name=other src=a.html></frameset>");
    String leaf = StormHost.write(dir, "leaf.html", "<a href=b.html target=_parent>up</a>");
    String nav = StormHost.write(dir, "nav.html",
        "<a href=c.html target=other>named</a> <a href=nav2.html target=_self>self</a>");
    String nav2 = StormHost.write(dir, "nav2.html", "<a href=d.html target=_top>top</a>");
    final StormHost host = new StormHost();
    // top.html nests inner.html's frameset inside content, so the frames form main > nav, content
    // > leaf, other.
    host.load(top, "main");
    waitFor(host, "nav", nav);
    waitFor(host, "leaf", leaf);
    waitFor(host, "other", a);

    // Link 0 of nav.html targets other, a frame in another branch of the tree.
    click(host, "nav", 0);
    waitFor(host, "other", c);
    // _parent from leaf loads b.html into content, the viewport holding leaf's frameset, which
    // replaces leaf and other.
    click(host, "leaf", 0);
    waitFor(host, "content", b);
    // _self replaces nav's own document with nav2.html.
    click(host, "nav", 1);
    waitFor(host, "nav", nav2);
    // nav2's only link targets _top, so d.html replaces the whole frameset in main and the nav
    // viewport is gone.
    click(host, "nav", 0);
    waitFor(host, "main", d);
    assertNull(host.base.findViewportByName("nav"));

    // back on the window retraces the steps in the frames, the last one first
    assertTrue(host.base.canGoBack("main"));
    // The first back restores top.html with its frames as they were when it was left: nav2 in nav
    // and b in content.
    host.base.goBack("main");
    waitFor(host, "main", top);
    waitFor(host, "nav", nav2);
    waitFor(host, "content", b);
    // Each further back undoes one frame load: nav returns to nav.html, then content returns to
    // inner.html with c still in other, then other returns to a.html.
    host.base.goBack("main");
    waitFor(host, "nav", nav);
    host.base.goBack("main");
    waitFor(host, "content", inner);
    waitFor(host, "other", c);
    host.base.goBack("main");
    waitFor(host, "other", a);
    // After four steps back the history is exhausted; one step forward reloads c into other while
    // main keeps top.html, so frame loads count as steps of the window.
    assertFalse(host.base.canGoBack("main"));
    host.base.goForward("main");
    waitFor(host, "other", c);
    assertEquals(top, host.base.findViewportByName("main").getLocation());
  }

  @Test
  public void iframeAndObjectsShowInlineAndDelayOnload() throws Exception {
    File dir = tmp.getRoot();
    String a = StormHost.write(dir, "a.html", "<p>a");
    String b = StormHost.write(dir, "b.html", "<p>b");
    // Writes the image that the third element of p.html loads as image/gif.
    StormHost.write(dir, "i.gif", new String(new char[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0,
        ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 1, 'D', 0, ';'}));
    String page = StormHost.write(dir, "p.html", "<body><iframe name=inner src=a.html width=300 height=120>"
        + "</iframe><object name=obj data=b.html type=text/html width=200 height=50></object>"
        + "<object data=i.gif type=image/gif width=10 height=10></object></body>");
    StormHost host = new StormHost();
    // Loading a.html first creates the main viewport, whose container then goes into a visible
    // 400x300 AWT frame, so the next page is laid out inside a real window.
    host.load(a, "main");
    Viewport main = host.base.findViewportByName("main");
    Frame frame = new Frame();
    frame.add(main.getContainer());
    frame.setSize(400, 300);
    frame.setVisible(true);
    try {
      host.load(page, "main");
      Viewport inner = waitFor(host, "inner", a);
      waitFor(host, "obj", b);
      // Polls for up to 10 seconds for main's finished message in the host's listener log.
      long end = System.currentTimeMillis() + 10000;
      while (!host.listenerMessages.contains("main contentRendering finished")
             && System.currentTimeMillis() < end)
        Thread.sleep(10);
      // the page's onload comes after the loads inside it have ended
      int onload = host.listenerMessages.lastIndexOf("main contentRendering finished");
      assertTrue(onload > host.listenerMessages.indexOf("inner contentRendering finished"));
      assertTrue(onload > host.listenerMessages.indexOf("obj contentRendering finished"));

      Component c = inner.getPilotComponent();
      // The iframe is a real AWT child of main's document panel, sized by its width and height
      // attributes.
      assertSame(((ThePilot) main.getPilot()).getCSSLayout().docPane.getDocPanel(), c.getParent());
      assertEquals(300, c.getWidth());
      assertEquals(120, c.getHeight());
      ObjectPool pool = ((ThePilot) main.getPilot()).objectPool;
      DDocument doc = ((ThePilot) main.getPilot()).getDDocument();
      // item(1) is the second object, the one with data i.gif, which is drawn by an
      // ImageObjectPainter.
      assertTrue(pool.getNodePainter((DNode) doc.getElementsByTagName("object").item(1))
                 instanceof ImageObjectPainter);
    } finally {
      // Disposing in finally releases the window even when an assertion fails.
      frame.dispose();
    }
  }
}

package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Dispatches a click at the text of a link in a loaded page, as the layout does, and checks the
 * capture and bubble phases, stopPropagation, preventDefault and the default action.
 */
public class DomEventTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** Logs "name:phase;" and stops or prevents when told to. */
  static class Recorder implements EventListener {
    final StringBuffer log;
    final String name;
    boolean stop;
    boolean prevent;

    Recorder(StringBuffer log, String name) {
      this.log = log;
      this.name = name;
    }

    public void handleEvent(Event e) {
      // Phases as in DOM events: 1 capture, 2 at the target, 3 bubbling.
      log.append(name).append(':').append(e.getEventPhase()).append(';');
      if (stop) {
        e.stopPropagation();
      }
      if (prevent) {
        e.preventDefault();
      }
    }
  }

  /** The number of loads requested in the main viewport. */
  static int requests(StormHost host) {
    // Counts every load request in the main viewport, the first page's included.
    int n = 0;
    for (int i = 0; i < host.listenerMessages.size(); i++) {
      if ("main contentLoading request".equals(host.listenerMessages.elementAt(i))) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void clickGoesThroughCaptureAndBubble() throws Exception {
    final StormHost host = new StormHost();
    String next = StormHost.write(tmp.getRoot(), "next.html", "<p>next");
    final DDocument doc = DomBuildTest.load(host, StormHost.write(tmp.getRoot(), "e.html",
        "<body><div><a href=next.html>link</a></div></body>"));
    StringBuffer log = new StringBuffer();
    DElement div = (DElement) doc.getElementsByTagName("div").item(0);
    final DElement a = (DElement) doc.getElementsByTagName("a").item(0);
    Recorder docCapture = new Recorder(log, "doc");
    Recorder divCapture = new Recorder(log, "div");
    Recorder divBubble = new Recorder(log, "div");
    Recorder anchor = new Recorder(log, "a");
    doc.addEventListener("click", docCapture, true);
    div.addEventListener("click", divCapture, true);
    div.addEventListener("click", divBubble, false);
    a.addEventListener("click", anchor, false);
    doc.getDBody().addEventListener("click", new Recorder(log, "body"), false);

    // Prevented and stopped at the DIV: the body never sees it, the link is not followed.
    divBubble.stop = true;
    divBubble.prevent = true;
    // The target is the link's text node, so the A's own listener runs while bubbling (a:3); false
    // because preventDefault was called.
    assertFalse(a.first.dispatchEvent(doc.createDOMEvent(1)));
    assertEquals("doc:1;div:1;a:3;div:3;", log.toString());
    // Gives a followed link time to ask for a load; the count must stay at the first page's one.
    Thread.sleep(200);
    assertEquals(1, requests(host));

    // Stopped at capture: nothing below the document runs, but the default action does.
    log.setLength(0);
    docCapture.stop = true;
    // Run through the host and waited for, so the location checked below already shows the
    // followed link.
    host.runAndWait(new Runnable() {
      public void run() {
        assertTrue(a.first.dispatchEvent(doc.createDOMEvent(1)));
      }
    });
    // Stopping in the document's capture listener hides the event from every node below it.
    assertEquals("doc:1;", log.toString());
    assertEquals(next, host.base.findViewportByName("main").getLocation());
    assertEquals(2, requests(host));
  }
}

/*
 * Installs a factory whose pilots record the calls they get. It checks that suspend and resume on
 * the base reach the loaded pilot. It then checks that stopLoading reaches a pilot while its parse
 * is held, and that the stopped load never reports its end. The test thread and the second pilot's
 * parse meet on that pilot's monitor.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StopSuspendResumeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The text pilot, noting the calls; its parse waits for stopLoading when asked to. */
  public static class NotingPilot extends ice.pilots.text.ThePilot {
    /**
     * volatile because the test thread sets it and the load thread reads it.
     */
    static volatile boolean holdParse;
    final Vector calls = new Vector();

    /**
     * Records and notifies, then waits up to 5 seconds when held; wait releases the monitor, so
     * the synchronized stopLoading can enter, and its notifyAll ends the wait early.
     */
    public synchronized void parse(ContentLoader cl) throws IOException {
      calls.addElement("parse");
      notifyAll();
      try {
        if (holdParse)
          wait(5000);
      } catch (InterruptedException ex) {
      }
      super.parse(cl);
    }

    public synchronized void stopLoading() { calls.addElement("stopLoading"); notifyAll(); }
    public void suspend() { calls.addElement("suspend"); }
    public void resume() { calls.addElement("resume"); }
  }

  @Test
  public void stopSuspendResumeReachPilots() throws Exception {
    StormHost host = new StormHost();
    final Vector pilots = new Vector();
    DefaultFactory factory = new DefaultFactory() {
      public Pilot createPilot(ContentLoader cl) {
        Pilot p = new NotingPilot();
        pilots.addElement(p);
        return p;
      }
    };
    factory.loadDefaultResources();
    host.base.setPilotFactory(factory);
    String a = StormHost.write(tmp.getRoot(), "a.txt", "a");
    host.load(a, "main");
    // Pilots are added in creation order, so the first one is for a.txt.
    NotingPilot first = (NotingPilot) pilots.elementAt(0);
    host.base.suspend();
    host.base.resume();
    assertEquals("[parse, suspend, resume]", first.calls.toString());

    NotingPilot.holdParse = true;
    // Called directly rather than through load, since this load is stopped and never ends, and
    // runAndWait would throw.
    host.base.renderContent(StormHost.write(tmp.getRoot(), "b.txt", "b"), null, "main");
    long end = System.currentTimeMillis() + 5000;
    // Polls up to 5 seconds for the factory to make the second pilot.
    while (pilots.size() < 2 && System.currentTimeMillis() < end)
      Thread.sleep(10);
    NotingPilot second = (NotingPilot) pilots.elementAt(1);
    // While this thread holds the monitor, the parse thread cannot leave its wait. So stopLoading
    // is recorded right after parse, before parse goes on.
    synchronized (second) {
      while (!second.calls.contains("parse"))
        second.wait(5000);
      host.base.stopLoading("main");
    }
    // Cleared so later pilots parse without waiting.
    NotingPilot.holdParse = false;
    host.waitReady("main");
    // Only the first two calls are checked.
    assertEquals("[parse, stopLoading]", second.calls.subList(0, 2).toString());
    // The stopped load never ends: only the first one did.
    assertEquals(host.listenerMessages.indexOf("main contentLoading end"),
                 host.listenerMessages.lastIndexOf("main contentLoading end"));
  }
}

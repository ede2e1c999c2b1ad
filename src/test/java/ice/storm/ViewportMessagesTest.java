/*
 * Checks that the messages of a load reach both the viewport callback and the property listener in
 * order, as "name property value" strings built by StormHost. A missing file must give a
 * contentLoading error. A factory that returns no pilot must give a pilotLoading error before the
 * contentLoading error.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ViewportMessagesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void messagesReachCallbackAndListeners() throws Exception {
    StormHost host = new StormHost();
    String a = StormHost.write(tmp.getRoot(), "a.txt", "a");
    host.load(a, "main");
    // The location message carries the loaded URL.
    String[] expected = {
      "main contentLoading request", "main contentLoading connect",
      "main pilotLoading begin", "main pilotLoading end",
      "main contentLoading begin", "main location " + a, "main contentLoading end" };
    assertInOrder(host.callbackMessages, expected);
    assertInOrder(host.listenerMessages, expected);

    // Points at a file in the same folder that is never written.
    host.load(a.replace("a.txt", "missing.txt"), "main");
    assertTrue(host.callbackMessages.contains("main contentLoading error"));
    assertTrue(host.listenerMessages.contains("main contentLoading error"));

    // a factory that gives no pilot for the type fails the load
    host.base.setPilotFactory(new DefaultFactory() {
      public Pilot createPilot(ContentLoader cl) { return null; }
    });
    host.load(a, "main");
    assertInOrder(host.listenerMessages,
                  new String[] { "main pilotLoading error", "main contentLoading error" });
  }

  /**
   * Each expected message is searched for after the previous match, so other messages may come
   * between them but the order must hold; a failure prints the whole list.
   */
  private static void assertInOrder(Vector messages, String[] expected) {
    int from = 0;
    for (int i = 0; i < expected.length; i++) {
      int at = messages.indexOf(expected[i], from);
      assertTrue(expected[i] + " in " + messages, at >= 0);
      from = at + 1;
    }
  }
}

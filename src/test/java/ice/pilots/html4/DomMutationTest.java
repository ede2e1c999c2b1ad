/*
 * Edits a loaded page through W3C DOM calls and checks both the resulting tree and the mutation
 * events that reach one bubble-phase listener on the BODY, in the order the edits were made. The
 * listener logs each event's type and target name, and for attribute events the attribute and its
 * new value.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * Changes a loaded page through the W3C DOM and checks the tree and the mutation events.
 */
public class DomMutationTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changesTheTreeAndFiresMutationEvents() throws Exception {
    StormHost host = new StormHost();
    DDocument doc = DomBuildTest.load(host, StormHost.write(tmp.getRoot(), "m.html",
        "<body><p id=a>first</p></body>"));
    final StringBuffer log = new StringBuffer();
    EventListener recorder = new EventListener() {
      public void handleEvent(Event e) {
        MutationEvent m = (MutationEvent) e;
        log.append(e.getType()).append(' ').append(((DNode) e.getTarget()).getNodeName());
        // Only attribute events give an attribute name; when it is null the entry holds just the
        // type and target.
        if (m.getAttrName() != null) {
          log.append(' ').append(m.getAttrName()).append('=').append(m.getNewValue());
        }
        log.append(';');
      }
    };
    DElement body = doc.getDBody();
    body.addEventListener("DOMNodeInserted", recorder, false);
    body.addEventListener("DOMNodeRemoved", recorder, false);
    body.addEventListener("DOMAttrModified", recorder, false);

    Element div = doc.createElement("div");
    // The title and the text are set while the DIV is still outside the document, so the BODY
    // listener logs nothing for them.
    div.setAttribute("title", "t");
    Text text = doc.createTextNode("new");
    div.appendChild(text);
    body.appendChild(div);
    Element p = (Element) doc.getElementsByTagName("p").item(0);
    body.insertBefore(doc.createElement("hr"), p);
    div.setAttribute("id", "d");
    // The expected log records this text change as DOMAttrModified on the #text node.
    text.appendData("er");
    body.removeChild(p);
    // The removal is logged with null as its new value.
    div.removeAttribute("title");

    assertEquals("HR()DIV(newer)", DomBuildTest.shape(body));
    assertEquals("d", div.getAttribute("id"));
    // getAttribute gives null for an attribute that is absent.
    assertNull(div.getAttribute("title"));
    assertSame(div, doc.getElementById("d"));
    assertEquals("newer", ((DNode) div).getInnerText());
    // The removed P is detached from the tree.
    assertNull(p.getParentNode());
    assertEquals("DOMNodeInserted DIV;DOMNodeInserted HR;DOMAttrModified DIV id=d;"
        + "DOMAttrModified #text;DOMNodeRemoved P;DOMAttrModified DIV title=null;", log.toString());
  }
}

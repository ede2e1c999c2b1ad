/*
 * Loads one page of broken markup and compares the whole BODY, flattened by DomBuildTest.shape,
 * with the repaired tree the builder is expected to make. It then checks a form link, an attribute
 * value and PRE text that the trimming in shape would hide.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The repair rules of DOMBuilder on broken markup, and the text rules (entities, whitespace,
 * PRE and TEXTAREA), through a page loaded by StormBase.
 */
public class DomRepairTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void repairsBrokenMarkup() throws Exception {
    StormHost host = new StormHost();
    DDocument doc = DomBuildTest.load(host, StormHost.write(tmp.getRoot(), "r.html",
        "<h1>a<h2>b</h2><dl><dt>c<dd>d<dt>e</dl></p>f</x>g"
        + "<table><td>h<table><tr><td>i</table>j</td></table><td>k</td>"
        + "<table><form><tr><td><input name=q></td></tr></form></table>"
        + "<select><option>l<optgroup><option>m</select>"
        + "<p title='&lt;&copy=3'>n &amp;&#150;&eacute  o</p>"
        + "<pre>\r\n p\r\n  q</pre><textarea>\r\n&lt;r&gt;  s</textarea>"));
    // The H2 closes the open H1, the stray </p> and unknown </x> are dropped, a TD with no TR gets
    // one, and a FORM inside a TABLE stays empty while the row follows it.
    assertEquals("H1(a)H2(b)DL(DT(c)DD(d)DT(e))fg"
        + "TABLE(TR(TD(hTABLE(TR(TD(i)))j)))k"
        + "TABLE(FORM()TR(TD(INPUT())))"
        + "SELECT(OPTION(l)OPTGROUP(OPTION(m)))"
        + "P(n &\u2013\u00e9 o)PRE(p\n  q)TEXTAREA(<r>  s)", DomBuildTest.shape(doc.getDBody()));
    DInputElement q = (DInputElement) doc.getElementsByTagName("input").item(0);
    assertSame(doc.getElementsByTagName("form").item(0), q.getForm());
    DElement p = (DElement) doc.getElementsByTagName("p").item(0);
    // &copy followed by = stays literal in an attribute, while &lt; is decoded.
    assertEquals("<&copy=3", p.getAttribute("title"));
    // A leading CRLF is dropped and the inner CRLF becomes \n, but the leading space is kept.
    assertEquals(" p\n  q", doc.getElementsByTagName("pre").item(0).getFirstChild().getNodeValue());
  }
}

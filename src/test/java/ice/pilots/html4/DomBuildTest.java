/*
 * Loads pages from temporary files through a StormHost and checks the trees the HTML and XML
 * builders make, reading them through the document's DOM. load waits until the named viewport is
 * ready before it takes the pilot's document. shape flattens a subtree into a string of names and
 * trimmed texts, and write stores raw bytes so that a test decides the encoding. The tests cover a
 * full page with a charset restart and implied end tags, then a nested frameset and an XML
 * document.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.NodeList;

/**
 * Loads pages through StormBase and checks the tree that Lex2 and DOMBuilder build, through the
 * W3C DOM of the pilot's document.
 */
public class DomBuildTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static DDocument load(StormHost host, String url) throws InterruptedException {
    host.load(url, "main");
    // The document is taken only after waitReady has returned for the same viewport name.
    host.waitReady("main");
    return ((ThePilot) host.base.findViewportByName("main").getPilot()).getDDocument();
  }

  /** The element names and texts of a subtree, e.g. "UL(LI(one)LI(two))". */
  static String shape(DNode n) {
    StringBuffer sb = new StringBuffer();
    for (DNode c = n.first; c != null; c = c.next) {
      // Text is trimmed, so whitespace-only nodes add nothing and neighbouring text nodes run
      // together, e.g. "f" and "g" give fg.
      if (c instanceof DTextNode) {
        sb.append(c.getNodeValue().trim());
      } else {
        sb.append(c.getNodeName()).append('(').append(shape(c)).append(')');
      }
    }
    return sb.toString();
  }

  /**
   * Writes the bytes unchanged and returns the file's URL, so a page can hold UTF-8 bytes while it
   * is first read as ISO-8859-1.
   */
  static String write(File dir, String name, byte[] bytes) throws Exception {
    File f = new File(dir, name);
    FileOutputStream out = new FileOutputStream(f);
    out.write(bytes);
    out.close();
    return f.toURI().toURL().toExternalForm();
  }

  @Test
  public void buildsThePageAndRestartsOnceOnAMetaCharset() throws Exception {
    String html = "<html><head>"
        + "<title>Caf\u00e9 &amp; co</title>"
        + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
        + "<base href=\"http://example.invalid/dir/\">"
        + "<meta http-equiv=refresh content=\"600; url=next.html\">"
        + "<style>p { color: red }</style><link rel=stylesheet href=none.css></head><body>"
        + "<ul><li>one<li>two<ul><li>a<li>b</ul><li>three</ul>"
        + "<table><tr><th>h<td>1<tr><td>2</table>"
        + "<form name=f><input name=t value=v><input type=checkbox name=c checked>"
        + "<select name=s><option>x<option selected>y</select><textarea name=ta>text</textarea>"
        + "<button>b</button></form><p><b>x<i>y</b>z</i>"
        + "<img src=m.gif usemap=#m><map name=m><area shape=rect coords=0,0,5,5 href=a.html></map>"
        + "<iframe src=about:blank></iframe><a href=x.html>link</a></body></html>";
    // The page starts as ISO-8859-1; its lower-case utf-8 meta restarts the decoding once.
    System.setProperty("ice.pilots.html4.defaultEncoding", "ISO-8859-1");
    StormHost host = new StormHost();
    DDocument doc;
    try {
      // The property must stay set until load returns, because the page is decoded during the
      // load; the finally clears it again for later tests.
      doc = load(host, write(tmp.getRoot(), "p.html", html.getBytes("UTF-8")));
    } finally {
      System.clearProperty("ice.pilots.html4.defaultEncoding");
    }

    // é is two bytes in UTF-8, and read as ISO-8859-1 it would be two characters, so this title
    // shows that decoding restarted after the meta.
    assertEquals("Caf\u00e9 & co", doc.getTitle());
    assertTrue(host.listenerMessages.contains("main title Caf\u00e9 & co"));
    assertEquals("HEAD(TITLE(Caf\u00e9 & co)META()BASE()META()STYLE(p { color: red })LINK())",
        "HEAD(" + shape(doc.getHead()) + ")");
    // Relative URLs resolve against the BASE href: dir/ followed by a.html.
    assertEquals("http://example.invalid/dir/a.html", doc.resolveUrl("a.html"));
    DElement refresh = (DElement) doc.getElementsByTagName("meta").item(1);
    assertEquals("refresh", refresh.getAttribute("http-equiv"));
    // One sheet is expected, although the head holds both a STYLE and a LINK to a file that does
    // not exist.
    assertEquals(1, doc.getDStyleSheets().getLength());
    assertEquals("UL(LI(one)LI(twoUL(LI(a)LI(b)))LI(three))"
        + "TABLE(TR(TH(h)TD(1))TR(TD(2)))"
        + "FORM(INPUT()INPUT()SELECT(OPTION(x)OPTION(y))TEXTAREA(text)BUTTON(b))"
        + "P(B(xI(y))zIMG()MAP(AREA())IFRAME()A(link))", shape(doc.getDBody()));

    NodeList inputs = doc.getElementsByTagName("input");
    assertEquals(2, inputs.getLength());
    DInputElement c = (DInputElement) inputs.item(1);
    assertEquals("checkbox", c.getType());
    assertTrue(c.getChecked());
    assertEquals("v", ((DElement) inputs.item(0)).getAttribute("value"));
    // The checkbox is tied to the FORM that encloses it.
    assertSame(doc.getElementsByTagName("form").item(0), c.getForm());
    DSelectElement select = (DSelectElement) doc.getElementsByTagName("select").item(0);
    // The option marked selected is at index 1.
    assertEquals(1, select.getSelectedIndex());
    assertTrue(doc.getElementsByTagName("textarea").item(0) instanceof DTextAreaElement);
    assertTrue(doc.getElementsByTagName("map").item(0) instanceof DMapElement);
    assertTrue(doc.getElementsByTagName("area").item(0) instanceof DAreaElement);
    assertTrue(doc.getElementsByTagName("a").item(0) instanceof DAnchorElement);
    assertEquals(1, ((DNodeList) doc.getIFrames()).getLength());
    assertTrue(doc.getIFrames().item(0) instanceof DIFrameElement);
    assertNotNull(doc.getMaps().namedItem("m"));
  }

  @Test
  public void buildsFramesetsAndXmlDocuments() throws Exception {
    StormHost host = new StormHost();
    DDocument doc = load(host, StormHost.write(tmp.getRoot(), "f.html",
        "<html><head><title>F</title></head><frameset cols=\"50%,*\"><frame src=about:blank>"
        + "<frameset rows=\"1*,2*\"><frame src=about:blank><frame src=about:blank></frameset>"
        + "</frameset></html>"));
    assertTrue(doc.isFrameset);
    // A frameset page has no BODY; the document element holds HEAD and then the nested FRAMESETs.
    assertNull(doc.getDBody());
    assertEquals("HEAD(TITLE(F))FRAMESET(FRAME()FRAMESET(FRAME()FRAME()))",
        shape(doc.getDocumentDElement()));

    // a new host, so that the frames' loads cannot be taken for the end of this one
    doc = load(new StormHost(), StormHost.write(tmp.getRoot(), "x.xml",
        "<?xml version=\"1.0\"?><catalog><book id=\"b1\"><title>T &amp; U</title><empty/></book>"
        + "</catalog>"));
    // XML names keep their case and &amp; is decoded; shape starts at the document, so the catalog
    // root itself shows.
    assertEquals("catalog(book(title(T & U)empty()))", shape(doc));
    assertTrue(doc.getDocumentElement() instanceof DXmlElement);
    assertEquals("b1", ((DElement) doc.getElementsByTagName("book").item(0)).getAttribute("id"));
  }
}

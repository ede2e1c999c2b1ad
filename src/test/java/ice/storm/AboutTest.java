/*
 * Loads the built-in about:blank and about: pages straight through ContentLoader, with no
 * viewport, and checks that each is HTML carrying its expected title.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class AboutTest {
  @Test
  public void aboutPages() throws Exception {
    String blank = read(new ContentLoader("about:blank", null));
    assertTrue(blank.contains("<title>Blank document</title>"));
    String about = read(new ContentLoader("about:", null));
    assertTrue(about.contains("<title>About:</title>"));
  }

  private static String read(ContentLoader cl) throws Exception {
    // make performs the load; a null exception is required before the content type and stream are
    // read, and the stream is decoded whole as UTF-8.
    cl.make();
    assertNull(cl.getException());
    assertEquals("text/html", cl.getContentType());
    InputStream in = cl.getInputStream();
    return new String(in.readAllBytes(), "UTF-8");
  }
}

/*
 * Feeds HTML bytes to Lex2 and checks the callbacks it makes through a Recorder, which logs each
 * token in a compact form, with text in brackets and the end of input as $. The Recorder also acts
 * as a builder: it changes the encoding on a meta tag and inserts generated markup after a script
 * end tag. lex adds the lexer's final encoding to the log.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;

import ice.dombase.LexBase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;

/**
 * Lexes HTML through Lex2 and its base lexer and checks the tokens a builder receives.
 */
public class Lex2Test {

  /** Records the tokens; restarts on a meta charset and writes text after a script. */
  static class Recorder implements LexCallback {
    /**
     * Cleared when the encoding changes, because the tokens before the meta tag are then reported
     * again.
     */
    StringBuffer log = new StringBuffer();
    String write;

    public void progress(int inputReadProgress, ProgressDetail detail) {
    }

    public int startTag(LexBase lexer, String name, String[] names, String[] values,
                        int count, boolean empty) {
      log.append('<').append(name);
      for (int i = 0; i < count; i++) {
        log.append(' ').append(names[i]).append('=').append(values[i]);
      }
      log.append('>');
      // Locking the encoding after the change keeps the restarted pass from changing it again.
      if (name.equals("meta") && ((Lex2) lexer).applyEncodingChange(values[0])) {
        log.setLength(0);
        ((Lex2) lexer).setLockedEncoding(true);
      }
      // CONTENT_RAW keeps the script body as text, so a<b inside it is not read as a tag.
      return name.equals("script") ? CONTENT_RAW : CONTENT_NORMAL;
    }

    public void endTag(LexBase lexer, String name) throws IOException {
      log.append("</").append(name).append('>');
      // write is cleared before the nested parse so the markup goes in only once; parse(false,
      // false) lexes it before the rest of the input.
      if (name.equals("script") && write != null) {
        ((Lex2) lexer).appendGeneratedContent(write);
        write = null;
        lexer.parse(false, false);
      }
    }

    public void text(LexBase lexer, char[] buf, int start, int length) {
      log.append('[').append(buf, start, length).append(']');
    }

    public void comment(LexBase lexer, char[] buf, int start, int length) {
      log.append("<!--").append(buf, start, length).append("-->");
    }

    public void declaration(LexBase lexer, String text) {
      log.append('<').append(text).append('>');
    }

    public void endOfInput(LexBase lexer) {
      log.append("$");
    }
  }

  private static String lex(Recorder recorder, String html, String encoding) throws IOException {
    Lex2 lex = new Lex2(recorder);
    lex.setInputStream(new ByteArrayInputStream(html.getBytes("UTF-8")), encoding);
    lex.parse();
    return recorder.log + " " + lex.getEncoding();
  }

  @Test
  public void tokenizesAndRestartsOnMetaCharset() throws IOException {
    String html = "<!DOCTYPE html><head><meta charset=UTF-8><title>a &amp; b</title></head>"
        + "<body class='x y' checked><!-- note --><script>if (a<b) f()</script>caf\u00e9&nbsp;&#65;</body>";
    // The UTF-8 bytes of é are first read as ISO-8859-1; the meta charset switches to UTF-8, so
    // café comes out whole. A bare attribute gets null, and the text after the script is one
    // token.
    assertEquals("<!DOCTYPE html><head><meta charset=UTF-8><title>[a & b]</title></head>"
        + "<body class=x y checked=null><!-- note --><script>[if (a<b) f()]</script>"
        + "[caf\u00e9\u00a0A]</body>$ UTF-8", lex(new Recorder(), html, "ISO-8859-1"));
  }

  @Test
  public void documentWriteGoesRightAfterTheScript() throws IOException {
    Recorder recorder = new Recorder();
    recorder.write = "<b>written</b";
    // The written markup lacks its final >, which the input supplies from >rest, giving </b> and
    // then [rest].
    assertEquals("<p><script>[w()]</script><b>[written]</b>[rest]</p>$ UTF-8",
        lex(recorder, "<p><script>w()</script>>rest</p>", "UTF-8"));
  }
}

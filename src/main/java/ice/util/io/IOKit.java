package ice.util.io;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public final class IOKit {

  private IOKit() {}

  /** Reads the reader to its end and returns the text; the reader stays open. */
  public static String readAllStr(Reader r, int bufferSize) throws IOException {
    // bufferSize must be at least 1: a zero-length read returns 0 and never reaches -1.
    char[] buf = new char[bufferSize];
    StringBuffer sb = new StringBuffer(bufferSize);
    int n;
    while ((n = r.read(buf, 0, buf.length)) >= 0) {
      sb.append(buf, 0, n);
    }
    return sb.toString();
  }
}

package ice.util.alg;

/**
 * Bidirectional reordering of one run of text into visual order, for documents in a
 * charset with right-to-left scripts. Resolution follows the Unicode bidi algorithm of
 * java.text.Bidi; right-to-left runs are reversed and their paired brackets mirrored.
 */
public class Bidi {

  private final char[] visual;

  private Bidi(char[] visual) {
    this.visual = visual;
  }

  /**
   * Resolves text[start,end) for a document whose charset id is charsetId
   * (non-zero for a bidi charset). Never returns null.
   */
  public static Bidi createBidi(int charsetId, char[] text, int start, int end) {
    if (text == null) return new Bidi(null);
    // Out-of-range bounds are clamped instead of throwing.
    if (start < 0) start = 0;
    if (end > text.length) end = text.length;
    int length = end - start;
    // Null text or an empty or inverted range gives a Bidi whose getChars is null.
    if (length <= 0) return new Bidi(null);
    char[] out = new char[length];
    // Non-bidi charsets and text with no right-to-left characters are copied unchanged.
    if (charsetId == 0 || !java.text.Bidi.requiresBidi(text, start, end)) {
      System.arraycopy(text, start, out, 0, length);
      return new Bidi(out);
    }
    // The base direction comes from the first strong character, left-to-right when there is none.
    java.text.Bidi bidi = new java.text.Bidi(text, start, null, 0, length,
                                             java.text.Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
    int runCount = bidi.getRunCount();
    byte[] levels = new byte[runCount];
    Integer[] runs = new Integer[runCount];
    for (int i = 0; i < runCount; i++) {
      levels[i] = (byte) bidi.getRunLevel(i);
      runs[i] = Integer.valueOf(i);
    }
    // Turns run indices from logical into visual order by their levels.
    java.text.Bidi.reorderVisually(levels, 0, runs, 0, runCount);
    int pos = 0;
    for (int i = 0; i < runCount; i++) {
      int run = runs[i].intValue();
      int runStart = bidi.getRunStart(run);
      int runLimit = bidi.getRunLimit(run);
      // Odd levels are right-to-left: copied backwards with brackets mirrored, so "(ab)" at level
      // 1 becomes "(ba)".
      if ((bidi.getRunLevel(run) & 1) != 0) {
        for (int j = runLimit - 1; j >= runStart; j--) {
          out[pos++] = mirror(text[start + j]);
        }
      } else {
        System.arraycopy(text, start + runStart, out, pos, runLimit - runStart);
        pos += runLimit - runStart;
      }
    }
    return new Bidi(out);
  }

  /** The characters in visual order, or null when there is nothing to draw. */
  public char[] getChars() {
    return visual;
  }

  private static final String MIRRORED = "()<>[]{}\u00ab\u00bb\u2039\u203a";

  private static char mirror(char c) {
    int i = MIRRORED.indexOf(c);
    if (i < 0) return c;
    // Pairs sit at even and odd positions, so i ^ 1 swaps opener and closer; the string must keep
    // that pairing.
    return MIRRORED.charAt(i ^ 1);
  }
}

package ice.util.alg;

/**
 * Character and string helpers.
 */
public final class CharKit {

  private CharKit() {}

  /** Index of the first non-whitespace character in [begin,end), or end. */
  public static int trimStart(String s, int begin, int end) {
    while (begin < end && isSpace(s.charAt(begin))) begin++;
    return begin;
  }

  /** Index just after the last non-whitespace character in [begin,end), or begin. */
  public static int trimEnd(String s, int begin, int end) {
    while (end > begin && isSpace(s.charAt(end - 1))) end--;
    return end;
  }

  /** Locale-independent lowercasing. */
  public static String toLowerCase(String s) {
    if (s == null) return null;
    int n = s.length();
    int i = 0;
    while (i < n && s.charAt(i) == Character.toLowerCase(s.charAt(i))) i++;
    if (i == n) return s;
    char[] c = s.toCharArray();
    // Maps char by char, so the length never changes.
    for (; i < n; i++) c[i] = Character.toLowerCase(c[i]);
    return new String(c);
  }

  private static boolean isSpace(char c) {
    // Control characters up to the space, and the no-break space, also count as whitespace.
    return c <= ' ' || Character.isWhitespace(c) || c == '\u00a0';
  }
}

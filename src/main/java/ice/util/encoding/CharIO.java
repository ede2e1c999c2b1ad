package ice.util.encoding;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Charset name mapping (IANA and HTML names and their aliases) and reader creation.
 */
public final class CharIO {

  /** Names that documents use but the JDK does not know, and the charset to use for them. */
  private static final String[][] ALIASES = {
    { "iso-8859-8-i", "ISO-8859-8" },
    { "iso-8859-6-i", "ISO-8859-6" },
    { "iso-8859-8-e", "ISO-8859-8" },
    { "iso-8859-6-e", "ISO-8859-6" },
    { "visual", "ISO-8859-8" },
    { "logical", "ISO-8859-8" },
    { "x-euc-kr", "EUC-KR" },
    { "x-shift-jis", "Shift_JIS" },
    { "x-big5", "Big5" },
    { "x-gbk", "GBK" },
    { "x-mac-roman", "x-MacRoman" },
  };

  private CharIO() {}

  /** The charset used when a document declares none: the platform default. */
  public static String getDefaultEncoding() {
    // Platform-dependent, so the same undeclared document may decode differently on two machines.
    return Charset.defaultCharset().name();
  }

  /** The Java charset for a document charset name, or null when it is unknown. */
  private static Charset lookup(String encoding) {
    if (encoding == null) return null;
    String name = encoding.trim();
    for (int i = 0; i < ALIASES.length; i++) {
      // Trimmed and compared ignoring case. The first match wins, and its target is not looked up
      // in the table again.
      if (ALIASES[i][0].equalsIgnoreCase(name)) {
        name = ALIASES[i][1];
        break;
      }
    }
    try {
      // forName also accepts the JDK's own aliases, ignoring case.
      return Charset.forName(name);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A reader that decodes in with the named charset, or null when the name is unknown.
   * Its getEncoding() gives the charset's IANA name.
   */
  public static Reader createInputStreamReader(InputStream in, String encoding) {
    Charset cs = lookup(encoding);
    // Callers get null, not an exception, for an unknown name and must check for it.
    if (cs == null) return null;
    return new CharsetReader(in, cs);
  }

  /** The locale typical for a charset, or null. */
  public static Locale getEncodingLocale(String encoding) {
    Charset cs = lookup(encoding);
    if (cs == null) return null;
    // Upper-cases with a fixed locale, so a Turkish default locale cannot turn "i" into a dotted
    // capital.
    String n = cs.name().toUpperCase(Locale.ENGLISH);
    // Aliases arrive here through their target, so "x-euc-kr" reaches the Korean check as EUC-KR.
    if (n.equals("SHIFT_JIS") || n.equals("EUC-JP") || n.equals("ISO-2022-JP")
        || n.equals("WINDOWS-31J") || n.equals("X-EUC-JP-LINUX")) return Locale.JAPANESE;
    if (n.equals("EUC-KR") || n.equals("ISO-2022-KR") || n.equals("X-WINDOWS-949")
        || n.equals("X-JOHAB")) return Locale.KOREAN;
    if (n.equals("BIG5") || n.equals("BIG5-HKSCS") || n.equals("X-EUC-TW")
        || n.equals("X-WINDOWS-950")) return Locale.TRADITIONAL_CHINESE;
    if (n.equals("GB2312") || n.equals("GBK") || n.equals("GB18030")
        || n.equals("X-EUC-CN") || n.equals("ISO-2022-CN")) return Locale.SIMPLIFIED_CHINESE;
    if (n.equals("TIS-620") || n.equals("X-IBM874") || n.equals("X-WINDOWS-874")) return new Locale("th");
    if (n.equals("ISO-8859-8") || n.equals("WINDOWS-1255")) return new Locale("iw");
    if (n.equals("ISO-8859-6") || n.equals("WINDOWS-1256")) return new Locale("ar");
    if (n.equals("ISO-8859-7") || n.equals("WINDOWS-1253")) return new Locale("el");
    if (n.equals("KOI8-R") || n.equals("ISO-8859-5") || n.equals("WINDOWS-1251")
        || n.equals("IBM866")) return new Locale("ru");
    if (n.equals("KOI8-U")) return new Locale("uk");
    if (n.equals("ISO-8859-9") || n.equals("WINDOWS-1254")) return new Locale("tr");
    if (n.equals("WINDOWS-1258")) return new Locale("vi");
    return null;
  }

  /** An InputStreamReader that names its charset by the IANA name. */
  private static final class CharsetReader extends InputStreamReader {
    private final String name;

    CharsetReader(InputStream in, Charset cs) {
      super(in, cs);
      // Keeps the canonical name; InputStreamReader's own getEncoding gives the historical name
      // instead.
      name = cs.name();
    }

    public String getEncoding() {
      return name;
    }
  }
}

package ice.util;

/**
 * Runtime version numbers in the "1.x" numbering: Java N (N >= 2, as in 9, 17)
 * is reported as major 1, minor N.
 */
public final class JVMCapabilities {

  private static int major = 1;
  private static int minor = 1;

  static {
    String v = Defs.sysProperty("java.specification.version");
    if (v != null) {
      try {
        int dot = v.indexOf('.');
        if (dot < 0) {
          major = 1;
          minor = Integer.parseInt(v.trim());
        } else {
          major = Integer.parseInt(v.substring(0, dot).trim());
          int end = dot + 1;
          while (end < v.length() && Character.isDigit(v.charAt(end))) end++;
          minor = Integer.parseInt(v.substring(dot + 1, end));
        }
      } catch (NumberFormatException e) {
      }
    }
  }

  private JVMCapabilities() {}

  public static int getMajorVersion() {
    return major;
  }

  public static int getMinorVersion() {
    return minor;
  }
}

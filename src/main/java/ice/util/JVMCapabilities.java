package ice.util;

/**
 * Runtime version numbers in the "1.x" numbering: Java N (N >= 2, as in 9, 17)
 * is reported as major 1, minor N.
 */
public final class JVMCapabilities {

  private JVMCapabilities() {}

  public static int getMajorVersion() {
    return 1;
  }

  public static int getMinorVersion() {
    // The feature release, e.g. 17. Runtime.version needs Java 9, so this is at least 9.
    return Runtime.version().feature();
  }
}

package ice.util;

/**
 * Runtime version test.
 */
public final class JavaVersion {

  private JavaVersion() {}

  /** True on Java 1.2 or later. */
  public static boolean isV12orGreater() {
    int major = JVMCapabilities.getMajorVersion();
    // The minor is at least 9, so this is true on every runtime that loads this class.
    return major > 1 || (major == 1 && JVMCapabilities.getMinorVersion() >= 2);
  }
}

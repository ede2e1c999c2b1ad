/*
 * Builds the User-Agent from the os.name and java.version system properties, with fallbacks when
 * those are unset or unreadable.
 */
package ice.util;

/**
 * The User-Agent string the engine presents.
 */
public final class Emulation {

  private Emulation() {}

  public static String getEmulatedUserAgent() {
    String os = Defs.sysProperty("os.name", "Unknown");
    String java = Defs.sysProperty("java.version", "");
    return "Mozilla/5.0 (compatible; " + os + "; Java " + java + ")";
  }
}

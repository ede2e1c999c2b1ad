package ice.util;

import java.lang.reflect.Method;

/**
 * System-property access, reflection helpers that never throw, and the argument check.
 * Safe to use from static initialisers and under a security manager.
 */
public final class Defs {

  /** Flag for containers that need no internal locking. */
  public static final int NO_SYNCHRONIZATION = 1;

  private Defs() {}

  /** Returns the system property, or null when it is unset or cannot be read. */
  public static String sysProperty(String key) {
    // A SecurityException becomes null, so callers in static initialisers do not fail to load.
    try {
      return System.getProperty(key);
    } catch (SecurityException e) {
      return null;
    }
  }

  /** Returns the system property, or def when it is unset. */
  public static String sysProperty(String key, String def) {
    String s = sysProperty(key);
    // Only an unset or unreadable property gives def; an empty value is returned as it is.
    return (s == null) ? def : s;
  }

  /** Returns the system property as a boolean, false when unset or unparsable. */
  public static boolean sysPropertyBoolean(String key) {
    return sysPropertyBoolean(key, false);
  }

  /** Returns the system property as a boolean, def when unset or unparsable. */
  public static boolean sysPropertyBoolean(String key, boolean def) {
    String s = sysProperty(key);
    if (s != null) {
      // Surrounding whitespace and case are ignored. Other values, such as "yes" or "1", give def.
      s = s.trim();
      if (s.equalsIgnoreCase("true")) return true;
      if (s.equalsIgnoreCase("false")) return false;
    }
    return def;
  }

  /** Returns the system property as an int, def when unset or unparsable. */
  public static int sysPropertyInt(String key, int def) {
    String s = sysProperty(key);
    if (s != null) {
      try {
        // Trimmed first, so " 42 " reads as 42. Values beyond the int range fail to parse and give
        // def.
        return Integer.parseInt(s.trim());
      } catch (NumberFormatException e) {
      }
    }
    return def;
  }

  /** Engine property: reads the system properties. */
  public static String property(String key) {
    // Engine properties are plain system properties.
    return sysProperty(key);
  }

  /** Engine property as a boolean, false when unset. */
  public static boolean booleanProperty(String key) {
    return sysPropertyBoolean(key, false);
  }

  /** Engine property as a boolean, def when unset. */
  public static boolean booleanProperty(String key, boolean def) {
    return sysPropertyBoolean(key, def);
  }

  /** Engine property as an int, def when unset. */
  public static int intProperty(String key, int def) {
    return sysPropertyInt(key, def);
  }

  /** Sets a system property; ignored when not permitted. */
  public static void setSystemProperty(String key, String value) {
    // A denied write is dropped silently, so the value may not have taken effect.
    try {
      System.setProperty(key, value);
    } catch (SecurityException e) {
    }
  }

  /**
   * Finds a public method by name and parameter types (null for none), or returns null
   * when the class or the method is absent.
   */
  public static Method getMethod(String className, String methodName, Class[] paramTypes) {
    try {
      // forName also initialises the class; catching Throwable turns initialiser and linkage
      // errors into null too.
      return Class.forName(className).getMethod(methodName, paramTypes);
    } catch (Throwable e) {
      return null;
    }
  }

  /** Reports an illegal argument: always throws IllegalArgumentException. */
  public static void badArg() {
    // The compiler cannot see that this never returns, so non-void callers still need their own
    // return or throw.
    throw new IllegalArgumentException();
  }
}

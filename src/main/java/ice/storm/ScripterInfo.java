package ice.storm;

/**
 * Describes one scripting engine: its class, the schemes and languages it serves, and whether
 * it may be used.
 */
public class ScripterInfo {
  final String className;
  private final String[] names;
  private volatile boolean enabled = true;

  ScripterInfo(String className, String[] names) {
    this.className = className;
    this.names = names;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /** True if name is one of its code schemes or languages, in any case. */
  boolean matches(String name) {
    for (int i = 0; i < names.length; i++)
      if (names[i].equalsIgnoreCase(name))
        return true;
    return false;
  }
}

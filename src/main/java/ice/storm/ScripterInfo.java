package ice.storm;

/**
 * Describes one scripting engine and whether it may be used. No engine comes with the engine,
 * so DefaultFactory lists none.
 */
public class ScripterInfo {
  /**
   * Volatile, so a change from one thread is seen without locking. Enabled by default.
   */
  private volatile boolean enabled = true;

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}

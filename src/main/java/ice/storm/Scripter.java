package ice.storm;

/**
 * A scripting engine bound to one StormBase. No engine comes with the engine (DefaultFactory
 * lists none).
 */
public abstract class Scripter {

  /** The viewport whose script is running on the current thread: none, as no script runs. */
  static Viewport contextViewportImpl() {
    // Callers must cope with null, the only value returned here.
    return null;
  }

  /**
   * The lifecycle hooks default to no-ops, so an engine overrides only the ones it needs.
   */
  public void init(StormBase base) {
  }

  public void dispose() {
  }

  public void suspend() {
  }

  public void resume() {
  }

  /** Evaluates a code location such as "javascript:...". */
  public abstract Object evalCodeLocation(Viewport view, String codeLocation);

  public abstract Object eval(Viewport view, String script, String sourceName, int sourceLine);

  /** Returns false when the handler returned false. thisObj may be null. */
  public abstract boolean evalEventHandler(Viewport view, DynamicObject thisObj, Object handler,
                                           DynamicObject event);

  public abstract Object evalCallback(Viewport view, Object callback, Object[] args);
}

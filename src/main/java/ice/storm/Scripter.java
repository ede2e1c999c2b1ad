package ice.storm;

/**
 * A scripting engine bound to one StormBase. An engine marks the viewport whose script runs
 * on the current thread with setContextViewport.
 */
public abstract class Scripter {
  private static final ThreadLocal contextViewport = new ThreadLocal();

  protected StormBase base;

  /** The viewport whose script is running on the current thread, or null. */
  static Viewport contextViewportImpl() {
    return (Viewport) contextViewport.get();
  }

  /** Sets the viewport whose script runs on the current thread; returns the previous one. */
  protected static Viewport setContextViewport(Viewport view) {
    Viewport old = (Viewport) contextViewport.get();
    contextViewport.set(view);
    return old;
  }

  public void init(StormBase base) {
    this.base = base;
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

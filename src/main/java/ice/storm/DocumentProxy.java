package ice.storm;

/**
 * The script "document" of a viewport whose pilot has no document object: it exposes the
 * location of the viewport.
 */
class DocumentProxy extends DynamicObject {
  private final Viewport viewport;

  DocumentProxy(Viewport viewport) {
    this.viewport = viewport;
  }

  public Object getDynamicValue(String name, DynEnv env) {
    // Both names give the viewport's location. Other names fall through to the script slots.
    if ("location".equals(name) || "URL".equals(name))
      return viewport.getLocation();
    return super.getDynamicValue(name, env);
  }
}

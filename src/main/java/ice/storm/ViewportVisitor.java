package ice.storm;

/**
 * Visits the viewports of a viewport tree in pre-order (see Viewport.iterate).
 */
public interface ViewportVisitor {
  /**
   * Called once per viewport, each parent before its children.
   */
  void visit(Viewport view);
}

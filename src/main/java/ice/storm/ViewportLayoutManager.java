/*
 * Fills a container with one viewport. Each layout pass hands the inner rectangle of the container
 * (its size minus insets) to viewport.viewportLayout, and the preferred size is just the current
 * size of the container.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a top-level viewport over the whole inside of its container.
 */
public class ViewportLayoutManager implements LayoutManager {
  private final Viewport viewport;

  public ViewportLayoutManager(Viewport viewport) {
    this.viewport = viewport;
  }

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    return parent.getSize();
  }

  public Dimension minimumLayoutSize(Container parent) {
    return new Dimension(0, 0);
  }

  public void layoutContainer(Container parent) {
    Insets insets = parent.getInsets();
    // For example, an 800x600 container with an inset of 10 on every side gives viewportLayout(10,
    // 10, 780, 580).
    viewport.viewportLayout(insets.left, insets.top,
                            parent.getWidth() - insets.left - insets.right,
                            parent.getHeight() - insets.top - insets.bottom);
  }
}

package ice.storm;

import java.awt.Container;

/**
 * The older host callback. StormBase.setCallback wraps it in a CallbackAdapter.OldCallbackWrap.
 */
public interface StormCallback {
  Container createTopLevelContainer(Viewport viewport);

  /**
   * The counterpart of createTopLevelContainer for the same viewport.
   */
  void disposeTopLevelContainer(Viewport viewport);

  void processViewportMessage(Viewport viewport, String msg, Object req, Object param);
}

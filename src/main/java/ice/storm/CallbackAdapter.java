package ice.storm;

import ice.util.security.BoxedCode;

import java.awt.Container;

/**
 * Default ViewportCallback with empty message handling. Subclasses create the containers.
 */
public abstract class CallbackAdapter implements ViewportCallback {

  public void init(StormBase base) {
  }

  /**
   * Does nothing by default. createTopLevelContainer is left to subclasses.
   */
  public void disposeTopLevelContainer(Viewport viewport) {
  }

  public void processViewportMessage(Viewport viewport, String msg, Object req, Object param) {
  }

  /** Code that creates the top-level container of viewport through cb, for SecurityKit. */
  static BoxedCode box_createTopLevelContainer(final ViewportCallback cb,
                                               final Viewport viewport) {
    // Captures cb and viewport. The call runs only when the boxed code is run.
    return new BoxedCode() {
      public Object run() {
        return cb.createTopLevelContainer(viewport);
      }
    };
  }

  /**
   * Lets an old StormCallback serve as the viewport callback.
   */
  public static class OldCallbackWrap extends CallbackAdapter {
    /**
     * Every call is forwarded to this callback, except init, which stays empty.
     */
    final StormCallback oldCallback;

    public OldCallbackWrap(StormCallback oldCallback) {
      this.oldCallback = oldCallback;
    }

    void registerWith(StormBase base) {
      // Installs the wrapper itself as the viewport callback of base.
      base.setViewportCallback(this);
    }

    public Container createTopLevelContainer(Viewport viewport) {
      return oldCallback.createTopLevelContainer(viewport);
    }

    public void disposeTopLevelContainer(Viewport viewport) {
      oldCallback.disposeTopLevelContainer(viewport);
    }

    public void processViewportMessage(Viewport viewport, String msg, Object req, Object param) {
      oldCallback.processViewportMessage(viewport, msg, req, param);
    }
  }
}

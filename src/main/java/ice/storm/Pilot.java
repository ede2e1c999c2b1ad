package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;

/**
 * Base class of every content renderer ("pilot"). StormBase sets base and viewport, then calls
 * init, and the viewport installs the pilot's component; clear and parse then show a document.
 */
public abstract class Pilot {
  /**
   * Set by StormBase before init. The service methods below throw NullPointerException until then.
   */
  StormBase base;
  Viewport viewport;
  String toolkitName;

  /** toolkitName is the StormBase's toolkit: "awt", "swing" or "none". */
  public void init(String toolkitName) {
    // Kept for createComponent, which reads it to pick AWT, Swing or no component.
    this.toolkitName = toolkitName;
  }

  /** The component that shows the content; may be null. */
  public abstract Component createComponent();

  /** Soft reset for a new document of the given type (which may carry parameters). */
  public abstract void clear(String contentType);

  /** Reads and shows the document of cl. */
  public abstract void parse(ContentLoader cl) throws IOException;

  public void parsingDone() {
  }

  protected void setZoom(int zoom) {
  }

  public void dispose() {
  }

  public void stopLoading() {
  }

  /** Called on the event thread once the load and its onload blockers are done. */
  public void onLoadingDone() {
  }

  public void beforeUnload() {
  }

  public void onLowMemory() {
  }

  public void suspend() {
  }

  public void resume() {
  }

  /**
   * Defaults: no anchors, no document object, no printer and no snapshot. Subclasses override what
   * they support.
   */
  public boolean refExists(String ref) {
    return false;
  }

  public void gotoRef(String ref) {
  }

  public DocPane getDocPane() {
    return null;
  }

  public DynamicObject getDocumentObject() {
    return null;
  }

  public StormPrinter createPrinter() {
    return null;
  }

  /** State to restore when the document comes back from history, or null. */
  public Object getSnapshot() {
    return null;
  }

  public void applySnapshot(Object snapshot) {
  }

  //------------------------------------------------------------ window hooks --
  // The script window object asks the pilot first; null or 0 means not handled.

  public Object getDynamicValueOnWindow(DynamicObject base, String name, DynEnv env) {
    return null;
  }

  public int setDynamicValueOnWindow(DynamicObject base, String name, Object value, DynEnv env) {
    return 0;
  }

  public Object execDynamicMethodOnWindow(DynamicObject base, String name, Object[] args,
                                          DynEnv env) {
    return null;
  }

  //-------------------------------------------------------------- services --

  public StormBase getStorm() {
    return base;
  }

  public Viewport getPilotViewport() {
    return viewport;
  }

  /** Sends a viewport message from this pilot's viewport. */
  public void firePropertyChange(String name, Object oldValue, Object newValue) {
    // Routed through StormBase with this pilot's viewport as the source, so the history manager
    // hears it too.
    base.sendViewportMessage(viewport, name, oldValue, newValue);
  }

  public Object getViewportProperty(String key) {
    return viewport.getProperty(key);
  }

  public Container getViewportContainer() {
    return viewport.getContainer();
  }

  public UrlMaster getUrlMaster() {
    return base.getUrlMaster();
  }

  public String getViewportId() {
    return viewport.getId();
  }
}

/*
 * Coordinates one browser engine instance: it keeps the list of top-level viewports (each the root
 * of a tree of child viewports), the factory that creates pilots and scripters, the history
 * manager and the callback that makes top-level containers. A load request from any renderContent
 * variant finds or creates a viewport through prepare_viewport, skips work for a same-page anchor
 * jump, stops current loading and then either queues the loader on the viewport or renders it at
 * once through do_render_content. do_render_content reuses or replaces the viewport's pilot
 * through do_clear_content and loadNewPilot and then has the pilot parse. Progress is reported
 * through sendViewportMessage, first to the viewport callback, then to listeners on the viewport
 * and each ancestor, then to the global listeners. viewportTreeLock is held for every change to
 * the viewport list and the global listener list, and for scripter lookup.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;
import ice.util.alg.Session;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This is Storm's main class.
 */
public class StormBase {

  // ICE 'constants'
  public static final String VERSION = "v6_0_0";

  public static final String EXPIRES_STRING = "EXPIRY_DATE_TEXT";
  public static final String EXPIRES_LONG   = "988668001910L";

  /**
   * Read once in the static initializer from ice.storm.disable_pilot_reuse; when true,
   * do_clear_content always discards the old pilot and creates a new one instead of asking the
   * factory whether the current pilot can take the new content type.
   */
  private static final boolean disable_pilot_reuse;

  /** used to protect the viewports data structure when scripters get
   * things happening in here.
   */
  private final Object viewportTreeLock = new Object();

  private HistoryManager historyManager;
  private PilotFactory pilotFactory;
  private URLClassLoaderFactory classLoaderFactory;
  /**
   * Passed to Pilot.init for every new pilot; the value "none" (any case) also lets
   * configureViewport accept a null top-level container from the callback.
   */
  private String componentToolkitName = "awt";
  /**
   * Set only through setContainer; while non-null, setViewportCallback is ignored and
   * configureViewport accepts a single viewport that is laid out in this container.
   */
  private Container container;
  /**
   * First receiver of every viewport message, and creator and disposer of top-level containers;
   * init(this) is called on it as soon as it is set.
   */
  private ViewportCallback viewportCallback;
  private ScripterCallback scripterCallback;
  /**
   * Filled lazily by getScripter with one scripter per ScripterInfo; emptied by dispose and
   * unloadAllScripters after each scripter is disposed.
   */
  private Hashtable scripters = new Hashtable(); //<ScripterInfo, Scripter>
  // one value per top-level Viewport
  private Vector viewports = new Vector(); //<Viewport>

  // name requested for the first viewport, before any viewport existed
  String initialViewportName;

  /**
   * Reset to null whenever a viewport is configured or closed and on dispose.
   */
  private Viewport activeViewport;
  /**
   * Opaque holder managed by Listeners; add and remove return the new holder, so the field is
   * reassigned under the lock each time. Null means no global listeners. These listeners hear
   * messages from every viewport after the viewport's own and its ancestors' listeners.
   */
  private Object globalListeners; // all viewports
  /**
   * Used as a set, with the MIME type as both key and value. isMimeTypeEnabled checks the exact
   * type, loadNewPilot checks the base type.
   */
  private Hashtable    disabledMimeTypes = new Hashtable();
  /**
   * Created lazily by getTimedAWTExecutor and shut down by dispose.
   */
  private TimedAWTExecutor timedAWTExecutor;

  /**
   * Cached from the session on the first getUrlMaster call.
   */
  private UrlMaster urlMaster;
  /**
   * Time of the last recursive-load hit, shared by all viewports of this instance; the array is
   * also its own lock. Zero means no hit has been seen yet.
   */
  private final long[] recursiveTimestamp = new long[1];

  /**
   * Found by reflection in the constructor and called statically with no arguments at the end of
   * every stopViewportLoading; while null the call is skipped.
   */
  private Method clearAllMethod = null;

  /**
   * Exists only when the memory-check period property is a positive number.
   */
  private MemoryCheck memoryCheck;
  private final boolean trace_viewport_messages = Debug.trace &&
    Defs.booleanProperty( "ice.storm.trace_viewport_messages" );
  /**
   * Source of the per-session URL master and image cache, and released in dispose.
   */
  private Session session;

  // Always executed when class loaded.
  static {
    // Runs once when the class is loaded. The version line goes to trace output when tracing is
    // on, otherwise to standard output unless ice.browser.verbose is set false (it defaults to
    // true). http.agent is filled with the emulated user agent only when unset, so a value set by
    // the caller wins.
    if (Debug.trace) {
      // Print version information via debugging output.
      Debug.traceAsIs("ICEbrowser "+VERSION);
    } else if (Defs.booleanProperty("ice.browser.verbose", true)) {
      // Print version information via System.out.
      System.out.println("ICEbrowser "+VERSION);
      System.out.println("(c) Example Software, Inc.");
    }
    // Set (if necessary) some system parameters.
    if ( Defs.property("http.agent") == null )
      Defs.setSystemProperty("http.agent", Emulation.getEmulatedUserAgent());
    disable_pilot_reuse = Defs.booleanProperty("ice.storm.disable_pilot_reuse");
  }

  /**
   * Each instance built this way gets its own new Session.
   */
  public StormBase() {this( new Session() );}

  /**
   * Order matters: the factory must be loaded before it is installed, and the history manager must
   * exist before it is registered. The same DefaultFactory serves as pilot factory, class-loader
   * factory and (through getScripterFactory) scripter factory.
   */
  public StormBase( Session session ) {
    this.session = session;
    setupMemoryCheck();
    DefaultFactory factory = new DefaultFactory();
    factory.loadDefaultResources();
    setPilotFactory(factory);
    setURLClassLoaderFactory(factory);
    setHistoryManager(new PseudoHistoryManager(this));
    // A null viewport name registers the history manager as a global listener, so it hears
    // messages from every viewport.
    addPropertyChangeListener(getHistoryManager(), null);
    clearAllMethod = Defs.getMethod( "ice.net.ConnectionManager", "clearAll", null);
  }

  public final Session getSession() { return session; }

  /**
   * A period that does not parse is logged and treated as 0. For example "5000" starts a thread
   * checking every 5000 ms, while "0", a negative number or no property starts nothing.
   */
  private void setupMemoryCheck() {
    String s = Defs.sysProperty ("ice.browser.memoryCheck.period");
    if (null != s) {
      long check_period = 0;
      try {
        check_period = Long.parseLong(s);
      } catch (RuntimeException ex) {
        if (Debug.ex) Debug.ex(ex);
      }
      if (check_period > 0)
        memoryCheck = new MemoryCheck (check_period);
    }
  }

  /**
   * Background check that sleeps for the period, asks the MemoryManager whether memory is low, and
   * if so calls onLowMemory on every viewport tree. The thread is started from the constructor.
   */
  class MemoryCheck implements Runnable {
    /**
     * Written by dispose on another thread, so it is volatile to make the change visible to the
     * loop.
     */
    volatile boolean shouldStop;
    long check_interval;
    MemoryManager memory_manager = MemoryManager.getInstance ();

    MemoryCheck (long check_interval) {
      this.check_interval = check_interval;
      Thread thread = new IThread (this, "Memory Check");
      // A daemon thread does not keep the JVM alive. dispose sets shouldStop, and the thread ends
      // after its current wait.
      thread.setDaemon (true);
      // Runs the thread one priority step below its creator's, unless it is already at the
      // minimum; a refused priority change is logged and the thread keeps its priority.
      int pr = thread.getPriority ();
      if (pr > Thread.MIN_PRIORITY) {
        try {
          thread.setPriority (pr - 1);
        } catch (RuntimeException ex) {
          if (Debug.ex) Debug.ex(ex);
        }
      }
      thread.start();
    }

    public void run() {
      // An interrupt only cuts the sleep short; the check still runs, and the loop ends only once
      // shouldStop is set.
      while (!shouldStop) {
        try {
          Thread.sleep (check_interval);
         } catch (InterruptedException ex) {
           if (Debug.ex) Debug.ex(ex);
         }
        checkMemory ();
      }
    }

    private void checkMemory () {
      if (memory_manager.isLowMemory ())
        onLowMemory ();
    }
  }

  /**
   * Walks the top-level viewports from last to first under the lock; each tree is visited with
   * onLowMemory_r.
   */
  void onLowMemory () {
    Vector vs = viewports;
    synchronized (viewportTreeLock) {
      for (int cc = vs.size () ; cc-- != 0; )
        onLowMemory_r ((Viewport) vs.elementAt (cc));
    }
  }

  /**
   * Post-order walk: every child subtree is handled before this viewport's own pilot, and
   * viewports without a pilot are skipped.
   */
  private void onLowMemory_r (Viewport v) {
    for (Viewport cur = v.getFirstChild ()
         ; cur != null
         ; cur = cur.getNextSibling ())
      onLowMemory_r (cur);
    Pilot p = v.getPilot ();
    if (p != null)
      p.onLowMemory ();
  }

  //------------------------------------------------------------ history --
  public final void setHistoryManager(HistoryManager value) {
    this.historyManager = value;
  }

  public final HistoryManager getHistoryManager() {
    return historyManager;
  }

  //---------------------------------------------------------- scripters --

  public final ScripterFactory getScripterFactory() {
    // The pilot factory is returned as the scripter factory, so the pilot factory must also be a
    // ScripterFactory.
    return getPilotFactory();
  }

  //------------------------------------------------------------ content --

  public final void setPilotFactory(PilotFactory value) {
    this.pilotFactory = value;
  }

  public final PilotFactory getPilotFactory() {
    return pilotFactory;
  }

  public final void setURLClassLoaderFactory(URLClassLoaderFactory value) {
    this.classLoaderFactory = value;
  }

  public final URLClassLoaderFactory getURLClassLoaderFactory() {
    return classLoaderFactory;
  }

  public final void setComponentToolkitName(String value) {
    this.componentToolkitName = value;
  }

  public final String getComponentToolkitName() {
    return componentToolkitName;
  }

  /** Use when ICEbrowser SDK will be managing content for a
   * "foreign" application. All of the content will be created
   * in this container in a single Viewport (window). No other
   * windows will be created by ICEbrowser. Has no effect if a
   * viewport callback or a container has already been set.
   */
  public final void setContainer(Container container, final String windowName) {
    // Returns quietly when a callback or a container is already set. Otherwise the container is
    // stored before configureViewport runs, so with no callback configureViewport lays the new
    // viewport out in this container and registers it.
    if (viewportCallback != null || this.container != null)
      return;
    this.container = container;
    Viewport viewport = new Viewport(this, windowName);
    configureViewport(viewport);
  }

  public final Container getContainer(Container container) { return this.container; }

  /** Set the callback to use when ICE wants things done. The callback
   * is wrapped and registered as the viewport callback.
   */
  public final void setCallback(StormCallback callback) {
    // The wrapper keeps the old callback; getCallback gives it back only while that wrapper is the
    // current viewport callback.
    new CallbackAdapter.OldCallbackWrap(callback).registerWith(this);
  }

  public final StormCallback getCallback() {
    // Only a wrapped old callback has one; any other viewport callback gives null.
    if (viewportCallback instanceof CallbackAdapter.OldCallbackWrap)
      return ((CallbackAdapter.OldCallbackWrap)viewportCallback).oldCallback;
    else
      return null;
  }

  public final ViewportCallback getViewportCallback() {
    return viewportCallback;
  }

  public final void setViewportCallback(ViewportCallback value) {
    // In single-container mode the callback is never installed and init is not called.
    if (container != null) // Safety check
      return;
    this.viewportCallback = value;
    this.viewportCallback.init(this);
  }

  public final ScripterCallback getScripterCallback() {
    return scripterCallback;
  }

  public final void setScripterCallback(ScripterCallback scripterCallback) {
    this.scripterCallback = scripterCallback;
  }

  //--------------------------------------------------------------- Pilot --

  public void setActiveViewport(Viewport active) { this.activeViewport = active; }

  public Viewport getActiveViewport() {  return activeViewport; }


  //----------------------------------------------------- property change --

  public void addPropertyChangeListener(PropertyChangeListener listener,
                                        String viewportName) {
    // A null name means the listener hears messages from every viewport.
    if ( viewportName == null ) { // Listeners for all windows
      synchronized (viewportTreeLock) {
        globalListeners = Listeners.add(globalListeners, listener);
      }
    } else { // Window-specific listeners
      // A name that matches no existing viewport is ignored, and the listener is not kept for
      // viewports made later.
      Viewport viewport = findViewportByName(viewportName);
      if (viewport != null)
        viewport.addPropertyChangeListener(listener);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener listener,
                                           String viewportName) {
    // Mirrors addPropertyChangeListener: null removes a global listener, an unknown name does
    // nothing.
    if ( viewportName == null ) { // Listeners for all windows
      synchronized (viewportTreeLock) {
       globalListeners = Listeners.remove(globalListeners, listener);
      }
    } else { // Window-specific listeners
      Viewport viewport = findViewportByName(viewportName);
      if (viewport != null)
        viewport.removePropertyChangeListener(listener);
    }
  }

  /** Passes a message to the viewport callback, then to the listeners of
   * the viewport, of each of its ancestors and to the global listeners.
   * Returns false if any receiver failed.
   */
  boolean sendViewportMessage (Viewport viewport
                               , String msg
                               , Object req
                               , Object param)
  {
    // A null viewport is reported as a bug before anything is delivered.
    if (viewport == null)
      Debug.bug();

    if (trace_viewport_messages && Debug.trace)
      Debug.trace (viewport+", "+msg+", "+req+", "+param);

    // A failure in the callback ends delivery at once with false; no listener sees the message.
    if (this.viewportCallback != null) {
      try {
        viewportCallback.processViewportMessage (viewport, msg, req, param);
      } catch (OutOfMemoryError err) {
        if (Debug.ex) Debug.ex(err);
        return false;
      } catch (RuntimeException ex) {
        if (Debug.ex) Debug.ex(ex);
        return false;
      }
    }

    boolean ret = true;
    PropertyChangeEvent perOperationEvent = null;
    // Walks from the viewport up through its parents; once the root is passed v is null, the
    // global listeners get the event and the loop ends. For a frame inside a top-level window the
    // order is frame listeners, window listeners, global listeners.
    for (Viewport v = viewport; ; ) {
      Object listeners;
      if (v == null)
        listeners = globalListeners;
      else
        listeners = v.getPropertyListeners ();
      if (listeners != null) {
        // One event, whose source is the original viewport, is built only when some level has
        // listeners and is shared by all levels.
        if (perOperationEvent == null)
          perOperationEvent = new PropertyChangeEvent(viewport, msg, req, param);
        // A failure at one level makes the result false but later levels are still told;
        // do_render_content uses this result to drop a "request".
        ret &= firePropertyChangeEvent (listeners, perOperationEvent);
      }
      if (v == null)
        break;
      v = v.getParent();
    }
    return ret;
  }

  /**
   * Fetches listeners by index until Listeners.get gives null. An OutOfMemoryError stops delivery
   * and returns false at once; a RuntimeException is logged, marks the result false and delivery
   * goes on.
   */
  private static boolean firePropertyChangeEvent (final Object listeners
                                                  , final PropertyChangeEvent event)
  {
    if (listeners == null)
      Defs.badArg();
    boolean ret = true;
    for (int ndx = 0; ; ++ndx) {
      PropertyChangeListener listener
        = (PropertyChangeListener) Listeners.get (listeners, ndx);
      if (listener == null)
        break;
      try {
        listener.propertyChange(event);
      } catch (OutOfMemoryError err) {
        if (Debug.ex) Debug.ex(err);
        return false;
      } catch (RuntimeException ex) {
        if (Debug.ex) Debug.ex(ex);
        ret = false;
      }
    }
    return ret;
  }

  //---------------------------------------------------------------------
  // enabling and disabling mime types

  public boolean isMimeTypeEnabled(String contentType) {
    // A disabled type is refused before the factory is asked; with no factory, or no PilotInfo
    // that supports the type, the result is false.
    if (disabledMimeTypes.containsKey(contentType)) return false;
    PilotFactory pf = getPilotFactory();
    if (pf == null) return false;
    for (Enumeration en = pf.getAllPilotInfos(); en != null && en.hasMoreElements();)
          if ( ((PilotInfo)en.nextElement()).isSupportedContentType(contentType) )
        return true;
    return false;
  }

  public void setMimeTypeEnabled(String mimeType, boolean enabled) {
    // Changes the table only when the requested state differs, so repeated calls with the same
    // arguments do nothing.
    Object old = disabledMimeTypes.get( mimeType );
    if ( old != null && enabled )
      disabledMimeTypes.remove( mimeType );
    else
      if ( old == null && !enabled )
        disabledMimeTypes.put( mimeType, mimeType );
  }

  /**
   * Lazily fetched from the session and cached; the lookup is not synchronized.
   */
  public UrlMaster getUrlMaster() {
    UrlMaster um = this.urlMaster;
    if ( um == null ) {
      um = UrlMaster.get( session );
      this.urlMaster = um;
    }
    return um;
  }

  //---------------------------------------
  // URLs
  //

  public void renderContent(String url,
                            String contentType,
                            String viewportName) {
    // prepare_viewport can create the viewport, so a name that is not yet open still gets content.
    renderContent(url, contentType, prepare_viewport(viewportName));
  }

  public void renderContent(String uri,
                            String contentType,
                            Viewport view) {
    if (view == null) {
      Debug.bug();
    }
    // The address is resolved against the viewport's base URL, so relative addresses work inside
    // frames.
    String url = getUrlMaster().resolve( view.getBaseUrl(), uri );
    Debug.trace( url + " in " +  view );

    // An address whose scheme a scripter claims, such as javascript:, is evaluated by that
    // scripter in the viewport; nothing is loaded, stopped or queued, and no "ready" message is
    // sent.
    Scripter s = getScripterForCodeLocation(url);
    if (s != null) {
      s.evalCodeLocation(view, url);
    } else {
      synchronized (viewportTreeLock) {
        ContentLoader cl = new ContentLoader(url, contentType);
        cl.setReferer(view.getBaseUrl());
        // A jump to an anchor in the page already shown, without POST data, ends here; with POST
        // data the page is loaded again.
        if (anchorsHandled(cl, view) && cl.getPostData() == null)
          return;
        try {
          stopViewportLoading (view);
        } catch (RuntimeException ex) {
          Debug.ex(ex);
        }
        view.queueRenderContent(cl);
      }
      // Sent outside the lock so listeners can call back into this class without holding
      // viewportTreeLock.
      sendViewportMessage (view, "viewport", null, "ready");
    }
  }

  // used to determine if ICEbrowser is already at this ref in this file.
  // If so, call the PI's gotoRef() method to scroll the page.
  private boolean anchorsHandled(ContentLoader cl, Viewport view) {
    // Returns true only when the new URL has a fragment, the viewport's current location and the
    // new URL are equal once everything from the last '#' is cut off, and the viewport already has
    // a pilot. For example, showing page.html#a and asked for page.html#b, both cut to page.html,
    // so the pilot is asked to scroll to b.
    boolean handled = false;
    URL url = cl.getURL();
    if ( url != null ) {
      String ref = url.getRef();
      if ( ref != null ) {
        String oldUrl = view.getLocation();
        if ( oldUrl != null ) {
          int hash = oldUrl.lastIndexOf('#');
          if ( hash >= 0 )
            oldUrl = oldUrl.substring(0, hash);
          String newUrl = url.toExternalForm();
          hash = newUrl.lastIndexOf('#');
          if ( hash >= 0 )
            newUrl = newUrl.substring(0, hash);
          if ( oldUrl.equals(newUrl) ) {
            Pilot pilot = view.getPilot();
            if ( pilot != null ) { // do they have one yet?
              // The jump counts as handled even when the pilot lacks the reference, so a missing
              // anchor neither loads nor scrolls.
              handled = true;
              if ( pilot.refExists(ref) ) {
                try {
                  // History records the jump before the pilot scrolls; a failure in either is
                  // logged and the jump still counts as handled.
                  getHistoryManager().goingSomewhere(cl, view.getId());
                  pilot.gotoRef(ref);
                } catch (RuntimeException e) {
                  Debug.ex(e);
                }
              }
            }
          }
        }
      }
    }
    return handled;
 }


  //------------------------------------
  // Callback-based loader

  // accepts concrete ContentLoader of unknown type from PIs
  public void renderContent( ContentLoader cl, String windowName ) {

    // A null viewport ends the request with only a trace line, with no message to listeners.
    Viewport viewport = prepare_viewport( windowName );
    if ( viewport == null ) {
      if (Debug.trace)
        Debug.trace( "Failed: no view for " +  windowName );
      return;
    }
    renderViewportContent( cl, viewport );
  }

  /**
   * Unlike renderViewportContentFully, this only queues the loader on the viewport; parsing
   * happens later, outside this call.
   */
  public void renderViewportContent(ContentLoader cl, Viewport viewport) {
    Debug.trace( "loader="+cl+ " view=" +  viewport );
    synchronized (viewportTreeLock) {
      if (anchorsHandled(cl, viewport) && cl.getPostData() == null)
        return;
      stopViewportLoading (viewport);
      viewport.queueRenderContent(cl);
    }
    sendViewportMessage (viewport, "viewport", null, "ready");
  }

  //-------------------------------------
  // Callback-based loader version without multipart

  public void renderContentFully(ContentLoader cl, String windowName) {
    Viewport view = prepare_viewport(windowName);
    if (view == null) {
      Debug.trace( "Failed: no viewport for " +  windowName + " to render " +  cl );
      return;
    }
    renderViewportContentFully(cl, view);
  }

  /**
   * Forwards unchanged to renderViewportContentFully.
   */
  public void renderVieportContentFully(ContentLoader cl, Viewport view) {
    renderViewportContentFully(cl, view);
  }

  /**
   * Renders on the calling thread with viewportTreeLock held for the whole connect and parse, so
   * other threads that need the lock wait until it ends.
   */
  public void renderViewportContentFully(ContentLoader cl, Viewport view) {
    Debug.trace("contentLoader=" + cl +
                ", viewport="     + view );
    synchronized (viewportTreeLock) {
      if (anchorsHandled(cl, view) && cl.getPostData() == null)
        return;
      stopViewportLoading (view);
      do_render_content (cl, view);
    }
    sendViewportMessage (view, "viewport", null, "ready");
  }

  //-------------------------------------
  // callback-based loader version for initialization
  public void clearContent(String contentType, String windowName) {
    // Unlike the render paths there is no anchor check and no lock around the stop; a null loader
    // lets do_clear_content choose the pilot from contentType alone.
    Viewport viewport = prepare_viewport(windowName);
    if ( viewport == null )
      return;
    if (Debug.trace) {
      Debug.trace("contentType="+contentType+" viewport="+viewport);
    }

    stopViewportLoading (viewport);
    do_clear_content (null, contentType, viewport);
    sendViewportMessage (viewport, "viewport", null, "ready");
  }

  public void clearVieportContent(String contentType, Viewport view) {
    // Forwards unchanged to clearViewportContent.
    clearViewportContent(contentType, view);
  }

  public void clearViewportContent(String contentType, Viewport view) {
    Debug.trace("contentType=" + contentType + ", viewport=" + view);
    stopViewportLoading (view);
    do_clear_content (null, contentType, view);
    sendViewportMessage (view, "viewport", null, "ready");
  }

  /**
   * Null when configureViewport rejects the viewport, such as when no container could be made or
   * single-container mode already has its viewport.
   */
  public Viewport newTopLevelViewport(String viewportName) {
    Viewport result = new Viewport(this, viewportName);
    if (!configureViewport(result))
      result = null;
    return result;
  }

  /**
   * "_blank" is treated as no name. A named request with no viewports yet stores the name in
   * initialViewportName and makes a new viewport; otherwise the name is looked up in all trees and
   * a miss makes a new top-level viewport with that name. With no name, the single viewport of
   * container mode is reused.
   */
  private Viewport prepare_viewport(String windowName) {
    if ("_blank".equals(windowName))
      windowName = null;
    Viewport result = null;
    synchronized (viewportTreeLock) {
      if (windowName != null) {
        if (viewports.size() == 0) {
          windowName = new String(windowName);
          this.initialViewportName = windowName;
        } else
          result = findViewportByName(windowName);
      } else if (container != null && viewports.size() == 1)
        result = (Viewport)viewports.elementAt(0);
    }
    // Created outside the lock; configureViewport takes the lock itself around list changes and
    // calls the callback between them.
    if (result == null)
      result = newTopLevelViewport(windowName);
    return result;
  }

  // removes stuff that can be removed from this viewport
  void do_clear_content (ContentLoader cl, String contentType, Viewport view) {
    Pilot pilot;
    // Once a stop was requested, the old content and pilot are left as they are.
    if (view.isStopRequested()) return;

    // Let the pilots in this viewport tree know they are being unloaded.
    synchronized (viewportTreeLock) {
      // Every pilot in the tree is told it is about to be unloaded before any content or pilot is
      // removed.
      view.iterate(new ViewportUnloader());
    }
    // Without reuse, each call removes the children, the pilot and the window variables, then
    // builds a new pilot.
    if (disable_pilot_reuse) {
      // Always remove old stuff.
      synchronized (viewportTreeLock) {
        view.clearContent(); // 1. remove children and PI refs
      }
      if (view.getPilot() != null)
        view.removePilot();
      synchronized (viewportTreeLock) {
        view.removeWindowVariables(); // Window, document, closure
      }
      loadNewPilot (cl, contentType, view);
    } else {
      // See if we can reuse pilot and remove only window variables
      // associated with that pilot.
      synchronized (viewportTreeLock) {
        view.clearContent(); // 1. remove children and PI refs
      }
      // With reuse, the factory decides whether the current pilot can take the new loader or type;
      // if so it gets a soft clear with the loader's content type, and if not it is removed and
      // replaced.
      pilot = view.getPilot();
      if (pilot != null) {
        if (!getPilotFactory().isContentTypeSupported(pilot, cl, contentType)) {
          // A stop request here leaves the unsuitable pilot attached and skips the window variable
          // removal.
          if (view.isStopRequested())
            return;
          view.removePilot();
          pilot = null;
        } else {
          if (cl != null)
            contentType = cl.getContentType();
          view.setLocationUrl (null);
          // 2. soft reset - keep doc, closure, window
          pilot.clear(contentType);
        }
      }
      // Window variables are removed in both cases before a new pilot, if one is needed, is
      // loaded.
      synchronized (viewportTreeLock) {
        view.removeWindowVariables(); // Window, document, closure
      }
      if (pilot == null) {
        loadNewPilot (cl, contentType, view);
      }
    }
  } // do_clear_content

  private void loadNewPilot (ContentLoader cl, String contentType, Viewport view) {
    // Bracketed by "pilotLoading" messages: "begin", then "end" on success or "error" when the
    // factory gives no pilot.
    sendViewportMessage (view, "pilotLoading", null, "begin");
    Pilot p;
    // The disabled check uses the base type, so a disabled type also catches that type with
    // parameters; such content gets the "application/disabled" pilot.
    if (disabledMimeTypes.containsKey(PilotInfo.baseType(contentType))) {
      p = getPilotFactory().createPilot("application/disabled");
    } else {
      // With a loader, the factory chooses from the loader and the loader's content type is used
      // for the clear below.
      if(cl != null) {
        p = getPilotFactory().createPilot(cl);
        contentType = cl.getContentType();
      } else
        p = getPilotFactory().createPilot(contentType);
    }
    if (p == null) {
      sendViewportMessage (view, "pilotLoading", null, "error");
      return;
    }
    // A stop request here drops the new pilot unattached and sends neither "end" nor "error".
    if (view.isStopRequested()) return;
    // The pilot is linked to this instance and its viewport before init, then attached, and the
    // location is reset before the clear.
    p.base = this;
    p.viewport = view;
    p.init(componentToolkitName);
    view.setPilot(p);
    view.setLocationUrl (null);
    p.clear(contentType);
    sendViewportMessage (view, "pilotLoading", null, "end");
  }

  // loads the content of the loader into this viewport
  void do_render_content (ContentLoader cl, Viewport view) {
    Pilot p;
    // Message order is "request", "connect", then "begin" and "end" or "error". A false result for
    // "request", such as when a listener throws, cancels the load before anything connects.
    if (!sendViewportMessage (view, "contentLoading", cl, "request"))
      return;

    // Connects only when the loader has no reply and no content type yet, so a loader that already
    // knows its type is not fetched again here; the body is read later by the pilot.
    sendViewportMessage (view, "contentLoading", cl, "connect");

    // Connect and pull down content type. Don't wait for the body.
    if (!cl.hasReply() && cl.getContentType() == null)
      cl.make();

    IOException ex = cl.getException();
    if (ex == null) {
      // Content shown externally ends the load with no further message.
      if (cl.getContentType().equals("application/external")) {
        // already viewed in external container
        return;
      }
      if(view.isStopRequested() ) return;
      // The pilot is made ready for the content type before the viewport takes the loader's
      // location.
      do_clear_content(cl, cl.getContentType(), view);
      view.setLocationUrl (cl.getLocation());
      if(view.isStopRequested() ) return;

      // Who is our new pilot?
      p = view.getPilot();
      // None when the factory gave no pilot; loadNewPilot has sent "pilotLoading error".
      if (p == null) {
        // Neither "begin" nor "end" is sent in this case.
        sendViewportMessage (view, "contentLoading", cl, "error");
        return;
      }

      // Setup the image system; reload or expire as necessary
      ImageCache.get( session ).setReload(true);
      ImageCache.get( session ).setExpire(0);

      // History records the visit before parsing, so a failed parse still leaves a history entry.
      getHistoryManager().goingSomewhere(cl, view.getId());
      if(view.isStopRequested() ) return;

      sendViewportMessage (view, "contentLoading", cl, "begin");
      // A recursive load skips parsing, but since no exception is set, "end" and parsingDone still
      // follow.
      if (!isRecursiveLoading (view, cl)) {
        try {
          p.parse(cl);
        } catch (IOException e) {
          if (Debug.ex)
            Debug.ex(e);
          // The parse failure is stored on the loader as well, so callers of getException see it
          // after this method returns.
          ex = e;
          cl.setException(ex);
        }
      }

      // A stop request during parsing ends the load with neither "end" nor "error".
      if (view.isStopRequested())
        return;
      // Tell the pilot to finish parsing.
      if (ex == null) {
        sendViewportMessage (view, "contentLoading", cl, "end");
        p.parsingDone();
      }
    }

    if (ex != null) {
      if (Debug.trace)
        Debug.trace("Failed to load: " + cl);
      sendViewportMessage (view, "contentLoading", cl, "error");
    }
  } // do_render_content

  // true if the location already appears more than once among the ancestors
  // and the previous such hit was less than two seconds ago
  private final boolean isRecursiveLoading( final Viewport view
    , final ContentLoader cl )
  {
    // The viewport itself is not counted, only its ancestors with the same location. The first
    // match is allowed; from the second match on the shared timestamp decides: no earlier hit, or
    // one more than 2000 ms ago, records the time and allows the load, otherwise it records the
    // time and blocks it. Example: a frame loading L under a parent and grandparent both at L, 500
    // ms after the last hit, is blocked.
    String setLoc = cl.getLocation();
    if (setLoc == null)
      return false;
    int appearances = 0;
    for (Viewport ancestor = view.getParent (); ancestor != null
           ; ancestor = ancestor.getParent ())
    {
      String str = ancestor.getLocation ();
      if (str == null || !setLoc.equals (str))
        continue;
      if (++appearances <= 1)
        continue;
      synchronized (recursiveTimestamp) {
        if (recursiveTimestamp[0] == 0) {
          recursiveTimestamp[0] = System.currentTimeMillis ();
          return false;
        }
        if (System.currentTimeMillis () - recursiveTimestamp[0] > 2000) {
          // well let it through then
          recursiveTimestamp[0] = System.currentTimeMillis ();
          return false;
        }
        recursiveTimestamp[0] = System.currentTimeMillis ();
      }
      return true;
    }
    return false;
  }// isRecursiveLoading

  //--------------------- History

  public void reload(String viewName) { getHistoryManager().reload(viewName); }

  /**
   * Each history call is passed through to the history manager with the viewport name.
   */
  public void goBack(String viewName) { getHistoryManager().goBack(viewName); }

  public boolean canGoBack(String viewName) {
    return getHistoryManager().canGoBack(viewName);
  }

  public void goForward(String viewName) {
    getHistoryManager().goForward(viewName);
  }

  public boolean canGoForward(String viewName) {
    return getHistoryManager().canGoForward(viewName);
  }

  //----------------------------- viewports
  public boolean configureViewport(Viewport viewport,
                                   String contentType) {
    return configureViewport(viewport);  // use new param set
  }
  /** Set up a new top-level viewport. When the content is shown in a
   * single foreign container, only one viewport can be configured.
   */
  public boolean configureViewport(Viewport viewport) {
    // Callback mode adds the viewport to the list, then asks the callback for a container inside
    // SecurityKit.doPrivileged. Container mode accepts only the first viewport. With neither,
    // nothing is registered and the result is true.
    synchronized (viewportTreeLock) {
      activeViewport = null;
    }
    if (viewportCallback != null) {
      synchronized (viewportTreeLock) {
        viewports.addElement(viewport);
      }
      Container cont = (Container) SecurityKit.doPrivileged(
          CallbackAdapter.box_createTopLevelContainer(viewportCallback,
                                                      viewport));
      // A null container is refused and the viewport is taken off the list again, unless the
      // toolkit name is "none".
      if (cont == null
          && !"none".equalsIgnoreCase(componentToolkitName))
      {
        if (Debug.trace)
          Debug.trace("Failed to create AWT container for " + viewport);
        synchronized (viewportTreeLock) {
          viewports.removeElement(viewport);
        }
        return false;
      }
      // Only when tracing, checks whether another top-level viewport already has this container
      // and logs it.
      if (Debug.trace) {
        Viewport sameContainer = null;
        synchronized (viewportTreeLock) {
          Vector vs = this.viewports;
          for (int vsSize = vs.size ()
                 ; vsSize -- != 0
                 ;)
          {
            Viewport t = (Viewport) vs.elementAt (vsSize);
            if (viewport != t && t.getContainer () == cont) {
              sameContainer = t;
              break;
            }
          }
        }
        if (sameContainer != null)
          Debug.trace ("ERROR: got same AWT container for "+sameContainer+" and "+viewport);
      }
      // The layout manager is given the viewport so the container lays out that viewport's
      // content.
      viewport.setContainer (cont);
      if (cont != null)
        cont.setLayout(new ViewportLayoutManager(viewport));
    } else if (container != null) {
      if (this.viewports.size() > 0)
        return false;
      viewport.setContainer(container);
      if (container != null)
        container.setLayout(new ViewportLayoutManager(viewport));
      synchronized (viewportTreeLock) {
        this.viewports.addElement(viewport);
      }
    }
    return true;
  }

  //------------------------------------ traversal

  /**
   * Finds the viewport with the given name in all top-level viewport trees.
   */
  public Viewport findViewportByName(String name) {
    // Trees are searched in list order and the first match wins.
    synchronized (viewportTreeLock) {
      Viewport ret = null;
      for (int n = 0; n < viewports.size() && ret == null; ++n) {
        ret = ((Viewport)viewports.elementAt(n)).findViewportByName(name);
      }
      return ret;
    }
  }

  /** Get all pilots that are instances of the class
   */
  void getAllPilotInstances (Class c, Vector set) {
    // Appends to the caller's vector in pre-order, each tree in list order; viewports without a
    // pilot are skipped because isInstance(null) is false.
    synchronized (viewportTreeLock) {
      for (int n = 0; n != viewports.size (); ++n)
        getAllPilotInstances_r ((Viewport) viewports.elementAt (n), c, set);
    }
  }

  private void getAllPilotInstances_r (Viewport view, Class c, Vector set) {
    Pilot pilot = view.getPilot ();
    if (c.isInstance (pilot))
      set.addElement (pilot);
    for (Viewport child = view.getFirstChild(); child != null;
         child = child.getNextSibling())
      getAllPilotInstances_r (child, c, set);
  }

  /**
   * Compares by identity, so only a registered top-level viewport matches.
   */
  private boolean isTopLevelViewport (Viewport v) {
    synchronized (viewportTreeLock) {
      for (int n = 0, nSize = viewports.size(); n != nSize; ++n)
        if (v == viewports.elementAt(n))
          return true;
    }
    return false;
  }

  /**
   * A viewport is known when the root of its tree is a registered top-level viewport.
   */
  boolean isKnownViewport (Viewport view) {
    return isTopLevelViewport (view.getTopParent ());
  }

  /** Finds the viewport with the given history id in all top-level
   * viewport trees.
   */
  Viewport findViewportByHistoryId(String historyId) {
    synchronized (viewportTreeLock) {
      Viewport ret = null;
      for (int n = 0; n < viewports.size() && ret == null; ++n) {
        ret = ((Viewport)viewports.elementAt(n)).findViewportByHistoryId(historyId);
      }
      return ret;
    }
  }

  /**
   * Return all viewports in given existing Vector
   */
  public void getAllViewports(Vector v) {
    // Appends to the given vector without emptying it.
    synchronized (viewportTreeLock) {
      for (int n = 0; n != viewports.size(); ++n) {
        Viewport view = (Viewport)viewports.elementAt(n);
        view.getViewAndAllChildren(v);
      }
    }
  }

  /**
   * Only top-level viewports are matched, by id or by name, first match in list order. The active
   * viewport is cleared even when nothing matches. The viewport leaves the list under the lock but
   * is disposed, and its container given back to the callback, after the lock is released.
   */
  public void closeViewport(String viewportListName) {
    Viewport view = null;
    int viewportsNdx;
    synchronized (viewportTreeLock) {
      activeViewport = null;
      for (viewportsNdx = 0; viewportsNdx < viewports.size(); ++viewportsNdx) {
        Viewport v = (Viewport) viewports.elementAt(viewportsNdx);
        if (v.getId().equals(viewportListName) ||
            v.getName().equals(viewportListName)) {
          view = v;
          break;
        }
      }
      if (view == null) {
        if (Debug.trace)
          Debug.trace("No top view: " + viewportListName);
        return;
      }
      viewports.removeElementAt(viewportsNdx);
    }
    if (Debug.trace)
      Debug.trace("view=" + view);
    view.dispose();
    if (viewportCallback != null)
      viewportCallback.disposeTopLevelContainer(view);
  }

  public String getViewportState(String viewportName) {
    Viewport viewport = findViewportByName(viewportName);
    // Unknown names give null, as does a viewport with no state string.
    return (viewport == null ? null : viewport.stateString);
  }

  //-------------------------------------------------------------------

  /** Stops loading in the named viewport and all of its children.
   */
  public void stopLoading(String viewportName) {
    Viewport viewport = findViewportByName(viewportName);
    if (viewport != null)
      stopViewportLoading(viewport);
  }

  /**
   * The "stop" message goes out before any viewport stops; then the whole subtree stops under the
   * lock, and the reflective clearAll runs last, with any Throwable from it logged.
   */
  public void stopViewportLoading(Viewport viewport) {
    sendViewportMessage (viewport, "contentLoading", null, "stop");
    synchronized (viewportTreeLock) {
      process_stop_loading (viewport);
    }
    if (clearAllMethod != null) {
      try {
        clearAllMethod.invoke(null,null);
      } catch (Throwable e) {
        if (Debug.ex)
          Debug.ex(e);
      }
    }
  }

  /**
   * Pre-order: a viewport stops before its children; callers hold viewportTreeLock.
   */
  void process_stop_loading (Viewport view) {
    view.stopLoading ();
    for (Viewport child = view.getFirstChild(); child != null;
         child = child.getNextSibling())
      process_stop_loading(child);
  }

  //-------------------------------------
  /** Dispose of all of the scripters and viewports we know about.
   */
  public void dispose() {
    // Scripters are disposed and dropped first, then every top-level viewport is disposed under
    // the lock; the executor and memory check are ended and the session's resources released last.
    for (Enumeration en = scripters.elements(); en.hasMoreElements();) {
      ((Scripter) en.nextElement()).dispose();
    }
    scripters.clear();
    synchronized (viewportTreeLock) {
      activeViewport = null;
      for (Enumeration en = viewports.elements(); en.hasMoreElements();) {
        ((Viewport) en.nextElement()).dispose();
      }
      viewports.removeAllElements();
      initialViewportName = null;
    }
    if (timedAWTExecutor != null)
      timedAWTExecutor.shutdown();
    if (memoryCheck != null)
      memoryCheck.shouldStop = true;
    session.disposeResources();
  }

  public static void unload() {
  }

  //-------------------------------------------------------------------
  /** Suspend the scripters and the pilots of the top-level viewports.
   */
  public void suspend() {
    // Only the pilots of top-level viewports are suspended, not those of child viewports.
    for (Enumeration en = scripters.elements(); en.hasMoreElements();) {
      ((Scripter) en.nextElement()).suspend();
    }
    for (Enumeration en = viewports.elements(); en.hasMoreElements();) {
      Pilot pilot = ((Viewport) en.nextElement()).getPilot();
      if (pilot != null)
        pilot.suspend();
    }
  }

  /** Resume the scripters and the pilots of the top-level viewports.
   */
  public void resume() {
    for (Enumeration en = scripters.elements(); en.hasMoreElements();) {
      ((Scripter) en.nextElement()).resume();
    }
    // Like suspend, only pilots of top-level viewports are resumed.
    for (Enumeration en = viewports.elements(); en.hasMoreElements();) {
      Pilot pilot = ((Viewport) en.nextElement()).getPilot();
      if (pilot != null)
        pilot.resume();
    }
  }

  //-------------------------------------
  // Scripters

  public Scripter getScripterForCodeLocation(String codeLocation) {

    // The scheme is everything before the first colon, so "javascript:x" looks up "javascript". No
    // colon, or a colon at index 0, gives null.
    int i = codeLocation.indexOf(':');
    if (i>0) {
      // the scripter is looked up by the scheme ("protocol") only, e.g.
      // javascript:document.location.ref=...
      String codeScheme = codeLocation.substring(0, i);
      return getScripter(codeScheme);
    }
    return null;
  }

  /** Find the scripter who claims the code scheme in a given
   * URL (code location).
   */
  public Scripter getScripter(String codeScheme) {

    // Runs under viewportTreeLock. No ScripterInfo for the scheme means no scripter; otherwise the
    // scripter cached for that info is returned, or a new one is created.
    synchronized (viewportTreeLock) {
      ScripterInfo info = getPilotFactory().getScripterInfo(codeScheme);
      if (info == null)
        return null;

      final Scripter s = (Scripter)scripters.get(info);
      if (s != null)
        return s;

      // Lazily created for a given scripter info.
      Scripter ns = getPilotFactory().createScripter(codeScheme);
      if (ns == null)
        return null;

      // Stored before init, so a lookup made from inside init on the same thread gets this
      // scripter instead of creating a second one.
      scripters.put(info, ns);
      ns.init(this);
      return ns;
    }
  }

  /**
   * Every ScripterInfo is disabled first, then the existing scripters are disposed and dropped,
   * and last the window object of every viewport in every tree is cleared, top-level viewports
   * from last to first.
   */
  public void unloadAllScripters () {
    synchronized (viewportTreeLock) {
      for (Enumeration ens = getPilotFactory ().getAllScripterInfos ()
             ; ens.hasMoreElements ()
             ;)
      {
        ScripterInfo info = (ScripterInfo)ens.nextElement ();
        info.setEnabled (false);
      }
      for (Enumeration en = scripters.elements (); en.hasMoreElements ();)
        ((Scripter) en.nextElement ()).dispose ();
      scripters.clear ();

      Vector vs = viewports;
      for (int vsSize = vs.size ();
           vsSize -- != 0;)
      {
        clear_viewport_dynwrapper_r ((Viewport) vs.elementAt (vsSize));
      }
    }
  }

  /**
   * Pre-order: a viewport's window object is cleared before its children's.
   */
  private void clear_viewport_dynwrapper_r (Viewport view) {
    view.clearWindowObj ();
    for (Viewport child = view.getFirstChild (); child != null;
         child = child.getNextSibling ())
    {
      clear_viewport_dynwrapper_r (child);
    }
  }

  private TimedAWTExecutor getTimedAWTExecutor () {
    // Checks the field without a lock, then again under the instance lock, so only one executor is
    // created when several threads ask at once.
    TimedAWTExecutor tae = this.timedAWTExecutor;
    if (tae == null) {
      synchronized (this) {
        tae = this.timedAWTExecutor;
        if (tae == null) {
          tae = new TimedAWTExecutor();
          this.timedAWTExecutor = tae;
        }
      }
    }
    return tae;
  }

  public void runOnEventThreadLater (Runnable r, long delay) {
    // The delay is handed unchanged to the executor, which creates itself on first use.
    getTimedAWTExecutor ().invokeLater (r, delay);
  }

  public boolean isEventThread () {
    return getTimedAWTExecutor ().isEventThread ();
  }

  //--------------------------------------------------------
  // inner classes

  final class ViewportUnloader implements ViewportVisitor {
    /** Tells the pilot of <code>view</code> that it is about to be unloaded.
     * The <code>viewportTreeLock</code> is held by the calling thread.
     */
    public final void visit(Viewport view) {
      // Viewports without a pilot are skipped.
      Pilot p = view.getPilot();
      if (p != null)
        p.beforeUnload();
    }
  } // ViewportUnloader
}

/*
 * Each Viewport is one node in a tree of viewports. A node has an id and a name, an optional Pilot
 * that renders its content into a shared AWT Container, and its own loading state. Children hang
 * off first/last as a doubly linked sibling list, and zoom and container settings are pushed down
 * the tree. A load goes through queueRenderContent, which stops any previous load, opens a
 * LoadSession, registers onload blockers on this viewport and on its parent, and starts a
 * LoadThread that calls runAsynchronousLoad. When the last blocker of a session is removed, the
 * pilot's onLoadingDone is posted to the event thread and the parent's blocker is released, so a
 * parent finishes only after its children. Three locks guard separate state: counterLock for the
 * id counter, dataLock for listeners, documentId and the window object, and loadLock for the
 * session and thread.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.alg.Listeners;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class Viewport {
    /**
     * Built with new String so isSyntheticName can test by identity: a caller passing the literal
     * "view" gets a different object and is not treated as synthetic.
     */
    private static final String DEFAULT_NAME = new String("view");

    //--------------
    // Unique Id
    private static final Object counterLock = new Object();
    /**
     * Only grows, and each value is used once; with name "view" and counter 3, makeDefaultId
     * yields "_view_3" and leaves the counter at 4.
     */
    private static long viewportCounter = 0; // for default id generation. Access - synchronized(counterLock)

    /**
     * Resolved once, by reflection, when the class loads; null means no scripting support, and
     * getWindowObj then returns null without trying.
     */
    private static final Method createWindowObj = getCreateWindowObj();

    private StormBase stormBase;

    //--------------
    // ID and NAME
    private final Object dataLock = new Object(); // for documentId, propertyListeners, _windowObj
    /**
     * Fixed at construction, unlike name, which setName may replace.
     */
    private String id;
    private String name;

    //--------------
    // tree structure
    protected Viewport parent = null;
    /**
     * first/last are this node's own children; next/prev link this node to its siblings under
     * parent.
     */
    private Viewport first, last, next, prev;

    //--------------
    // loading
    private final Object loadLock = new Object();  // for loadSession, loadThread
    /**
     * The session in progress; its identity is the tag that removeOnloadBlocker checks, so stale
     * removals from older sessions are ignored.
     */
    private LoadSession loadSession; // <= Access: synchronized(loadLock)
    private LoadThread loadThread; // <= Access: synchronized(loadLock)
    /**
     * Written by the load thread and read elsewhere, hence volatile.
     */
    volatile String stateString = "empty"; // by loadThread

    //--------------
    // pilot-related
    protected Container container = null;
    protected Pilot pilot = null;
    private Component pilotComponent = null;

	//--------------
	// arbitrary properties
    private final HashArray params = new HashArray();

    //--------------
    // gui params
    private ViewportGuiParams guiParams;

    //--------------
    // property listeners
    private Object propertyListeners;

    //--------------
    // zoom
    private int zoom = 256;

    //--------------
    // cached stuff
    private DynamicObject _windowObj;
	/**
	 * Cached by getHistoryId on first use and never reset here.
	 */
	private String historyId = null;

    //--------------
    // current document
    private String _locationUrl;
    /**
     * Explicit base that overrides location; setLocationUrl clears it.
     */
    private String _baseUrl;

	/**
	 * Bumped whenever the pilot or content goes away; a pending onLoadingDone compares it against
	 * the value it captured and does nothing if they differ.
	 */
	private volatile int documentId = 1;
	/**
	 * One-way flag; nothing here sets it back to false.
	 */
	private boolean frameArrayMember;

    //--------------

    private static String makeDefaultId(String baseName) {
        long id;
        // Reading and incrementing under the lock gives concurrently built viewports distinct
        // numbers.
        synchronized (counterLock) {
            id = viewportCounter;
            viewportCounter++;
        }
        StringBuffer sb = new StringBuffer();
        sb.append('_');
        sb.append(baseName);
        sb.append('_');
        sb.append(id);
        return sb.toString();
    }

//--------------

    private static Method getCreateWindowObj() {
        Method res = Defs.getMethod("ice.scripters.WindowObj", "create",
            new Class[]{ StormBase.class, Viewport.class } );
        if(res == null) {
            if(Debug.trace) Debug.trace("No scripting support");
        }
        return res;
    }

//--------------

    public Viewport(StormBase base) {
        this(base, null);
    }

//--------------

    public Viewport(StormBase stormBase, String name) {
        // A viewport cannot exist without a StormBase, because many methods dereference it without
        // checks.
        if(stormBase == null) throw new IllegalArgumentException("StormBase can not be null");
        this.stormBase = stormBase;
        if(name != null) this.name = name;
        else this.name = DEFAULT_NAME;
        // The id is derived from the name at construction, so a later setName does not change it.
        id = makeDefaultId(this.name);
    }

//--------------

    final StormBase getStormBase() {
        return stormBase;
    }

//--------------

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("{Viewport id=");
        buf.append(id);
        buf.append(" name=");
        buf.append(name);
        buf.append('}');
        return buf.toString();
    }

//--------------

    public final String getId() {
        return id;
    }

//--------------

    public final String getName() {
        return name;
    }

//--------------

    public final boolean isSyntheticName() {
        // Identity comparison: a name equal in text to either default but held in a different
        // String object counts as real.
        if(name == DEFAULT_NAME) return true;
        if(name == stormBase.initialViewportName) return true;
        return false;
    }

//--------------

    public void setName(String name) {
        if(name == null || name.length() == 0) return;
        // The message goes out before the field changes, so receivers get both old and new names;
        // null or empty names are ignored without a message.
        stormBase.sendViewportMessage(this, "nameChange", this.name, name);
        this.name = name;
    }

//--------------

	public int getDocumentId() {
		return documentId;
	}

//--------------

	final void increseDocumentId() {
		synchronized (dataLock) {
			// ++ on a volatile is not atomic, so writers serialize on dataLock while readers use
			// the volatile read.
			documentId++;
		}
	}

//--------------

    public void setZoom(int zoom) {
        // Even when the value is unchanged, the loop below still re-sends it to every child, and
        // each child forwards it to its own subtree.
        if(zoom <= 0) throw new IllegalArgumentException("Zoom factor must be positive");
        if(this.zoom != zoom) {
            this.zoom = zoom;
            Pilot pilot = getPilot();
            if(pilot != null) pilot.setZoom(zoom);
        }
        for(Viewport view = first; view != null; view = view.getNextSibling()) view.setZoom(this.zoom);
    }

//--------------

    public int getZoom() {
        return zoom;
    }

//--------------

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        synchronized(dataLock) {
            // Listeners.add returns the holder to store, so the assignment is done under dataLock
            // to avoid losing a concurrent add or remove.
            propertyListeners = Listeners.add(propertyListeners, listener);
        }
    }

//--------------

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        synchronized(dataLock) {
            propertyListeners = Listeners.remove(propertyListeners, listener);
        }
    }

//--------------

    final Object getPropertyListeners() {
        return propertyListeners;
    }

//--------------

    public Container getContainer() {
        return container;
    }

//--------------

    public Container getTopLevelContainer() {
        // Climbs the AWT parent chain to the root component; null when no container has been set.
        Container result = container;
        if (result == null)
            return result;
        Container resultParent;
        while (true) {
            resultParent = result.getParent();
            if (resultParent != null)
                result = resultParent;
            else
                break;
        }
        return result;
    }

//--------------

    public void setContainer(Container container) {
        if(Debug.trace && this.container != null) Debug.trace("Replacing AWT container in " + this);
        this.container = container;
        // The whole subtree shares the same AWT container as this viewport.
        for(Viewport view = first; view != null; view = view.getNextSibling()) view.setContainer(container);
    }

//--------------

    public void setProperty(Object key, Object value) {
        params.put(key, value);
    }

//--------------

    public void removeProperty(Object key) {
        params.remove(key);
    }

//--------------

    public Object getProperty(Object key) {
        return params.get(key);
    }

//--------------

    public ViewportGuiParams getGuiParams() {
        return guiParams;
    }

//--------------

    public void setGuiParams(ViewportGuiParams guiParams) {
        this.guiParams = guiParams;
    }

//--------------

    public boolean isStopRequested() {
        Thread thread = Thread.currentThread();
        // True only when called on a LoadThread whose stop has been requested; any other thread
        // gets false.
        return thread instanceof LoadThread && ((LoadThread) thread).isStopRequested();
    }

    void stopLoading() {
        synchronized(loadLock) {
            stopLoadingImpl();
        }
        // The pilot is read into a local and stopped outside loadLock.
        Pilot pilotLocal = pilot;
        if(pilotLocal != null) pilotLocal.stopLoading();
    }

    private void stopLoadingImpl() {  // must have lock *loadLock*
        // The thread reference is dropped so that runAsynchronousLoad's finally block, which
        // compares against loadThread, leaves a newer thread untouched.
        if(loadThread != null) {
            loadThread.shouldStop();
            loadThread.interrupt();
            loadThread = null;
        }
        if(loadSession != null) {
            // Releases the blocker this session holds on the parent; otherwise the parent's
            // session would wait on it forever.
            if(loadSession.onloadParent != null) loadSession.onloadParent.removeOnloadBlocker(loadSession.parentSessionTag, loadLock);
            loadSession = null;
        }
    }

    void queueRenderContent(ContentLoader loader) {
        synchronized(loadLock) {
            // Any running load is cancelled before the new session replaces it.
            stopLoadingImpl();
            loadSession = new LoadSession(loader);
            loadSession.onloadParent = parent;
            // loadSession is assigned first, so addOnloadBlocker returns the new session as its
            // tag, which the next line checks.
            loadSession.selfSessionTag = addOnloadBlocker(loadLock);
            // debug
            if(loadSession.selfSessionTag != loadSession) throw new IllegalArgumentException("BAD SESSION CODE");

            // The key in the parent's blocker map is this viewport's loadLock, which is unique per
            // child; the tag is null when the parent has no load in progress.
            if(loadSession.onloadParent != null) loadSession.parentSessionTag = loadSession.onloadParent.addOnloadBlocker(loadLock);
            loadThread = LoadThread.create(this);
            // The session is handed over before start so the thread can never see it unset.
            loadThread.loadSession = loadSession;
            loadThread.start();
        }
    }

    // runs on Load thread
    void runAsynchronousLoad(final LoadSession lSession) {
        // The finally block releases the load thread and the self blocker even if rendering
        // throws.
        try {
            stateString = "busy";
            stormBase.do_render_content(lSession.getContentLoader(), this);
        }
        finally {
            stateString = "ready";
            Thread thread = Thread.currentThread();
            synchronized (loadLock) {
                // If a newer load has replaced this thread, loadThread already points elsewhere
                // and is left alone.
                if (thread == loadThread) {
                    loadThread = null;
                }
            }
            // After a replacement the tag no longer matches loadSession, so this call does
            // nothing.
            removeOnloadBlocker(lSession.selfSessionTag, loadLock);
        }
    }

//--------------

    public Viewport getNextSibling() {
        return next;
    }

//--------------

    public Viewport getFirstChild() {
        return first;
    }

//--------------
    
    public void addChild(Viewport child) {
		// Appends at the tail in constant time via last, then gives the child this zoom, which the
		// child passes on to its own subtree.
		child.setParent(this);
        child.prev = last;
        child.next = null;
        if(last != null) last.next = child;
        else first = child;
        last = child;
        child.setZoom(zoom);
    }

//--------------

    public Enumeration getChildren() {
        // Returns null rather than an empty enumeration when there are no children, so callers
        // must check.
        return (first == null) ? null : new ChildrenEnumerator(first);
    }

//--------------

    public int getChildrenCount() {
        int cnt = 0;
        for(Viewport child = first; child != null; child = child.getNextSibling()) cnt++;
        return cnt;
    }

//--------------

    public Viewport getChildByIndex(final int index) {
        // Walks index steps; zero or a negative index gives the first child, and an index past the
        // end gives null, e.g. index 5 with three children.
        int i = index;
        Viewport child = this.first;
        while(i > 0 && child != null) {
            i--;
            child = child.getNextSibling();
        }
        return child;
    }

//--------------

	String getHistoryId() {
		if(historyId != null) return historyId;

		Viewport parent = getParent();
		// A top-level viewport returns its id, which is not cached.
		if(parent == null) {
			return id;
		}
		historyId = "";
		Viewport child = this;
		// Builds the child-index path upward; for the second child of the top's first child this
		// gives "_1_0", and then "_1_0_" plus the parent's location.
		for (Viewport ancestor = parent; ancestor != null; child = ancestor, ancestor = ancestor.getParent()) {
			historyId += ("_" + ancestor.getChildIndex(child));
		}
		historyId += "_" + parent.getLocation();
		return historyId;
	}

//--------------

	private int getChildIndex(Viewport child) {
		Viewport view;
		int i = 0;
		for (view = getFirstChild(); view != null && view != child; view = view.getNextSibling()) i++;
		// -1 when the given viewport is not a child of this one.
		return view == null ? -1 : i;
	}

//--------------

    public Viewport getParent() {
        return parent;
    }

//--------------

    public Viewport getTopParent() {
        Viewport view = this;
        while(true) {
            Viewport p = view.getParent();
            if(p != null) view = p;
            else return view;
        }
    }

//--------------

    void setParent(Viewport parent) {
        // Only the first parent sticks; dispose is the one place here that clears it.
        if (this.parent != null)
            return;
        this.parent = parent;
    }

//--------------

    public boolean isTopLevel() {
        return parent == null;
    }

//--------------

	// Pre-order tree traversal
    public void iterate(ViewportVisitor visitor) {
        // A null visitor is ignored.
        if(visitor == null) return;
        visitor.visit(this);
        for(Viewport view = first; view != null; view = view.getNextSibling()) view.iterate(visitor);
    }

    /**
     * Appends this node and then its subtree, in pre-order.
     */
    public void getViewAndAllChildren(Vector result) {
         result.addElement(this);
         for(Viewport view = first; view != null; view = view.getNextSibling()) view.getViewAndAllChildren(result);
    }

    public Viewport findViewportByName(String viewName) {
        // Matches either id or name, depth-first, returning the first hit; a null viewName throws.
        if(viewName.equals(id) || viewName.equals(name)) return this;
        for(Viewport view = first; view != null; view = view.getNextSibling()) {
            Viewport res = view.findViewportByName(viewName);
            if(res != null) return res;
        }
        return null;
    }
//--------------

	Viewport findViewportByHistoryId(String viewHistoryId) {
		if(viewHistoryId.equals(getHistoryId())) return this;
		for(Viewport view = first; view != null; view = view.getNextSibling()) {
			Viewport res = view.findViewportByHistoryId(viewHistoryId);
            if(res != null) return res;
        }
        return null;
    }

//--------------

    /**
     * Less general version of findViewportByName
     */

    public Viewport findImmediateChild(String viewName) {
        for(Viewport view = first; view != null; view = view.getNextSibling()) {
            if(viewName.equals(view.id) || viewName.equals(view.name)) return view;
        }
        return null;
    }

//--------------

	/**
	 * Returns the first immediate child whose property for key is the same object as value.
	 */

	public Viewport getImmediateChildWithProperty(Object key, Object value) {
		for(Viewport view = first; view != null; view = view.getNextSibling()) {
			if(view.getProperty(key) == value) return view;
		}
		return null;
	}

//--------------

    /**
     * Searches specified viewport name in viewport tree
     */

    public Viewport findViewportInTreeByName(final String viewName) {
        // Switching on length first means a special name is compared only against the one keyword
        // of that length; "_parent" at the top level returns this.
        switch(viewName.length()) {
         case 4:
             if("_top".equals(viewName)) return getTopParent();
             break;
         case 5:
             if("_self".equals(viewName)) return this;
             break;
         case 7:
             if("_parent".equals(viewName)) {
                 Viewport parent = getParent();
                 return parent == null ? this : parent;
             }
             break;
        }
        // Searches this subtree, then each ancestor's whole subtree in turn, and finally every
        // viewport StormBase knows of.
        for(Viewport view = this; view != null; view = view.getParent()) {
            Viewport res = view.findViewportByName(viewName);
            if(res != null) return res;
        }
        return stormBase.findViewportByName(viewName);
    }

//--------------

    public Component getPilotComponent() {
        return pilotComponent;
    }

//--------------

    public Pilot getPilot() {
        return pilot;
    }

//--------------

    public Pilot getParentChainPilot() {
		// Returns the nearest pilot, starting with this viewport's own.
		for(Viewport view = this; view != null; view = view.getParent()) {
			Pilot pilotLocal = view.getPilot();
			if(pilotLocal != null) {
				return pilotLocal;
			}
		}
		return null;
	}

//--------------

    protected void setPilot(Pilot pilot) {
        // The old pilot is disposed first; the new one must be non-null, since it is dereferenced
        // at once.
        this.removePilot();
        this.pilot = pilot;
        this.pilot.setZoom(zoom);
        // Only a viewport without children gets a component, sized to the container and validated
        // later on the event thread.
        if(first == null) {
            pilotComponent = this.pilot.createComponent();
            if(pilotComponent != null && container != null) {
                pilotComponent.setSize(container.getSize());
                container.add(pilotComponent);
                scheduleValidate(container);
            }
        }
    }

//--------------

    protected void scheduleValidate(final Component component) {
        // Validation is posted to the event thread with zero delay instead of being run on the
        // calling thread.
        stormBase.runOnEventThreadLater(new Runnable() {
         public void run() {
             component.validate();
         }}, 0);
    }

//--------------

    protected void removePilot() {
		// Bumped even when there is no pilot, so queued onLoadingDone callbacks for the old
		// document are dropped.
		increseDocumentId();
        if(pilot == null) return;
        pilot.dispose();
        if(pilotComponent != null) {
            if(container != null) container.remove(pilotComponent);
            pilotComponent = null;
        }
        pilot = null;
    }

//--------------

    protected void dispose() {
        removePilot();
        // Children are disposed recursively before the links, history and window object of this
        // node are cleared.
        for(Viewport view = first; view != null; view = view.getNextSibling()) {
            view.dispose();
        }
        last = first = null;
        stormBase.getHistoryManager().clearHistoryForViewport(this);
        clearWindowObj();
        container = null;
        parent = null;
    }

//--------------

	void clearContent() {
		// Invalidates pending completion callbacks, drops all children but keeps the pilot, and
		// recreates its component if it had been removed.
		increseDocumentId();
        for(Viewport view = first; view != null; view = view.getNextSibling()) {
            view.dispose();
        }
        last = first = null;
		if(pilot != null && pilotComponent == null) {
			pilotComponent = pilot.createComponent();
            if(pilotComponent != null && container != null) {
                pilotComponent.setSize(container.getSize());
                container.add(pilotComponent);
                scheduleValidate(container);
            }
		}
    }

//--------------

    public void removePilotComponent() {
        if(pilotComponent != null) {
            if(container != null) container.remove(pilotComponent);
            pilotComponent = null;
        }
    }

//--------------

    public void viewportLayout(int x, int y, int width, int height) {
        Pilot pilotLocal = this.pilot;
        if(pilotLocal != null) {
            DocPane docPane = pilotLocal.getDocPane();
            // A DocPane lays itself out; otherwise the bare component is moved and resized and
            // then validated later.
            if(docPane != null) docPane.revalidate(x, y, width, height);
            else {
                final Component outerComponent = pilotComponent;
                if(outerComponent != null) {
                	outerComponent.setBounds(x, y, width, height);
                    scheduleValidate(outerComponent);
                }
            }
        }
    }

//--------------

    public String getLocation() {
        return _locationUrl;
    }

//--------------

    public void setLocationUrl(final String location) {
        _locationUrl = location;
        // Clearing the override lets getBaseUrl fall back to the new location.
        _baseUrl = null;
    }

//--------------

    public URL getBaseURL() {
        String base = getBaseUrl();
        if(base != null) {
            try {
                return new URL(base);
            }
            catch(MalformedURLException e) {
                // A malformed base string gives null, just as a missing one does.
                return null;
            }
        }
        return null;
    }

//--------------

    public String getBaseUrl() {
        // Resolution order is the explicit base, then this location, then the parent's base,
        // recursively; null if nothing in the chain has one.
        String retVal = _baseUrl;
        if(retVal == null) {
            if(_locationUrl != null) {
                retVal = _locationUrl;
            }
            else if(parent != null) {
                retVal = parent.getBaseUrl();
            }
        }
        return retVal;
    }

//--------------

    public void setBaseUrl(String baseUrl) {
        if(baseUrl == null) Debug.bug();
        _baseUrl = baseUrl;
    }

//--------------

    public DynamicObject getDynamicWrapper() {
	    return getWindowObj();
    }

//--------------

    public final DynamicObject getWindowObj() {
        DynamicObject retVal = _windowObj;
        // Double-checked: a lock-free first read, then a second check under dataLock, so only one
        // window object is created per viewport; if creation fails, null is kept and the next call
        // tries again.
        if(retVal == null && createWindowObj != null) {
            final Object[] args = new Object[]{ stormBase, this };
            synchronized(dataLock) {
                retVal = _windowObj;
                if(retVal == null) {
                    try {
                        _windowObj = retVal = (DynamicObject) createWindowObj.invoke(null, args);
                    }
                    catch(IllegalAccessException e) {
                        if(Debug.ex) Debug.ex(e);
                    }
                    catch(InvocationTargetException e) {
                        if(Debug.ex) Debug.ex(e.getTargetException());
                    }
                }
            }
        }
        return retVal;
    }

//--------------

    final void removeWindowVariables() {
        final DynamicObject windowObjLocal = _windowObj;
        // Empties the object's slots but keeps it, whereas clearWindowObj also drops it so the
        // next getWindowObj builds a new one.
        if(windowObjLocal != null) windowObjLocal.unlinkAllSlots();
    }

//--------------

    final void clearWindowObj() {
        final DynamicObject windowObjLocal = _windowObj;
        if(windowObjLocal != null) windowObjLocal.unlinkAllSlots();
        _windowObj = null;
    }

//--------------

    public Viewport getContextViewport() {
        return Scripter.contextViewportImpl();
    }

//--------------

    public DynamicObject getDocumentObject() {
        DynamicObject retVal = null;
        Pilot pilotLocal = getPilot();
        if(pilotLocal != null) {
            retVal = pilotLocal.getDocumentObject();
        }
        if(retVal== null) {
            // When the pilot supplies no document object, a new DocumentProxy is built on every
            // call.
            retVal = new DocumentProxy(this);
        }
        return retVal;
    }

//--------------

	public boolean isFrameArrayMember() {
		return frameArrayMember;
	}

//--------------

	public void setFrameArrayMember() {
		frameArrayMember = true;
	}

//--------------

	public final Object addOnloadBlocker(Object blocker) {
		LoadSession session;
		synchronized(loadLock) {
			session = loadSession;
			// The map is keyed by blocker, so adding the same blocker twice counts once; the
			// current session is returned as the tag, or null when nothing is loading and nothing
			// was recorded.
			if(session != null) session.onloadBlockers.put(blocker, Boolean.TRUE);
		}
		return session;
	}

//--------------

	public final void removeOnloadBlocker(Object targetSessionCode, Object blocker) {
		LoadSession targetSessionObj = (LoadSession) targetSessionCode;
		LoadSession sessionToFinish = null;
		synchronized(loadLock) {
			// Removals tagged with an older or null session are ignored.
			if(loadSession != null && targetSessionObj == loadSession) {
				loadSession.onloadBlockers.remove(blocker);
				// Removing the last blocker ends the session; for a parent with two loading child
				// frames, that means its own blocker and both children's keys.
				if(loadSession.onloadBlockers.size() == 0) {
					sessionToFinish = loadSession;
					loadSession = null;
				}
			}
		}
		if(sessionToFinish != null) {
            try {
                final Pilot currentPilot = pilot;
                // The captured id makes the posted callback a no-op if the document was replaced
                // or cleared in the meantime.
                final int currentId = getDocumentId();
                if(currentPilot != null) {
                    stormBase.runOnEventThreadLater(new Runnable() {
                    public void run() {
                        if(currentId == getDocumentId()) currentPilot.onLoadingDone();
                    }}, 0);
                }
            }
            finally {
			    // Runs even if posting fails, passing completion up so the parent's session can
			    // finish.
			    if (sessionToFinish.onloadParent != null) sessionToFinish.onloadParent.removeOnloadBlocker(sessionToFinish.parentSessionTag, loadLock);
            }
		}
	}

//--------------

    private static final class ChildrenEnumerator implements Enumeration {
        /**
         * Follows next links as it goes rather than taking a snapshot, so changes to the sibling
         * list during enumeration are seen.
         */
        private Viewport cursor;

        ChildrenEnumerator(Viewport cursor) {
            this.cursor = cursor;
        }

        public boolean hasMoreElements() {
            return cursor != null;
        }

        public Object nextElement() {
            Viewport retVal = cursor;
            cursor = cursor.getNextSibling();
            return retVal;
        }
    }
}

// EOF

package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The default in-memory history: a list of entries with a cursor per viewport. Going back,
 * forward or reloading renders a copy of the entry's loader marked as from history; the
 * pilot's snapshot of the page is applied again when such a load ends, and frames of a page
 * from history are loaded from their own entries. Back and forward on a top-level viewport
 * retrace the steps taken anywhere in its tree of frames.
 */
class PseudoHistoryManager implements HistoryManager {
  private final StormBase base;
  // "<top-level id>|<history id>" -> History; "<top-level id>|" -> the steps of that tree
  private final Hashtable histories = new Hashtable();

  /**
   * postData is set only for a POST that is replayed. snapshot is filled when the page is left and
   * read back when it returns.
   */
  private static final class Entry {
    final String url;
    final String referer;
    final byte[] postData;
    final String postType;
    Object snapshot;

    Entry(String url, String referer, byte[] postData, String postType) {
      this.url = url;
      this.referer = referer;
      this.postData = postData;
      this.postType = postType;
    }
  }

  private static final class History {
    final Vector entries = new Vector(); // <Entry>, or <String history id> for steps
    /**
     * -1 while empty. Entries after the cursor are forward entries, cut off by the next new load.
     */
    int cursor = -1;
    /**
     * Null until first shown, so the first load into a viewport never counts as a user step.
     */
    String shownIn; // id of the viewport that last showed an entry

    Entry current() {
      return (cursor < 0) ? null : (Entry) entries.elementAt(cursor);
    }
  }

  PseudoHistoryManager(StormBase base) {
    this.base = base;
  }

  /**
   * Keys begin with the top-level id, so closing a top-level viewport can drop every key of its
   * tree by prefix.
   */
  private static String key(Viewport view) {
    return view.getTopParent().getId() + "|" + view.getHistoryId();
  }

  private History getHistory(Viewport view, boolean create) {
    return getHistory(key(view), create);
  }

  private History getHistory(String key, boolean create) {
    synchronized (histories) {
      History h = (History) histories.get(key);
      if (h == null && create) {
        h = new History();
        histories.put(key, h);
      }
      return h;
    }
  }

  private History getHistory(String viewportName) {
    Viewport view = base.findViewportByName(viewportName);
    if (view == null)
      return null;
    // A top-level viewport uses its tree's steps once any exist, else its own history.
    History steps = view.isTopLevel() ? getHistory(view.getId() + "|", false) : null;
    return (steps != null) ? steps : getHistory(view, false);
  }

  public void goingSomewhere(ContentLoader cl, String viewportId) {
    Viewport view = base.findViewportByName(viewportId);
    if (view == null)
      return;
    // A load from history never creates a history. It only records which viewport shows it.
    History h = getHistory(view, !cl.isFromHistory());
    if (cl.isFromHistory()) {
      if (h != null)
        h.shownIn = view.getId();
      return;
    }
    String location = cl.getLocation();
    // A POST answered by a redirect is recorded as the GET of the new location.
    byte[] post = null;
    // The post data is kept only when the final location is still the posted URL.
    if (cl.getPostData() instanceof byte[] && cl.getURL() != null
        && location.equals(cl.getURL().toExternalForm()))
      post = (byte[]) cl.getPostData();
    boolean step;
    synchronized (h) {
      // A load into a viewport that already showed this history is a step the user took; the
      // first load of a new frame is part of its parent's step.
      step = view.getId().equals(h.shownIn);
      h.shownIn = view.getId();
      Entry cur = h.current();
      // Loading the shown URL again adds no entry.
      if (cur != null && cur.url.equals(location) && post == null && cur.postData == null)
        return;
      // Drops the forward entries. With cursor -1, this empties the list.
      h.entries.setSize(h.cursor + 1);
      h.entries.addElement(new Entry(location, cl.getRequestProperty("referer"),
                                     post, (post == null) ? null : cl.getPostType()));
      h.cursor = h.entries.size() - 1;
    }
    if (step) {
      // Back and forward on the top-level viewport retrace the steps of its whole tree.
      History steps = getHistory(view.getTopParent().getId() + "|", true);
      synchronized (steps) {
        // Cuts off forward steps, as the entry list does.
        steps.entries.setSize(steps.cursor + 1);
        // Index 0 holds null, so the first real step sits at 1 and index 0 is never undone.
        if (steps.cursor < 0)
          steps.entries.addElement(null);
        steps.entries.addElement(view.getHistoryId());
        steps.cursor = steps.entries.size() - 1;
      }
    }
  }

  public void reload(String viewportName) {
    go(viewportName, 0);
  }

  public void goBack(String viewportName) {
    go(viewportName, -1);
  }

  public void goForward(String viewportName) {
    go(viewportName, 1);
  }

  public boolean canGoBack(String viewportName) {
    History h = getHistory(viewportName);
    if (h == null)
      return false;
    synchronized (h) {
      // For a top-level viewport with steps, this counts steps. Cursor 1 can still go back,
      // because index 0 is the placeholder.
      return h.cursor > 0;
    }
  }

  public boolean canGoForward(String viewportName) {
    History h = getHistory(viewportName);
    if (h == null)
      return false;
    synchronized (h) {
      return h.cursor < h.entries.size() - 1;
    }
  }

  private void go(String viewportName, int step) {
    Viewport view = base.findViewportByName(viewportName);
    if (view == null)
      return;
    // Reload (step 0) always acts on the viewport's own history, never on the steps.
    History steps = (view.isTopLevel() && step != 0) ? getHistory(view.getId() + "|", false) : null;
    if (steps != null) {
      // Step i was taken in the history of the viewport entries[i]; going back undoes the
      // current step, going forward redoes the next one.
      synchronized (steps) {
        int i = (step < 0) ? steps.cursor : steps.cursor + 1;
        // Index 0 is the placeholder. An index out of range means there is nothing to undo or
        // redo.
        if (i <= 0 || i >= steps.entries.size())
          return;
        view = view.findViewportByHistoryId((String) steps.entries.elementAt(i));
        if (view == null)
          return;
        steps.cursor += step;
      }
    }
    History h = getHistory(view, false);
    if (h == null)
      return;
    Entry e;
    synchronized (h) {
      // Reload keeps target equal to the cursor and renders the current entry again.
      int target = h.cursor + step;
      if (target < 0 || target >= h.entries.size())
        return;
      // The page being left keeps its snapshot in its own entry.
      Entry leaving = h.current();
      // The snapshot is taken only while the viewport still shows that entry's URL.
      if (leaving != null && leaving.url.equals(view.getLocation()))
        leaving.snapshot = takeSnapshot(view);
      h.cursor = target;
      e = h.current();
    }
    // Rendering runs outside the lock. The loader is a fresh copy marked as from history.
    base.renderViewportContent(createLoader(e), view);
  }

  /** The current entry of the viewport's history, or null. */
  private Entry currentEntry(Viewport view) {
    History h = getHistory(view, false);
    if (h == null)
      return null;
    synchronized (h) {
      return h.current();
    }
  }

  private static ContentLoader createLoader(Entry e) {
    ContentLoader cl = new ContentLoader(e.url, null);
    cl.setReferer(e.referer);
    if (e.postData != null)
      cl.setPostData(e.postType, e.postData);
    cl.setFromHistory(true);
    return cl;
  }

  private static Object takeSnapshot(Viewport view) {
    Pilot p = view.getPilot();
    return (p == null) ? null : p.getSnapshot();
  }

  public void clearHistoryForViewport(Viewport view) {
    // Frames are disposed whenever their page goes; their entries stay for a return from
    // history. Closing a top-level viewport drops its whole tree.
    if (!view.isTopLevel())
      return;
    // The prefix also covers the "<id>|" key of the tree's steps.
    String prefix = view.getId() + "|";
    synchronized (histories) {
      for (Enumeration en = histories.keys(); en.hasMoreElements();) {
        String key = (String) en.nextElement();
        if (key.startsWith(prefix))
          histories.remove(key);
      }
    }
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (!(event.getSource() instanceof Viewport))
      return;
    Viewport view = (Viewport) event.getSource();
    String msg = event.getPropertyName();
    Object param = event.getNewValue();
    // The old value carries the loader. The new value is the phase, "request" or "end".
    if ("contentLoading".equals(msg) && event.getOldValue() instanceof ContentLoader) {
      ContentLoader cl = (ContentLoader) event.getOldValue();
      if ("request".equals(param)) {
        // The old page is still shown: keep its state in its entry.
        History h = getHistory(view, false);
        if (h != null) {
          synchronized (h) {
            Entry cur = h.current();
            // Loads from history are skipped here, because go stores the snapshot of the page left
            // before rendering.
            if (cur != null && cur.url.equals(view.getLocation()) && !cl.isFromHistory())
              cur.snapshot = takeSnapshot(view);
          }
        }
      } else if ("end".equals(param) && cl.isFromHistory()) {
        // The cursor already points at the entry being loaded, so its snapshot is the one to
        // restore.
        Entry cur = currentEntry(view);
        Pilot p = view.getPilot();
        if (cur != null && cur.snapshot != null && p != null)
          p.applySnapshot(cur.snapshot);
      }
    } else if ("viewport".equals(msg) && "childrenReady".equals(param)) {
      // The pilot left the frames of a page from history to us.
      for (Viewport child = view.getFirstChild(); child != null;
           child = child.getNextSibling()) {
        Entry e = currentEntry(child);
        // A child with no history yet has no entry and is left to the page.
        if (e != null)
          base.renderViewportContent(createLoader(e), child);
      }
    }
  }
}

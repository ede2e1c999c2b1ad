package ice.util.alg;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Per-engine resource scope: holds the per-session singletons by key. One session may be
 * shared by several engines. Stored values that implement Session.Resource are told when the
 * session disposes its resources.
 */
public class Session {

  /** A stored value that needs to release something when the session is disposed. */
  public interface Resource {
    void dispose();
  }

  private final Hashtable attributes = new Hashtable();

  /** Returns the value stored under key, or null. */
  public Object get(Object key) {
    // Hashtable refuses null keys, so a null key throws NullPointerException.
    return attributes.get(key);
  }

  /** Stores value under key (a null value removes it). */
  public void put(Object key, Object value) {
    // Hashtable refuses null values too, so null is turned into a remove.
    if (value == null) attributes.remove(key);
    else attributes.put(key, value);
  }

  /** Releases and drops everything stored. */
  public void disposeResources() {
    Hashtable copy;
    synchronized (attributes) {
      // Copied and cleared under the table's lock. dispose() then runs without it, and values put
      // during disposal survive.
      copy = (Hashtable) attributes.clone();
      attributes.clear();
    }
    for (Enumeration e = copy.elements(); e.hasMoreElements();) {
      Object value = e.nextElement();
      if (value instanceof Resource) {
        ((Resource) value).dispose();
      }
    }
  }
}

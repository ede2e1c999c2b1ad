package ice.storm;

import ice.util.alg.Session;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The images of one session by URL. Pages share an image while it is fresh: it was loaded
 * after the last setReload(true) and is younger than the expiry time. The session's end
 * flushes them.
 */
public class ImageCache implements Session.Resource {
  private final Hashtable entries = new Hashtable(); // <String url, Entry>
  private long reloadTime;
  private long expire; // ms, 0 = no age limit

  private static final class Entry {
    final Image image;
    final long loadTime;
    /**
     * Counts getImage calls not yet released. flushImages(false) drops only entries at zero.
     */
    int users;

    Entry(Image image, long loadTime) {
      this.image = image;
      this.loadTime = loadTime;
    }
  }

  private ImageCache() {
  }

  public static ImageCache get(Session session) {
    // Locking the session keeps two callers from creating and storing two caches.
    synchronized (session) {
      ImageCache ic = (ImageCache) session.get(ImageCache.class);
      if (ic == null) {
        ic = new ImageCache();
        session.put(ImageCache.class, ic);
      }
      return ic;
    }
  }

  /** With true, images loaded before now are fetched again on their next use. */
  public synchronized void setReload(boolean reload) {
    // false leaves the last reload time in place. It never cancels an earlier reload.
    if (reload)
      reloadTime = System.currentTimeMillis();
  }

  /** Images older than this many milliseconds are fetched again; 0 means no age limit. */
  public synchronized void setExpire(long expire) {
    this.expire = expire;
  }

  /** The image at url, shared while fresh, or null for a bad URL. Release it after use. */
  public synchronized Image getImage(String url) {
    long now = System.currentTimeMillis();
    Entry e = (Entry) entries.get(url);
    // Stale when loaded before the last reload. With expire 60000, it is also stale once loaded
    // more than 60 s ago.
    if (e == null || e.loadTime < reloadTime || (expire > 0 && now - e.loadTime > expire)) {
      Image image;
      try {
        image = getAwtToolkit().createImage(new URL(url));
      } catch (MalformedURLException ex) {
        return null;
      }
      e = new Entry(image, now);
      entries.put(url, e);
    }
    // A cached hit counts too, so every non-null result needs one release.
    e.users++;
    return e.image;
  }

  /** The user of image is done with it. */
  public synchronized void release(Image image) {
    for (Enumeration en = entries.elements(); en.hasMoreElements();) {
      Entry e = (Entry) en.nextElement();
      // Matched by identity. The count never goes below zero.
      if (e.image == image && e.users > 0)
        e.users--;
    }
  }

  /** Drops and flushes the unused images, or all of them. */
  public synchronized void flushImages(boolean all) {
    for (Enumeration en = entries.keys(); en.hasMoreElements();) {
      Object key = en.nextElement();
      Entry e = (Entry) entries.get(key);
      if (all || e.users == 0) {
        entries.remove(key);
        e.image.flush();
      }
    }
  }

  /** Stops the loading of image; it loads again when it is drawn. */
  public void stopLoading(Image image) {
    // Not synchronized: it touches only the image, never the table.
    image.flush();
  }

  public Toolkit getAwtToolkit() {
    return Toolkit.getDefaultToolkit();
  }

  /** Session end: drops and flushes every image. */
  public void dispose() {
    flushImages(true);
  }

  /** The toolkit of current JVMs animates images correctly, so nothing is to be done here. */
  public void checkForAnimatedImagesBug() {
  }
}

package ice.storm;

import ice.util.alg.Session;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves URLs and creates content loaders; one per session.
 */
public class UrlMaster {
  private UrlMaster() {
  }

  public static UrlMaster get(Session session) {
    // Locking the session keeps concurrent callers from storing two instances.
    synchronized (session) {
      UrlMaster um = (UrlMaster) session.get(UrlMaster.class);
      if (um == null) {
        um = new UrlMaster();
        session.put(UrlMaster.class, um);
      }
      return um;
    }
  }

  /**
   * Returns url made absolute against baseUrl. A URL with a scheme ("http:", "about:",
   * "javascript:") stays as it is, and so does url when there is no usable base.
   */
  public String resolve(String baseUrl, String url) {
    if (url == null || baseUrl == null || hasScheme(url))
      return url;
    try {
      return new URL(new URL(baseUrl), url).toExternalForm();
    } catch (MalformedURLException ex) {
      // If URL rejects the base or the result, url is returned unchanged.
      return url;
    }
  }

  /** True for "scheme:..." with a scheme of two characters or more (not a drive letter). */
  private static boolean hasScheme(String url) {
    int colon = url.indexOf(':');
    // A colon at 0 or 1 is no scheme, so "C:/dir" is resolved against the base.
    if (colon < 2)
      return false;
    for (int i = 0; i < colon; i++) {
      char c = url.charAt(i);
      // The first character must be a letter. Digits, '+', '-' and '.' may follow.
      boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
        || (i > 0 && ((c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.'));
      if (!ok)
        return false;
    }
    return true;
  }

  public ContentLoader createLoader(String url) {
    return new ContentLoader(url, null);
  }
}

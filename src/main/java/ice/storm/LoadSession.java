package ice.storm;

import java.util.Hashtable;

/**
 * The state of one queued load of a viewport and its onload blockers. Viewport holds the logic.
 */
final class LoadSession {
  private final ContentLoader contentLoader;
  Viewport onloadParent;
  Object selfSessionTag;
  Object parentSessionTag;
  /**
   * Hashtable methods are synchronized, so single calls need no outer lock.
   */
  final Hashtable onloadBlockers = new Hashtable();

  LoadSession(ContentLoader contentLoader) {
    this.contentLoader = contentLoader;
  }

  ContentLoader getContentLoader() {
    return contentLoader;
  }
}

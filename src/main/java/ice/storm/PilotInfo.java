package ice.storm;

/**
 * Describes one registered pilot: its class and the MIME types it handles.
 */
public class PilotInfo {
  final String className;
  private final String[] contentTypes;

  PilotInfo(String className, String[] contentTypes) {
    this.className = className;
    this.contentTypes = contentTypes;
  }

  /** True if the pilot handles the type; parameters after ';' and case are ignored. */
  public boolean isSupportedContentType(String contentType) {
    String type = baseType(contentType);
    if (type == null)
      return false;
    // Exact match against the normalized type, so registered types must be lower case and without
    // parameters.
    for (int i = 0; i < contentTypes.length; i++)
      if (contentTypes[i].equals(type))
        return true;
    return false;
  }

  /** The MIME type without parameters, lower case; null for null. */
  static String baseType(String contentType) {
    if (contentType == null)
      return null;
    int semi = contentType.indexOf(';');
    if (semi >= 0)
      contentType = contentType.substring(0, semi);
    // " Text/HTML ; charset=utf-8" becomes "text/html".
    return contentType.trim().toLowerCase();
  }
}

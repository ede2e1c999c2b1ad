package ice.storm;

import ice.debug.Debug;

import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The built-in registry of pilots. Classes are loaded by name, and only those that load are
 * registered, so every pilot is optional. Types without a pilot, and "application/disabled",
 * get a DisabledPilot. No scripting engine comes with the engine.
 */
public class DefaultFactory implements PilotFactory, URLClassLoaderFactory {
  private static final String DISABLED_TYPE = "application/disabled";

  private final Vector pilotInfos = new Vector(); // <PilotInfo>

  /** Registers the pilots that come with the engine. */
  public void loadDefaultResources() {
    // Order matters: findPilotInfo returns the first registration that accepts a type. The html
    // pilot takes "content/unknown", the type ContentLoader assigns when a reply has none.
    addPilot("ice.pilots.html4.ThePilot", new String[] {
      "text/html", "application/xhtml+xml", "text/xml", "application/xml",
      "content/unknown", "www/unknown" });
    addPilot("ice.pilots.text.ThePilot", new String[] { "text/plain" });
    addPilot("ice.pilots.image.ThePilot", new String[] {
      "image/gif", "image/jpeg", "image/png", "image/pjpeg", "image/x-xbitmap" });
  }

  private void addPilot(String className, String[] types) {
    // A pilot whose class cannot be found is skipped, and nothing is reported beyond the trace.
    if (loadClass(className) != null)
      pilotInfos.addElement(new PilotInfo(className, types));
  }

  private static Class loadClass(String className) {
    try {
      // Only looked up here; the class initializes when a pilot is first made.
      return Class.forName(className, false, DefaultFactory.class.getClassLoader());
    } catch (Throwable ex) {
      // Throwable is caught, so linkage errors also count as "not available".
      if (Debug.trace) Debug.trace("Not available: " + className);
      return null;
    }
  }

  //------------------------------------------------------------ pilots --

  private PilotInfo findPilotInfo(String contentType) {
    for (int i = 0; i < pilotInfos.size(); i++) {
      PilotInfo info = (PilotInfo) pilotInfos.elementAt(i);
      if (info.isSupportedContentType(contentType))
        return info;
    }
    return null;
  }

  public Pilot createPilot(String contentType) {
    // Compared by base type, so the disabled type gets a DisabledPilot without any lookup.
    if (!DISABLED_TYPE.equals(PilotInfo.baseType(contentType))) {
      PilotInfo info = findPilotInfo(contentType);
      if (info != null) {
        try {
          return (Pilot) Class.forName(info.className).getDeclaredConstructor().newInstance();
        } catch (Throwable ex) {
          // A pilot that fails to construct falls through to DisabledPilot, so this method never
          // returns null.
          if (Debug.ex) Debug.ex(ex);
        }
      }
    }
    return new DisabledPilot();
  }

  public Pilot createPilot(ContentLoader cl) {
    return createPilot(effectiveType(cl, cl.getContentType()));
  }

  /** The type, or the one the URL's file name suggests when no pilot takes the type. */
  private String effectiveType(ContentLoader cl, String contentType) {
    // The file name is consulted only when no pilot accepts the given type.
    if (cl == null || findPilotInfo(contentType) != null)
      return contentType;
    URL url = cl.getURL();
    // getPath leaves out the query. For example, "/a.png?x=1" with type application/octet-stream
    // is guessed as image/png and goes to the image pilot.
    String guess = (url == null) ? null : URLConnection.guessContentTypeFromName(url.getPath());
    return (guess != null && findPilotInfo(guess) != null) ? guess : contentType;
  }

  public boolean isContentTypeSupported(Pilot pilot, ContentLoader cl, String contentType) {
    if (pilot == null)
      return false;
    // A null type falls back to the loader's type.
    if (contentType == null && cl != null)
      contentType = cl.getContentType();
    String type = effectiveType(cl, contentType);
    // A reused pilot would bypass StormBase's check of disabled types.
    StormBase storm = pilot.getStorm();
    if (storm != null && !storm.isMimeTypeEnabled(PilotInfo.baseType(type)))
      return false;
    PilotInfo info = findPilotInfo(type);
    // A pilot is reused only if it is of the exact class registered for the effective type.
    return info != null && info.className.equals(pilot.getClass().getName());
  }

  public Enumeration getAllPilotInfos() {
    // A live view: pilots added later appear in it.
    return pilotInfos.elements();
  }

  //--------------------------------------------------------- scripters --

  public ScripterInfo getScripterInfo(String codeScheme) {
    // No scripting engine: there is never scripter info, and no scripter is created.
    return null;
  }

  public Scripter createScripter(String codeScheme) {
    return null;
  }

  public Enumeration getAllScripterInfos() {
    return new Vector().elements();
  }
}

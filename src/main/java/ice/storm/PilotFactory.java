package ice.storm;

import java.util.Enumeration;

/**
 * Creates the pilot for a content type.
 */
public interface PilotFactory extends ScripterFactory {
  Pilot createPilot(String contentType);

  /**
   * Lets the factory choose from the loader itself rather than a bare type string.
   */
  Pilot createPilot(ContentLoader cl);

  /** True when pilot can be reused for a document of contentType. cl may be null. */
  boolean isContentTypeSupported(Pilot pilot, ContentLoader cl, String contentType);

  Enumeration getAllPilotInfos();
}

package ice.storm;

import java.util.Enumeration;

/**
 * Supplies scripting engines. The key is a code scheme ("javascript") or a language name
 * ("ECMAScript"), in any case.
 */
public interface ScripterFactory {
  /** Returns null when nothing enabled matches. */
  ScripterInfo getScripterInfo(String codeScheme);

  /**
   * Takes the same keys as getScripterInfo, in any case.
   */
  Scripter createScripter(String codeScheme);

  Enumeration getAllScripterInfos();
}

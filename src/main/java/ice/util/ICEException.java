package ice.util;

import java.io.IOException;

/**
 * Coded engine failure: a category, the phase it happened in (3 = loading, 4 = layout)
 * and the reason (2 = out of memory, 8 = secure socket unavailable).
 */
public class ICEException extends IOException {

  public ICEException(int category, int phase, int reason) {
    // As an IOException, it can be thrown from methods that declare only IOException.
    super(describe(category, phase, reason));
  }

  private static String describe(int category, int phase, int reason) {
    String where;
    switch (phase) {
    case 3: where = "loading"; break;
    case 4: where = "layout"; break;
    default: where = "phase " + phase; break;
    }
    String why;
    switch (reason) {
    case 2: why = "not enough memory"; break;
    case 8: why = "secure socket could not be created"; break;
    default: why = "reason " + reason; break;
    }
    // For example (5, 3, 2) reads "Error 5.3.2: not enough memory during loading".
    return "Error " + category + "." + phase + "." + reason + ": " + why + " during " + where;
  }
}

package ice.debug;

/**
 * Global diagnostics switchboard: the trace and exception flags (off until a host sets them),
 * plus the print helpers.
 */
public final class Debug {

  /** True when diagnostic tracing is on. */
  public static boolean trace;

  /** True when caught exceptions are logged. */
  public static boolean ex;

  private Debug() {}

  /** Prints one diagnostic line when tracing is on. */
  public static void trace(String message) {
    if (trace) {
      System.err.println("ice: " + message);
    }
  }

  /** Prints the text verbatim when tracing is on. */
  public static void traceAsIs(String text) {
    if (trace) {
      System.err.println(text);
    }
  }

  /** Prints the message followed by the current stack trace when tracing is on. */
  public static void traceStack(String message) {
    if (trace) {
      // The Throwable is only printed, never thrown; it records the current stack.
      new Throwable("ice: " + message).printStackTrace();
    }
  }

  /** Plain debug print, shown when tracing is on. */
  public static void p(String message) {
    if (trace) {
      System.err.println(message);
    }
  }

  /** Logs the throwable with its stack trace when exception logging is on. */
  public static void ex(Throwable e) {
    if (ex && e != null) {
      // The prefix and the first line of the trace share one line on System.err.
      System.err.print("ice: ");
      e.printStackTrace();
    }
  }

  /** Reports that a "cannot happen" condition occurred: always throws. */
  public static void bug() {
    // The exception is logged before it is thrown, so its trace shows when ex is on even if a
    // caller catches it.
    IllegalStateException e = new IllegalStateException("internal error");
    ex(e);
    throw e;
  }
}

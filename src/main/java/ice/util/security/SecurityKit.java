package ice.util.security;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Privileged execution.
 */
public final class SecurityKit {

  private SecurityKit() {}

  /** Runs code with the engine's own permissions and returns its result. */
  public static Object doPrivileged(final BoxedCode code) {
    // Permissions are checked only down to this frame, so the restrictions of callers above it do
    // not apply.
    return AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        return code.run();
      }
    });
  }
}

package ice.util.security;

/**
 * Code to run with the engine's own privileges (see SecurityKit.doPrivileged).
 */
public interface BoxedCode {

  /** Runs the code and returns its result. */
  Object run();
}

package ice.storm;

/**
 * The value conversions of a scripting engine, passed into every dynamic call.
 */
public interface DynEnv {
  /** A callable that reaches target.execDynamicMethod(name, ...). */
  Object wrapMethod(DynamicObject target, String name);

  Object wrapInt(int value);

  Object wrapBoolean(boolean value);

  /** A number if the string parses as one, otherwise the string. */
  Object wrapDoubleOrString(String value);

  Object wrapVoid();

  /**
   * Returns the exception for the caller to throw. It does not throw it.
   */
  RuntimeException wrapException(Exception ex);

  String toStr(Object value);

  String toStr(Object[] args, int index);

  int toInt(Object value);

  int toInt(Object[] args, int index);

  boolean toBoolean(Object value);

  /** Unwraps to the Java object. */
  Object toNative(Object value);

  /**
   * The index forms read args[index] of a dynamic call.
   */
  Object toNative(Object[] args, int index);
}

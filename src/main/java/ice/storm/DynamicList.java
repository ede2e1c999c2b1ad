/*
 * Maps script names onto an indexed, named collection: getDynamicValue tries "length", then
 * digit-only names as indexes, then item and namedItem as wrapped callables that come back through
 * execDynamicMethod, then other names as named items, before the base slots.
 */
package ice.storm;

/**
 * Script view of an indexed and named collection: "length", numeric indexes, item() and
 * namedItem(), and other names as named items.
 */
public abstract class DynamicList extends DynamicObject {

  public abstract int getLength();

  protected abstract Object script_item(int index, DynEnv env);

  protected abstract Object script_namedItem(String name, DynEnv env);

  public Object getDynamicValue(String name, DynEnv env) {
    if ("length".equals(name))
      return env.wrapInt(getLength());
    int index = toIndex(name);
    if (index >= 0)
      return script_item(index, env);
    if ("item".equals(name) || "namedItem".equals(name))
      return env.wrapMethod(this, name);
    // Any other name is tried as a named item; null falls through to the script slots.
    Object item = script_namedItem(name, env);
    if (item != null)
      return item;
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object value, DynEnv env) {
    // Returning 2 refuses writes to "length" and index names, so setSlot stores no slot for them.
    if ("length".equals(name) || toIndex(name) >= 0)
      return 2;
    return super.setDynamicValue(name, value, env);
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if ("item".equals(name))
      return script_item(env.toInt(args, 0), env);
    if ("namedItem".equals(name))
      return script_namedItem(env.toStr(args, 0), env);
    return super.execDynamicMethod(name, args, env);
  }

  /** The index a name of decimal digits stands for, or -1. */
  private static int toIndex(String name) {
    int len = name.length();
    // Nine digits at most keep the index within int range: "999999999" is accepted, "1234567890"
    // gives -1, as does "".
    if (len == 0 || len > 9)
      return -1;
    int index = 0;
    for (int i = 0; i < len; i++) {
      char c = name.charAt(i);
      if (c < '0' || c > '9')
        return -1;
      index = index * 10 + (c - '0');
    }
    return index;
  }
}

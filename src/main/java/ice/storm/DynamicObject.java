package ice.storm;

import java.util.Hashtable;

/**
 * An object that scripts can read, write and call. Subclasses handle their own names in the
 * dynamic hooks; other names live in plain script slots.
 */
public abstract class DynamicObject {
  private Hashtable slots; // <String, Object>

  /** Returns the value of name, or null when the name is not handled. */
  public Object getDynamicValue(String name, DynEnv env) {
    return null;
  }

  /** Returns 1 when stored, 2 when refused, 0 when the name is not handled. */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    return 0;
  }

  /** Returns the result of the method, or null when it is not handled. */
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    return null;
  }

  /** Script read of name: the dynamic value first, then the script slot. */
  public Object getSlot(String name, DynEnv env) {
    Object value = getDynamicValue(name, env);
    // A dynamic value of null counts as not handled, so the slot of the same name is read instead.
    if (value != null)
      return value;
    synchronized (this) {
      return slots == null ? null : slots.get(name);
    }
  }

  /** Script write of name: the dynamic value first, then the script slot. */
  public void setSlot(String name, Object value, DynEnv env) {
    // Both 1 (stored) and 2 (refused) end the write. Only 0 reaches the slots.
    if (setDynamicValue(name, value, env) != 0)
      return;
    synchronized (this) {
      // Writing null removes the slot, so a later read returns null.
      if (value == null) {
        if (slots != null)
          slots.remove(name);
      } else {
        if (slots == null)
          slots = new Hashtable();
        slots.put(name, value);
      }
    }
  }

  /** Drops all script slots. */
  public synchronized void unlinkAllSlots() {
    // The table is created again on the next non-null write.
    slots = null;
  }
}

package ice.util.alg;

/**
 * Immutable compact listener list kept in an Object field: null when empty, the listener
 * itself for one, an Object[] for more. add and remove return a new value and never change
 * the old one.
 */
public final class Listeners {

  private Listeners() {}

  public static Object add(Object list, Object l) {
    // A null listener is ignored; a listener already present is added again.
    if (l == null) return list;
    if (list == null) return l;
    if (list instanceof Object[]) {
      Object[] old = (Object[]) list;
      Object[] res = new Object[old.length + 1];
      System.arraycopy(old, 0, res, 0, old.length);
      res[old.length] = l;
      return res;
    }
    return new Object[] { list, l };
  }

  public static Object remove(Object list, Object l) {
    if (list == null || l == null) return list;
    if (list instanceof Object[]) {
      Object[] old = (Object[]) list;
      int i = old.length - 1;
      while (i >= 0 && old[i] != l) i--;
      if (i < 0) return list;
      // Falls back to the bare listener when only one remains, keeping the single-listener form.
      if (old.length == 2) return old[1 - i];
      Object[] res = new Object[old.length - 1];
      System.arraycopy(old, 0, res, 0, i);
      System.arraycopy(old, i + 1, res, i, old.length - i - 1);
      return res;
    }
    // Identity, not equals, decides the match.
    return (list == l) ? null : list;
  }

  /** Returns the listener at index, or null past the end. */
  public static Object get(Object list, int index) {
    if (list == null || index < 0) return null;
    if (list instanceof Object[]) {
      Object[] arr = (Object[]) list;
      return (index < arr.length) ? arr[index] : null;
    }
    return (index == 0) ? list : null;
  }
}

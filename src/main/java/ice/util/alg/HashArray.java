/*
 * Keeps Object-keyed and int-keyed entries in one chained hash table; an int-keyed entry has a
 * null key and is matched by its index. Each public put and get goes through a private method that
 * takes the table's own lock unless the NO_SYNCHRONIZATION flag was given, then into an unlocked
 * doXxx worker. The iterator locks the same way, but only while it copies the entries in start().
 */
package ice.util.alg;

/**
 * Hash table with Object keys and int keys side by side. By default every access is
 * synchronized; with the NO_SYNCHRONIZATION flag it is not. Once sealed, it no longer changes.
 */
public class HashArray {

  private Entry[] table;
  private int count;
  private final boolean synchronize;
  private boolean sealed;

  /** Creates a synchronized table. */
  public HashArray() {
    this(0);
  }

  /** Creates a table; flags may hold ice.util.Defs.NO_SYNCHRONIZATION. */
  public HashArray(int flags) {
    synchronize = (flags & ice.util.Defs.NO_SYNCHRONIZATION) == 0;
    // The length stays a power of two (16, doubled by rehash), because slots are picked by masking
    // the hash with length - 1.
    table = new Entry[16];
  }

  public void put(Object key, Object value) {
    // A null key marks an int-keyed entry, so null cannot be an Object key.
    if (key == null) throw new NullPointerException();
    put(key, 0, value);
  }

  public void put(int key, Object value) {
    put(null, key, value);
  }

  public Object get(Object key) {
    return (key == null) ? null : get(key, 0);
  }

  public Object get(int key) {
    return get(null, key);
  }

  public Object remove(Object key) {
    // Only Object keys can be removed. doRemove looks up with index 0, which does not match
    // int-keyed entries because their key is null.
    if (key == null) return null;
    if (synchronize) {
      synchronized (this) {
        return doRemove(key);
      }
    }
    return doRemove(key);
  }

  /** Freezes the table: later changes throw IllegalStateException. */
  public synchronized void sealObject() {
    sealed = true;
  }

  public int size() {
    return count;
  }

  /** Returns an iterator over a snapshot of the entries taken at start(). */
  public Iterator newIterator() {
    return new Iterator(this);
  }

  private static int hash(Object key, int index) {
    // Int keys are multiplied by an odd constant to spread consecutive values. Folding the high
    // half into the low half matters because only the low bits choose the slot.
    int h = (key != null) ? key.hashCode() : index * 0x9E3779B9;
    return h ^ (h >>> 16);
  }

  /**
   * Takes no lock of its own. Its callers are the doXxx workers, which run under the lock when the
   * table is synchronized.
   */
  private Entry find(Object key, int index) {
    Entry[] tab = table;
    for (Entry e = tab[hash(key, index) & (tab.length - 1)]; e != null; e = e.next) {
      if (e.matches(key, index)) return e;
    }
    return null;
  }

  private void put(Object key, int index, Object value) {
    if (synchronize) {
      synchronized (this) {
        doPut(key, index, value);
      }
    } else {
      doPut(key, index, value);
    }
  }

  private Object get(Object key, int index) {
    if (synchronize) {
      synchronized (this) {
        return doGet(key, index);
      }
    }
    return doGet(key, index);
  }

  private Object doGet(Object key, int index) {
    Entry e = find(key, index);
    return (e != null) ? e.value : null;
  }

  private void doPut(Object key, int index, Object value) {
    if (sealed) throw new IllegalStateException("sealed");
    Entry e = find(key, index);
    if (e != null) {
      e.value = value;
      return;
    }
    // Grows before inserting once count reaches three quarters of the length. With 16 slots, the
    // 13th new key finds count 12 and doubles the table to 32.
    if (count >= table.length * 3 / 4) rehash();
    e = new Entry(key, index, value);
    int slot = hash(key, index) & (table.length - 1);
    e.next = table[slot];
    table[slot] = e;
    count++;
  }

  private Object doRemove(Object key) {
    if (sealed) throw new IllegalStateException("sealed");
    int slot = hash(key, 0) & (table.length - 1);
    Entry prev = null;
    for (Entry e = table[slot]; e != null; prev = e, e = e.next) {
      if (e.matches(key, 0)) {
        if (prev == null) table[slot] = e.next; else prev.next = e.next;
        count--;
        return e.value;
      }
    }
    return null;
  }

  private void rehash() {
    Entry[] old = table;
    // Moves the existing Entry objects into the new chains instead of copying them.
    Entry[] tab = new Entry[old.length * 2];
    for (int i = 0; i < old.length; i++) {
      Entry e = old[i];
      while (e != null) {
        Entry next = e.next;
        int slot = hash(e.key, e.index) & (tab.length - 1);
        e.next = tab[slot];
        tab[slot] = e;
        e = next;
      }
    }
    table = tab;
  }

  private Entry[] snapshot() {
    Entry[] result = new Entry[count];
    int n = 0;
    for (int i = 0; i < table.length; i++) {
      for (Entry e = table[i]; e != null; e = e.next) {
        // Copies each entry, so setting value on an entry from the iterator does not change the
        // table.
        result[n++] = new Entry(e.key, e.index, e.value);
      }
    }
    return result;
  }

  /** One key/value pair: an Object key, or an int key (index) when key is null. */
  public static class Entry {
    Object key;
    int index;
    public Object value;
    Entry next;

    Entry(Object key, int index, Object value) {
      this.key = key;
      this.index = index;
      this.value = value;
    }

    /** The int key of an int-keyed entry. */
    public int index() {
      return index;
    }

    boolean matches(Object k, int i) {
      return (k == null) ? (key == null && index == i) : k.equals(key);
    }
  }

  /** Walks the entries: start(); while (!done()) { entry(); next(); }. */
  public static class Iterator {
    private final HashArray owner;
    private Entry[] entries;
    private int position;

    Iterator(HashArray owner) {
      this.owner = owner;
    }

    public void start() {
      if (owner.synchronize) {
        synchronized (owner) {
          entries = owner.snapshot();
        }
      } else {
        entries = owner.snapshot();
      }
      position = 0;
    }

    public boolean done() {
      // Also true before start() has been called.
      return entries == null || position >= entries.length;
    }

    public Entry entry() {
      return entries[position];
    }

    public void next() {
      position++;
    }
  }
}

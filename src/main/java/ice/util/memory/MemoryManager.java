package ice.util.memory;

/**
 * Heap headroom checks. The heap counts as low when less than a safety margin is free
 * (4% of the maximum heap, at least 1 MB).
 */
public class MemoryManager {

  private static final MemoryManager instance = new MemoryManager();

  private final long threshold;

  private MemoryManager() {
    long max = Runtime.getRuntime().maxMemory();
    // 4% of the maximum, at least 1 MB. A 512 MB heap gives about 20.5 MB; with no heap limit it
    // is 1 MB.
    threshold = Math.max(1024L * 1024L, (max == Long.MAX_VALUE) ? 0 : max / 25);
  }

  public static MemoryManager getInstance() {
    return instance;
  }

  /** Bytes that can still be allocated: free heap plus the heap not yet claimed. */
  private static long available() {
    Runtime rt = Runtime.getRuntime();
    long max = rt.maxMemory();
    long total = rt.totalMemory();
    long free = rt.freeMemory();
    // No heap limit counts as unlimited, so isLowMemory is false and canAllocate is true.
    if (max == Long.MAX_VALUE) return Long.MAX_VALUE;
    // Heap the JVM has not yet claimed from the system still counts as available.
    return free + (max - total);
  }

  /** True when less than the safety margin is free. */
  public boolean isLowMemory() {
    return available() < threshold;
  }

  /** True when bytes can be allocated and the safety margin still stays free. */
  public boolean canAllocate(int bytes) {
    long avail = available();
    return avail == Long.MAX_VALUE || avail - bytes >= threshold;
  }
}

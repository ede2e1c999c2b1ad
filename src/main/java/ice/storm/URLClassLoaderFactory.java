package ice.storm;

/**
 * Supplies class loaders for code fetched from URLs. StormBase only stores it.
 */
public interface URLClassLoaderFactory {
}

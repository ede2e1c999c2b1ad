package ice.storm;

/**
 * Host hooks for scripts. StormBase only stores it for the scripters.
 */
public interface ScripterCallback {
}

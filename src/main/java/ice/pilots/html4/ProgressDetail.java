package ice.pilots.html4;

/**
 * The run of characters the lexer has just decoded: one instance is reused for every progress
 * call.
 */
class ProgressDetail {
    /**
     * Number of characters just decoded.
     */
    int length;

    /**
     * Where they start in buf.
     */
    int startpos;

    /**
     * The lexer's char buffer.
     */
    char[] buf;

    /**
     * The current encoding.
     */
    String enc;
}

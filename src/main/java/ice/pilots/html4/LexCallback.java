package ice.pilots.html4;

/**
 * What the HTML lexer reports to its listener: the tokens through the base lexer's callback, and
 * the progress of decoding after every buffer fill.
 */
interface LexCallback extends ice.dombase.LexBaseCallback {

    /**
     * @param inputReadProgress the total number of characters read so far
     * @param detail the run just decoded; reused, so copy what you keep
     */
    void progress(int inputReadProgress, ProgressDetail detail);
}

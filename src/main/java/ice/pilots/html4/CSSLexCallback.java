package ice.pilots.html4;

/**
 * Receiver of what CSSLex finds in a style sheet or a declaration block.
 */
interface CSSLexCallback {
    /**
     * One "name: value" declaration, given as two spans of buf (as CSSLookup.parseDeclaration
     * takes them).
     */
    void declaration(char[] buf, int nameOff, int nameLen, int valueOff, int valueLen);

    /** a rule with this selector text starts; its declarations follow */
    void startRule(String selector);

    void endRule();

    /** @import with the url and the media text (may be empty) */
    void importRule(String href, String media);

    /** @media block with the media text starts; its rules follow */
    void startMedia(String media);

    void endMedia();
}

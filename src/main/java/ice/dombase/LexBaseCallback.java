package ice.dombase;

import java.io.IOException;

/**
 * Receiver of the tokens that LexBase finds: tags, text, comments and declarations.
 * Names keep the case they have in the source. Attribute values and text come with their
 * character and entity references already replaced. Arrays passed in are the lexer's own
 * and are reused: copy what you keep. A callback may re-enter the lexer (document.write
 * through LexBase.parse(boolean, boolean)).
 */
public interface LexBaseCallback {

  /** Content mode returned by startTag: ordinary markup follows. */
  int CONTENT_NORMAL = 0;
  /** Content mode: raw text without references up to the matching end tag (script, style). */
  int CONTENT_RAW = 1;
  /** Content mode: text with references up to the matching end tag (textarea, title). */
  int CONTENT_ESCAPABLE_RAW = 2;

  /**
   * A start tag. attrNames[i] and attrValues[i], i < attrCount, are its attributes in source
   * order; a value is null when the attribute has no "=". empty is true for "/>".
   * Returns how the content after the tag is to be lexed (one of the CONTENT_ constants).
   */
  int startTag(LexBase lexer, String name, String[] attrNames, String[] attrValues,
               int attrCount, boolean empty) throws IOException;

  /** An end tag. */
  void endTag(LexBase lexer, String name) throws IOException;

  /** Character data, buf[start, start+length). Adjacent text may come in several calls. */
  void text(LexBase lexer, char[] buf, int start, int length) throws IOException;

  /** The inside of a comment, between "<!--" and "-->". */
  void comment(LexBase lexer, char[] buf, int start, int length) throws IOException;

  /**
   * A markup declaration or processing instruction, "<!DOCTYPE html>" or "<?xml ...?>":
   * the text between "<" and ">".
   */
  void declaration(LexBase lexer, String text) throws IOException;

  /** The input has ended; no more tokens follow until the lexer is fed again. */
  void endOfInput(LexBase lexer) throws IOException;
}

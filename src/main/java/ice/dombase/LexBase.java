package ice.dombase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Hashtable;

/**
 * Buffered SGML/HTML lexer core. It decodes characters from a Reader into char_buf and
 * reports start tags, end tags, text, comments and declarations to a LexBaseCallback, with
 * character and entity references replaced.
 * <p>
 * It is an InputStream so that a subclass can hand itself to a Reader and serve the bytes
 * of sourceInputStream (for instance to restart decoding in another charset).
 * <p>
 * Re-entrance (document.write): a callback may append text at bufEnd and call
 * parse(boolean, boolean) again. That nested level moves the new text in front of the
 * characters still unread, so that it follows the current token, lexes it as far as it is
 * complete, and returns; an unfinished tag is completed by what follows. Every nested level
 * ends with restoreBuffer, and at the outermost level restoreBuffer is also called after each
 * token, which is where a subclass may restart the whole input.
 */
public abstract class LexBase extends InputStream {

  /** lexerState: markup and text. */
  protected static final int STATE_DATA = 0;
  /** lexerState: text with references up to the end tag rawEndTag (else CONTENT_RAW: without). */
  private static final int STATE_ESCAPABLE_RAW = LexBaseCallback.CONTENT_ESCAPABLE_RAW;

  /** Space kept free for one read from the reader. */
  private static final int MIN_READ = 1024;
  /** Longest entity name that is looked up. */
  private static final int MAX_ENTITY = 32;

  /** The characters decoded so far; those from mark to bufEnd are not yet consumed. */
  protected char[] char_buf;
  /** End of the valid characters in char_buf. */
  protected int bufEnd;
  /** Start of the characters still needed: the start of the next token. */
  protected int mark;
  /** Number of characters read from the reader so far. */
  protected int inputReadProgress;
  /** State of the lexer: 0 for markup and text, else one of the CONTENT_ modes. */
  protected int lexerState;
  /** True once the reader has reached its end. */
  protected boolean done;
  /** Free for the subclass's checkMemory to count calls. */
  protected int memoryCheckCounter;
  /** Line counter that a subclass resets on a restart; the lexer itself does not count. */
  protected int lineNumber;
  /** Number of parse calls running on this lexer: 1 for the outermost one. */
  protected int lexerNestingLevel;
  /** Receiver of the tokens. */
  protected LexBaseCallback callback;
  /** Byte source that the read methods serve. */
  protected InputStream sourceInputStream;

  private Reader reader;

  /** Name of the element whose end tag ends raw text. */
  private String rawEndTag;
  /** Offset from mark up to which the current unfinished token has been searched. */
  private int resumeOffset;
  /** Characters at the end of the buffer that belong to outer levels and are not lexed. */
  private int levelTail;
  /** True while a callback runs. */
  private boolean inDispatch;
  /** Characters after the insertion point of the running callback's writes. */
  private int insertTail;
  /** Written characters between mark and the insertion point. */
  private int insertHead;
  /** True when the end of the input is to be flushed and reported (also on a nested request). */
  private boolean finishRequested;

  /** Scratch buffer for decoded text. */
  private char[] textBuf = new char[256];

  /** The references &#128; to &#159; read as windows-1252, the way documents mean them. */
  private static final String CP1252 =
    "\u20ac\ufffd\u201a\u0192\u201e\u2026\u2020\u2021\u02c6\u2030\u0160\u2039\u0152\ufffd\u017d\ufffd"
    + "\ufffd\u2018\u2019\u201c\u201d\u2022\u2013\u2014\u02dc\u2122\u0161\u203a\u0153\ufffd\u017e\u0178";

  /** The HTML 4 character entities (and apos). */
  private static final Hashtable ENTITIES = new Hashtable();

  static {
    String s =
    "nbsp 160 iexcl 161 cent 162 pound 163 curren 164 yen 165 brvbar 166 sect 167 " +
    "uml 168 copy 169 ordf 170 laquo 171 not 172 shy 173 reg 174 macr 175 " +
    "deg 176 plusmn 177 sup2 178 sup3 179 acute 180 micro 181 para 182 middot 183 " +
    "cedil 184 sup1 185 ordm 186 raquo 187 frac14 188 frac12 189 frac34 190 iquest 191 " +
    "Agrave 192 Aacute 193 Acirc 194 Atilde 195 Auml 196 Aring 197 AElig 198 Ccedil 199 " +
    "Egrave 200 Eacute 201 Ecirc 202 Euml 203 Igrave 204 Iacute 205 Icirc 206 Iuml 207 " +
    "ETH 208 Ntilde 209 Ograve 210 Oacute 211 Ocirc 212 Otilde 213 Ouml 214 times 215 " +
    "Oslash 216 Ugrave 217 Uacute 218 Ucirc 219 Uuml 220 Yacute 221 THORN 222 szlig 223 " +
    "agrave 224 aacute 225 acirc 226 atilde 227 auml 228 aring 229 aelig 230 ccedil 231 " +
    "egrave 232 eacute 233 ecirc 234 euml 235 igrave 236 iacute 237 icirc 238 iuml 239 " +
    "eth 240 ntilde 241 ograve 242 oacute 243 ocirc 244 otilde 245 ouml 246 divide 247 " +
    "oslash 248 ugrave 249 uacute 250 ucirc 251 uuml 252 yacute 253 thorn 254 yuml 255 " +
    "fnof 402 Alpha 913 Beta 914 Gamma 915 Delta 916 Epsilon 917 Zeta 918 Eta 919 " +
    "Theta 920 Iota 921 Kappa 922 Lambda 923 Mu 924 Nu 925 Xi 926 Omicron 927 " +
    "Pi 928 Rho 929 Sigma 931 Tau 932 Upsilon 933 Phi 934 Chi 935 Psi 936 " +
    "Omega 937 alpha 945 beta 946 gamma 947 delta 948 epsilon 949 zeta 950 eta 951 " +
    "theta 952 iota 953 kappa 954 lambda 955 mu 956 nu 957 xi 958 omicron 959 " +
    "pi 960 rho 961 sigmaf 962 sigma 963 tau 964 upsilon 965 phi 966 chi 967 " +
    "psi 968 omega 969 thetasym 977 upsih 978 piv 982 bull 8226 hellip 8230 prime 8242 " +
    "Prime 8243 oline 8254 frasl 8260 weierp 8472 image 8465 real 8476 trade 8482 alefsym 8501 " +
    "larr 8592 uarr 8593 rarr 8594 darr 8595 harr 8596 crarr 8629 lArr 8656 uArr 8657 " +
    "rArr 8658 dArr 8659 hArr 8660 forall 8704 part 8706 exist 8707 empty 8709 nabla 8711 " +
    "isin 8712 notin 8713 ni 8715 prod 8719 sum 8721 minus 8722 lowast 8727 radic 8730 " +
    "prop 8733 infin 8734 ang 8736 and 8743 or 8744 cap 8745 cup 8746 int 8747 " +
    "there4 8756 sim 8764 cong 8773 asymp 8776 ne 8800 equiv 8801 le 8804 ge 8805 " +
    "sub 8834 sup 8835 nsub 8836 sube 8838 supe 8839 oplus 8853 otimes 8855 perp 8869 " +
    "sdot 8901 lceil 8968 rceil 8969 lfloor 8970 rfloor 8971 lang 9001 rang 9002 loz 9674 " +
    "spades 9824 clubs 9827 hearts 9829 diams 9830 quot 34 amp 38 lt 60 gt 62 " +
    "apos 39 OElig 338 oelig 339 Scaron 352 scaron 353 Yuml 376 circ 710 tilde 732 " +
    "ensp 8194 emsp 8195 thinsp 8201 zwnj 8204 zwj 8205 lrm 8206 rlm 8207 ndash 8211 " +
    "mdash 8212 lsquo 8216 rsquo 8217 sbquo 8218 ldquo 8220 rdquo 8221 bdquo 8222 dagger 8224 " +
    "Dagger 8225 permil 8240 lsaquo 8249 rsaquo 8250 euro 8364 " +
    "";
    // Every name and number needs a following space, the last pair too. Otherwise indexOf returns
    // -1 and substring throws.
    int i = 0;
    int n = s.length();
    while (i < n) {
      int sp = s.indexOf(' ', i);
      int end = s.indexOf(' ', sp + 1);
      ENTITIES.put(s.substring(i, sp), Integer.valueOf(s.substring(sp + 1, end)));
      i = end + 1;
    }
  }

  /** Code point of the last reference decoded by decodeReference. */
  private int refCode;

  protected LexBase(LexBaseCallback callback) {
    this.callback = callback;
  }

  /** Sets the reader that readAtLeast decodes from. */
  protected void setReader(Reader reader) {
    this.reader = reader;
  }

  /** Called before each token; may throw to stop lexing (for instance when memory is low). */
  protected abstract void checkMemory() throws IOException;

  /**
   * Reads at least goodAmount characters from the reader (fewer at its end, which sets done)
   * and appends them at bufEnd. To make room it first moves the characters from mark on to
   * the start of char_buf, or into a larger buffer; mark then becomes 0.
   */
  protected void readAtLeast(int goodAmount) throws IOException {
    // makeRoom leaves at least goodAmount free, so each read gets a positive length until
    // goodAmount is reached.
    makeRoom(goodAmount < MIN_READ ? MIN_READ : goodAmount);
    if (reader == null) {
      return;
    }
    int got = 0;
    while (got < goodAmount) {
      int n = reader.read(char_buf, bufEnd, char_buf.length - bufEnd);
      if (n < 0) {
        done = true;
        break;
      }
      bufEnd += n;
      got += n;
      inputReadProgress += n;
    }
  }

  /** Sets the buffer, the state and the mark back as a parse level ends. */
  protected void restoreBuffer(char[] buf, int state, int mark) {
    this.char_buf = buf;
    this.lexerState = state;
    this.mark = mark;
  }

  /** Lexes the whole input to its end. */
  public void parse() throws IOException {
    parse(false, true);
  }

  /**
   * Lexes what the buffer and the reader hold. restart starts from the initial state (for
   * the first call on a new lexer); finish means that no more input follows, so the end is
   * flushed and reported. Called again from a callback, it lexes the text appended at bufEnd
   * since that callback began, as a nested level.
   */
  public void parse(boolean restart, boolean finish) throws IOException {
    // A call made during lexing keeps a finish request for the outermost loop and never resets
    // state. Only a call from inside a callback lexes new text.
    if (lexerNestingLevel > 0) {
      if (finish) {
        finishRequested = true;
      }
      if (inDispatch) {
        parseNested();
      }
      return;
    }
    if (restart) {
      lexerState = STATE_DATA;
      rawEndTag = null;
      resumeOffset = 0;
      done = false;
    }
    if (char_buf == null) {
      makeRoom(MIN_READ);
    }
    finishRequested = finish;
    levelTail = 0;
    inDispatch = false;
    // Level 1 is the outermost parse. Only it reads from the reader, flushes the end, and lets the
    // subclass restore the buffer after each token.
    lexerNestingLevel = 1;
    try {
      while (true) {
        lexTokens();
        if (!finishRequested) {
          break;
        }
        // END is sent once per pass. Another pass runs only if the subclass supplied new input in
        // afterToken.
        dispatch(END, null, null, null, 0, false, 0);
        afterToken();
        // Lexing goes on only when the subclass restarted the input.
        if (mark >= bufEnd && (done || reader == null)) {
          break;
        }
      }
    } finally {
      // This runs even when a callback or checkMemory throws, so a later parse is not mistaken for
      // a nested one.
      restoreBuffer(char_buf, lexerState, mark);
      lexerNestingLevel = 0;
    }
  }

  /** A nested level: moves the newly appended text to the insertion point and lexes it. */
  private void parseNested() throws IOException {
    // These are characters written by the running callback and not yet lexed: everything unread,
    // minus earlier writes still pending and minus the unread outer text. Example: with "XYZ"
    // unread when the callback began (insertTail 3) and "ab" written, added is 2.
    int added = bufEnd - mark - insertHead - insertTail;
    if (added > 0 && insertTail > 0) {
      // The written text is copied aside first because shifting the tail right overwrites it. The
      // result is "abXYZ". With no tail, the text is already in place.
      char[] tmp = new char[added];
      int at = mark + insertHead;
      System.arraycopy(char_buf, bufEnd - added, tmp, 0, added);
      System.arraycopy(char_buf, at, char_buf, at + added, insertTail);
      System.arraycopy(tmp, 0, char_buf, at, added);
    }
    int savedTail = levelTail;
    boolean savedInDispatch = inDispatch;
    // The outer unread text becomes this level's tail, so the nested level lexes only written text
    // and never reads from the reader.
    levelTail = insertTail;
    inDispatch = false;
    resumeOffset = 0;
    lexerNestingLevel++;
    try {
      lexTokens();
    } finally {
      restoreBuffer(char_buf, lexerState, mark);
      lexerNestingLevel--;
      levelTail = savedTail;
      inDispatch = savedInDispatch;
      // Written text the nested level left unlexed, such as an unfinished "<b", stays in front of
      // the tail. The next write goes after it and can complete that tag.
      insertHead = bufEnd - mark - insertTail;
      resumeOffset = 0;
    }
  }

  // ------------------------------------------------------------------------------------------
  // Tokens

  /** Lexes tokens until the input at this level runs out. */
  private void lexTokens() throws IOException {
    while (true) {
      if (mark >= limit()) {
        if (!fill()) {
          return;
        }
        continue;
      }
      checkMemory();
      boolean progress;
      if (lexerState != STATE_DATA) {
        progress = lexRawText();
      } else {
        progress = (char_buf[mark] == '<') ? lexMarkup() : lexText(0);
      }
      if (!progress) {
        return;
      }
    }
  }

  /** Text from offset from on, up to the next '<'. */
  private boolean lexText(int from) throws IOException {
    int i = (resumeOffset > from) ? resumeOffset : from;
    boolean atLimit;
    while (true) {
      int lim = limit() - mark;
      while (i < lim && char_buf[mark + i] != '<') {
        i++;
      }
      atLimit = (i >= lim);
      if (!atLimit || !fill()) {
        break;
      }
    }
    int len = i;
    // At the limit more input may follow, so a possible reference or CR at the end is held back.
    if (atLimit && !atEnd()) {
      len = safeTextEnd(i);
      if (len == 0) {
        // Nothing can go out yet. The scanned length is kept so that the next call does not search
        // it again.
        resumeOffset = i;
        return false;
      }
    }
    emitText(len, true);
    return true;
  }

  /** Length of the text that can be given out now: without a reference or CR cut at the end. */
  private int safeTextEnd(int len) {
    // A reference is at most MAX_ENTITY characters plus '&' and '#', so only the last 34
    // characters are searched back for '&'. Example: "a &am" at the limit returns 2, so "a " goes
    // out and "&am" waits.
    int min = (len > MAX_ENTITY + 2) ? len - MAX_ENTITY - 2 : 0;
    for (int k = len - 1; k >= min; k--) {
      char c = char_buf[mark + k];
      if (c == '&') {
        return k;
      }
      if (!(c == '#' || isLetterOrDigit(c))) {
        break;
      }
    }
    // A trailing CR waits so that a CR LF split across reads still becomes one LF.
    if (len > 0 && char_buf[mark + len - 1] == '\r') {
      return len - 1;
    }
    return len;
  }

  /** Raw text up to the end tag of rawEndTag. */
  private boolean lexRawText() throws IOException {
    String tag = rawEndTag;
    int tl = tag.length();
    int i = resumeOffset;
    int found;
    while (true) {
      int lim = limit() - mark;
      found = -1;
      // A match needs "</", the name and one more character to test for a tag end: nine characters
      // from i for "script". The name compares case-insensitively.
      while (i + 2 + tl < lim) {
        if (char_buf[mark + i] == '<' && char_buf[mark + i + 1] == '/'
            && tag.regionMatches(true, 0, new String(char_buf, mark + i + 2, tl), 0, tl)
            && isTagEnd(char_buf[mark + i + 2 + tl])) {
          found = i;
          break;
        }
        i++;
      }
      if (found >= 0) {
        break;
      }
      resumeOffset = i;
      if (fill()) {
        continue;
      }
      // At the end of input, an unclosed raw element takes the rest as text.
      if (atEnd()) {
        emitText(lim, lexerState == STATE_ESCAPABLE_RAW);
        return true;
      }
      return false;
    }
    boolean refs = (lexerState == STATE_ESCAPABLE_RAW);
    // The end tag is not consumed here. It is lexed next, in STATE_DATA, as an END_TAG.
    lexerState = STATE_DATA;
    rawEndTag = null;
    resumeOffset = 0;
    if (found > 0) {
      emitText(found, refs);
    }
    return true;
  }

  /** Markup: mark is at a '<'. */
  private boolean lexMarkup() throws IOException {
    // A '<' alone at the end of input is text.
    if (!need(1)) {
      if (atEnd()) {
        emitText(1, false);
        return true;
      }
      return false;
    }
    char c = char_buf[mark + 1];
    if (isLetter(c)) {
      return lexStartTag();
    }
    if (c == '/') {
      return lexEndTag();
    }
    if (c == '!') {
      return lexBang();
    }
    if (c == '?') {
      return lexDeclaration();
    }
    // Any other character after '<', such as a space or digit, makes text. The search starts after
    // the '<' so it is not taken as markup again.
    return lexText(1);
  }

  private boolean lexStartTag() throws IOException {
    while (true) {
      int len = scanStartTag();
      if (len > 0) {
        String name = tagName;
        String[] names = attrNames;
        String[] values = attrValues;
        int count = attrCount;
        boolean empty = tagEmpty;
        // The arrays now belong to the callback. Clearing them makes a nested start tag allocate
        // new arrays instead of overwriting these.
        attrNames = null;
        attrValues = null;
        // The tag is consumed before dispatch so that text written by the callback lands right
        // after it.
        consume(len);
        int mode = dispatch(START, name, names, values, count, empty, 0);
        // A mode other than normal makes the following content raw text that ends only at this
        // element's end tag.
        if (mode != LexBaseCallback.CONTENT_NORMAL) {
          lexerState = mode;
          rawEndTag = name;
        }
        afterToken();
        return true;
      }
      if (!fill()) {
        return dropAtEnd();
      }
    }
  }

  // Results of scanStartTag.
  private String tagName;
  private String[] attrNames;
  private String[] attrValues;
  private int attrCount;
  private boolean tagEmpty;

  /** Scans a start tag at mark; returns its length, or -1 when it is not complete. */
  private int scanStartTag() {
    int lim = limit() - mark;
    int p = 1;
    // The name stops at a space, '/' or '>', so "<br/>" gives "br".
    while (p < lim && !isTagEnd(char_buf[mark + p])) {
      p++;
    }
    if (p >= lim) {
      return -1;
    }
    tagName = new String(char_buf, mark + 1, p - 1);
    attrCount = 0;
    tagEmpty = false;
    while (true) {
      while (p < lim && isSpace(char_buf[mark + p])) {
        p++;
      }
      if (p >= lim) {
        return -1;
      }
      char c = char_buf[mark + p];
      if (c == '>') {
        return p + 1;
      }
      if (c == '/') {
        if (p + 1 >= lim) {
          return -1;
        }
        if (char_buf[mark + p + 1] == '>') {
          tagEmpty = true;
          return p + 2;
        }
        p++;
        continue;
      }
      int ns = p;
      p++;
      while (p < lim) {
        c = char_buf[mark + p];
        if (isSpace(c) || c == '>' || c == '/' || c == '=') {
          break;
        }
        p++;
      }
      if (p >= lim) {
        return -1;
      }
      String name = new String(char_buf, mark + ns, p - ns);
      int q = p;
      while (q < lim && isSpace(char_buf[mark + q])) {
        q++;
      }
      if (q >= lim) {
        return -1;
      }
      String value = null;
      if (char_buf[mark + q] == '=') {
        q++;
        while (q < lim && isSpace(char_buf[mark + q])) {
          q++;
        }
        if (q >= lim) {
          return -1;
        }
        char quote = char_buf[mark + q];
        if (quote == '"' || quote == '\'') {
          int e = q + 1;
          while (e < lim && char_buf[mark + e] != quote) {
            e++;
          }
          if (e >= lim) {
            return -1;
          }
          value = decodeAttribute(q + 1, e);
          p = e + 1;
        } else if (quote == '>') {
          // In "a= >" the value is empty and the '>' is left to end the tag.
          value = "";
          p = q;
        } else {
          // An unquoted value ends only at a space or '>', so href=/x/> gives "/x/".
          int e = q;
          while (e < lim && !isSpace(char_buf[mark + e]) && char_buf[mark + e] != '>') {
            e++;
          }
          if (e >= lim) {
            return -1;
          }
          value = decodeAttribute(q, e);
          p = e;
        }
      } else {
        p = q;
      }
      addAttribute(name, value);
    }
  }

  /** Adds an attribute; a repeated name (in any case) keeps the first value. */
  private void addAttribute(String name, String value) {
    for (int i = 0; i < attrCount; i++) {
      if (attrNames[i].equalsIgnoreCase(name)) {
        return;
      }
    }
    // Capacity starts at 4 and doubles.
    if (attrNames == null || attrCount == attrNames.length) {
      int n = (attrNames == null) ? 4 : attrCount * 2;
      String[] nn = new String[n];
      String[] nv = new String[n];
      if (attrCount > 0) {
        System.arraycopy(attrNames, 0, nn, 0, attrCount);
        System.arraycopy(attrValues, 0, nv, 0, attrCount);
      }
      attrNames = nn;
      attrValues = nv;
    }
    attrNames[attrCount] = name;
    attrValues[attrCount] = value;
    attrCount++;
  }

  /** An end tag, or "&lt;/" followed by something else: mark is at "&lt;/". */
  private boolean lexEndTag() throws IOException {
    while (true) {
      int lim = limit() - mark;
      if (lim > 2) {
        char c = char_buf[mark + 2];
        // "</>" is skipped without a token.
        if (c == '>') {
          consume(3);
          return true;
        }
        int p = 2;
        while (p < lim && char_buf[mark + p] != '>') {
          p++;
        }
        if (p < lim) {
          // Only the name up to a tag end counts: "</b foo>" gives "b".
          if (isLetter(c)) {
            int e = 2;
            while (e < p && !isTagEnd(char_buf[mark + e])) {
              e++;
            }
            String name = new String(char_buf, mark + 2, e - 2);
            consume(p + 1);
            dispatch(END_TAG, name, null, null, 0, false, 0);
          } else {
            // Not a tag: the text up to '>' counts as a comment.
            int n = decodeInto(mark + 2, p - 2, false, false);
            consume(p + 1);
            dispatch(COMMENT, null, null, null, 0, false, n);
          }
          afterToken();
          return true;
        }
      }
      if (!fill()) {
        // A bare "</" at the end is text. A longer unfinished end tag is dropped.
        if (lim == 2 && atEnd()) {
          emitText(2, false);
          return true;
        }
        return dropAtEnd();
      }
    }
  }

  /** "&lt;!": a comment, a CDATA section or a declaration. */
  private boolean lexBang() throws IOException {
    // With fewer than four characters available, lexDeclaration waits for more input or drops them
    // at the end.
    if (!need(3)) {
      return lexDeclaration();
    }
    if (char_buf[mark + 2] == '-' && char_buf[mark + 3] == '-') {
      return lexComment();
    }
    if (char_buf[mark + 2] == '[') {
      if (!need(8)) {
        return lexDeclaration();
      }
      // The CDATA opener compares case-sensitively; any other "<![" is a declaration.
      if (new String(char_buf, mark, 9).equals("<![CDATA[")) {
        return lexCData();
      }
    }
    return lexDeclaration();
  }

  private boolean lexComment() throws IOException {
    int start = 4;
    // "<!-->" and "<!--->" are empty comments.
    if (need(4) && char_buf[mark + 4] == '>') {
      return emitComment(start, start, 5);
    }
    if (need(5) && char_buf[mark + 4] == '-' && char_buf[mark + 5] == '>') {
      return emitComment(start, start, 6);
    }
    int i = (resumeOffset > start) ? resumeOffset : start;
    while (true) {
      int lim = limit() - mark;
      while (i + 2 < lim) {
        if (char_buf[mark + i] == '-' && char_buf[mark + i + 1] == '-'
            && char_buf[mark + i + 2] == '>') {
          return emitComment(start, i, i + 3);
        }
        i++;
      }
      resumeOffset = i;
      if (fill()) {
        continue;
      }
      if (atEnd()) {
        // An unclosed comment takes the rest of the input.
        return emitComment(start, (lim > start) ? lim : start, lim);
      }
      return false;
    }
  }

  private boolean emitComment(int start, int end, int len) throws IOException {
    int n = decodeInto(mark + start, end - start, false, false);
    resumeOffset = 0;
    consume(len);
    dispatch(COMMENT, null, null, null, 0, false, n);
    afterToken();
    return true;
  }

  /** "&lt;![CDATA[ ... ]]&gt;": the inside is text. */
  private boolean lexCData() throws IOException {
    int i = (resumeOffset > 9) ? resumeOffset : 9;
    while (true) {
      int lim = limit() - mark;
      while (i + 2 < lim) {
        if (char_buf[mark + i] == ']' && char_buf[mark + i + 1] == ']'
            && char_buf[mark + i + 2] == '>') {
          // References are not replaced inside CDATA, and an empty section gives no token.
          int n = decodeInto(mark + 9, i - 9, false, false);
          resumeOffset = 0;
          consume(i + 3);
          if (n > 0) {
            dispatch(TEXT, null, null, null, 0, false, n);
            afterToken();
          }
          return true;
        }
        i++;
      }
      resumeOffset = i;
      if (fill()) {
        continue;
      }
      if (atEnd()) {
        int n = decodeInto(mark + 9, lim - 9, false, false);
        resumeOffset = 0;
        consume(lim);
        if (n > 0) {
          dispatch(TEXT, null, null, null, 0, false, n);
          afterToken();
        }
        return true;
      }
      return false;
    }
  }

  /** "&lt;!..." or "&lt;?...": up to the next '>'. */
  private boolean lexDeclaration() throws IOException {
    int i = (resumeOffset > 2) ? resumeOffset : 2;
    while (true) {
      int lim = limit() - mark;
      while (i < lim && char_buf[mark + i] != '>') {
        i++;
      }
      if (i < lim) {
        // The text excludes '<' and '>': "<!DOCTYPE html>" gives "!DOCTYPE html".
        String text = new String(char_buf, mark + 1, i - 1);
        resumeOffset = 0;
        consume(i + 1);
        dispatch(DECLARATION, text, null, null, 0, false, 0);
        afterToken();
        return true;
      }
      resumeOffset = i;
      if (!fill()) {
        return dropAtEnd();
      }
    }
  }

  /** An unfinished tag at the end of the input is dropped; before the end, wait for more. */
  private boolean dropAtEnd() {
    // Returning false makes lexTokens stop until more input comes.
    if (!atEnd()) {
      return false;
    }
    resumeOffset = 0;
    consume(limit() - mark);
    return true;
  }

  /** Gives out len characters from mark as text, then consumes them. */
  private void emitText(int len, boolean refs) throws IOException {
    int n = decodeInto(mark, len, refs, false);
    resumeOffset = 0;
    consume(len);
    if (n > 0) {
      dispatch(TEXT, null, null, null, 0, false, n);
      afterToken();
    }
  }

  // ------------------------------------------------------------------------------------------
  // Dispatch

  private static final int START = 0;
  private static final int END_TAG = 1;
  private static final int TEXT = 2;
  private static final int COMMENT = 3;
  private static final int DECLARATION = 4;
  private static final int END = 5;

  /**
   * Calls the callback. Text and comments are in textBuf[0, length). While it runs, text
   * appended at bufEnd and lexed by a nested parse is inserted right after this token.
   */
  private int dispatch(int kind, String name, String[] names, String[] values, int count,
                       boolean empty, int length) throws IOException {
    int savedHead = insertHead;
    int savedTail = insertTail;
    boolean savedInDispatch = inDispatch;
    insertHead = 0;
    // The characters unread when the callback starts are the tail that its writes go in front of.
    // Outer values are restored afterwards because callbacks nest.
    insertTail = bufEnd - mark;
    inDispatch = true;
    try {
      switch (kind) {
      case START:
        if (names == null) {
          names = new String[0];
          values = names;
        }
        return callback.startTag(this, name, names, values, count, empty);
      case END_TAG:
        callback.endTag(this, name);
        break;
      case TEXT:
        callback.text(this, textBuf, 0, length);
        break;
      case COMMENT:
        callback.comment(this, textBuf, 0, length);
        break;
      case DECLARATION:
        callback.declaration(this, name);
        break;
      default:
        callback.endOfInput(this);
        break;
      }
      return LexBaseCallback.CONTENT_NORMAL;
    } finally {
      insertHead = savedHead;
      insertTail = savedTail;
      inDispatch = savedInDispatch;
    }
  }

  /** After each token of the outermost level the subclass may restore or restart the buffer. */
  private void afterToken() {
    // Only the outermost level offers this hook, because nested levels restore when they return.
    if (lexerNestingLevel == 1) {
      restoreBuffer(char_buf, lexerState, mark);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Buffer

  /** End of the characters this level may lex. */
  private int limit() {
    return bufEnd - levelTail;
  }

  /** True when no more input can come at this level and the end is to be flushed. */
  private boolean atEnd() {
    // Nested levels never flush, so an unfinished tag in written text waits for the text that
    // follows.
    return lexerNestingLevel == 1 && finishRequested;
  }

  /** Reads more from the reader; only the outermost level reads. */
  private boolean fill() throws IOException {
    // Only the outermost level without an outer tail reads from the reader.
    if (lexerNestingLevel > 1 || levelTail > 0 || reader == null || done) {
      return false;
    }
    // This is measured from mark because readAtLeast may move mark to 0.
    int before = bufEnd - mark;
    readAtLeast(1);
    return bufEnd - mark > before;
  }

  /** Makes the character at mark + offset available if the input has it. */
  private boolean need(int offset) throws IOException {
    while (mark + offset >= limit()) {
      if (!fill()) {
        return false;
      }
    }
    return true;
  }

  private void makeRoom(int room) {
    if (char_buf == null) {
      char_buf = new char[(room > 4096) ? room : 4096];
      mark = bufEnd = 0;
      return;
    }
    if (char_buf.length - bufEnd >= room) {
      return;
    }
    // Only unread characters are kept, moved to index 0. Lexer positions are offsets from mark or
    // counts from bufEnd, so they stay valid. Example: length 4096, mark 3000, bufEnd 4000, room
    // 1024: the 1000 kept characters move to the front.
    int keep = bufEnd - mark;
    if (keep + room <= char_buf.length) {
      System.arraycopy(char_buf, mark, char_buf, 0, keep);
    } else {
      // Growth is at least double, so repeated appends stay cheap.
      int len = char_buf.length * 2;
      if (len < keep + room) {
        len = keep + room;
      }
      char[] buf = new char[len];
      System.arraycopy(char_buf, mark, buf, 0, keep);
      char_buf = buf;
    }
    mark = 0;
    bufEnd = keep;
  }

  /** Moves mark over n characters. */
  private void consume(int n) {
    mark += n;
    resumeOffset = 0;
  }

  // ------------------------------------------------------------------------------------------
  // References

  /**
   * Copies char_buf[from, from+len) into textBuf with CR LF and CR turned into LF and, if refs,
   * the references replaced. Returns the number of characters in textBuf.
   */
  private int decodeInto(int from, int len, boolean refs, boolean inAttribute) {
    // Output never exceeds len: a reference spans at least three characters and yields at most
    // two, and CR LF shrinks. textBuf is shared, so text handed to a callback is overwritten by
    // the next decode, including a nested one.
    if (textBuf.length < len) {
      textBuf = new char[len + 64];
    }
    char[] out = textBuf;
    int o = 0;
    int end = from + len;
    int p = from;
    while (p < end) {
      char c = char_buf[p];
      if (c == '\r') {
        out[o++] = '\n';
        p++;
        if (p < end && char_buf[p] == '\n') {
          p++;
        }
        continue;
      }
      if (c == '&' && refs) {
        int q = decodeReference(p, end, inAttribute);
        if (q > p) {
          if (refCode > 0xffff) {
            // Example: 0x1F600 gives 0xD83D then 0xDE00.
            out[o++] = (char) (0xd800 + ((refCode - 0x10000) >> 10));
            out[o++] = (char) (0xdc00 + ((refCode - 0x10000) & 0x3ff));
          } else {
            out[o++] = (char) refCode;
          }
          p = q;
          continue;
        }
      }
      out[o++] = c;
      p++;
    }
    return o;
  }

  private String decodeAttribute(int from, int to) {
    int n = decodeInto(mark + from, to - from, true, true);
    return new String(textBuf, 0, n);
  }

  /**
   * Decodes the reference at char_buf[p] (an '&'), stopping before end. Returns the index
   * after it with the code point in refCode, or p when it is no reference.
   */
  private int decodeReference(int p, int end, boolean inAttribute) {
    int q = p + 1;
    if (q >= end) {
      return p;
    }
    char c = char_buf[q];
    if (c == '#') {
      q++;
      int radix = 10;
      if (q < end && (char_buf[q] == 'x' || char_buf[q] == 'X')) {
        radix = 16;
        q++;
      }
      int start = q;
      int code = 0;
      while (q < end) {
        int d = Character.digit(char_buf[q], radix);
        // Character.digit also accepts non-ASCII digits. Rejecting anything above 'f' leaves only
        // ASCII digits and hex letters.
        if (d < 0 || char_buf[q] > 'f') {
          break;
        }
        // Digits keep being consumed once the value passes 0x10ffff, but it stops growing, so the
        // int cannot overflow. "&#x110000;" becomes U+FFFD below.
        if (code <= 0x10ffff) {
          code = code * radix + d;
        }
        q++;
      }
      // "&#;" or "&#x" with no digits is not a reference.
      if (q == start) {
        return p;
      }
      if (q < end && char_buf[q] == ';') {
        q++;
      }
      // Codes 128 to 159 index CP1252 at code - 0x80. NUL, surrogates and values beyond Unicode
      // become U+FFFD.
      if (code >= 0x80 && code <= 0x9f) {
        code = CP1252.charAt(code - 0x80);
      } else if (code == 0 || code > 0x10ffff || (code >= 0xd800 && code <= 0xdfff)) {
        code = 0xfffd;
      }
      refCode = code;
      return q;
    }
    if (!isLetter(c)) {
      return p;
    }
    int start = q;
    // A name longer than MAX_ENTITY is cut and looked up as cut.
    while (q < end && q - start < MAX_ENTITY && isLetterOrDigit(char_buf[q])) {
      q++;
    }
    String name = new String(char_buf, start, q - start);
    Integer value = (Integer) ENTITIES.get(name);
    if (value != null) {
      if (q < end && char_buf[q] == ';') {
        refCode = value.intValue();
        return q + 1;
      }
      // In an attribute, a name without ';' followed by '=' stays literal, which keeps query
      // strings like "a=1&copy=2". With ';' it is always decoded.
      if (inAttribute && q < end && char_buf[q] == '=') {
        return p;
      }
      refCode = value.intValue();
      return q;
    }
    if (!inAttribute) {
      // A Latin-1 entity name without ';' directly followed by letters or digits.
      for (int k = name.length() - 1; k >= 2; k--) {
        value = (Integer) ENTITIES.get(name.substring(0, k));
        if (value != null && value.intValue() <= 0xff) {
          refCode = value.intValue();
          return start + k;
        }
      }
    }
    return p;
  }

  // ------------------------------------------------------------------------------------------
  // Characters

  private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }

  private static boolean isTagEnd(char c) {
    return isSpace(c) || c == '/' || c == '>';
  }

  private static boolean isLetter(char c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
  }

  private static boolean isLetterOrDigit(char c) {
    return isLetter(c) || (c >= '0' && c <= '9');
  }

  // ------------------------------------------------------------------------------------------
  // InputStream: the bytes of sourceInputStream

  public int read() throws IOException {
    return (sourceInputStream == null) ? -1 : sourceInputStream.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return (sourceInputStream == null) ? -1 : sourceInputStream.read(b, off, len);
  }

  public int available() throws IOException {
    return (sourceInputStream == null) ? 0 : sourceInputStream.available();
  }

  public void close() throws IOException {
    if (sourceInputStream != null) {
      sourceInputStream.close();
    }
  }
}

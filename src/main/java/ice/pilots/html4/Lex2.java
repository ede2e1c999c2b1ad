package ice.pilots.html4;

import ice.dombase.LexBase;
import ice.util.ICEException;
import ice.util.encoding.CharIO;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

// HTML Lexer
// Object:
// implement lexical analyser of html document. works as filter converts
// charset representation.

final class Lex2 extends LexBase {
  /**
   * In rare cases charset can be defined inside page with existing information.
   * To workaround this issue we need some magic. We reserve finite size of
   * pre-scan buffer. All bytes read from the input stream during initial buffer
   * loading are keeped. If charset will be found meanwhile this buffer will be
   * used as a source for charset pre-scan. Otherwise this buffer will be
   * returned from lexers reader.
   */
  private byte[] encodingPrescanBuffer;
  /**
   * An offset of -1 marks the prescan buffer as used up. From then on the stream calls pass
   * through to the source.
   */
  private int encodingPrescanOffset;
  private int encodingPrescanLength;

  private String requestedEncoding;

  /**
   * Size of initial pre-scan buffer.
   */
  private static final int ENCODING_SCAN_SIZE = 512;

  // Initial char buffer size
  private static final int CHAR_BUFFER_SIZE = 4096;

  /**
   * Current encoding used by the reader.
   */
  String curEncoding;

  /**
   * Is encoding locked
   */
  private boolean lockedEncoding = false;
  
  /**
   * One detail object is reused for every progress call, so listeners must copy any field they
   * want to keep.
   */
  private final ProgressDetail progDet = new ProgressDetail(); 

  /**
   * Create new Lexer instance based on specified listener
   * 
   * @param listener
   *            recipient of scanner output
   */
  Lex2(LexCallback listener) {
    super(listener);
    char_buf = new char[CHAR_BUFFER_SIZE];
  }

  // //////////////////////////////////////////////////////////////////////////
  // CONTENT GENERATION
  // //////////////////////////////////////////////////////////////////////////

  /**
   * Append content generated on nested lexer level to current level.
   * 
   * @param content
   *            the generated content
   */
  void appendGeneratedContent(StringBuffer content) {
    int len = content.length();
    if (len != 0) {
      makeRoomForGeneratedContent(len);
      content.getChars(0, len, char_buf, bufEnd);
      bufEnd += len;
    }
  }

  /**
   * Append content generated on nested lexer level to current level.
   * 
   * @param content
   *            the generated content
   */
  public void appendGeneratedContent(String content) {
    int len = content.length();
    if (len != 0) {
      makeRoomForGeneratedContent(len);
      content.getChars(0, len, char_buf, bufEnd);
      bufEnd += len;
    }
  }

  /**
   * Move part of the buffer in order to provide enough room for generated
   * content.
   * 
   * @param requiredSpace
   */
  private void makeRoomForGeneratedContent(int requiredSpace) {
    // Compacts or grows the buffer so that len characters fit after bufEnd. Only the data from
    // mark onward is kept, and afterwards mark is 0.
    int bufLen = char_buf.length;

    // check if available room is sufficient
    if (bufEnd + requiredSpace <= bufLen) {
      return;
    }

    int usedSpace = bufEnd - mark;
    int totalSpaceRequired = usedSpace + requiredSpace;

    // check if current buffer suffice
    if (totalSpaceRequired <= bufLen) {
      // move valid data to buffer beginning
      System.arraycopy(char_buf, mark, char_buf, 0, usedSpace);
    }
    else {
      // need larger buffer
      int newBufLen = bufLen * 2;
      if (totalSpaceRequired > newBufLen) {
        newBufLen = totalSpaceRequired;
      }
      char[] newBuf = new char[newBufLen];

      // move valid data to new buffer beginning
      System.arraycopy(char_buf, mark, newBuf, 0, usedSpace);

      // set new buffer
      char_buf = newBuf;
    }
    mark = 0;
    bufEnd = usedSpace;
  }

  // //////////////////////////////////////////////////////////////////////////
  // ENCODING PRESCAN
  // //////////////////////////////////////////////////////////////////////////

  private boolean isInEncodingPrescan() {
    // a negative offset means the prescan buffer is exhausted
    return encodingPrescanOffset >= 0;
  }

  private void resetEncodingPrescan() {
    encodingPrescanOffset = 0;
  }

  // //////////////////////////////////////////////////////////////////////////
  // InputStream implementation
  // Reimplementation in order to allow prescan and switching
  // //////////////////////////////////////////////////////////////////////////

  public void close() throws IOException {
    if (encodingPrescanOffset >= 0) {
      // drop the prescan buffer
      encodingPrescanOffset = -1;
      encodingPrescanBuffer = null;
    }
    super.close();
  }

  public int available() throws IOException {
    if (encodingPrescanOffset >= 0) {
      return encodingPrescanLength - encodingPrescanOffset;
    }
    return super.available();
  }

  /**
   * Serves the buffered prescan bytes first and masks them to 0..255 as InputStream requires. The
   * source is read only after the buffer is used up.
   */
  public int read() throws IOException {
    if (encodingPrescanOffset >= 0) {
      if (encodingPrescanOffset != encodingPrescanLength) {
        return 0xff & encodingPrescanBuffer[encodingPrescanOffset++];
      }
      encodingPrescanOffset = -1;
      encodingPrescanBuffer = null;
    }
    return super.read();
  }

  /**
   * A read never crosses from the prescan buffer into the source, so a short read can happen at
   * that boundary.
   */
  public int read(byte buf[], int start, int len) throws IOException {
    if (encodingPrescanOffset >= 0) {
      int availableLength = encodingPrescanLength - encodingPrescanOffset;
      if (availableLength == 0) {
        encodingPrescanOffset = -1;
        encodingPrescanBuffer = null;
      } else {
        if (len > availableLength) {
          len = availableLength;
        }
        System.arraycopy(encodingPrescanBuffer, encodingPrescanOffset, buf,
            start, len);
        encodingPrescanOffset += len;
        return len;
      }
    }
    return super.read(buf, start, len);
  }

  public long skip(long n) throws IOException {
    if (encodingPrescanOffset >= 0) {
      int availableLength = encodingPrescanLength - encodingPrescanOffset;
      if (availableLength == 0) {
        encodingPrescanOffset = -1;
        encodingPrescanBuffer = null;
      } else {
        int offs = (availableLength < n) ? availableLength : (int) n;
        encodingPrescanOffset += offs;
        return offs;
      }
    }
    return super.skip(n);
  }

  /**
   * Reads up to 512 bytes ahead so they can be decoded again if the charset changes. A read error
   * just ends the lookahead early. A null declared encoding uses the platform default.
   */
  void setInputStream(InputStream in, String declEncoding) {
    byte[] prescanBuffer = new byte[ENCODING_SCAN_SIZE];

    // Pre-read N bytes
    int init_len = 0;
    try {
      while (true) {
        int l = in.read(prescanBuffer, init_len, ENCODING_SCAN_SIZE - init_len);
        if (l < 0) {
          break;
        }
        init_len += l;
        if (init_len == ENCODING_SCAN_SIZE) {
          break;
        }
      }
    }
    catch (IOException ee) {
    }

    setupEncodingPrescan(prescanBuffer, init_len, in);

    // Use the declared encoding, or the default one if none was declared.
    String encoding = declEncoding;
    if (encoding == null) {
      encoding = CharIO.getDefaultEncoding();
    }
    setupEncodingConvertion(encoding);
  }
 
  protected void readAtLeast(int goodAmount) throws IOException {
    int t = inputReadProgress;
    super.readAtLeast(goodAmount);
    progDet.length = inputReadProgress - t;
    progDet.startpos = bufEnd - progDet.length;
    progDet.buf = char_buf;
    progDet.enc = curEncoding;
    ((LexCallback)callback).progress(inputReadProgress, progDet);
  }
  
  String getEncoding() {
    return curEncoding;
  }

  /**
   * A change is only accepted before the prescan bytes are used up and when the encoding is not
   * locked. A true result means the caller has to restart, and the switch itself is deferred until
   * restoreBuffer at nesting level 1.
   */
  boolean applyEncodingChange(String encoding) {
    boolean needRestart = false;
    if (!lockedEncoding 
        && !encoding.equals(curEncoding) 
      && sourceInputStream != null
        && isInEncodingPrescan()) {
      requestedEncoding = encoding;
      needRestart = true;
    }
    return needRestart;
  }
  
  void setLockedEncoding(boolean value) {
    lockedEncoding = value;
  }
  
  /**
   * Rewinds to the start of the prescan buffer and resets all lexer counters, so the document is
   * lexed again from scratch in the new encoding.
   */
  private void doEncodingChange(String encoding) {
    if (sourceInputStream != null && isInEncodingPrescan()) {
      resetEncodingPrescan();
      setupEncodingConvertion(encoding);
      // restart reading pipeline
      mark = bufEnd = 0;
      lexerState = STATE_DATA;
      done = false;
      inputReadProgress = 0;
      memoryCheckCounter = 0;
      lineNumber = 0;
    }
  }

  /**
   * Setup prescan buffer for charset prescanning. If no charset found
   * buffered bytes will be used as input.
   * 
   * @param buffer
   *            prescan bytes buffer
   * @param length
   *            numbers of bytes acquired for prescan operation
   * @param in
   *            input stream instance for buffered data read additional bytes.
   */
  private void setupEncodingPrescan(byte[] buffer, int length, InputStream in) {
    encodingPrescanBuffer = buffer;
    encodingPrescanLength = length;
    sourceInputStream = in;
  }

  /**
   * Setup reader instance for buffer content reading at specified charset.
   * 
   * @param encoding
   *            charset name used by reader instance.
   */
  private void setupEncodingConvertion(String encoding) {
    // If no reader can be made for the name, falls back to ISO8859_1. curEncoding takes the
    // reader's own canonical name where it has one.
    String ianaEncoding = strip_quotas(encoding);
    Reader reader = CharIO.createInputStreamReader(this, ianaEncoding);
    if (reader == null) {
      // default encoding
      ianaEncoding = "ISO8859_1";
      reader = CharIO.createInputStreamReader(this, ianaEncoding);
    }
    if (reader instanceof InputStreamReader) {
      ianaEncoding = ((InputStreamReader) reader).getEncoding();
    }
    // save string
    curEncoding = ianaEncoding;
    setReader(reader);
  }

  /**
   * Removes one quote character from each end separately. Null, an empty string, or a value that
   * is only quotes gives null.
   */
  private static String strip_quotas(String s) {
    if (s != null) {
      int length = s.length();
      if (length == 0) {
        s = null;
      }
      else {
        char ch0 = s.charAt(0);
        char chLast = s.charAt(length - 1);
        if (ch0 == '\"' || ch0 == '\'' || chLast == '\"' || chLast == '\'') {
          int start = (ch0 == '\"' || ch0 == '\'') ? 1 : 0;
          int end =
              (chLast == '\"' || chLast == '\'') ? length - 1 : length;
          if (start >= end) {
            s = null;
          }
          else {
            s = s.substring(start, end);
          }
        }
      }
    }
    return s;
  }

  // /////////////////////////////////////////////////////////////////////////
  // LexerBase implementation
  // /////////////////////////////////////////////////////////////////////////
  
  protected void restoreBuffer(char[] buf, int state, int mark) {
      super.restoreBuffer(buf, state, mark);
      if (lexerNestingLevel == 1 && requestedEncoding != null) {
          doEncodingChange(requestedEncoding);
          requestedEncoding = null;
      }
  }

  /**
   * The costly low-memory check runs once every 201 calls. When memory is low an ICEException is
   * thrown to stop lexing.
   */
  protected void checkMemory() throws IOException {
    if (memoryCheckCounter > 0) {
      --memoryCheckCounter;
      return;
    }
    if (MemoryManager.getInstance().isLowMemory()) {
      throw new ICEException(1, 3, 2);
    }
    memoryCheckCounter = 200;
  }

}

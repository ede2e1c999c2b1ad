package ice.storm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * One fetch of one URL: the connection, its headers and body stream, and the request's POST
 * data and referer. file:, jar:, http: and https: go through java.net.URL; about: through
 * AboutConnection.
 */
public class ContentLoader {
  /** Opens about: URLs, which the JDK does not know. */
  private static final URLStreamHandler ABOUT_HANDLER = new URLStreamHandler() {
    protected URLConnection openConnection(URL u) {
      return new AboutConnection(u);
    }
  };

  private final String spec;
  private URL url;
  private IOException urlException;
  private String contentType;
  private String location;
  /**
   * Keys are stored in lower case so that getRequestProperty ignores case. Hashtable takes no
   * nulls, so a null referer removes the entry.
   */
  private final Hashtable requestProperties = new Hashtable(); // lower-case key -> value
  private byte[] postData;
  private String postType;
  private boolean fromHistory;

  private URLConnection connection;
  private InputStream inputStream;
  private boolean hasReply;
  private IOException exception;

  /** url must be absolute. contentType may be null; then the reply gives it. */
  public ContentLoader(String url, String contentType) {
    // Kept so that getLocation has something to return when the URL cannot be parsed.
    this.spec = url;
    this.contentType = contentType;
    try {
      // Case-insensitive. The JDK has no about: handler, so without ABOUT_HANDLER the URL would
      // fail as an unknown protocol.
      if (url.regionMatches(true, 0, "about:", 0, 6))
        this.url = new URL(null, url, ABOUT_HANDLER);
      else
        this.url = new URL(url);
    } catch (MalformedURLException ex) {
      // The failure is kept, and connect throws it again when a connection is attempted.
      urlException = ex;
    }
  }

  public String toString() {
    return "{ContentLoader " + getLocation() + "}";
  }

  /** The URL, or null when it cannot be parsed. */
  public URL getURL() {
    return url;
  }

  /** The URL as a string, final after redirects. */
  public String getLocation() {
    if (location != null)
      return location;
    // After a reply, location is the connection's URL, which for HTTP is the one reached after
    // redirects.
    return (url != null) ? url.toExternalForm() : spec;
  }

  /** The given type, or after make() the type of the reply, parameters included. */
  public String getContentType() {
    return contentType;
  }

  public boolean hasReply() {
    return hasReply;
  }

  /** Connects, sends the request and reads the reply headers; a failure goes to getException. */
  public void make() {
    // Runs at most once: after a reply or a recorded failure it does nothing.
    if (hasReply || exception != null)
      return;
    try {
      connect();
    } catch (IOException ex) {
      exception = ex;
    }
  }

  /**
   * Synchronized so that make and getInputStream called together open only one connection. The
   * second caller returns on hasReply.
   */
  private synchronized void connect() throws IOException {
    if (hasReply)
      return;
    if (url == null)
      throw urlException;
    URLConnection conn = url.openConnection();
    connection = conn;
    // Properties must be set before the connection opens, and getOutputStream below opens it.
    for (java.util.Enumeration en = requestProperties.keys(); en.hasMoreElements();) {
      String key = (String) en.nextElement();
      conn.setRequestProperty(key, (String) requestProperties.get(key));
    }
    if (postData != null) {
      // setDoOutput must come before getOutputStream, or the connection refuses output.
      conn.setDoOutput(true);
      if (postType != null)
        conn.setRequestProperty("Content-Type", postType);
      OutputStream out = conn.getOutputStream();
      try {
        out.write(postData);
      } finally {
        out.close();
      }
    }
    InputStream in;
    try {
      in = conn.getInputStream();
    } catch (IOException ex) {
      // An HTTP error reply with a body is shown like any other page.
      in = (conn instanceof HttpURLConnection)
        ? ((HttpURLConnection) conn).getErrorStream() : null;
      if (in == null)
        throw ex;
    }
    inputStream = in;
    // Read after getInputStream, once redirects have been followed.
    location = conn.getURL().toExternalForm();
    // A type given to the constructor always wins. Otherwise the type is never null after a reply:
    // "content/unknown" stands in when the server sends none.
    if (contentType == null) {
      contentType = conn.getContentType();
      if (contentType == null)
        contentType = "content/unknown";
    }
    // Set last, so any failure above leaves hasReply false.
    hasReply = true;
  }

  public IOException getException() {
    return exception;
  }

  public void setException(IOException exception) {
    this.exception = exception;
  }

  //------------------------------------------------------------- request --

  /** Non-null once the request is a POST. */
  public Object getPostData() {
    return postData;
  }

  String getPostType() {
    return postType;
  }

  /** Makes the request a POST of data with that Content-Type. */
  public void setPostData(String contentType, byte[] data) {
    this.postType = contentType;
    this.postData = data;
  }

  /** Makes the request a POST of the body read from the stream, with that Content-Type. */
  public void setPostStream(String contentType, InputStream body) {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      byte[] b = new byte[4096];
      // Reads to end of stream. The body stream is not closed here.
      for (int n; (n = body.read(b)) > 0;)
        buf.write(b, 0, n);
    } catch (IOException ex) {
      // On a read failure the bytes read so far still become the body. The recorded exception
      // makes make() a no-op, so no request is sent.
      exception = ex;
    }
    setPostData(contentType, buf.toByteArray());
  }

  /** Sets the "Referer" request property; null removes it. */
  public void setReferer(String referer) {
    if (referer == null)
      requestProperties.remove("referer");
    else
      requestProperties.put("referer", referer);
  }

  public String getRequestProperty(String key) {
    // A null key throws NullPointerException.
    return (String) requestProperties.get(key.toLowerCase());
  }

  //------------------------------------------------------------- reply --

  /** The body; connects first if make() was not called. The same stream on every call. */
  public InputStream getInputStream() throws IOException {
    if (!hasReply) {
      // A failure recorded earlier is thrown again without retrying. A failure in connect here is
      // thrown but not recorded, so the next call tries again.
      if (exception != null)
        throw exception;
      connect();
    }
    return inputStream;
  }

  /** The key of the nth header field (URLConnection numbering), or null. */
  public String getHeaderFieldKey(int n) {
    // Null before a reply. In HTTP, index 0 is the status line, whose key is null.
    return hasReply ? connection.getHeaderFieldKey(n) : null;
  }

  public String getHeaderField(int n) {
    return hasReply ? connection.getHeaderField(n) : null;
  }

  /** The store of the JVM's cookie manager, or null when there is none. */
  public CookieStore getCookieSet() {
    CookieHandler handler = CookieHandler.getDefault();
    // The default handler may be null or of another kind; both give null.
    return (handler instanceof CookieManager)
      ? ((CookieManager) handler).getCookieStore() : null;
  }

  //------------------------------------------------------------- for pilots --

  public boolean isFromHistory() {
    return fromHistory;
  }

  void setFromHistory(boolean fromHistory) {
    this.fromHistory = fromHistory;
  }

  /** Element attributes and PARAMs of an embedded viewport: no pilot in the tree reads them. */
  public void setParams(Hashtable params) {
  }

  /** Marks the load as an iframe's: no pilot in the tree asks. */
  public void setIframe(boolean iframe) {
  }
}

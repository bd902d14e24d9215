/*
 * Setters gather the settings, then sendRequest builds the header text, chooses GET or POST and
 * hands the request to an HttpTransport. Afterwards it scans the response headers for Set-Cookie
 * and raises CryptoException for error statuses. The status line, headers and body are read back
 * from the transport.
 */
package DaldaBex;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * Base of the HTTP components: sends one request with the authorization, other headers and post data set
 * before, and keeps the response status, headers, body and cookies. A subclass that is an HttpEventSink
 * gets each response header and cookie.
 */
public abstract class HttpComponent {
  protected byte[] postData;
  protected byte[] requestBody;
  protected HeaderList requestHeaders = new HeaderList();

  private final HttpTransport transport = new HttpTransport();
  private final Vector<String> cookies = new Vector<>();
  private boolean initialized;
  private int requestMode;
  private String charset = "utf-8";
  private String authorization = "";
  private String otherHeaders = "";

  public HttpComponent(Object owner, Object config) {
  }

  // Public entry of the settings: "Name" reads one, "Name=Value" sets it.
  public String config(String setting) {
    // Parses the text into a ConfigOption and passes it to the protected overload, which
    // subclasses can extend.
    return config(new ConfigOption(setting));
  }

  protected String config(ConfigOption option) throws CryptoException {
    if (option.matches("Timeout")) {
      // Only Timeout is handled here: reading returns the transport timeout as text, writing
      // parses an int, and anything else yields an empty string.
      if (option.isGet()) return "" + transport.timeout;
      transport.timeout = option.getIntValue();
    }
    return "";
  }

  protected void setInitialized(boolean value) {
    initialized = value;
  }

  public void setPostData(byte[] data) {
    postData = data;
  }

  // 1 sends a GET; otherwise the post data, if any, is POSTed
  public void setRequestMode(int mode) {
    requestMode = mode;
  }

  public void setCharset(String value) {
    charset = value;
  }

  public void setAuthorization(String value) {
    authorization = value == null ? "" : value;
  }

  public void setOtherHeaders(String value) {
    otherHeaders = value == null ? "" : value;
  }

  public void sendRequest(String url) {
    // Mode 1 always sends GET; any other mode POSTs only when the post data is non-empty.
    boolean post = requestMode != 1 && postData != null && postData.length > 0;
    StringBuilder h = new StringBuilder();
    if (authorization.length() > 0) h.append("Authorization: ").append(authorization).append("\r\n");
    if (post) h.append("Content-Type: application/x-www-form-urlencoded; charset=").append(charset).append("\r\n");
    h.append(otherHeaders);
    requestBody = post ? postData : null;
    // Cookies from the previous response are cleared so that they describe only this one.
    cookies.clear();
    try {
      transport.send(post ? 2 : 1, url, h.toString(), requestBody, 0, post ? postData.length : 0, null, null, 0);
    } finally {
      // Runs in finally so requestHeaders shows what was sent even when the send throws.
      requestHeaders.clear();
      requestHeaders.addAll(transport.sentHeaders);
    }
    for (Object o : transport.responseHeaders) {
      RawHeader r = (RawHeader)o;
      if (this instanceof HttpEventSink) ((HttpEventSink)this).onHeader(r.getName(), r.getValue());
      if (!r.getName().equalsIgnoreCase("Set-Cookie")) continue;
      // Only the part before the first semicolon is kept, e.g. "sid=abc; Path=/" gives "sid=abc".
      String c = r.getValue().split(";", 2)[0].trim();
      cookies.add(c);
      // Reported by name and value only when an equals sign follows a non-empty name.
      if (this instanceof HttpEventSink && c.indexOf('=') > 0) {
        ((HttpEventSink)this).addCookie(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
      }
    }
    if (transport.status >= 400) {
      // 401 and 403 map to code 603 and every other status from 400 up maps to 600; the message
      // appends the body, decoded with the charset.
      throw new CryptoException(transport.status == 401 || transport.status == 403 ? 603 : 600,
          transport.statusLine + " " + new String(transport.responseBody, Charset.forName(charset)));
    }
  }

  public int getCookieCount() {
    return cookies.size();
  }

  // "name=value"
  public Object getCookie(int index) {
    return cookies.get(index);
  }

  public String getStatusLine() {
    return transport.statusLine;
  }

  public String getResponseHeaders() {
    return transport.headersText();
  }

  public byte[] getResponseBody() {
    return transport.responseBody;
  }
}

package DaldaBex;

import java.util.Hashtable;

/** What came back from an HTTP request: status, headers (lower-case names), cookies and body. */
public class HttpResponse {
  protected int statusCode;
  protected String contentType;
  protected Hashtable responseHeaders = new Hashtable();
  protected Hashtable cookies = new Hashtable();
  protected byte[] body = new byte[0];

  public int getStatusCode() {
    return statusCode;
  }

  public Hashtable getResponseHeaders() {
    return responseHeaders;
  }

  public Hashtable getHeaders() {
    return responseHeaders;
  }

  public Hashtable getCookies() {
    return cookies;
  }

  public String getContentType() {
    return contentType;
  }
}

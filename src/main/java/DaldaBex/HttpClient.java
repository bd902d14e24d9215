/*
 * Each helper runs the request with the given method and then reads the body the request holds;
 * fetch is fetchString with POST and UTF-8.
 */
package DaldaBex;

import java.nio.charset.Charset;

/** Runs a request and reads its whole body, with no response handler. */
public class HttpClient {

  public byte[] fetchBytes(HttpRequest request, String method) throws ODataException {
    request.execute(method);
    return request.getBody();
  }

  public String fetchString(HttpRequest request, String method, String charset) throws ODataException {
    request.execute(method);
    // An empty charset falls back to utf-8.
    return new String(request.getBody(), Charset.forName(StringUtils.defaultIfEmpty(charset, "utf-8")));
  }

  public String fetch(HttpRequest request) throws ODataException {
    return fetchString(request, "POST", "utf-8");
  }
}

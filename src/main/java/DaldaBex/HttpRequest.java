/*
 * Runs one HTTP exchange and stores the result in the fields it inherits from HttpResponse.
 * execute builds the request from the HttpConnection (url, timeout, headers, authorization,
 * content type) and sends it on a client shared by all instances. It blocks for the whole body,
 * then fills in the status, body, lower-cased headers and cookies. A status of 400 or more becomes
 * an ODataException; otherwise an attached ResponseReader is handed this request to read the body.
 * close only drops the reader.
 */
package DaldaBex;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** One HTTP exchange on java.net.http.HttpClient; any method, the body streamed to an attached ResponseReader. */
public class HttpRequest extends HttpResponse {
  /**
   * Static, so one client and its 30-second connect timeout serve every request; the per-request
   * timeout comes from each connection.
   */
  private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
  private final HttpConnection connection;
  private String requestBody = "";
  ResponseReader reader;

  public HttpRequest(HttpConnection connection) {
    this.connection = connection;
  }

  public void setBody(String body) {
    requestBody = body == null ? "" : body;
  }

  public byte[] getBody() {
    return body;
  }

  public void execute(String method) throws ODataException {
    String url = connection.getUrl();
    java.net.http.HttpResponse<byte[]> response;
    try {
      java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(url));
      // A timeout of zero or less leaves the request with no timeout, since the builder rejects a
      // non-positive duration.
      if (connection.timeout > 0) {
        b.timeout(Duration.ofSeconds(connection.timeout));
      }
      for (Map.Entry<String, String> h : connection.getHeaders().entrySet()) {
        b.setHeader(h.getKey(), h.getValue());
      }
      // Set after the header table, so authorization and content type replace any same-named entry
      // copied from it.
      if (!StringUtils.isNullOrEmpty(connection.getAuthorization())) {
        b.setHeader("Authorization", connection.getAuthorization());
      }
      if (!StringUtils.isNullOrEmpty(connection.getContentType())) {
        b.setHeader("Content-Type", connection.getContentType());
      }
      // A body goes out when one was set, or for any method but GET and DELETE: a POST with no
      // body sends an empty string, a GET with none sends no body.
      boolean withBody = !requestBody.isEmpty() || !method.equals("GET") && !method.equals("DELETE");
      b.method(method, withBody ? java.net.http.HttpRequest.BodyPublishers.ofString(requestBody) : java.net.http.HttpRequest.BodyPublishers.noBody());
      if (connection.getLogger() != null) {
        connection.getLogger().log(2, method + " " + url);
      }
      response = client.send(b.build(), BodyHandlers.ofByteArray());
    } catch (IOException | IllegalArgumentException e) {
      throw new ODataException("0", "Could not reach " + url + ": " + StringUtils.getErrorMessage(e), e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so code further up still sees that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new ODataException("0", "Interrupted.", e);
    }
    statusCode = response.statusCode();
    body = response.body();
    for (Map.Entry<String, List<String>> h : response.headers().map().entrySet()) {
      // Lower-casing lets the "content-type" lookup below match whatever case the server used; a
      // repeated header is joined with ", ".
      responseHeaders.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
      if (h.getKey().equalsIgnoreCase("set-cookie")) {
        for (String c : h.getValue()) {
          // Only the name=value before the first ";" is kept, so "sid=abc; Path=/" stores sid →
          // abc; a pair with no "=" or with "=" first (eq 0) is skipped.
          String pair = c.split(";", 2)[0];
          int eq = pair.indexOf('=');
          if (eq > 0) {
            cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
          }
        }
      }
    }
    // Defaults to "" when the header is absent, so callers such as HttpSource can call contains on
    // it.
    contentType = (String) responseHeaders.getOrDefault("content-type", "");
    if (statusCode >= 400) {
      String text = new String(body, java.nio.charset.StandardCharsets.UTF_8);
      // If ErrorParser finds no message, the whole body becomes the message, e.g. a 404 with body
      // "nope" gives "404 Not Found: nope".
      String message = ErrorParser.extractError(text, "", "", "", "", "", null);
      throw new ODataException("" + statusCode, statusCode + " " + reason(statusCode) + ": " + (StringUtils.isNullOrEmpty(message) ? text : message));
    }
    if (reader != null) {
      reader.read(this);
    }
  }

  /**
   * Reason phrase for the error message; codes not listed give "Error", e.g. 502 yields "502
   * Error: …".
   */
  private static String reason(int status) {
    switch (status) {
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 409: return "Conflict";
      case 412: return "Precondition Failed";
      case 429: return "Too Many Requests";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 503: return "Service Unavailable";
      default: return "Error";
    }
  }

  public void close() {
    reader = null;
  }

  public HttpConnection getConnection() {
    return connection;
  }
}

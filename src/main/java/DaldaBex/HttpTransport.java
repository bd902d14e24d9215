/*
 * Sends one HTTP/1.1 request over java.net.http with redirects followed. The outcome is kept in
 * package fields: status, a status line, the response headers as RawHeader entries and the body
 * bytes. Request headers arrive as CRLF-separated text and are recorded in sentHeaders. The body
 * comes from a byte range, a file or a stream. Request failures become CryptoException 600. Static
 * helpers create, write, size, read and delete the temporary files that hold upload and download
 * data.
 */
package DaldaBex;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

// One HTTP exchange over java.net.http; the transport of StorageClient, BaseClient and HttpComponent.
class HttpTransport {
  // method codes of the clients: 1 GET, 2 POST, 3 HEAD, 5 PUT, 6 DELETE, 7 PATCH
  static final String[] METHODS = {"", "GET", "POST", "HEAD", "", "PUT", "DELETE", "PATCH"};

  /**
   * Built on the first send and reused, so the connect timeout is fixed from timeout at that
   * moment; later changes to timeout affect only the per-request timeout.
   */
  private HttpClient client;
  int timeout = 60;
  int status;
  String statusLine = "";
  Vector responseHeaders = new Vector();
  byte[] responseBody = new byte[0];
  final HeaderList sentHeaders = new HeaderList();

  static String methodName(int method) {
    // Codes outside 1..7 give "GET"; codes 0 and 4 lie inside the range and give the empty entry.
    return method > 0 && method < METHODS.length ? METHODS[method] : "GET";
  }

  // rawHeaders: CRLF header lines; the body comes from bytes, else a file, else a stream of the given length.
  void send(int method, String url, String rawHeaders, byte[] body, int offset, int length, Path file, InputStream in, long streamLength) {
    if (client == null) {
      client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NORMAL)
          .connectTimeout(Duration.ofSeconds(timeout > 0 ? timeout : 60)).build();
    }
    try {
      java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(URI.create(url));
      if (timeout > 0) b.timeout(Duration.ofSeconds(timeout));
      sentHeaders.clear();
      for (String line : (rawHeaders == null ? "" : rawHeaders).split("\r\n")) {
        int c = line.indexOf(':');
        if (c <= 0) continue;
        String name = line.substring(0, c).trim(), value = line.substring(c + 1).trim();
        // Every parsed header is recorded here, including Host, Content-Length, Connection and
        // Expect, which are then kept off the builder.
        sentHeaders.add(new NameValuePair(name, value));
        // java.net.http sets these itself
        if (!name.equalsIgnoreCase("Host") && !name.equalsIgnoreCase("Content-Length") && !name.equalsIgnoreCase("Connection")
            && !name.equalsIgnoreCase("Expect")) b.header(name, value);
      }
      BodyPublisher p;
      // Precedence: a byte range of positive length wins, then the file, then the stream, which is
      // given streamLength as its content length.
      if (body != null && length > 0) p = BodyPublishers.ofByteArray(body, offset, length);
      else if (file != null) p = BodyPublishers.ofFile(file);
      else if (in != null) p = BodyPublishers.fromPublisher(BodyPublishers.ofInputStream(() -> in), streamLength);
      else p = BodyPublishers.noBody();
      String m = methodName(method);
      // GET and HEAD never carry a body. DELETE carries one only when a byte range of positive
      // length was given, so a DELETE with only a file or stream sends none.
      b.method(m, m.equals("GET") || m.equals("HEAD") || m.equals("DELETE") && length <= 0 ? BodyPublishers.noBody() : p);
      java.net.http.HttpResponse<byte[]> r = client.send(b.build(), BodyHandlers.ofByteArray());
      status = r.statusCode();
      // Rebuilt from the code alone, with no reason phrase, e.g. "HTTP/1.1 200".
      statusLine = "HTTP/1.1 " + status;
      // A fresh Vector per response; each value of a multi-valued header becomes its own
      // RawHeader.
      responseHeaders = new Vector();
      for (Map.Entry<String, List<String>> e : r.headers().map().entrySet()) {
        for (String v : e.getValue()) responseHeaders.add(new RawHeader(e.getKey(), v));
      }
      responseBody = r.body() == null ? new byte[0] : r.body();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new CryptoException(600, "Request interrupted: " + url);
    } catch (java.io.IOException | IllegalArgumentException e) {
      throw new CryptoException(600, "Request to " + url + " failed: " + e);
    }
  }

  /**
   * First header whose name matches ignoring case; "" when there is none.
   */
  String header(String name) {
    for (Object o : responseHeaders) {
      RawHeader h = (RawHeader)o;
      if (h.getName().equalsIgnoreCase(name)) return h.getValue();
    }
    return "";
  }

  String headersText() {
    StringBuilder sb = new StringBuilder();
    // Each header is written as a "Name: value" line ending in CRLF.
    for (Object o : responseHeaders) sb.append(((RawHeader)o).getName()).append(": ").append(((RawHeader)o).getValue()).append("\r\n");
    return sb.toString();
  }

  // file helpers of the upload and download data
  static String tempFile() {
    try {
      // The file is named "upload…tmp" and is removed at JVM exit unless deleteFile removes it
      // sooner.
      Path p = java.nio.file.Files.createTempFile("upload", ".tmp");
      p.toFile().deleteOnExit();
      return p.toString();
    } catch (java.io.IOException e) {
      throw new CryptoException(600, "Cannot create a temp file: " + e);
    }
  }

  // writes the stream if any, else the bytes
  static void writeFile(String name, InputStream in, byte[] bytes, int length) {
    // newOutputStream creates or truncates the file; a given stream is copied to its end,
    // otherwise the first length bytes of bytes are written.
    try (java.io.OutputStream out = java.nio.file.Files.newOutputStream(Path.of(name))) {
      if (in != null) in.transferTo(out);
      else out.write(bytes, 0, length);
    } catch (java.io.IOException e) {
      throw new CryptoException(600, "Cannot write " + name + ": " + e);
    }
  }

  static long fileSize(String name) {
    try {
      return java.nio.file.Files.size(Path.of(name));
    } catch (java.io.IOException e) {
      // File read failures use code 202, while request failures use 600.
      throw new CryptoException(202, "Cannot read " + name + ": " + e);
    }
  }

  static byte[] readFile(String name, long position, int length) {
    try (java.nio.channels.FileChannel c = java.nio.channels.FileChannel.open(Path.of(name))) {
      // Reads up to length bytes starting at position and stops at end of file, so 100 requested
      // 10 bytes before the end returns 10 bytes.
      java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(length);
      while (b.hasRemaining() && c.read(b, position + b.position()) > 0) ;
      return java.util.Arrays.copyOf(b.array(), b.position());
    } catch (java.io.IOException e) {
      throw new CryptoException(202, "Cannot read " + name + ": " + e);
    }
  }

  static void deleteFile(String name) {
    try {
      // A file that is already gone is not an error.
      java.nio.file.Files.deleteIfExists(Path.of(name));
    } catch (java.io.IOException e) {
    }
  }
}

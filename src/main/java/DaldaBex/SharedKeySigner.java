/*
 * Builds the Shared Key string to sign for a storage request and signs it with HMAC-SHA256. sign
 * first reads and clears the pending content length and appends an x-ms-date header. It then
 * writes the standard headers in a fixed order, the sorted x-ms- headers, the account and path,
 * and the sorted query parameters. The signature goes into out as the Authorization value, and the
 * signed text stays readable through getLastStringToSign.
 */
package DaldaBex;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// Signs Azure Storage requests with Shared Key (HMAC-SHA256 over the canonical request).
public class SharedKeySigner {
  /**
   * The order matters: the string to sign gets one line per name in this order, and the line is
   * empty when that header is absent.
   */
  private static final String[] STANDARD = {"Content-Encoding", "Content-Language", "Content-Length", "Content-MD5", "Content-Type",
      "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range"};
  private String account = "";
  private String key = "";
  private long contentLength;
  private String lastStringToSign = "";

  public SharedKeySigner(Object config) {
  }

  // percent-encodes each '/'-separated segment of a blob name
  public static void appendEncodedPath(String blobName, TextBuilder url) {
    url.appendEncoded(blobName);
  }

  public void setContentLength(long length) {
    contentLength = length;
  }

  public void setCredentials(String account, String base64Key) {
    this.account = account == null ? "" : account;
    key = base64Key == null ? "" : base64Key;
  }

  public String getLastStringToSign() {
    return lastStringToSign;
  }

  // Adds x-ms-date to headers and puts "SharedKey account:signature" in out; "" when no key is set.
  public void sign(String verb, String fullUrl, Vector queryParams, Vector headers, TextBuilder out) {
    long length = contentLength;
    // The length is used up here: it applies to one sign call only, so the next request signs with
    // 0 unless it is set again.
    contentLength = 0;
    out.clear();
    // Without a key, no header is added and out stays empty.
    if (key.isEmpty()) return;
    headers.add(new NameValuePair("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))));
    StringBuilder s = new StringBuilder(verb).append('\n');
    for (String name : STANDARD) {
      // A zero length gives an empty Content-Length line: 0 gives "" and 512 gives "512".
      s.append(name.equals("Content-Length") ? (length > 0 ? "" + length : "") : header(headers, name)).append('\n');
    }
    TreeMap<String, String> ms = new TreeMap<>();
    for (Object o : headers) {
      NameValuePair h = (NameValuePair)o;
      String n = h.getName().toLowerCase();
      // Names are lowercased, and repeated names are joined with commas in header order; the
      // TreeMap sorts them, so x-ms-date comes before x-ms-version.
      if (n.startsWith("x-ms-")) ms.merge(n, h.getValue().trim(), (a, b) -> a + "," + b);
    }
    for (Map.Entry<String, String> e : ms.entrySet()) s.append(e.getKey()).append(':').append(e.getValue()).append('\n');
    // The canonical resource is "/" plus the account plus the raw, still-encoded URL path.
    s.append('/').append(account).append(URI.create(fullUrl).getRawPath());
    TreeMap<String, List<String>> q = new TreeMap<>();
    for (Object o : queryParams) {
      NameValuePair p = (NameValuePair)o;
      q.computeIfAbsent(p.getName().toLowerCase(), k -> new ArrayList<>()).add(p.getValue());
    }
    for (Map.Entry<String, List<String>> e : q.entrySet()) {
      // The values of one parameter are sorted and joined with commas, and each parameter name
      // gets its own line after the path.
      e.getValue().sort(null);
      s.append('\n').append(e.getKey()).append(':').append(String.join(",", e.getValue()));
    }
    lastStringToSign = s.toString();
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      // The key is Base64-decoded; a malformed key throws IllegalArgumentException, which is
      // reported together with key errors as error 603.
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
      String sig = Base64.getEncoder().encodeToString(mac.doFinal(lastStringToSign.getBytes(StandardCharsets.UTF_8)));
      out.set("SharedKey " + account + ":" + sig);
    } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
      throw new CryptoException(603, "Invalid account key: " + e.getMessage());
    }
  }

  private static String header(Vector headers, String name) {
    for (Object o : headers) {
      NameValuePair h = (NameValuePair)o;
      if (h.getName().equalsIgnoreCase(name)) return h.getValue();
    }
    return "";
  }
}

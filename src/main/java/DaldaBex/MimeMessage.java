package DaldaBex;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Builds a multipart MIME body from parts, and splits one into its parts.
class MimeMessage {
  private final Vector<MimePart> parts = new Vector<>();
  private boolean generateHeaders = true;
  private boolean quoteBoundary;
  private boolean useCrlf;
  private String contentType = "";
  private String boundary = "";
  private byte[] data = new byte[0];

  MimeMessage(Object listener, Object parent) {
  }

  void setGenerateHeaders(boolean value) {
    generateHeaders = value;
  }

  void setQuoteBoundary(boolean value) {
    quoteBoundary = value;
  }

  void setUseCrlf(boolean value) {
    useCrlf = value;
  }

  void setContentType(String value) {
    contentType = value;
  }

  void setData(byte[] value) {
    data = value;
  }

  byte[] getData() {
    return data;
  }

  Vector<MimePart> getParts() {
    return parts;
  }

  MimePart getPart(int index) {
    return parts.get(index);
  }

  // quoted when quoteBoundary is set
  String getBoundary() {
    return quoteBoundary ? "\"" + boundary + "\"" : boundary;
  }

  /**
   * A new random boundary is made on every call, so assembling the same parts twice gives
   * different bytes. The 12 random bytes give 24 hex digits after the prefix.
   */
  void assemble() {
    byte[] random = new byte[12];
    new SecureRandom().nextBytes(random);
    boundary = "----=_Part_" + HexFormat.of().formatHex(random);
    String eol = useCrlf ? "\r\n" : "\n";
    CryptoUtil out = new CryptoUtil();
    // Without this header the boundary is not written ahead of the parts, and getBoundary is the
    // only way to read it.
    if (generateHeaders)
      out.append(ByteUtils.toBytes("Content-Type: multipart/mixed; boundary=\"" + boundary + "\"" + eol + eol));
    for (MimePart part : parts) {
      // A part with no headers still gets the empty line that ends a header block, so a parser
      // finds where its body starts.
      out.append(ByteUtils.toBytes("--" + boundary + eol + (part.getHeaders().isEmpty() ? "" : part.getHeaders() + eol) + eol));
      out.append(part.getData());
      out.append(ByteUtils.toBytes(eol));
    }
    out.append(ByteUtils.toBytes("--" + boundary + "--" + eol));
    data = out.toByteArray();
  }

  void parse() throws Exception {
    Matcher m = Pattern.compile("boundary=\"?([^\";\r\n]+)", Pattern.CASE_INSENSITIVE).matcher(contentType);
    if (!m.find()) throw new CryptoException(0, "No boundary in the content type.");
    boundary = m.group(1);
    String text = ByteUtils.toText(data), delimiter = "--" + boundary;
    parts.clear();
    // A delimiter counts only at the very start or right after a line feed. pos points at its
    // first dash.
    int pos = text.startsWith(delimiter) ? 0 : text.indexOf("\n" + delimiter) + 1;
    // indexOf gives -1 when there is no match, which makes pos 0. So a zero pos is taken only when
    // the text really begins with the delimiter.
    if (pos <= 0 && !text.startsWith(delimiter)) throw new CryptoException(0, "Boundary not found.");
    while (!text.startsWith(delimiter + "--", pos)) {
      int start = text.indexOf('\n', pos) + 1;
      int next = text.indexOf("\n" + delimiter, start - 1);
      if (start <= 0 || next < 0) throw new CryptoException(0, "Unterminated multipart body.");
      // A CR before the next delimiter's line feed belongs to that delimiter, so it is cut off the
      // part.
      String part = text.substring(start, next > start && text.charAt(next - 1) == '\r' ? next - 1 : Math.max(next, start));
      // the header lines end at the first empty line
      int i = 0;
      for (int nl; (nl = part.indexOf('\n', i)) >= 0 && !part.substring(i, nl).trim().isEmpty(); )
        i = nl + 1;
      // The body starts after the empty line. With no line feed left, the body is empty.
      int body = part.indexOf('\n', i) + 1;
      parts.add(new MimePart(part.substring(0, i).trim(), 0, ByteUtils.toBytes(body > 0 ? part.substring(body) : "")));
      // next is the line feed before the next delimiter, so pos lands on that delimiter's first
      // dash.
      pos = next + 1;
    }
  }
}

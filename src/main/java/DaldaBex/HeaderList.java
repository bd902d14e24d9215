package DaldaBex;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

// Request headers (NameValuePair elements).
public class HeaderList extends Vector<Object> {
  public byte[] toBytes() {
    StringBuilder sb = new StringBuilder();
    // Each entry becomes a Name: Value line ending in CRLF, and the text is encoded as UTF-8.
    for (Object o : this) sb.append(((NameValuePair)o).getName()).append(": ").append(((NameValuePair)o).getValue()).append("\r\n");
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }
}

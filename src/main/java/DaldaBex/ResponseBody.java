package DaldaBex;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

/** The value of an expression as a body: bytes are read as a stream, other values as text. */
public class ResponseBody {
  private final Object value;

  public ResponseBody(Object value) {
    this.value = value;
  }

  public InputStream getStream() {
    return value instanceof byte[] ? new ByteArrayInputStream((byte[]) value) : null;
  }

  public String asString(String def, Charset charset) {
    return value == null ? def : value instanceof byte[] ? new String((byte[]) value, charset) : value.toString();
  }
}

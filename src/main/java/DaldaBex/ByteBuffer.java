/*
 * A ByteArrayOutputStream that adds other names for reset, toByteArray and size.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;

public class ByteBuffer extends ByteArrayOutputStream {
  public void clear() {
    reset();
  }

  public byte[] getBytes() {
    return toByteArray();
  }

  public int length() {
    return size();
  }
}

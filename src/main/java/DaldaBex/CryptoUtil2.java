package DaldaBex;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

// A byte buffer that is appended to.
public class CryptoUtil2 {
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  public void append(byte[] data) {
    if (data != null) out.write(data, 0, data.length);
  }

  public byte[] toByteArray() {
    return out.toByteArray();
  }

  public static boolean bytesEqual(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}

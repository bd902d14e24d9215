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
public class CryptoUtil2
{
    // Constant-time comparison, for integrity tags.
    public static boolean bytesEqual(byte[] a, byte[] b)
    {
        return a != null && b != null && java.security.MessageDigest.isEqual(a, b);
    }
}

package DaldaBex;

public class ByteUtils {
  public static byte[] copy(byte[] data) {
    return data == null ? null : data.clone();
  }

  public static byte[] subArray(byte[] data, int offset, int length) {
    byte[] r = new byte[length];
    System.arraycopy(data, offset, r, 0, length);
    return r;
  }

  // big-endian unsigned value of up to 4 bytes
  public static int readInt(byte[] data, int offset, int length) {
    int v = 0;
    for (int i = 0; i < length; i++) v = (v << 8) | (data[offset + i] & 0xff);
    return v;
  }

  public static boolean equal(byte[] a, byte[] b) {
    return java.security.MessageDigest.isEqual(a, b);
  }
}

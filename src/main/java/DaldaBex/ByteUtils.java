package DaldaBex;

public class ByteUtils {

  public static byte[] copy(byte[] data) {
    return data == null ? null : data.clone();
  }

  public static String bytesToString(byte[] data) {
    return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.UTF_8);
  }

  public static boolean matches(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }

  public static boolean equal(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }
}

package DaldaBex;

public class ByteUtils {
  public static String toText(byte[] data) {
    return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }
}

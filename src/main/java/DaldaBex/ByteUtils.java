/*
 * Static byte-array helpers for copying and slicing, reading big-endian unsigned values,
 * comparing, converting text in ISO-8859-1, US-ASCII and UTF-8, and base64 encoding.
 */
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
    // Bytes 01 02 give 0x0102 = 258. With 4 bytes and the top bit set, the int comes out negative,
    // so FF FF FF FF gives -1.
    for (int i = 0; i < length; i++) v = (v << 8) | (data[offset + i] & 0xff);
    return v;
  }

  public static boolean equal(byte[] a, byte[] b) {
    // MessageDigest.isEqual does not stop at the first differing byte.
    return java.security.MessageDigest.isEqual(a, b);
  }

  // header text to bytes, one byte a character
  public static byte[] toBytes(String text) {
    // Null gives an empty array, while toAsciiBytes throws on null.
    return text == null ? new byte[0] : text.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static byte[] toAsciiBytes(String text) {
    return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
  }

  public static String toText(byte[] data) {
    return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }

  // format 8: base64
  public static byte[] encode(int format, byte[] data) {
    // Any format other than 8 throws CryptoException with code 109.
    if (format != 8) throw new CryptoException(109, "Unsupported encoding: " + format);
    return java.util.Base64.getEncoder().encode(data);
  }


  public static String bytesToString(byte[] data) {
    return data == null ? "" : new String(data, java.nio.charset.StandardCharsets.UTF_8);
  }

  public static boolean matches(byte[] a, byte[] b) {
    return java.util.Arrays.equals(a, b);
  }


}

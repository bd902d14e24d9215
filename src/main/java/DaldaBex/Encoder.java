/*
 * Base64-encodes with the standard alphabet, returning bytes, not a String.
 */
package DaldaBex;

public class Encoder {
  // Base64
  public static byte[] encode(byte[] data) {
    return java.util.Base64.getEncoder().encode(data);
  }
}

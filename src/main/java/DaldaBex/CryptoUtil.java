/*
 * Static helpers wrap a MessageDigest in an OutputSink and need a fixed order: createDigest, any
 * number of update calls, one finish that stores the result, then writeDigest. update or finish
 * after finish, or writeDigest before it, throws EncodingException. An instance also serves as a
 * plain byte accumulator through append and toByteArray.
 */
package DaldaBex;

import java.security.MessageDigest;

class CryptoUtil {
  /**
   * Slot 0 is null, so alg 0 fails in getInstance; that failure and any out-of-range index are
   * both caught and reported as CryptoException 109.
   */
  private static final String[] DIGESTS = {null, "MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"};

  // alg: 1 MD5, 2 SHA-1, 3 SHA-256, 4 SHA-384, 5 SHA-512
  static OutputSink createDigest(int alg) {
    try {
      return new OutputSink(MessageDigest.getInstance(DIGESTS[alg]));
    } catch (Exception e) {
      throw new CryptoException(e, 109, "Unsupported digest algorithm: " + alg);
    }
  }

  static void update(OutputSink os, byte[] data, int offset, int length) throws EncodingException {
    if (os.result != null) throw new EncodingException("Digest already finished.");
    os.digest.update(data, offset, length);
  }

  static void finish(OutputSink os, int mode, int flags) throws EncodingException {
    if (os.result != null) throw new EncodingException("Digest already finished.");
    os.result = os.digest.digest();
  }

  static void writeDigest(OutputSink os, ByteStream out) throws EncodingException {
    if (os.result == null) throw new EncodingException("Digest not finished.");
    out.append(os.result, 0, os.result.length);
  }

  static void appendHex(byte[] data, int length, TextBuilder sb) {
    for (int i = 0; i < length; i++)
      sb.append(String.format("%02X", data[i] & 0xff));
  }

  // Constant-time comparison, for integrity tags.
  public static boolean bytesEqual(byte[] a, byte[] b)
  {
    // A null on either side gives false, even when both are null.
    return a != null && b != null && java.security.MessageDigest.isEqual(a, b);
  }

  private final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

  public void append(byte[] data)
  {
    if (data != null) out.write(data, 0, data.length);
  }

  public byte[] toByteArray()
  {
    return out.toByteArray();
  }
}

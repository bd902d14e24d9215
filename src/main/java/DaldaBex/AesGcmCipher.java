/*
 * Runs AES/GCM/NoPadding through the JDK behind the AeadCipher setters. The key, IV, tag length,
 * AAD and, for decryption, the expected tag are stored first, and each process call builds and
 * initializes a fresh Cipher from them. Encryption splits the JDK output into cipher text and a
 * tag that getTag then returns. Decryption passes the stored tag in after the cipher text, so the
 * JDK checks it.
 */
package DaldaBex;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// AES-GCM through the JDK; the tag travels after the cipher text.
class AesGcmCipher implements AeadCipher {
  private byte[] key;
  private byte[] iv;
  private int tagBits = 128;
  private byte[] aad;
  private byte[] tag;

  public void setKey(byte[] key) throws CipherException {
    // AES takes only 128-, 192- or 256-bit keys, and null is refused as well.
    if (key == null || (key.length != 16 && key.length != 24 && key.length != 32))
      throw new CipherException("Invalid AES key length.");
    this.key = key.clone();
  }

  public void setIv(byte[] iv) {
    this.iv = ByteUtils.copy(iv);
  }

  public void setTagLength(int bits) throws CipherException {
    // GCM tags of 96 to 128 bits in whole bytes are accepted, so only 96, 104, 112, 120 or 128.
    if (bits < 96 || bits > 128 || bits % 8 != 0) throw new CipherException("Invalid tag length.");
    tagBits = bits;
  }

  public int getTagLength() {
    return tagBits;
  }

  public void setAad(byte[] aad) {
    this.aad = ByteUtils.copy(aad);
  }

  public void setTag(byte[] tag) {
    this.tag = ByteUtils.copy(tag);
  }

  public CipherStream getEncryptor() {
    return stream(true);
  }

  public CipherStream getDecryptor() {
    return stream(false);
  }

  private CipherStream stream(boolean encrypt) {
    return new CipherStream() {
      byte[] outTag;

      public byte[] process(byte[] input, int offset, int length) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(tagBits, iv));
        if (aad != null) c.updateAAD(aad);
        if (encrypt) {
          byte[] out = c.doFinal(input, offset, length);
          // The JDK appends the tag to the cipher text: with 20 input bytes and a 128-bit tag, out
          // holds 36 bytes, and bytes 20 to 35 are the tag.
          outTag = ByteUtils.subArray(out, length, out.length - length);
          return ByteUtils.subArray(out, 0, length);
        }
        c.update(input, offset, length);
        // The tag goes in last, where the JDK expects it after the cipher text; if it does not
        // match, doFinal throws instead of returning plain text.
        return c.doFinal(tag);
      }

      public byte[] getTag() {
        return outTag;
      }
    };
  }
}

/*
 * Holds the key, nonce, additional data and expected tag given through the setters. It hands out
 * streams that encrypt or decrypt a whole buffer on each process call, reading those fields at
 * call time, so the setters must run first. In standard mode each call builds a JDK
 * ChaCha20-Poly1305 cipher. In the SSH variant the payload runs through ChaCha20Engine from block
 * 1, and the tag is Poly1305 over the additional data followed by the cipher text.
 */
package DaldaBex;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;

// ChaCha20-Poly1305: RFC 8439 through the JDK, or the SSH variant (8-byte nonce, Poly1305 key from
// block 0, payload from block 1, MAC over aad||cipher text) with BouncyCastle's Poly1305.
class ChaCha20Poly1305Cipher implements AeadCipher {
  private byte[] key;
  private byte[] iv;
  private byte[] aad = new byte[0];
  private byte[] tag;
  private boolean sshVariant;

  void setSshVariant(boolean value) {
    sshVariant = value;
  }

  public void setKey(byte[] key) throws CipherException {
    // Only a 32-byte key is accepted, and it is cloned so later changes to the caller's array have
    // no effect.
    if (key == null || key.length != 32) throw new CipherException("Invalid ChaCha20 key length.");
    this.key = key.clone();
  }

  public void setIv(byte[] iv) {
    this.iv = ByteUtils.copy(iv);
  }

  public void setTagLength(int bits) throws CipherException {
    // Only 128 bits is accepted, so every tag is 16 bytes.
    if (bits != 128) throw new CipherException("Invalid tag length.");
  }

  public int getTagLength() {
    return 128;
  }

  public void setAad(byte[] aad) {
    // Null becomes an empty array, so updateAAD and Poly1305 always get an array.
    this.aad = aad == null ? new byte[0] : aad.clone();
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

  private byte[] mac(byte[] text) throws CipherException {
    byte[] polyKey = new byte[32];
    ChaCha20Engine engine = new ChaCha20Engine();
    engine.init(key, iv, 0);
    // Encrypting 32 zero bytes yields the first 32 key-stream bytes of block 0, which serve as the
    // one-time Poly1305 key.
    engine.process(polyKey);
    Poly1305 poly = new Poly1305();
    poly.init(new KeyParameter(polyKey));
    poly.update(aad, 0, aad.length);
    poly.update(text, 0, text.length);
    byte[] out = new byte[16];
    poly.doFinal(out, 0);
    return out;
  }

  private CipherStream stream(boolean encrypt) {
    return new CipherStream() {
      byte[] outTag;

      public byte[] process(byte[] input, int offset, int length) throws Exception {
        byte[] text = ByteUtils.subArray(input, offset, length);
        if (!sshVariant) {
          // A new JDK cipher is built on every call, so no state carries over between calls.
          Cipher c = Cipher.getInstance("ChaCha20-Poly1305");
          c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(iv));
          c.updateAAD(aad);
          if (!encrypt) {
            // The JDK cipher expects the tag after the cipher text, so the text goes through
            // update and the stored tag through doFinal, which checks it.
            c.update(text);
            return c.doFinal(tag);
          }
          byte[] out = c.doFinal(text);
          // The JDK output is the cipher text followed by a 16-byte tag. With a length of 10 the
          // output is 26 bytes, and bytes 10 to 25 are the tag.
          outTag = ByteUtils.subArray(out, length, 16);
          return ByteUtils.subArray(out, 0, length);
        }
        // When decrypting, the MAC is checked over the cipher text before anything is decrypted,
        // and a mismatch throws.
        if (!encrypt && !ByteUtils.equal(mac(text), tag)) throw new CipherException("Message authentication failed.");
        ChaCha20Engine engine = new ChaCha20Engine();
        // The payload starts at block 1 because block 0 was used for the Poly1305 key.
        engine.init(key, iv, 1);
        // text is a copy from subArray, so the in-place XOR leaves the caller's input untouched.
        engine.process(text);
        // When encrypting, the MAC is computed after encryption, so it covers the cipher text.
        if (encrypt) outTag = mac(text);
        return text;
      }

      public byte[] getTag() {
        return outTag;
      }
    };
  }
}

/*
 * Maps a cipher name, ignoring case, to a new cipher object. Any other name throws
 * CipherException.
 */
package DaldaBex;

class CipherFactory {

  static Object create(String name) throws CipherException {
    if ("aes-gcm".equalsIgnoreCase(name)) return new AesGcmCipher();
    if ("chacha20-poly1305".equalsIgnoreCase(name)) return new ChaCha20Poly1305Cipher();
    throw new CipherException("Unsupported cipher: " + name);
  }
}

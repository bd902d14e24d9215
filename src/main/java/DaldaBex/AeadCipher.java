/*
 * Contract of an authenticated cipher that is set up with a key, an IV, a tag length in bits, AAD
 * and a tag, and then gives encrypting or decrypting streams.
 */
package DaldaBex;

interface AeadCipher {
  void setKey(byte[] key) throws CipherException;

  void setIv(byte[] iv) throws CipherException;

  void setTagLength(int bits) throws CipherException;

  int getTagLength();

  void setAad(byte[] aad);

  void setTag(byte[] tag);

  CipherStream getEncryptor() throws CipherException;

  CipherStream getDecryptor() throws CipherException;
}

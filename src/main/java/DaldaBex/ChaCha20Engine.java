package DaldaBex;

import javax.crypto.Cipher;
import javax.crypto.spec.ChaCha20ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// ChaCha20 with an 8-byte nonce and a block counter (the original layout), through the JDK.
class ChaCha20Engine {
  private Cipher cipher;

  void reset() {
    cipher = null;
  }

  void init(byte[] key, byte[] nonce, long counter) throws CipherException {
    try {
      byte[] n = new byte[12];
      System.arraycopy(nonce, 0, n, 4, 8);
      cipher = Cipher.getInstance("ChaCha20");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ChaCha20"), new ChaCha20ParameterSpec(n, (int) counter));
    } catch (Exception e) {
      throw new CipherException(CryptoException.describe(e));
    }
  }

  // XORs the key stream into data, in place
  void process(byte[] data) throws CipherException {
    try {
      cipher.update(data, 0, data.length, data, 0);
    } catch (Exception e) {
      throw new CipherException(CryptoException.describe(e));
    }
  }
}

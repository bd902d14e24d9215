package DaldaBex;

import org.bouncycastle.crypto.engines.DESEngine;

// DES key schedule (encryption order, 16 rounds x 2 words) through BouncyCastle's DES engine.
class KeyLoader extends DESEngine {

  static void load(byte[] key, int offset, int[] schedule32) {
    byte[] k = new byte[8];
    System.arraycopy(key, offset, k, 0, 8);
    System.arraycopy(new KeyLoader().generateWorkingKey(true, k), 0, schedule32, 0, 32);
  }
}

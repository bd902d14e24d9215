package DaldaBex;

import org.bouncycastle.crypto.engines.DESEngine;

// The DES-EDE block function over encryption-order key schedules.
class DesCore extends DESEngine {

  void applyForward(byte[] block, int[] k1, int[] k2, int[] k3) {
    desFunc(k1, block, 0, block, 0);
    desFunc(reverse(k2), block, 0, block, 0);
    desFunc(k3, block, 0, block, 0);
  }

  void applyInverse(byte[] block, int[] k1, int[] k2, int[] k3) {
    desFunc(reverse(k3), block, 0, block, 0);
    desFunc(k2, block, 0, block, 0);
    desFunc(reverse(k1), block, 0, block, 0);
  }

  // a decryption schedule is the encryption one with its round pairs in reverse order
  private static int[] reverse(int[] k) {
    int[] r = new int[32];
    for (int i = 0; i < 16; i++) {
      r[2 * i] = k[30 - 2 * i];
      r[2 * i + 1] = k[31 - 2 * i];
    }
    return r;
  }
}

package DaldaBex;

/**
 * Transforms spans of bytes into an output buffer and gives the MAC of the packet.
 */
interface PacketCipher {
  int transform(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception;

  byte[] computeMac(byte[] polyKey, int additional, int length) throws Exception;

  boolean isAead();

  int getBlockSize();

  int getMacLength();
}

/*
 * Runs a one-block transform over whole messages in ECB or CBC mode, with optional PKCS#5 padding.
 * encrypt and decrypt copy each block into the shared block array, set operation and call the
 * subclass's process, which must transform block in place. CBC chaining starts from a fresh copy
 * of the IV on every call. block and operation belong to the instance, so calls on one instance
 * must not overlap.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;

// Block mode engine: ECB (mode 0) or CBC (mode 1), padding none (0) or PKCS#5 (1); process() runs one block.
abstract class BlockCipher {
  protected boolean keySet;
  protected boolean initialized;
  protected int operation;
  protected DesCore core = new DesCore();
  protected byte[] block;
  private final byte[] iv;
  private final int blockSize;
  private final int mode;
  private final int padding;

  BlockCipher(byte[] iv, int blockSize, int ivSize, int mode, int padding, int flags) {
    // A null IV becomes ivSize zero bytes; a given IV is cloned, so later changes by the caller
    // have no effect.
    this.iv = iv == null ? new byte[ivSize] : iv.clone();
    this.blockSize = blockSize;
    this.mode = mode;
    this.padding = padding;
    block = new byte[blockSize];
  }

  protected abstract void process() throws Exception;

  public byte[] encrypt(byte[] data) throws Exception {
    // Example with 8-byte blocks: 13 bytes get 3 pad bytes of value 3, and exactly 16 bytes get a
    // full extra block of 8. Without padding, the input must already be a multiple of the block
    // size.
    int pad = padding == 1 ? blockSize - data.length % blockSize : 0;
    if ((data.length + pad) % blockSize != 0)
      throw new CryptoException(1014, "Data length is not a multiple of the block size.");
    byte[] in = new byte[data.length + pad];
    System.arraycopy(data, 0, in, 0, data.length);
    for (int i = data.length; i < in.length; i++) in[i] = (byte) pad;
    byte[] chain = iv.clone();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    operation = 3;
    for (int off = 0; off < in.length; off += blockSize) {
      // In ECB mode the XOR is with 0, so chain has no effect.
      for (int i = 0; i < blockSize; i++) block[i] = (byte) (in[off + i] ^ (mode == 1 ? chain[i] : 0));
      process();
      // In CBC the ciphertext block just produced is XORed into the next plaintext block.
      System.arraycopy(block, 0, chain, 0, blockSize);
      out.write(block, 0, blockSize);
    }
    return out.toByteArray();
  }

  public byte[] decrypt(byte[] data) throws Exception {
    if (data.length % blockSize != 0)
      throw new CryptoException(1014, "Data length is not a multiple of the block size.");
    byte[] out = new byte[data.length];
    byte[] chain = iv.clone();
    operation = 2;
    for (int off = 0; off < data.length; off += blockSize) {
      System.arraycopy(data, off, block, 0, blockSize);
      process();
      for (int i = 0; i < blockSize; i++) {
        out[off + i] = (byte) (block[i] ^ (mode == 1 ? chain[i] : 0));
        // The next chain value is the input ciphertext, taken from data because block has been
        // overwritten.
        chain[i] = data[off + i];
      }
    }
    if (padding != 1) return out;
    // The last byte gives the pad length, which must be from 1 to blockSize. Example: a last byte
    // of 3 drops the last 3 bytes, and an empty input fails as bad padding.
    int pad = out.length == 0 ? 0 : out[out.length - 1] & 0xff;
    if (pad < 1 || pad > blockSize)
      throw new CryptoException(1014, "Bad padding.");
    byte[] res = new byte[out.length - pad];
    System.arraycopy(out, 0, res, 0, res.length);
    return res;
  }
}

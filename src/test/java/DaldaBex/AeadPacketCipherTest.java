/*
 * Exercises an AEAD packet cipher in AES-GCM mode and in ChaCha mode. One packet is encrypted and
 * then decrypted with the same key and nonce, and a flipped tag bit must make decryption fail.
 * Unsupported key, tag or nonce sizes, and a GCM length that is not whole blocks, must be refused
 * with a CryptoException.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class AeadPacketCipherTest {

  /**
   * Layout: a 4-byte length prefix whose low byte holds length, then the payload filled with each
   * byte's own index, then 16 zero bytes for the tag. For length 32 the array is 4 + 32 + 16 = 52
   * bytes.
   */
  static byte[] packet(int length) {
    byte[] p = new byte[4 + length + 16];
    p[3] = (byte) length;
    for (int i = 4; i < 4 + length; i++) p[i] = (byte) i;
    return p;
  }

  static void roundTrip(byte[] key, byte[] nonce, boolean chacha) throws Exception {
    byte[] clear = packet(32);
    byte[] wire = new byte[clear.length], back = new byte[clear.length];
    byte[] seq = nonce.clone();
    AeadPacketCipher enc = new AeadPacketCipher(key, nonce, 128, true, chacha);
    // A 3-byte input, shorter than the length prefix, yields 0 bytes of output.
    assertEquals(0, enc.processPacket(seq, clear.clone(), 0, 3, wire, 0));
    // A whole packet returns its full length, here 52, which includes the prefix and the tag.
    assertEquals(clear.length, enc.processPacket(seq, clear.clone(), 0, clear.length, wire, 0));
    assertArrayEquals(nonce, seq, "the caller's nonce is left as it was");
    assertFalse(Arrays.equals(Arrays.copyOfRange(clear, 4, 36), Arrays.copyOfRange(wire, 4, 36)));
    // In ChaCha mode the prefix byte on the wire no longer reads 32; in GCM mode the length stays
    // in the clear.
    assertEquals(chacha, wire[3] != 32, "only chacha hides the length");

    AeadPacketCipher dec = new AeadPacketCipher(key, nonce, 128, false, chacha);
    // A fresh instance decrypts with the same seq, which is possible only because encryption left
    // the caller's nonce array unchanged.
    assertEquals(clear.length, dec.processPacket(seq, wire, 0, wire.length, back, 0));
    // Only the first 36 bytes, prefix plus payload, are compared; the tag area of back is not
    // checked.
    assertArrayEquals(Arrays.copyOf(clear, 36), Arrays.copyOf(back, 36));

    // Flipping the lowest bit of the last tag byte must make a new decryptor throw code 1015.
    wire[wire.length - 1] ^= 1;
    CryptoException e = assertThrows(CryptoException.class,
        () -> new AeadPacketCipher(key, nonce, 128, false, chacha).processPacket(seq, wire, 0, wire.length, back, 0));
    assertEquals(1015, e.getCode());
  }

  @Test
  void aesGcmPacketsRoundTripAndAChangedTagIsRefused() throws Exception {
    byte[] key = new byte[16];
    Arrays.fill(key, (byte) 7);
    roundTrip(key, new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, false);
  }

  @Test
  void chachaPacketsRoundTripAndAChangedTagIsRefused() throws Exception {
    // ChaCha mode takes a 64-byte key and an 8-byte nonce here, where the GCM case uses a 16-byte
    // key and a 12-byte nonce.
    byte[] key = new byte[64];
    for (int i = 0; i < 64; i++) key[i] = (byte) (i * 3);
    roundTrip(key, new byte[] {0, 0, 0, 0, 0, 0, 0, 5}, true);
  }

  @Test
  void aKeyOrTagLengthTheCipherRefusesFailsTheConstructor() {
    assertThrows(CryptoException.class, () -> new AeadPacketCipher(new byte[20], new byte[12], 128, true, false));
    assertThrows(CryptoException.class, () -> new AeadPacketCipher(new byte[16], new byte[12], 64, true, false));
    assertThrows(CryptoException.class, () -> new AeadPacketCipher(new byte[64], new byte[8], 96, false, true));
  }

  @Test
  void gcmRefusesALengthThatIsNotWholeBlocks() {
    // A 20-byte payload gives a 40-byte packet, and GCM mode must refuse it.
    byte[] p = packet(20);
    assertThrows(CryptoException.class,
        () -> new AeadPacketCipher(new byte[16], new byte[12], 128, true, false).processPacket(new byte[12], p, 0, p.length, new byte[p.length], 0));
  }
}

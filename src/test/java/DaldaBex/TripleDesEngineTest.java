/*
 * Checks TripleDesEngine against fixed data. A three-key run turns 24 bytes into exactly 24 bytes
 * and back. A two-key run with an IV must match the JDK's DESede CBC cipher with PKCS5 padding and
 * decrypt back to the input.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class TripleDesEngineTest {
  static final HexFormat HEX = HexFormat.of();

  @Test
  void matchesTheSp80067ExampleInEcb() throws Exception {
    byte[] key = HEX.parseHex("0123456789abcdef23456789abcdef01456789abcdef0123");
    // With no IV and the trailing arguments zero, the 24-byte input (three 8-byte blocks) is
    // encrypted with no extra block added.
    TripleDesEngine des = new TripleDesEngine(key, null, 0, 0, 0);
    byte[] enc = des.encrypt("The qufck brown fox jump".getBytes("US-ASCII"));
    assertEquals("a826fd8ce53b855fcce21c8112256fe668d5c05dd9b6b900", HEX.formatHex(enc));
    assertEquals("The qufck brown fox jump", new String(des.decrypt(enc), "US-ASCII"));
  }

  @Test
  void twoKeyCbcWithPaddingAgreesWithTheJdk() throws Exception {
    byte[] key = HEX.parseHex("0123456789abcdeffedcba9876543210");
    byte[] iv = HEX.parseHex("1122334455667788");
    // 17 bytes is one byte past two blocks, so PKCS5 padding adds 7 bytes and both ciphers produce
    // 24.
    byte[] data = "seventeen bytes!!".getBytes("US-ASCII");
    byte[] enc = new TripleDesEngine(key, iv, 1, 1, 0).encrypt(data);
    // The JDK needs a 24-byte key, so the 16-byte key is extended by repeating its first 8 bytes
    // as the third part, giving K1 K2 K1.
    byte[] key3 = new byte[24];
    System.arraycopy(key, 0, key3, 0, 16);
    System.arraycopy(key, 0, key3, 16, 8);
    Cipher jdk = Cipher.getInstance("DESede/CBC/PKCS5Padding");
    jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key3, "DESede"), new IvParameterSpec(iv));
    assertArrayEquals(jdk.doFinal(data), enc);
    assertArrayEquals(data, new TripleDesEngine(key, iv, 1, 1, 0).decrypt(enc));
  }
}

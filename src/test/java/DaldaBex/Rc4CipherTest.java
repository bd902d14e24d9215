/*
 * Checks Rc4Cipher against a fixed key and plaintext, expecting a set ciphertext and a round trip
 * back to the text. It also checks that encryption is refused with a CoreException while
 * SecurityConfig.fipsMode is set.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Rc4CipherTest {

  @Test
  void encryptsTheKnownVectorAndDecryptsItBack() throws Exception {
    byte[] key = "Secret".getBytes(StandardCharsets.US_ASCII);
    byte[] enc = Rc4Cipher.encrypt("Attack at dawn".getBytes(StandardCharsets.US_ASCII), key);
    assertEquals("45A01F645FC35B383552544B9BF5", HexFormat.of().withUpperCase().formatHex(enc));
    assertEquals("Attack at dawn", new String(Rc4Cipher.decrypt(enc, key), StandardCharsets.US_ASCII));
  }

  @Test
  void isRefusedInFipsMode() {
    SecurityConfig.fipsMode = true;
    try {
      assertThrows(CoreException.class, () -> Rc4Cipher.encrypt(new byte[1], "Secret".getBytes()));
    } finally {
      // fipsMode is a static flag that every test sees, so it is reset in finally even when the
      // assertion fails.
      SecurityConfig.fipsMode = false;
    }
  }
}

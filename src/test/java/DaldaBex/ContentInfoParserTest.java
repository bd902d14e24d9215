/*
 * Checks an incremental CMS ContentInfo parser. Input is fed in two calls, the second resuming
 * where the first stopped, and the parsed structure is written back through a DER writer. Signed
 * and enveloped samples must be recognised by content type and re-encode byte for byte. An
 * indefinite-length input must re-encode in definite form, and an unknown content type must fail.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

// signed.der and enc.der: DER made once by `openssl cms -sign ... -nocerts -noattr` and `openssl cms -encrypt -aes128`.
class ContentInfoParserTest {

  /**
   * The samples are loaded as resources located beside this class.
   */
  static byte[] read(String name) throws Exception {
    return ContentInfoParserTest.class.getResourceAsStream(name).readAllBytes();
  }

  static ContentInfoParser parseInTwoParts(byte[] der) {
    ContentInfoParser p = new ContentInfoParser(new ParserContext());
    // Half the bytes leave the parser incomplete. feed returns the position reached, and the
    // second call passes the whole array starting there, so no byte is read twice.
    int pos = p.feed(Arrays.copyOf(der, der.length / 2), 0);
    assertFalse(p.complete);
    assertEquals(der.length, p.feed(der, pos));
    assertTrue(p.complete);
    return p;
  }

  static byte[] encode(BerParser p) {
    DerWriter w = new DerWriter();
    p.encode(w);
    return w.toByteArray();
  }

  @Test
  void opensslSignedAndEnvelopedDataAreRecognisedAndEncodedBack() throws Exception {
    byte[] signed = read("signed.der"), enveloped = read("enc.der");
    ContentInfoParser s = parseInTwoParts(signed), e = parseInTwoParts(enveloped);
    assertEquals("1.2.840.113549.1.7.2", s.contentType.oid);
    assertTrue(s.contentParser instanceof SignedDataParser);
    assertEquals("1.2.840.113549.1.7.3", e.contentType.oid);
    assertTrue(e.contentParser instanceof EnvelopedDataParser);
    assertArrayEquals(signed, encode(s));
    assertArrayEquals(enveloped, encode(e));
  }

  @Test
  void contentIsOptionalAndAnUnknownTypeIsRefused() {
    // indefinite-length ContentInfo holding only the Data type
    byte[] bare = {0x30, (byte) 0x80, 6, 9, 42, (byte) 134, 72, (byte) 134, (byte) 247, 13, 1, 7, 1, 0, 0};
    ContentInfoParser p = new ContentInfoParser();
    assertEquals(bare.length, p.feed(bare, 0));
    assertFalse(p.taggedContent.isPresent());
    // Re-encoding replaces the indefinite length and its two-zero end marker with the definite
    // length 11.
    assertArrayEquals(new byte[] {0x30, 11, 6, 9, 42, (byte) 134, 72, (byte) 134, (byte) 247, 13, 1, 7, 1}, encode(p));

    byte[] unknown = {0x30, 7, 6, 1, 42, (byte) 160, 2, 4, 0};
    // An unregistered content type must fail with code 224.
    assertEquals(224, assertThrows(CryptoException.class, () -> new ContentInfoParser().feed(unknown, 0)).getCode());
  }
}

/*
 * Reads binary decimal bytes into a DecimalValue, formats it into a size-limited buffer, and
 * checks the text, the truncation result and the refusal of short input.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DecimalBinaryCodecTest {

  /**
   * Returns the formatted text, a slash, and writeDecimal's return value; bufSize limits the
   * output.
   */
  private static String decode(int bufSize, int... bytes) throws Exception {
    byte[] data = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
    DecimalValue value = new DecimalValue(9);
    DecimalBinaryCodec.readDecimal(new ByteReader(data, 0, data.length), data.length, value);
    StringBuilder sb = new StringBuilder();
    int err = DecimalBinaryCodec.writeDecimal(value, sb, bufSize, 0, 0);
    return sb + "/" + err;
  }

  @Test
  void decodesPackedDecimal() throws Exception {
    assertEquals("1234.5678/0", decode(100, 10, 4, 0x80, 0x04, 0xD2, 0x16, 0x2E));
    assertEquals("-1234.5678/0", decode(100, 10, 4, 0x7F, 0xFB, 0x2D, 0xE9, 0xD1));
  }

  @Test
  void truncatesToBufferAndChecksLength() throws Exception {
    // A 6-sized buffer cuts the text to 1234 and returns 1; the negative case needs 7 for -1234,
    // one more for the sign.
    assertEquals("1234/1", decode(6, 10, 4, 0x80, 0x04, 0xD2, 0x16, 0x2E));
    assertEquals("-1234/1", decode(7, 10, 4, 0x7F, 0xFB, 0x2D, 0xE9, 0xD1));
    // Input one byte shorter than the stated form makes decoding throw.
    assertThrows(Exception.class, () -> decode(100, 10, 4, 0x80, 0x04, 0xD2, 0x16));
  }
}

/*
 * Builds DER bytes in one buffer; wrap turns everything written so far into one element, so
 * nesting is built from the inside out.
 */
package DaldaBex;

import java.io.ByteArrayOutputStream;

class DerWriter {
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  void write(byte[] data) {
    out.write(data, 0, data.length);
  }

  // wraps everything written so far in one element with this tag
  void wrap(int tag) {
    byte[] content = out.toByteArray();
    out.reset();
    out.write(tag);
    int n = content.length;
    if (n < 0x80) {
      out.write(n);
    } else {
      // Long form for lengths of 128 and up, e.g. length 300 writes 0x82, 0x01, 0x2C.
      int bytes = n > 0xffffff ? 4 : n > 0xffff ? 3 : n > 0xff ? 2 : 1;
      out.write(0x80 | bytes);
      for (int i = bytes - 1; i >= 0; i--) out.write(n >>> (8 * i));
    }
    write(content);
  }

  byte[] toByteArray() {
    return out.toByteArray();
  }
}

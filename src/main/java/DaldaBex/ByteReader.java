/*
 * Reads single bytes, byte runs and signed big-endian integers of 1 to 4 bytes from a fixed window
 * of an array, with a cursor that each read advances. setPosition and skip move the cursor without
 * any check, so a bad position only shows on the next read.
 */
package DaldaBex;

//big-endian reader over a slice of a byte array; positions are relative to the offset
class ByteReader {
  private final byte[] data;
  private final int offset;
  private final int length;
  private int position;

  ByteReader(byte[] data, int offset, int length) {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  int getPosition() {
    return position;
  }

  void setPosition(int position) {
    this.position = position;
  }

  void skip(int count) {
    setPosition(position + count);
  }

  byte readByte() {
    // The bound is the window length, not the array length, so reads never stray past the slice.
    if (position >= length) throw new IndexOutOfBoundsException("End of data at " + position);
    return data[offset + position++];
  }

  byte[] readBytes(int count) {
    // A read that would pass the window end throws before copying and leaves the cursor where it
    // was.
    if (position + count > length) throw new IndexOutOfBoundsException("End of data at " + position);
    byte[] out = new byte[count];
    System.arraycopy(data, offset + position, out, 0, count);
    position += count;
    return out;
  }

  //sign-extended
  private int readSigned(int bytes) {
    // readByte returns a signed byte, so the first byte carries the sign and later bytes are
    // masked. For FF FE as Int16: v = -1, then (-1 << 8) | 0xFE = -2.
    int v = readByte();
    for (int i = 1; i < bytes; i++) v = (v << 8) | (readByte() & 0xFF);
    return v;
  }

  int readInt8() {
    return readSigned(1);
  }

  int readInt16() {
    return readSigned(2);
  }

  int readInt24() {
    return readSigned(3);
  }

  int readInt32() {
    return readSigned(4);
  }
}

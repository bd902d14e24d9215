/*
 * Base for signature subpackets. load splits raw bytes into a length header, a type byte whose top
 * bit marks it critical, and a body, but leaves the fields unread. ensureParsed then runs the
 * subclass's readFields, which takes integers from the body through readInt's cursor. toBytes
 * parses first if needed, has the subclass write its fields, and puts a one-, two- or five-byte
 * length and the type byte in front.
 */
package DaldaBex;

// An OpenPGP signature subpacket (RFC 4880 5.2.3.1): length, type (top bit: critical), body.
abstract class PayloadBase {
  protected TextBuilder textBuffer = new TextBuilder();
  private int type;
  private boolean critical;
  private byte[] body = new byte[0];
  private int cursor;
  private boolean parsed = true;

  protected void initialize(int subpacketType, boolean critical) {
    this.type = subpacketType;
    this.critical = critical;
  }

  // reads a whole subpacket; its fields are parsed when first asked for
  void load(byte[] data) throws CoreException {
    int first = data.length > 0 ? data[0] & 0xff : 0, pos, length;
    // Below 192 one byte is the length; 192-254 use two bytes, so 0xC5 0x10 gives ((197 - 192) <<
    // 8) + 16 + 192 = 1488; 255 means a 4-byte length follows.
    if (first < 192) {
      length = first;
      pos = 1;
    } else if (first < 255) {
      length = ((first - 192) << 8) + (data.length > 1 ? data[1] & 0xff : 0) + 192;
      pos = 2;
    } else {
      length = data.length > 4 ? ByteUtils.readInt(data, 1, 4) : -1;
      pos = 5;
    }
    // The length counts the type byte, so it must be at least 1 and must fit inside data.
    if (length < 1 || pos + length > data.length) throw new CoreException("Truncated subpacket.");
    if ((data[pos] & 0x7f) != type) throw new CoreException("Subpacket type " + (data[pos] & 0x7f) + " is not " + type + ".");
    critical = (data[pos] & 0x80) != 0;
    body = ByteUtils.subArray(data, pos + 1, length - 1);
    // Fields are read on first use; a subpacket built in code starts with parsed true because it
    // has no body to read.
    parsed = false;
  }

  byte[] toBytes() throws CoreException {
    ensureParsed();
    ByteWriter fields = new ByteWriter();
    writeFields(fields);
    int length = fields.size() + 1;
    ByteWriter out = new ByteWriter();
    if (length < 192) {
      out.write(length);
    } else if (length < 8384) {
      // Below 8384 the first byte stays in 192-223; a length of 1488 writes 0xC5 0x10, which load
      // reads back as 1488.
      out.write(((length - 192) >> 8) + 192);
      out.write(length - 192);
    } else {
      out.write(255);
      writeInt(out, length, 4);
    }
    out.write(type | (critical ? 0x80 : 0));
    out.writeBytes(fields.toByteArray());
    return out.toByteArray();
  }

  protected void ensureParsed() {
    if (parsed) return;
    // parsed is set before readFields runs, so a failed read is not retried; the CoreException is
    // rethrown unchecked as CryptoException 665.
    parsed = true;
    cursor = 0;
    try {
      readFields();
    } catch (CoreException e) {
      throw new CryptoException(e, 665, "Bad subpacket: " + e.getMessage());
    }
  }

  protected void writeInt(ByteWriter writer, int value, int byteCount) throws CoreException {
    // With fewer than 4 bytes, a value that has bits above 8 * byteCount is refused; 300 in 1 byte
    // fails.
    if (byteCount < 4 && value >>> (8 * byteCount) != 0) throw new CoreException("Value " + value + " does not fit in " + byteCount + " bytes.");
    for (int i = byteCount - 1; i >= 0; i--) writer.write(value >>> (8 * i));
  }

  protected int readInt(int byteCount) throws CoreException {
    if (cursor + byteCount > body.length) throw new CoreException("Subpacket body is too short.");
    int value = ByteUtils.readInt(body, cursor, byteCount);
    cursor += byteCount;
    return value;
  }

  protected abstract void writeFields(ByteWriter writer) throws CoreException;

  protected abstract void readFields() throws CoreException;

  @Override
  public String toString() {
    textBuffer = new TextBuilder();
    // The length shown includes the type byte, so it matches the encoded length field.
    textBuffer.append("Type: " + type + (critical ? " (critical)" : "") + ", length: " + (body.length + 1));
    return textBuffer.getText();
  }
}

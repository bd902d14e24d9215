/*
 * Parses incrementally, so parse can be called again with more bytes and carries on where it
 * stopped. It reads the tag header once, then feeds the inner parser until that parser is
 * complete. For an indefinite length it then steps over two closing bytes. encode wraps the inner
 * value in the tag, using the inner parser stored by the last parse call, so parse must run first.
 */
package DaldaBex;

// An explicitly tagged element ([0] content) around an inner parser.
class TaggedContentParser {
  boolean complete;
  private final int tag;
  private boolean present = true;
  private boolean headerRead;
  private boolean indefinite;
  private BerParser inner;

  TaggedContentParser(int tag) {
    this.tag = tag;
  }

  boolean isPresent() {
    return present;
  }

  void setPresent(boolean value) {
    present = value;
  }

  int parse(byte[] source, int position, BerParser inner) {
    this.inner = inner;
    if (!headerRead) {
      int[] header = BerParser.readHeader(source, position);
      // A null header means too few bytes; the position comes back unchanged so the caller can
      // retry.
      if (header == null) return position;
      // A different tag throws CryptoException.
      if (header[0] != tag) throw new CryptoException(224, "Unexpected tag " + header[0] + ", expected " + tag);
      // readHeader marks an indefinite length with a negative length value, and header[2] is the
      // header's byte count.
      indefinite = header[1] < 0;
      headerRead = true;
      position += header[2];
    }
    if (!inner.complete) {
      position = inner.feed(source, position);
      if (!inner.complete) return position;
    }
    if (indefinite) {
      // Both closing bytes must be present before either is consumed; otherwise the method returns
      // and waits for more bytes.
      if (position + 1 >= source.length) return position;
      position += 2;
    }
    complete = true;
    return position;
  }

  void encode(DerWriter output) {
    DerWriter local = new DerWriter();
    inner.encode(local);
    local.wrap(tag);
    output.write(local.toByteArray());
  }
}

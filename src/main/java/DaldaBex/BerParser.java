package DaldaBex;

import java.io.ByteArrayInputStream;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;

// Base of the resumable BER parsers: feed() is called again with the same, grown buffer until complete.
abstract class BerParser {
  protected int tag;
  protected boolean indefiniteLength;
  protected int totalLength;
  protected int start = -1;
  protected ASN1Primitive element;
  boolean complete;
  private boolean headerRead;

  public abstract void encode(DerWriter output) throws CryptoException;

  protected abstract int parse(byte[] source, int position);

  // reads this element's tag and length, then parses as much content as the buffer holds
  public int feed(byte[] source, int position) {
    if (!headerRead) {
      int[] header = readHeader(source, position);
      if (header == null) return position;
      if ((header[0] | 0x20) != (tag | 0x20))
        throw new CryptoException(224, "Unexpected tag " + header[0] + ", expected " + tag);
      start = position;
      indefiniteLength = header[1] < 0;
      totalLength = header[1];
      headerRead = true;
      position += header[2];
    }
    return complete ? position : parse(source, position);
  }

  protected int readByte(byte[] source, int position) {
    return source[position] & 0xff;
  }

  protected int finishParse(byte[] source, int position) {
    if (indefiniteLength) {
      if (position + 1 >= source.length) return position;
      if (source[position] != 0 || source[position + 1] != 0)
        throw new CryptoException(224, "Missing end of contents.");
      position += 2;
    }
    complete = true;
    return position;
  }

  // {tag, content length or -1 when indefinite, header size}, or null while the header is not all there
  static int[] readHeader(byte[] source, int position) {
    if (position + 1 >= source.length) return null;
    int tag = source[position] & 0xff, first = source[position + 1] & 0xff;
    if (first == 0x80) return new int[] {tag, -1, 2};
    if (first < 0x80) return new int[] {tag, first, 2};
    int n = first & 0x7f;
    if (n > 4 || position + 1 + n >= source.length) return null;
    return new int[] {tag, ByteUtils.readInt(source, position + 2, n), 2 + n};
  }

  // the whole element from start, once the buffer holds it all (any BER length form); its end, or -1
  protected int readElement(byte[] source) {
    ByteArrayInputStream in = new ByteArrayInputStream(source, start, source.length - start);
    try {
      element = new ASN1InputStream(in).readObject();
    } catch (Exception e) {
      return -1;
    }
    if (element == null) return -1;
    complete = true;
    return source.length - in.available();
  }

  // BouncyCastle's getInstance of the element read; what it refuses is a CryptoException 224
  protected <T> T instance(java.util.function.Function<Object, T> getInstance) {
    try {
      return getInstance.apply(element);
    } catch (RuntimeException e) {
      throw new CryptoException(e, 224, "Bad content: " + CryptoException.describe(e));
    }
  }

  static byte[] der(ASN1Object object) {
    try {
      return object.getEncoded(ASN1Encoding.DER);
    } catch (Exception e) {
      throw new CryptoException(e, 224, "Cannot encode: " + CryptoException.describe(e));
    }
  }
}

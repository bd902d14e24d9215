/*
 * Reads one BER-encoded content-type field. parseHeader gets the tag and lengths from BerParser,
 * requires an OBJECT IDENTIFIER, decodes it with Bouncy Castle into dotted text, sets complete and
 * returns the offset just past the field. encode writes oid back as DER, so oid must be set first.
 */
package DaldaBex;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;

// The content-type OBJECT IDENTIFIER of a ContentInfo.
class ContentTypeParser {
  boolean complete;
  int headerLength;
  int contentLength;
  String oid;

  int parseHeader(byte[] source, int position) {
    int[] header = BerParser.readHeader(source, position);
    // Too few bytes returns position unchanged, consumes nothing and leaves complete false.
    if (header == null || header[1] < 0 || position + header[2] + header[1] > source.length) return position;
    // Tag 6 is the universal OBJECT IDENTIFIER tag.
    if (header[0] != 6) throw new CryptoException(224, "Content type is not an object identifier.");
    headerLength = header[2];
    contentLength = header[1];
    try {
      oid = ((ASN1ObjectIdentifier) ASN1Primitive.fromByteArray(ByteUtils.subArray(source, position, headerLength + contentLength))).getId();
    } catch (Exception e) {
      throw new CryptoException(e, 224, "Bad content type: " + CryptoException.describe(e));
    }
    complete = true;
    return position + headerLength + contentLength;
  }

  void encode(DerWriter output) {
    output.write(BerParser.der(new ASN1ObjectIdentifier(oid)));
  }
}

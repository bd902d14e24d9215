/*
 * Reads a CMS Data element, whose tag 4 is set in the constructor, and writes it back out as DER.
 */
package DaldaBex;

import org.bouncycastle.asn1.ASN1OctetString;

// CMS Data, read whole and kept as BouncyCastle's ASN1OctetString.
class CmsDataParser extends BerParser {
  ASN1OctetString content;

  CmsDataParser(ParserContext context) {
    tag = 4;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // When readElement returns a negative result, the input position comes back unchanged and
    // content is left as it was.
    if (end < 0) return position;
    content = instance(ASN1OctetString::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

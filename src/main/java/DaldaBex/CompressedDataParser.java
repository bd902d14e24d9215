/*
 * Reads a CMS CompressedData element, whose tag 48 is set in the constructor, and writes it back
 * out as DER.
 */
package DaldaBex;

import org.bouncycastle.asn1.cms.CompressedData;

// CMS CompressedData, read whole and kept as BouncyCastle's CompressedData.
class CompressedDataParser extends BerParser {
  CompressedData content;

  CompressedDataParser(ParserContext context) {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // When readElement returns a negative result, the input position comes back unchanged and
    // content is left as it was.
    if (end < 0) return position;
    content = instance(CompressedData::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

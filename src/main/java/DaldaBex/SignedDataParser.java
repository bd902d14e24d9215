/*
 * Reads one BER element with tag 48 (SEQUENCE) into a BouncyCastle SignedData and writes it back
 * as DER.
 */
package DaldaBex;

import org.bouncycastle.asn1.cms.SignedData;

// CMS SignedData, read whole and kept as BouncyCastle's SignedData.
class SignedDataParser extends BerParser {
  SignedData content;

  SignedDataParser(ParserContext context) {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // When the read fails, the position is returned unchanged.
    if (end < 0) return position;
    content = instance(SignedData::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

/*
 * Parses a CMS AuthEnvelopedData SEQUENCE (tag 48) only once the whole element is in the buffer,
 * and writes it back in DER.
 */
package DaldaBex;

import org.bouncycastle.asn1.cms.AuthEnvelopedData;

// CMS AuthEnvelopedData, read whole and kept as BouncyCastle's AuthEnvelopedData.
class AuthEnvelopedDataParser extends BerParser {
  AuthEnvelopedData content;

  AuthEnvelopedDataParser(ParserContext context) {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // The element is not complete yet, so nothing is consumed and the caller feeds the grown
    // buffer again.
    if (end < 0) return position;
    content = instance(AuthEnvelopedData::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

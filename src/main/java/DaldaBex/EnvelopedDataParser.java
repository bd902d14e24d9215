/*
 * Expects tag 48, fills content from the element read, and encodes it through der.
 */
package DaldaBex;

import org.bouncycastle.asn1.cms.EnvelopedData;

// CMS EnvelopedData, read whole and kept as BouncyCastle's EnvelopedData.
class EnvelopedDataParser extends BerParser {
  EnvelopedData content;

  EnvelopedDataParser(ParserContext context) {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // On a negative end, position comes back unchanged and content stays as it was.
    if (end < 0) return position;
    content = instance(EnvelopedData::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

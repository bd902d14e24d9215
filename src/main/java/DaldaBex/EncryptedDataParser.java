/*
 * Expects tag 48, builds content via instance, and writes content back via der on encode.
 */
package DaldaBex;

import org.bouncycastle.asn1.cms.EncryptedData;

// CMS EncryptedData, read whole and kept as BouncyCastle's EncryptedData.
class EncryptedDataParser extends BerParser {
  EncryptedData content;

  EncryptedDataParser() {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    // A negative end means no element was read; returning position consumes nothing.
    if (end < 0) return position;
    content = instance(EncryptedData::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

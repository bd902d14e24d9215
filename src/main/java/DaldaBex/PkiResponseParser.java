package DaldaBex;

import org.bouncycastle.asn1.cmc.PKIResponse;

// CMS CMC PKIResponse, read whole and kept as BouncyCastle's PKIResponse.
class PkiResponseParser extends BerParser {
  PKIResponse content;

  PkiResponseParser() {
    tag = 48;
  }

  @Override
  protected int parse(byte[] source, int position) {
    int end = readElement(source);
    if (end < 0) return position;
    content = instance(PKIResponse::getInstance);
    return end;
  }

  @Override
  public void encode(DerWriter output) {
    output.write(der(content));
  }
}

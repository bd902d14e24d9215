package DaldaBex;

// An elliptic-curve public key as OpenPGP carries it: a SEC1 point, or for the 25519 curves
// 0x40 and the native point, kept without the prefix in rawQ.
class PublicKey {
  byte[] rawQ;
  private final String curve;
  private final KeyParameters parameters;
  private final byte[] q;

  PublicKey(String curve, byte[] point) {
    this.curve = curve.toLowerCase();
    boolean native25519 = isCurve25519() || isEd25519();
    parameters = new KeyParameters(native25519 ? "curve25519" : curve);
    // rawQ drops the leading 0x40 byte, so 33 input bytes give a 32-byte native point.
    if (native25519) rawQ = java.util.Arrays.copyOfRange(point, 1, point.length);
    // q keeps the bytes as given, prefix included. It is a clone, so later changes to point do not
    // reach it.
    q = point.clone();
  }

  KeyParameters getParameters() {
    return parameters;
  }

  boolean isCurve25519() {
    return curve.equals("curve25519") || curve.equals("cv25519");
  }

  boolean isEd25519() {
    return curve.equals("ed25519");
  }

  boolean hasRawQ() {
    return rawQ != null;
  }

  boolean prefersRawQ() {
    return isCurve25519() || isEd25519();
  }

  /**
   * Decodes q as a point on the curve and encodes it again, in compressed or uncompressed form.
   */
  byte[] getQ(boolean compressed) {
    return parameters.curve.getCurve().decodePoint(q).getEncoded(compressed);
  }
}

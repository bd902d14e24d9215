/*
 * Loads a named curve from BouncyCastle's custom named-curve table and exposes its field prime,
 * coefficients, generator and order as big-endian byte arrays. An unknown name throws
 * CryptoException 109. encodePoint turns coordinates into the SEC1 point forms.
 */
package DaldaBex;

import java.math.BigInteger;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.ec.CustomNamedCurves;

// Domain parameters of a named elliptic curve (BouncyCastle's table), big-endian.
class KeyParameters {
  /**
   * These come from BigInteger.toByteArray, so a value whose top bit is set carries an extra
   * leading zero byte.
   */
  byte[] prime, curveA, curveB, generatorX, generatorY, order;
  final X9ECParameters curve;

  KeyParameters(String name) {
    curve = CustomNamedCurves.getByName(name);
    if (curve == null) throw new CryptoException(109, "Unknown curve: " + name);
    prime = curve.getCurve().getField().getCharacteristic().toByteArray();
    curveA = curve.getCurve().getA().toBigInteger().toByteArray();
    curveB = curve.getCurve().getB().toBigInteger().toByteArray();
    generatorX = curve.getG().getAffineXCoord().toBigInteger().toByteArray();
    generatorY = curve.getG().getAffineYCoord().toBigInteger().toByteArray();
    order = curve.getN().toByteArray();
  }

  // SEC1 point: 04||X||Y, or 02/03||X when compressed, or X alone when raw; coordinates padded to the field size
  static byte[] encodePoint(byte[] x, byte[] y, KeyParameters p, boolean compressed, boolean raw) {
    // The field size is rounded up to whole bytes: a 256-bit field gives 32 and a 521-bit field
    // gives 66.
    int size = (p.curve.getCurve().getFieldSize() + 7) / 8;
    byte[] out = new byte[raw ? size : compressed ? 1 + size : 1 + 2 * size];
    // The compressed prefix is 02 for an even y and 03 for an odd y.
    if (!raw) out[0] = (byte) (compressed ? (new BigInteger(1, y).testBit(0) ? 3 : 2) : 4);
    pad(x, out, raw ? 0 : 1, size);
    if (!raw && !compressed) pad(y, out, 1 + size, size);
    return out;
  }

  /**
   * Right-aligns v in size bytes; a 33-byte toByteArray result with a sign byte keeps its last 32
   * bytes, and shorter values leave leading zeros.
   */
  private static void pad(byte[] v, byte[] out, int offset, int size) {
    byte[] m = new BigInteger(1, v).toByteArray();
    int n = Math.min(m.length, size);
    System.arraycopy(m, m.length - n, out, offset + size - n, n);
  }
}

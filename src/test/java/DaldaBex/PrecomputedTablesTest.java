/*
 * Checks PrecomputedTables against an independent, slow affine Edwards computation in BigInteger.
 * The points[i] entries are compared with 2^i·B, and a sample of the 64 comb table entries is
 * compared with the multiples their index encodes, including the stored product of the
 * coordinates.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import org.junit.jupiter.api.Test;

class PrecomputedTablesTest {
  static final BigInteger P = CurveMath.P, D = CurveMath.D;
  static final BigInteger L = BigInteger.ONE.shiftLeft(446).subtract(new BigInteger("8335dc163bb124b65129c96fde933d8d723a70aadc873d6d54a7bb0d", 16));
  // RFC 8032 base point
  static final BigInteger[] B = {new BigInteger("224580040295924300187604334099896036246789641632564134246125461686950415467406032909029192869357953282578032075146446173674602635247710"),
      new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660")};

  // affine Edwards addition
  static BigInteger[] add(BigInteger[] a, BigInteger[] b) {
    // In the affine formula, t is D·x1·x2·y1·y2, and the results are x3 = (x1·y2 + y1·x2)/(1+t)
    // and y3 = (y1·y2 − x1·x2)/(1−t), all mod P. modInverse throws if 1±t is 0 mod P.
    BigInteger t = D.multiply(a[0]).multiply(b[0]).multiply(a[1]).multiply(b[1]).mod(P);
    return new BigInteger[] {a[0].multiply(b[1]).add(a[1].multiply(b[0])).multiply(BigInteger.ONE.add(t).modInverse(P)).mod(P),
        a[1].multiply(b[1]).subtract(a[0].multiply(b[0])).multiply(BigInteger.ONE.subtract(t).modInverse(P)).mod(P)};
  }

  /**
   * Double-and-add from the top bit of k mod L. For example, k = 5 (binary 101) goes B, then 2B,
   * then 4B + B = 5B.
   */
  static BigInteger[] times(BigInteger k) {
    k = k.mod(L);
    // (0, 1) works as the neutral point under add: t is 0 and the formula returns the other point
    // unchanged.
    BigInteger[] r = {BigInteger.ZERO, BigInteger.ONE};
    for (int i = k.bitLength() - 1; i >= 0; i--) {
      r = add(r, r);
      if (k.testBit(i)) r = add(r, B);
    }
    return r;
  }

  @Test
  void pointsAndTableEntriesAreMultiplesOfTheBasePoint() throws Exception {
    PrecomputedTables.initialize();
    PrecomputedTables.initPoints();
    PrecomputedTables.initTables();
    for (int i : new int[] {0, 1, 223, 447}) {
      BigInteger[] e = times(BigInteger.ONE.shiftLeft(i));
      assertEquals(e[0], CurveMath.get(PrecomputedTables.points[i].x), "2^" + i + " B");
      assertEquals(e[1], CurveMath.get(PrecomputedTables.points[i].y));
    }
    assertEquals(64, PrecomputedTables.tables.length);
    // signed comb: entry 8*kk+b = 2^(56 kk) (2^42 + sum over t < 3 of (bit t of b ? 1 : -1) 2^(14 t)) B
    for (int k : new int[] {0, 7, 13, 63}) {
      BigInteger m = BigInteger.ONE.shiftLeft(42);
      // For k = 13 (binary 1101), the bits t0 = 1, t1 = 0, t2 = 1 give m = 2^42 + 1 − 2^14 + 2^28.
      for (int t = 0; t < 3; t++) m = m.add(BigInteger.ONE.shiftLeft(14 * t).multiply(BigInteger.valueOf((k >> t & 1) == 1 ? 1 : -1)));
      // k >> 3 picks the block. For k = 13 that is block 1, so m is shifted by 56 bits.
      BigInteger[] e = times(m.shiftLeft(56 * (k >> 3)));
      TableEntry t = PrecomputedTables.tables[k];
      assertEquals(e[0], CurveMath.get(t.x), "entry " + k);
      assertEquals(e[1], CurveMath.get(t.y));
      // z holds x·y mod P, not a projective coordinate.
      assertEquals(e[0].multiply(e[1]).mod(P), CurveMath.get(t.z));
    }
  }
}

/*
 * Field elements are 16 limbs of 28 bits in int arrays, while scalars use 32-bit words. Each
 * operation reads the limbs into a BigInteger with get, computes, and stores the result reduced
 * mod P with set. Points move between affine CurvePoint, projective AccumulatorPoint (X:Y:Z) and
 * NormalizedPoint: toAccumulator lifts with Z = 1, add and doubleAccumulator work projectively,
 * and normalize or nextPoint divide by Z. pointFromSeed decodes a 57-byte little-endian encoding
 * and recovers x from y.
 */
package DaldaBex;

import java.math.BigInteger;

// Ed448 (x^2 + y^2 = 1 + d x^2 y^2 over p = 2^448 - 2^224 - 1) field and point arithmetic, BigInteger inside.
class CurveMath {
  static final BigInteger P = BigInteger.ONE.shiftLeft(448).subtract(BigInteger.ONE.shiftLeft(224)).subtract(BigInteger.ONE);
  /**
   * D is -39081 mod P.
   */
  static final BigInteger D = P.subtract(BigInteger.valueOf(39081));
  private static final BigInteger BASE_Y = new BigInteger("298819210078481492676017930443930673437544040154080242095928241372331506189835876003536878655418784733982303233503462500531545062832660");
  private static final BigInteger MASK28 = BigInteger.valueOf(0xfffffff);

  static BigInteger get(int[] a) {
    BigInteger v = BigInteger.ZERO;
    // Builds from limb 15 down, so limb 0 is least significant; for example, limbs {5, 1, 0, …}
    // give 2^28 + 5.
    for (int i = 15; i >= 0; i--) v = v.shiftLeft(28).or(BigInteger.valueOf(a[i] & 0xfffffff));
    return v;
  }

  static void set(int[] r, BigInteger v) {
    // Reducing first keeps the value below P < 2^448, so 16 limbs of 28 bits hold it exactly.
    v = v.mod(P);
    for (int i = 0; i < 16; i++, v = v.shiftRight(28)) r[i] = v.and(MASK28).intValue();
  }

  // the Ed448 base point, x even
  static void initSeed(PointSeed seed) {
    byte[] y = BASE_Y.toByteArray();
    // Reverses BASE_Y's big-endian bytes into little-endian order and writes at most 57 bytes.
    for (int i = 0; i < y.length && i < 57; i++) seed.encoded[i] = y[y.length - 1 - i];
  }

  static void pointFromSeed(CurvePoint p, PointSeed seed) throws EncodingException {
    byte[] be = new byte[57];
    for (int i = 0; i < 57; i++) be[i] = seed.encoded[56 - i];
    // The top bit of the last encoded byte is the parity of x; it is cleared before y is read.
    boolean sign = (be[0] & 0x80) != 0;
    be[0] &= 0x7f;
    BigInteger y = new BigInteger(1, be);
    BigInteger yy = y.multiply(y);
    // Gives x^2 = (y^2 - 1)/(d y^2 - 1), which is the curve equation solved for x^2.
    BigInteger xx = yy.subtract(BigInteger.ONE).multiply(D.multiply(yy).subtract(BigInteger.ONE).modInverse(P)).mod(P);
    // P ≡ 3 mod 4, so xx^((P+1)/4) is a square root whenever one exists; the check below rejects
    // non-squares and y ≥ P.
    BigInteger x = xx.modPow(P.add(BigInteger.ONE).shiftRight(2), P);
    if (y.compareTo(P) >= 0 || !x.multiply(x).mod(P).equals(xx)) throw new EncodingException("Point is not on the curve.");
    if (x.testBit(0) != sign) x = P.subtract(x).mod(P);
    set(p.x, x);
    set(p.y, y);
  }

  static void toAccumulator(AccumulatorPoint a, CurvePoint p) {
    copyWords(a.x, p.x);
    copyWords(a.y, p.y);
    set(a.z, BigInteger.ONE);
  }

  static void copyPoint(CurvePoint dst, CurvePoint src) {
    copyWords(dst.x, src.x);
    copyWords(dst.y, src.y);
  }

  // P <- 2P
  static void nextPoint(CurvePoint p) throws EncodingException {
    AccumulatorPoint a = new AccumulatorPoint();
    toAccumulator(a, p);
    doubleAccumulator(a);
    // Dividing by Z returns to affine form; modInverse throws ArithmeticException when Z is 0 mod
    // P.
    BigInteger zi = get(a.z).modInverse(P);
    set(p.x, get(a.x).multiply(zi));
    set(p.y, get(a.y).multiply(zi));
  }

  static void copyAccumulator(AccumulatorPoint dst, AccumulatorPoint src) {
    copyWords(dst.x, src.x);
    copyWords(dst.y, src.y);
    copyWords(dst.z, src.z);
  }

  // w[off..off+len) (32-bit words) <- its value mod L
  static void reduceWide(int[] w, int len, int off, CurveParameters params) {
    BigInteger v = words(w, off, len).mod(order(params));
    for (int i = 0; i < len; i++, v = v.shiftRight(32)) w[off + i] = v.intValue();
  }

  // dst[dstOff..dstOff+srcLen) <- src + factor * c, modulo 2^(32*srcLen)
  static void combineScaled(int[] dst, int dstOff, int[] src, int srcLen, int[] c, int cLen, int factor) {
    // Bits beyond 32*srcLen are dropped, so with srcLen 1, src 0xFFFFFFFF, c 1 and factor 1, dst
    // gets 0; a negative factor still gives the right words mod 2^(32*srcLen).
    BigInteger v = words(src, 0, srcLen).add(words(c, 0, cLen).multiply(BigInteger.valueOf(factor)));
    for (int i = 0; i < srcLen; i++, v = v.shiftRight(32)) dst[dstOff + i] = v.intValue();
  }

  // full normalisation: the table form of the affine point, nothing left to divide by
  static void normalize(NormalizedPoint n, AccumulatorPoint a) {
    BigInteger zi = get(a.z).modInverse(P);
    BigInteger x = get(a.x).multiply(zi).mod(P), y = get(a.y).multiply(zi).mod(P);
    set(n.coordinates[0], x);
    set(n.coordinates[1], y);
    set(n.coordinates[2], x.multiply(y));
    set(n.lambda, BigInteger.ONE);
  }

  static void addNormalized(AccumulatorPoint a, NormalizedPoint n) {
    add(a, get(n.coordinates[0]), get(n.coordinates[1]));
  }

  static void subtractNormalized(AccumulatorPoint a, NormalizedPoint n) {
    // Edwards negation flips x only, so this adds the negative of n.
    add(a, P.subtract(get(n.coordinates[0])), get(n.coordinates[1]));
  }

  // (X:Y:Z) + (x2, y2, 1), the unified Edwards addition
  private static void add(AccumulatorPoint a, BigInteger x2, BigInteger y2) {
    BigInteger x1 = get(a.x), y1 = get(a.y), z1 = get(a.z);
    // set reduces with mod, so negative intermediates such as d - c land in [0, P); because the
    // formula is unified, both points may be equal.
    BigInteger b = z1.multiply(z1).mod(P), c = x1.multiply(x2).mod(P), d = y1.multiply(y2).mod(P);
    BigInteger e = D.multiply(c).multiply(d).mod(P), f = b.subtract(e), g = b.add(e);
    set(a.x, z1.multiply(f).multiply(x1.add(y1).multiply(x2.add(y2)).subtract(c).subtract(d)));
    set(a.y, z1.multiply(g).multiply(d.subtract(c)));
    set(a.z, f.multiply(g));
  }

  static void doubleAccumulator(AccumulatorPoint a) {
    BigInteger x = get(a.x), y = get(a.y), z = get(a.z);
    BigInteger b = x.add(y).pow(2), c = x.multiply(x), d = y.multiply(y), e = c.add(d);
    BigInteger j = e.subtract(z.multiply(z).shiftLeft(1));
    set(a.x, b.subtract(e).multiply(j));
    set(a.y, e.multiply(c.subtract(d)));
    set(a.z, e.multiply(j));
  }

  static void copyEntry(TableEntry t, int[][] coordinates) {
    copyWords(t.x, coordinates[0]);
    copyWords(t.y, coordinates[1]);
    copyWords(t.z, coordinates[2]);
  }

  static void copyWords(int[] dst, int[] src) {
    // Copies src.length limbs, so dst must be at least that long.
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  // out[i] = 1 / in[i] for i < n, with one inversion (Montgomery's trick)
  static void batchInvert(int[][] out, int[][] in, int n) throws EncodingException {
    BigInteger[] prefix = new BigInteger[n];
    BigInteger acc = BigInteger.ONE;
    // prefix[i] is the product of in[0..i]; inputs a, b, c give a, ab, abc.
    for (int i = 0; i < n; i++) prefix[i] = acc = acc.multiply(get(in[i])).mod(P);
    // A single zero input makes the product zero and aborts the whole batch.
    if (acc.signum() == 0) throw new EncodingException("Cannot invert zero.");
    BigInteger inv = acc.modInverse(P);
    // Going backwards, inv holds 1/(in[0]…in[i]); multiplying by prefix[i-1] isolates 1/in[i], and
    // multiplying by in[i] removes that factor. For example, out[2] = (1/abc)(ab) = 1/c.
    for (int i = n - 1; i > 0; i--) {
      set(out[i], inv.multiply(prefix[i - 1]));
      inv = inv.multiply(get(in[i])).mod(P);
    }
    set(out[0], inv);
  }

  static void multiply(int[] r, int[] a, int[] b) {
    set(r, get(a).multiply(get(b)));
  }

  static void reduce(int[] r) {
    set(r, get(r));
  }

  // 0 when a is 1 mod p
  static int compareToOne(int[] a) {
    // Compares after full reduction, so limbs that encode P + 1 also count as one.
    return get(a).mod(P).equals(BigInteger.ONE) ? 0 : 1;
  }

  private static BigInteger words(int[] w, int off, int len) {
    BigInteger v = BigInteger.ZERO;
    // Reads unsigned little-endian 32-bit words, so w[off] is least significant.
    for (int i = len - 1; i >= 0; i--) v = v.shiftLeft(32).or(BigInteger.valueOf(w[off + i] & 0xffffffffL));
    return v;
  }

  private static BigInteger order(CurveParameters params) {
    // Rebuilt on each call as a power of two minus modulusWords.
    return BigInteger.ONE.shiftLeft(32 * (params.limbCount - 1) + params.topBitShift).subtract(words(params.modulusWords, 0, params.modulusLength));
  }
}

package DaldaBex;

// An affine Ed448 point; field elements are 16 limbs of 28 bits, least significant first.
class CurvePoint {
  int[] x = new int[16];
  int[] y = new int[16];
}

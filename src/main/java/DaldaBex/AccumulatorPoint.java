package DaldaBex;

// A projective Ed448 point (X:Y:Z).
class AccumulatorPoint {
  int[] x = new int[16];
  int[] y = new int[16];
  int[] z = new int[16];
}

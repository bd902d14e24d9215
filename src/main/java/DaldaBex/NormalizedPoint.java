package DaldaBex;

// A point in table form {x, y, x*y}, with lambda the denominator still to divide by.
class NormalizedPoint {
  int[][] coordinates = new int[3][16];
  int[] lambda = new int[16];
}

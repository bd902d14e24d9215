package DaldaBex;

// An encoded Ed448 point (RFC 8032: y little-endian, x's low bit in the top bit of the last byte).
class PointSeed {
  byte[] encoded = new byte[57];
}

package DaldaBex;

// An RSA public key: the modulus n, big-endian.
class RawPublicKey {
  byte[] data;
}

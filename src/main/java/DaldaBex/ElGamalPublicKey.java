/*
 * Holds the ElGamal public values p, g and y as byte arrays.
 */
package DaldaBex;

class ElGamalPublicKey {
  byte[] p, g, y;
}

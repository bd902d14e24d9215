/*
 * Holds the DSA public values p, q, g and y as byte arrays.
 */
package DaldaBex;

class DsaPublicKey {
  byte[] p, q, g, y;
}

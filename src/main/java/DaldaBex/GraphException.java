/*
 * A CryptoException subtype that passes its numeric code and message unchanged.
 */
package DaldaBex;

public class GraphException extends CryptoException {
  public GraphException(int code, String message) {
    super(code, message);
  }
}

/*
 * A checked exception that carries a message only, without a cause.
 */
package DaldaBex;

public class EncodingException extends Exception {

  public EncodingException(String message) {
    super(message);
  }
}

/*
 * An ODataException subclass with a code and message, told apart only by its type.
 */
package DaldaBex;

public class UnauthorizedException extends ODataException {

  public UnauthorizedException(String code, String message) {
    super(code, message);
  }
}

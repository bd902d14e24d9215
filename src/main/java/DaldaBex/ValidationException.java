/*
 * An ODataException with the fixed code "Validation", built from a message or from a cause's
 * message.
 */
package DaldaBex;

public class ValidationException extends ODataException {

  public ValidationException(String message) {
    super("Validation", message);
  }

  public ValidationException(Exception cause) {
    super("Validation", StringUtils.getErrorMessage(cause), cause);
  }
}

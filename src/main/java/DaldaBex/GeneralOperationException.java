/*
 * An ODataException with an empty first argument, built from a message or from a cause.
 */
package DaldaBex;

public class GeneralOperationException extends ODataException {

  public GeneralOperationException(String message) {
    super("", message);
  }

  public GeneralOperationException(Exception cause) {
    super("", StringUtils.getErrorMessage(cause), cause);
  }
}

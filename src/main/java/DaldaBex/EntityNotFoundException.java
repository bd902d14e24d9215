/*
 * An ODataException whose code is always "404", carrying the given message.
 */
package DaldaBex;

public class EntityNotFoundException extends ODataException {

  public EntityNotFoundException(String message) {
    super("404", message);
  }
}

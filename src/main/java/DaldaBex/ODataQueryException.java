package DaldaBex;

/**
 * Raised for the query itself. It adds no state to ODataException.
 */
public class ODataQueryException extends ODataException {

  public ODataQueryException(String code, String message) {
    super(code, message);
  }
}

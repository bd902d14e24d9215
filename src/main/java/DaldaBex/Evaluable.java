/*
 * Computes a string from a value and string arguments, throwing ODataException.
 */
package DaldaBex;

public interface Evaluable {
  String evaluate(String value, String[] args) throws ODataException;
}

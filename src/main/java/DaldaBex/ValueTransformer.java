/*
 * Contract that rewrites a string value from string arguments, possibly throwing ODataException.
 */
package DaldaBex;

public interface ValueTransformer {
  String transform(String value, String[] args) throws ODataException;
}

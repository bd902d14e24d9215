/*
 * parseDouble reports success and writes the trimmed number to out[0], returning false for null or
 * unparsable text; invalidNumber throws ErrorFactory's exception.
 */
package DaldaBex;

class NumericUtil {

  static boolean parseDouble(String s, double[] out) {
    if (s == null) return false;
    try {
      out[0] = Double.parseDouble(s.trim());
      return true;
    } catch (NumberFormatException ex) {
      return false;
    }
  }

  static void invalidNumber(String function, String value) throws ODataException {
    throw ErrorFactory.create(function, "The value [{0}] is not a valid number.", value);
  }
}

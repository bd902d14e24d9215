/*
 * Decimal digit helpers: appendDigits left-pads with zeros to width, e.g. 7 at width 3 gives 007.
 */
package DaldaBex;

class DigitUtils {

  static void appendDigits(int value, int width, StringBuilder sb) {
    String s = Integer.toString(value);
    for (int i = s.length(); i < width; i++) sb.append('0');
    sb.append(s);
  }

  static int countDigits(int value) {
    return Integer.toString(Math.abs(value)).length();
  }
}

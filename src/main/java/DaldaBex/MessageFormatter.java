/*
 * Delegates to MessageFormat, where quoted placeholders like '{0}' stay literal.
 */
package DaldaBex;

public class MessageFormatter {
  public static String format(String pattern, Object[] args) {
    return java.text.MessageFormat.format(pattern, args);
  }
}

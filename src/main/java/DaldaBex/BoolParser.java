/*
 * Converts text to a boolean by delegating to StringUtils.toBoolean with false as its second
 * argument.
 */
package DaldaBex;

public class BoolParser {

  public static boolean parse(String value) {
    return StringUtils.toBoolean(value, false);
  }
}

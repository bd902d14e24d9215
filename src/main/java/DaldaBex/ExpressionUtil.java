/*
 * Two non-null objects match when their strings are equal, ignoring case.
 */
package DaldaBex;

public class ExpressionUtil {

  public static boolean sameSource(Object a, Object b) {
    return (a != null) && (b != null) && a.toString().equalsIgnoreCase(b.toString());
  }
}

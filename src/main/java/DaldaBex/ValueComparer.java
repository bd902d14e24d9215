/*
 * Evaluates comparison operators between expression values. compare() handles IS and IS NOT with
 * NULLs, LIKE and CONTAINS on text, and the ordering operators through compareValues, which orders
 * numbers by value, then booleans, then same-class Comparables, and finally strings.
 */
package DaldaBex;

import java.math.BigDecimal;
import java.util.regex.Pattern;

// SQL comparison of values: numbers by value, a NULL compares false except with IS
public class ValueComparer {

  public boolean compare(Object left, Object right, ComparisonOperator op) throws Exception {
    if (op == ComparisonOperator.IS) {
      // IS NULL is true only for null; IS with a value needs a non-null left that compares equal.
      return right == null ? left == null : left != null && compareValues(left, right) == 0;
    }
    if (op == ComparisonOperator.IS_NOT) {
      return !compare(left, right, ComparisonOperator.IS);
    }
    // Any other operator with a NULL side is false, NOT_EQUAL included.
    if (left == null || right == null) {
      return false;
    }
    switch (op) {
      case LIKE: return like(left.toString(), right.toString());
      case CONTAINS: return left.toString().contains(right.toString());
      default:
    }
    int c = compareValues(left, right);
    switch (op) {
      case EQUAL: return c == 0;
      case NOT_EQUAL: return c != 0;
      case BIGGER: return c > 0;
      case BIGGER_EQUAL: return c >= 0;
      case SMALLER: return c < 0;
      case SMALLER_EQUAL: return c <= 0;
      default: throw new ODataException("SQL Exception", "Operator " + BinaryOp.operatorToString(op) + " not supported");
    }
  }

  private static boolean like(String value, String pattern) {
    StringBuilder regex = new StringBuilder();
    // Splits before and after each % or _, keeping them: "a%b_" gives a, %, b, _, which match
    // "axxbz".
    for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
      regex.append(part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part));
    }
    // DOTALL lets % span line breaks; matches() needs the whole value to fit.
    return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
  }

  // total order, NULL first
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static int compareValues(Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null || b == null) {
      return a == null ? -1 : 1;
    }
    // Numeric order wins when either side is a number and both convert: "10" vs 9 gives 10 > 9,
    // where text order would put "10" first.
    if (a instanceof Number || b instanceof Number) {
      BigDecimal x = ValueConverter.toDecimal(a);
      BigDecimal y = ValueConverter.toDecimal(b);
      if (x != null && y != null) {
        return x.compareTo(y);
      }
    }
    if (a instanceof Boolean || b instanceof Boolean) {
      // Any text other than "true" (ignoring case) reads as false.
      return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
    }
    if (a.getClass() == b.getClass() && a instanceof Comparable) {
      return ((Comparable) a).compareTo(b);
    }
    // Mixed or non-comparable types fall back to text order.
    return a.toString().compareTo(b.toString());
  }
}

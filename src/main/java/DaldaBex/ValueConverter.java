/*
 * Converts and combines the values expressions produce. toDecimal is the common bridge: asInt,
 * calc and cast all read numbers through it, and calc picks its result type from a rank of the
 * operands' Java classes. promote and sqlTypeOf map types at schema level, and cast turns a value
 * into a given ValueType.
 */
package DaldaBex;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Types;
import java.util.Locale;

// Conversions and arithmetic on the Java values that expressions give
public class ValueConverter {

  public String asString(Object value, String dflt) {
    if (value == null) {
      return dflt;
    }
    // toPlainString avoids exponent notation: 1E+3 prints as 1000.
    return (value instanceof BigDecimal) ? ((BigDecimal) value).toPlainString() : value.toString();
  }

  public int asInt(Object value, int dflt) throws ODataException {
    if (value == null) {
      return dflt;
    }
    BigDecimal number = toDecimal(value);
    if (number == null) {
      throw new ODataException("SQL Exception", "Not a number: " + value);
    }
    // Fractions are cut, not rounded: "12.9" gives 12.
    return number.intValue();
  }

  public static BigDecimal toDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    }
    if (value instanceof Number || value instanceof String) {
      try {
        // Strings are trimmed; non-numeric text, and NaN or infinite doubles, give null.
        return new BigDecimal(value.toString().trim());
      } catch (NumberFormatException ex) {
        return null;
      }
    }
    // Any other type, Boolean included, counts as not a number.
    return null;
  }

  // 0 int, 1 long, 2 decimal, 3 double
  private static int rank(Object value) {
    if (value instanceof Double || value instanceof Float) {
      return 3;
    }
    if (value instanceof Long) {
      return 1;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return 0;
    }
    // BigDecimal, strings and any other type rank as decimal.
    return 2;
  }

  public static Object calc(String op, Object a, Object b) throws ODataException {
    if (a == null || b == null) {
      // NULL in, NULL out.
      return null;
    }
    BigDecimal x = toDecimal(a);
    BigDecimal y = toDecimal(b);
    if (x == null || y == null) {
      if ("+".equals(op)) {
        // + on a non-number falls back to concatenation: "a" + 1 gives "a1".
        return a.toString() + b;
      }
      throw new ODataException("SQL Exception", "Operator " + op + " needs numbers: " + a + ", " + b);
    }
    if (("/".equals(op) || "%".equals(op)) && y.signum() == 0) {
      // Checked before any arithmetic, doubles included, so 1.0 / 0 fails instead of giving
      // Infinity.
      throw new ODataException("SQL Exception", "Division by zero.");
    }
    // The higher rank decides: Integer with Long works in long, anything with a Double in double.
    int rank = Math.max(rank(a), rank(b));
    if (rank == 3) {
      double p = x.doubleValue(), q = y.doubleValue();
      switch (op) {
        case "+": return p + q;
        case "-": return p - q;
        case "*": return p * q;
        case "/": return p / q;
        default: return p % q;
      }
    }
    BigDecimal r;
    switch (op) {
      case "+": r = x.add(y); break;
      case "-": r = x.subtract(y); break;
      case "*": r = x.multiply(y); break;
      // Whole-number division truncates (7 / 2 gives 3); decimal division keeps 34 significant
      // digits.
      case "/": r = rank == 2 ? x.divide(y, MathContext.DECIMAL128) : x.divideToIntegralValue(y); break;
      case "%": r = x.remainder(y); break;
      default: throw LocalizedErrorMessages.createError("SQL Exception", "Operator {0} not supported", op);
    }
    if (rank == 2) {
      return r;
    }
    long v = r.longValue();
    // An int result that outgrows int comes back as Long: Integer.MAX_VALUE + 1 gives 2147483648L.
    return (rank == 0 && v == (int) v) ? (Object) (int) v : (Object) v;
  }

  public static ValueType promote(ValueType a, ValueType b) {
    // DOUBLE wins over DECIMAL, DECIMAL over BIGINT.
    for (ValueType t : new ValueType[] {ValueType.DOUBLE, ValueType.DECIMAL, ValueType.BIGINT}) {
      if (a == t || b == t) {
        return t;
      }
    }
    // Two strings stay STRING; any other mix, e.g. STRING with BOOLEAN, becomes INTEGER.
    return (a == ValueType.STRING && b == ValueType.STRING) ? ValueType.STRING : ValueType.INTEGER;
  }

  public static int sqlTypeOf(String typeName) {
    // Size suffixes are dropped: "decimal(10, 2)" becomes DECIMAL.
    String t = typeName.toUpperCase(Locale.ROOT).replaceAll("\\(.*", "").trim();
    switch (t) {
      case "INT": case "INTEGER": case "SMALLINT": case "TINYINT": return Types.INTEGER;
      case "BIGINT": case "LONG": return Types.BIGINT;
      case "FLOAT": case "REAL": case "DOUBLE": return Types.DOUBLE;
      case "DECIMAL": case "NUMERIC": case "MONEY": return Types.DECIMAL;
      case "BIT": case "BOOL": case "BOOLEAN": return Types.BOOLEAN;
      case "DATE": return Types.DATE;
      case "TIME": return Types.TIME;
      case "DATETIME": case "TIMESTAMP": return Types.TIMESTAMP;
      // Unknown names map to VARCHAR.
      default: return Types.VARCHAR;
    }
  }

  public static Object cast(Object value, ValueType type) throws ODataException {
    if (value == null) {
      return null;
    }
    BigDecimal number = toDecimal(value);
    switch (type) {
      case INTEGER: case BIGINT: case DOUBLE: case DECIMAL:
        if (number == null) {
          throw new ODataException("SQL Exception", "Cannot convert " + value + " to " + type);
        }
        // INTEGER and BIGINT truncate fractions.
        return type == ValueType.INTEGER ? (Object) number.intValue() : type == ValueType.BIGINT ? (Object) number.longValue()
            : type == ValueType.DOUBLE ? (Object) number.doubleValue() : number;
      case BOOLEAN:
        // Numbers are true when non-zero, so "0" is false and "2" true; other text goes by
        // parseBoolean.
        return number != null ? number.signum() != 0 : Boolean.parseBoolean(value.toString());
      case STRING:
        return new ValueConverter().asString(value, null);
      case DATE: case TIME: case TIMESTAMP:
        java.sql.Timestamp at;
        try {
          // Date values keep their millis; anything else is read as text by DateConverter.
          at = new java.sql.Timestamp(value instanceof java.util.Date ? ((java.util.Date) value).getTime() : new DateConverter().parse(value.toString()).getEpochMillis());
        } catch (RuntimeException ex) {
          throw new ODataException("SQL Exception", "Cannot convert " + value + " to " + type);
        }
        // DATE and TIME take the local date or time of day from the timestamp.
        return type == ValueType.DATE ? (Object) java.sql.Date.valueOf(at.toLocalDateTime().toLocalDate())
            : type == ValueType.TIME ? (Object) java.sql.Time.valueOf(at.toLocalDateTime().toLocalTime()) : at;
      default:
        // Other types pass through unchanged.
        return value;
    }
  }
}

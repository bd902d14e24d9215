/*
 * Holds a statement constant as its text, a java.sql.Types code and a parsed Java value. It is
 * built either from a DataType plus source text, or through of() from a Java object. evaluate
 * returns that stored value for any row, and toString renders it as SQL.
 */
package DaldaBex;

import java.math.BigDecimal;
import java.sql.Types;

// A constant written in the statement: getValue() is its text (null for NULL, TRUE or FALSE for booleans)
public class Literal extends PropertyExpression {
  private final String text;
  private final int sqlType;
  private final Object value;

  public Literal(DataType type, String text) {
    // Boolean text is upper-cased so that getValue reads TRUE or FALSE.
    this(sqlTypeOf(type, text), type == DataType.BOOLEAN ? text.toUpperCase() : text, null);
  }

  private Literal(int sqlType, String text, Object value) {
    this.sqlType = sqlType;
    // A NULL type drops the text, so getValue and getName return null and toString prints NULL.
    this.text = sqlType == Types.NULL ? null : text;
    // of() passes the object itself, so only text-built literals are parsed here.
    this.value = value != null ? value : parse(sqlType, this.text);
  }

  public static Literal of(Object value) {
    if (value == null) {
      return new Literal(Types.NULL, null, null);
    }
    if (value instanceof Boolean) {
      return new Literal(Types.BOOLEAN, value.toString().toUpperCase(), value);
    }
    if (value instanceof java.util.Date) {
      return new Literal(Types.TIMESTAMP, value.toString(), value);
    }
    if (value instanceof Number) {
      // Double and Float map to DOUBLE, BigDecimal to DECIMAL and Long to BIGINT; any other
      // Number, such as Integer or BigInteger, maps to INTEGER.
      int type = (value instanceof Double || value instanceof Float) ? Types.DOUBLE
          : (value instanceof BigDecimal) ? Types.DECIMAL : (value instanceof Long) ? Types.BIGINT : Types.INTEGER;
      return new Literal(type, value.toString(), value);
    }
    return new Literal(Types.VARCHAR, value.toString(), value);
  }

  private static int sqlTypeOf(DataType type, String text) {
    if (type != DataType.NUMBER) {
      return type.sqlType;
    }
    // NUMBER text is classified by its form: "1e3" gives DOUBLE, "2.5" gives DECIMAL, "42" gives
    // INTEGER and "3000000000" gives BIGINT, because the int cast changes it.
    if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
      return Types.DOUBLE;
    }
    if (text.indexOf('.') >= 0) {
      return Types.DECIMAL;
    }
    long v = Long.parseLong(text);
    return v == (int) v ? Types.INTEGER : Types.BIGINT;
  }

  private static Object parse(int sqlType, String text) {
    switch (sqlType) {
      case Types.NULL: return null;
      case Types.INTEGER: return Integer.valueOf(text);
      case Types.BIGINT: return Long.valueOf(text);
      case Types.DOUBLE: return Double.valueOf(text);
      case Types.DECIMAL: return new BigDecimal(text);
      case Types.BOOLEAN: return Boolean.valueOf(text);
      default: return text;
    }
  }

  public String getValue() {
    return text;
  }

  public int getSqlType() {
    return sqlType;
  }

  @Override
  public String getName() {
    return text;
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) {
    return value;
  }

  @Override
  public ValueType getType(EvaluationContext ctx) {
    return ValueType.of(sqlType);
  }

  @Override
  public String toString() {
    if (text == null) {
      return "NULL";
    }
    // Strings and timestamps are quoted, with embedded quotes doubled, so O'Brien becomes
    // 'O''Brien'.
    return (value instanceof String || sqlType == Types.TIMESTAMP) ? "'" + text.replace("'", "''") + "'" : text;
  }
}

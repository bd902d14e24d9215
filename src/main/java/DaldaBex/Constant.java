/*
 * Expression that holds a fixed value and its SQL type. evaluate returns the stored value whatever
 * the context or row, and getType maps the SQL type through ValueType.of.
 */
package DaldaBex;

// A value computed while the statement runs
public class Constant extends Expression {
  private final Object value;
  private final int sqlType;

  public Constant(Object value) {
    // The one-argument form takes its SQL type from Literal.of(value).
    this(value, Literal.of(value).getSqlType(), false);
  }

  /**
   * flag is accepted but not stored.
   */
  public Constant(Object value, int sqlType, boolean flag) {
    this.value = value;
    this.sqlType = sqlType;
  }

  public Object getValue() {
    return value;
  }

  public int getSqlType() {
    return sqlType;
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
    return String.valueOf(value);
  }
}

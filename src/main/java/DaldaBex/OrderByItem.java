/*
 * Holds one ORDER BY term: the expression to sort on, its direction, and whether nulls sort last.
 */
package DaldaBex;

public class OrderByItem {
  private final Operand expression;
  private final SortDirection direction;
  private final boolean nullsLast;

  public OrderByItem(Expression expression, SortDirection direction, boolean nullsLast, boolean flag) {
    this.expression = expression;
    this.direction = direction;
    this.nullsLast = nullsLast;
  }

  public Operand getExpression() {
    return expression;
  }

  public SortDirection getDirection() {
    return direction;
  }

  public boolean isNullsLast() {
    return nullsLast;
  }

  @Override
  public String toString() {
    // Shows only the expression and the direction; nullsLast does not appear in the text.
    return expression + " " + direction;
  }
}

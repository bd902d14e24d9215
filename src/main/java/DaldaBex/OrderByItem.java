package DaldaBex;

public class OrderByItem {
  private final Operand expression;
  private final SortDirection direction;
  private final boolean nullsLast;
  private final boolean flag;

  public OrderByItem(Expression expression, SortDirection direction, boolean nullsLast, boolean flag) {
    this.expression = expression;
    this.direction = direction;
    this.nullsLast = nullsLast;
    this.flag = flag;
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

  public boolean getFlag() {
    return flag;
  }

  @Override
  public String toString() {
    return expression + " " + direction;
  }
}

package DaldaBex;

// A select-list item, or a column with its assigned value in INSERT and UPDATE
public abstract class PropertyExpression extends SelectItem {
  private Expression expression;

  public abstract String getName();

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    this.expression = expression;
  }

  public boolean isNull() {
    return (expression == null) || ((expression instanceof Literal) && ((Literal) expression).getValue() == null);
  }
}

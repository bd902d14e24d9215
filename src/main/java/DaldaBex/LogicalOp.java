/*
 * A binary AND/OR node that registers itself as the parent of both operands, evaluates with
 * short-circuiting and prints as a parenthesized expression.
 */
package DaldaBex;

import java.util.List;

public class LogicalOp extends BooleanExpression {
  private final LogicalOperator operator;
  private final Expression left;
  private final Expression right;

  public LogicalOp(LogicalOperator operator, Expression left, Expression right) {
    this.operator = operator;
    this.left = left;
    this.right = right;
    left.setParent(this);
    right.setParent(this);
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public Operand getLeft() {
    return left;
  }

  public Operand getRight() {
    return right;
  }

  @Override
  public List<Expression> getChildren() {
    return List.of(left, right);
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    // Only Boolean.TRUE counts as true; null or non-boolean results count as false.
    boolean leftTrue = Boolean.TRUE.equals(left.evaluate(ctx, row));
    // The right operand is skipped when the left decides the result: for example, And with a false
    // left returns false without evaluating the right.
    if (leftTrue == (operator == LogicalOperator.Or)) {
      return leftTrue;
    }
    return Boolean.TRUE.equals(right.evaluate(ctx, row));
  }

  @Override
  public String toString() {
    return "(" + left + " " + operator.name().toUpperCase() + " " + right + ")";
  }
}

/*
 * A comparison node in an expression tree. It links both operands to itself as parent and passes
 * evaluation to a ComparisonCondition built once in the constructor. For IN and NOT IN the right
 * operand's children are the value list, and toString renders the operator in SQL form.
 */
package DaldaBex;

import java.util.List;

// A comparison: left op right; IN and NOT IN have an ArrayLiteral on the right
public class BinaryOp extends BooleanExpression {
  private final Expression left;
  private final ComparisonOperator operator;
  private final Expression right;
  private final ComparisonCondition condition;

  public BinaryOp(Expression left, ComparisonOperator operator, Expression right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
    left.setParent(this);
    right.setParent(this);
    // For IN and NOT IN the right operand must be a list node such as ArrayLiteral. The condition
    // compares against its children, not the list itself.
    boolean list = (operator == ComparisonOperator.IN) || (operator == ComparisonOperator.NOT_IN);
    condition = list ? new ComparisonCondition(left, operator, right.getChildren()) : new ComparisonCondition(left, operator, right);
  }

  public Operand getLeft() {
    return left;
  }

  public Operand getRight() {
    return right;
  }

  public ComparisonOperator getOperator() {
    return operator;
  }

  public static String operatorToString(ComparisonOperator op) {
    switch (op) {
      case EQUAL: return "=";
      case NOT_EQUAL: return "<>";
      case BIGGER: return ">";
      case BIGGER_EQUAL: return ">=";
      case SMALLER: return "<";
      case SMALLER_EQUAL: return "<=";
      // The other operators use their enum name with spaces; for example NOT_IN gives "NOT IN".
      default: return op.name().replace('_', ' ');
    }
  }

  @Override
  public List<Expression> getChildren() {
    return List.of(left, right);
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    return condition.evaluate(ctx, row);
  }

  @Override
  public String toString() {
    // An ArrayLiteral on the right adds its own parentheses, so this gives left IN (...).
    return left + " " + operatorToString(operator) + " " + right;
  }
}

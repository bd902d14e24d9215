package DaldaBex;

import java.util.List;

public class NotOp extends BooleanExpression {
  private final Expression operand;

  public NotOp(Expression operand) {
    this.operand = operand;
    operand.setParent(this);
  }

  public Operand getOperand() {
    return operand;
  }

  @Override
  public List<Expression> getChildren() {
    return List.of(operand);
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    Object value = operand.evaluate(ctx, row);
    // Null stays null. Any value other than Boolean TRUE counts as false, so NOT turns it into
    // true.
    return value == null ? null : !Boolean.TRUE.equals(value);
  }

  @Override
  public String toString() {
    return "NOT " + operand;
  }
}

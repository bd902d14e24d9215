package DaldaBex;

// The (v1, v2, ...) list of IN and NOT IN
public class ArrayLiteral extends InFunction {

  public ArrayLiteral(ExpressionNode parent) {
    super(parent);
  }

  @Override
  public String toString() {
    return "(" + super.toString() + ")";
  }
}

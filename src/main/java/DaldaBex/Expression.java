/*
 * Base of evaluable expression nodes: subclasses supply evaluate and may refine getType, which
 * defaults to OTHER. Validity holds only when every child is valid. Comparison and body conversion
 * evaluate without a context or row.
 */
package DaldaBex;

public abstract class Expression extends ExpressionNode implements Operand, Numeric {

  public abstract Object evaluate(EvaluationContext ctx, InputRow row) throws Exception;

  public ValueType getType(EvaluationContext ctx) throws Exception {
    return ValueType.OTHER;
  }

  public boolean isValid() throws Exception {
    for (Expression child : getChildren()) {
      if (!child.isValid()) {
        return false;
      }
    }
    return true;
  }

  @Override
  public int compareTo(Numeric other, NumericContext context) {
    // Operands that are Expressions are evaluated first; anything else is compared as it is.
    return ValueComparer.compareValues(valueOf(this), valueOf(other));
  }

  private static Object valueOf(Numeric n) {
    try {
      return (n instanceof Expression) ? ((Expression) n).evaluate(null, null) : n;
    } catch (Exception ex) {
      // If evaluation throws, the operand's text is compared instead.
      return n.toString();
    }
  }

  // the value as a request body (the value of an UPDATE's SET item)
  public ResponseBody getBody() throws ODataException {
    try {
      return new ResponseBody(evaluate(null, null));
    } catch (Exception e) {
      // Any evaluation failure is rethrown as ODataException, with the original kept as the cause.
      throw new ODataException("SQL Exception", StringUtils.getErrorMessage(e), e);
    }
  }

}

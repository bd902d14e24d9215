package DaldaBex;

// A function the engine cannot translate for the source
public class UnsupportedFunction extends Expression {
  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    throw new ODataException("SQL Exception", "The function is not supported.");
  }
}

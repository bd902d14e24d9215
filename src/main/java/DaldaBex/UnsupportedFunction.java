package DaldaBex;

// A function the engine cannot translate for the source
public class UnsupportedFunction extends Expression {
  private final String name;

  public UnsupportedFunction(String name) {
    this.name = name;
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    throw new ODataException("SQL Exception", "The function " + name + " is not supported.");
  }
}

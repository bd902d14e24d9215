/*
 * Subclasses implement evaluate and may call validateArgs, which throws unless the argument count
 * lies between minArgs and maxArgs inclusive; e.g. bounds of 1 to 2 reject three arguments.
 * converter is static, so every subclass shares one instance.
 */
package DaldaBex;

public abstract class ScalarFunction {
  protected static final ValueConverter converter = new ValueConverter();
  private final String name;
  private final int returnType;
  private final int minArgs;
  private final int maxArgs;

  public ScalarFunction(String name, int returnType, int minArgs, int maxArgs) {
    this.name = name;
    this.returnType = returnType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public int getReturnType() {
    return returnType;
  }

  public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

  protected void validateArgs(Object[] args) throws Exception {
    if (args.length < minArgs || args.length > maxArgs) {
      throw ErrorFactory.create("Function", "The function {0} takes {1} to {2} arguments.", name, minArgs, maxArgs);
    }
  }

  protected static boolean isNull(Object value) {
    return value == null;
  }
}

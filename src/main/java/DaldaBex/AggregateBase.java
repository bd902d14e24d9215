/*
 * Base of aggregate functions; it keeps the call's argument expressions and derives the result's
 * SQL type, precision, scale and display size from the first argument.
 */
package DaldaBex;

import java.util.List;

public abstract class AggregateBase {
  protected final List<Expression> args;

  public AggregateBase(FunctionCall call, String name, List<Expression> args) {
    this.args = args;
  }

  // the type of the argument
  public AggregateResult lookup(EvaluationContext context) throws Exception {
    // With no arguments the result is typed INTEGER.
    int type = args.isEmpty() ? java.sql.Types.INTEGER : args.get(0).getType(context).sqlType;
    int[] stats = MathUtil.computeTypeInfo(context.getSettings(), type, null, null, null, false);
    return new AggregateResult(type, stats[0], stats[1], stats[2]);
  }
}

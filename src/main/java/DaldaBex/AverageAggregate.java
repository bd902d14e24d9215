/*
 * Derives the result type of an AVG aggregate from its child's result, caching it after the first
 * lookup.
 */
package DaldaBex;

import java.util.List;

final class AverageAggregate extends AggregateBase {
  /**
   * Computed on the first lookup and returned afterwards, whatever context is passed.
   */
  private AggregateResult cachedResult;

  public AverageAggregate(FunctionCall call, List<Expression> args) {
    super(call, "AVG", args);
  }

  @Override
  public AggregateResult lookup(EvaluationContext context) throws Exception {
    if (cachedResult == null) {
      AggregateResult child = super.lookup(context);

      //Decimal and date/time values keep the child's type;
      //everything else is averaged as a double
      int newType;
      switch (child.type) {
        case java.sql.Types.DECIMAL:
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
          // Sentinel meaning the child's result is reused as is.
          newType = -1;
          break;

        default:
          newType = java.sql.Types.DOUBLE;
      }

      if (newType == -1) {
        cachedResult = child;
      }
      else {
        // An INTEGER child, for example, becomes a DOUBLE result sized by MathUtil from the
        // context settings.
        int[] stats = MathUtil.computeTypeInfo(context.getSettings(), newType, null, null, null, false);
        cachedResult = new AggregateResult(newType, stats[0], stats[1], stats[2]);
      }
    }
    return cachedResult;
  }
}

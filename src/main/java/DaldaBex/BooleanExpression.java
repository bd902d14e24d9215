/*
 * An abstract expression whose type is BOOLEAN in every evaluation context.
 */
package DaldaBex;

public abstract class BooleanExpression extends Expression {

  @Override
  public ValueType getType(EvaluationContext ctx) throws Exception {
    return ValueType.BOOLEAN;
  }
}

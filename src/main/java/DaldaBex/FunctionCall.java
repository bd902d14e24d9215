/*
 * Evaluates a named call over an argument list. Aggregates take their value from the row, keyed by
 * the call. EXPR, DISTINCT and CAST are handled inline, and other names go to a scalar table
 * holding only SUBSTRING. getType and toString follow the same split.
 */
package DaldaBex;

import java.util.List;
import java.util.Locale;
import java.util.Map;

// NAME(args); arithmetic is EXPR('op', left, right), COUNT(DISTINCT x) is COUNT(DISTINCT(x)), CAST(x AS t) is CAST(x, 't')
public class FunctionCall extends PropertyExpression {
  private static final Map<String, ScalarFunction> SCALARS = Map.of("SUBSTRING", new SubstringFunction());
  private final String name;
  private final ExpressionList<Operand> arguments;

  @SuppressWarnings("unchecked")
  public FunctionCall(String name, ExpressionList arguments) {
    this.name = name;
    // A null argument list becomes an empty one, and the list is parented to this call either way.
    this.arguments = arguments != null ? arguments : new ExpressionList<>();
    this.arguments.setParent(this);
  }

  @Override
  public String getName() {
    return name;
  }

  public ExpressionList<Operand> getArguments() {
    return arguments;
  }

  public boolean isAggregate() {
    // Names are compared upper-cased in the root locale, so count and Count are aggregates too.
    return List.of("COUNT", "SUM", "AVG", "MIN", "MAX").contains(upperName());
  }

  private String upperName() {
    return name.toUpperCase(Locale.ROOT);
  }

  private Expression arg(int i) {
    return (Expression) arguments.get(i);
  }

  @Override
  public List<Expression> getChildren() {
    return arguments.getChildren();
  }

  @Override
  public boolean hasAggregate() {
    return isAggregate() || super.hasAggregate();
  }

  @Override
  public boolean isConstant() {
    // An aggregate is never constant, even with constant arguments such as COUNT(1).
    return !isAggregate() && super.isConstant();
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    if (isAggregate()) {
      return row.getAggregate(this);
    }
    // Every argument is evaluated before the name is examined, so an argument failure surfaces
    // even for an unknown function.
    Object[] values = new Object[arguments.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = arg(i).evaluate(ctx, row);
    }
    switch (upperName()) {
      // The first EXPR value is the operator text, e.g. EXPR('+', 2, 3) calls calc("+", 2, 3).
      case "EXPR": return ValueConverter.calc((String) values[0], values[1], values[2]);
      case "DISTINCT": return values[0];
      case "CAST": return ValueConverter.cast(values[0], ValueType.of(ValueConverter.sqlTypeOf((String) values[1])));
    }
    ScalarFunction function = SCALARS.get(upperName());
    if (function == null) {
      throw new ODataException("SQL Exception", "Unknown function: " + name);
    }
    return function.evaluate(ctx, values);
  }

  @Override
  public ValueType getType(EvaluationContext ctx) throws Exception {
    switch (upperName()) {
      case "COUNT": return ValueType.INTEGER;
      // The AVG type comes from the aggregate's lookup of its arguments in the context.
      case "AVG": return ValueType.of(new AverageAggregate(this, getChildren()).lookup(ctx).type);
      case "SUM": case "MIN": case "MAX": case "DISTINCT": return arg(0).getType(ctx);
      case "EXPR": return ValueConverter.promote(arg(1).getType(ctx), arg(2).getType(ctx));
      case "CAST": return ValueType.of(ValueConverter.sqlTypeOf(((Literal) arg(1)).getValue()));
    }
    ScalarFunction function = SCALARS.get(upperName());
    // An unknown name gives OTHER here rather than throwing as evaluate does.
    return function == null ? ValueType.OTHER : ValueType.of(function.getReturnType());
  }

  @Override
  public String toString() {
    switch (upperName()) {
      // EXPR prints infix, e.g. EXPR('+', a, b) shows as a + b.
      case "EXPR": return arguments.get(1) + " " + ((Literal) arg(0)).getValue() + " " + arguments.get(2);
      case "DISTINCT": return "DISTINCT " + arguments;
      case "CAST": return "CAST(" + arguments.get(0) + " AS " + ((Literal) arg(1)).getValue() + ")";
    }
    return name + "(" + arguments + ")";
  }
}

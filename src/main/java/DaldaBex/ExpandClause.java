/*
 * A possibly table-qualified column reference. It evaluates by resolving its column position in
 * the context and reading that slot of the row; its type comes from that column's data type.
 */
package DaldaBex;

// A column reference: the column name and the table alias that qualifies it
public class ExpandClause extends PropertyExpression {
  private final String name;
  private final String tableAlias;

  public ExpandClause(String name, String tableAlias) {
    this.name = name;
    this.tableAlias = tableAlias;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getTableAlias() {
    return tableAlias;
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    // The position is resolved on each call, so an unknown name throws from indexOf at evaluation
    // time.
    return row.get(ctx.indexOf(name, tableAlias));
  }

  @Override
  public ValueType getType(EvaluationContext ctx) throws Exception {
    return ValueType.of(ctx.getColumns()[ctx.indexOf(name, tableAlias)].getDataType());
  }

  @Override
  public boolean isConstant() {
    return false;
  }

  @Override
  public boolean isSingleReference() {
    return true;
  }

  @Override
  public String toString() {
    // Renders as alias.name, or the bare name without an alias, e.g. o.id.
    return (tableAlias == null ? "" : tableAlias + ".") + name;
  }
}

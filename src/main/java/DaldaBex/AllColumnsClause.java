/*
 * A * column selector, optionally qualified by a table alias; evaluating it as a value always
 * throws an ODataException.
 */
package DaldaBex;

public class AllColumnsClause extends ExpandClause {

  public AllColumnsClause(String tableAlias) {
    super("*", tableAlias);
  }

  @Override
  public Object evaluate(EvaluationContext ctx, InputRow row) throws Exception {
    throw new ODataException("SQL Exception", "* is not allowed in an expression.");
  }
}

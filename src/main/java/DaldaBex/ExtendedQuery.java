/*
 * A query context extended with a having operand, read through getHaving.
 */
package DaldaBex;

public class ExtendedQuery extends QueryContext {
  Operand having;

  public Operand getHaving() {
    return having;
  }
}

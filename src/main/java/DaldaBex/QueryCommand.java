/*
 * An execution request that carries the statement it was built with.
 */
package DaldaBex;

public class QueryCommand implements ExecutionRequest {
  private final StatementInfo statement;

  public QueryCommand(ConnectionSettings settings, StatementInfo statement) {
    this.statement = statement;
  }

  public StatementInfo getStatement() {
    return statement;
  }
}

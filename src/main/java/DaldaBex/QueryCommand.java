package DaldaBex;

public class QueryCommand implements ExecutionRequest {
  private final ConnectionSettings settings;
  private final StatementInfo statement;

  public QueryCommand(ConnectionSettings settings, StatementInfo statement) {
    this.settings = settings;
    this.statement = statement;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  public StatementInfo getStatement() {
    return statement;
  }
}

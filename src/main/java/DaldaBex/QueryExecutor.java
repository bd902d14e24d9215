package DaldaBex;

public class QueryExecutor {
  private final ConnectionSettings settings;

  public QueryExecutor(ConnectionSettings settings) {
    this.settings = settings;
  }

  public QueryResult executeQuery(QueryCommand command, ExecuteParams params, int maxRows) throws ODataException {
    throw new ODataException("NotSupported", "The SQL engine is not written yet.");
  }

  public int executeUpdate(QueryCommand command, ExecuteParams params) throws ODataException {
    throw new ODataException("NotSupported", "The SQL engine is not written yet.");
  }
}

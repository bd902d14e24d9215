package DaldaBex;

public class QueryRequest {
  private final String sql;

  private QueryRequest(String sql) {
    this.sql = sql;
  }

  public static QueryRequest parse(String sql) throws ODataException {
    return new QueryRequest(sql);
  }

  public String getSql() {
    return sql;
  }
}

/*
 * Holds one SQL statement as text, plus the operation and QueryContext parsed from it. parse
 * creates a request from text and has SqlParser fill in the operation and context through
 * setParsed. The context constructor makes a SELECT without text, which bind in QueryExecutor
 * therefore never parses again. getQueryContext, getStatement and getContext all return the same
 * context.
 */
package DaldaBex;

import java.util.List;

public class QueryRequest {
  private final String sql;

  private QueryRequest(String sql) {
    this.sql = sql;
  }

  public static QueryRequest parse(String sql) throws ODataException {
    return parse(sql, null);
  }

  public String getSql() {
    return sql;
  }

  private OperationType operation;
  private QueryContext context;

  public QueryRequest(QueryContext context) {
    this.sql = null;
    this.operation = OperationType.SELECT;
    this.context = context;
  }

  // parses the statement; each ? takes the next of the given values
  public static QueryRequest parse(String sql, List<Object> params) throws ODataException {
    if (sql == null) {
      throw new ODataException("SQL Exception", "No SQL statement given.");
    }
    QueryRequest request = new QueryRequest(sql);
    new SqlParser(sql, params).parse(request);
    return request;
  }

  /**
   * Until this is called, a request created by parse has a null operation and context.
   */
  void setParsed(OperationType operation, QueryContext context) {
    this.operation = operation;
    this.context = context;
  }

  public OperationType getOperation() {
    return operation;
  }

  public QueryContext getQueryContext() {
    return context;
  }

  public QueryContext getStatement() {
    return context;
  }

  public boolean isBatch() {
    return false;
  }

  public QueryContext getContext() {
    return context;
  }

  private Criteria criteria;

  // the WHERE of an UPDATE or DELETE as key values and filter; null without WHERE
  public Criteria getCriteria() {
    // The Criteria is built once from the WHERE and cached, so later calls return the same object.
    if (criteria == null && context.getWhere() != null) {
      criteria = new Criteria(context.getWhere());
    }
    return criteria;
  }
}

/*
 * Pairs a query request with an integer mode, both fixed at construction.
 */
package DaldaBex;

public class StatementInfo {
  private final QueryRequest request;
  private final int mode;

  public StatementInfo(QueryRequest request, int mode) {
    this.request = request;
    this.mode = mode;
  }

  public QueryRequest getRequest() {
    return request;
  }

  public int getMode() {
    return mode;
  }
}

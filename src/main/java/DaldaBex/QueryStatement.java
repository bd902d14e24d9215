/*
 * Pairs a parsed QueryRequest with the connection settings, so an adapter receives both in one
 * object; getQueryContext returns the request's context.
 */
package DaldaBex;

// A statement handed to a table's adapter
public class QueryStatement implements SourceConfig {
  private final QueryRequest request;
  private final ConnectionSettings settings;

  public QueryStatement(QueryRequest request, ConnectionSettings settings) {
    this.request = request;
    this.settings = settings;
  }

  public QueryRequest getRequest() {
    return request;
  }

  public QueryContext getQueryContext() {
    return request.getQueryContext();
  }

  public ConnectionSettings getSettings() {
    return settings;
  }
}

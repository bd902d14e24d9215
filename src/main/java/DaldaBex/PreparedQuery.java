/*
 * Pairs a query request with the execution parameters to run it with; both are fixed when the
 * object is built.
 */
package DaldaBex;

class PreparedQuery
  {
  private final QueryRequest request;
  private final ExecuteParams params;

  PreparedQuery(QueryRequest request, ExecuteParams params)
    {
    this.request = request;
    this.params = params;
    }

  public QueryRequest getRequest()
    {
    return request;
    }

  public ExecuteParams getParams()
    {
    return params;
    }
  }

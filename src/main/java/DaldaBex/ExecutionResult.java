package DaldaBex;

// The outcome of a statement, as a QueryListener sees it: empty before it runs
public class ExecutionResult
  {
  QueryResult result;
  int updateCount = -1;

  public QueryResult getResult()
    {
    return result;
    }
  }

package DaldaBex;

// A statement about to run, as a QueryListener sees it
public interface ExecutionRequest
  {
  StatementInfo getStatement();
  }

package DaldaBex;

public interface QueryListener
  {
  void beforeExecute(ExecutionRequest request, ExecutionResult context) throws ODataException;
  void afterExecute(ExecutionRequest request, ExecutionResult context) throws ODataException;
  void onExecuteError(ExecutionRequest request, ExecutionResult context, ODataException ex) throws ODataException;
  }

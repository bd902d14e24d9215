/*
 * Declares three callbacks that each receive an execution request and its outcome; the error
 * callback also receives the raised ODataException.
 */
package DaldaBex;

public interface QueryListener
  {
  void beforeExecute(ExecutionRequest request, ExecutionResult outcome) throws ODataException;
  void afterExecute(ExecutionRequest request, ExecutionResult outcome) throws ODataException;
  void onExecuteError(ExecutionRequest request, ExecutionResult outcome, ODataException ex) throws ODataException;
  }

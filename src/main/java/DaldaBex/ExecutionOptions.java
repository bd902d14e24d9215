/*
 * Lets a caller hand over a pending result row as ConnectionProperties.
 */
package DaldaBex;

public interface ExecutionOptions {

  void setPendingResult(ConnectionProperties row) throws ODataException;
}

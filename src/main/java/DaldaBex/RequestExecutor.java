package DaldaBex;

/** Reads one resource into its ResourceConsumer. */
public interface RequestExecutor {
  void execute(ExecutionMonitor monitor) throws ODataException;

  void release();

  void cancel();
}

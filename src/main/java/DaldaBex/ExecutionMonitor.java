package DaldaBex;

/** The time (seconds) and the number of retries a resource request is given. */
public class ExecutionMonitor {
  final int timeout, retries;

  public ExecutionMonitor(int timeout, int retries) {
    this.timeout = timeout;
    this.retries = retries;
  }
}

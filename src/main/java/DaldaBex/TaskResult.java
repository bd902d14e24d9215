/*
 * Wraps a final int status, built through TaskResultBuilder.
 */
package DaldaBex;

public class TaskResult {
  private final int status;

  TaskResult(int status) {
    this.status = status;
  }

  // 0 success
  public int getStatus() {
    return status;
  }
}

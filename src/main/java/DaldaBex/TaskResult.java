package DaldaBex;

public class TaskResult {
  private final int status;
  private final Object detail;

  TaskResult(int status, Object detail) {
    this.status = status;
    this.detail = detail;
  }

  // 0 success
  public int getStatus() {
    return status;
  }
}

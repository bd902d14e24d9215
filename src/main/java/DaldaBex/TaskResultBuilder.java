package DaldaBex;

public class TaskResultBuilder {
  private final Object detail;
  private int status;

  public TaskResultBuilder(TaskSession session, Object detail) {
    this.detail = detail;
  }

  public TaskResultBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public TaskResult build() {
    return new TaskResult(status, detail);
  }
}

/*
 * Chains setStatus and builds a TaskResult. The status is 0 when setStatus is never called.
 */
package DaldaBex;

public class TaskResultBuilder {
  private int status;

  public TaskResultBuilder(TaskSession session, Object detail) {
  }

  public TaskResultBuilder setStatus(int status) {
    this.status = status;
    return this;
  }

  public TaskResult build() {
    return new TaskResult(status);
  }
}

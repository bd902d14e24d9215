package DaldaBex;

// A node of a task chain.
public class TaskNode {
  private TaskNode next;

  public TaskNode next() {
    return next;
  }

  public void setNext(TaskNode node) {
    next = node;
  }
}

package DaldaBex;

// A task of the OAuth task chain; run sets what it works on and executes it.
abstract class OAuthTask {
  protected OAuthCommand command;
  protected Object settings;
  protected TaskSession session;
  private TaskNode first;

  TaskResult run(OAuthCommand command, Object settings, TaskSession session, TaskNode first) throws Exception {
    this.command = command;
    this.settings = settings;
    this.session = session;
    this.first = first;
    return execute();
  }

  protected abstract TaskResult execute() throws Exception;

  protected TaskNode firstNode() {
    return first;
  }
}

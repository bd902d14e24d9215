package DaldaBex;

// A node of a task chain that holds credential settings; reset clears them.
public class CredentialNode extends TaskNode {
  private final ConnectionSettings settings;
  private final String[] names;

  public CredentialNode(ConnectionSettings settings, String... names) {
    this.settings = settings;
    this.names = names;
  }

  public void reset() {
    for (String n : names) settings.set(n, "");
  }
}

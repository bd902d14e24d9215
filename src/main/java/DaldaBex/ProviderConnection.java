/*
 * Holds the connection settings given at construction, which are fixed from then on.
 */
package DaldaBex;

public class ProviderConnection {
  private final ConnectionSettings settings;

  public ProviderConnection(ConnectionSettings settings) {
    this.settings = settings;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }
}

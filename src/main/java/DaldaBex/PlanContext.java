/*
 * Carries the provider wrapper and connection settings shared by a planning pass; getSupport asks
 * the provider how much of a node's query it can run.
 */
package DaldaBex;

class PlanContext {
  private final ProviderWrapper provider;
  private final ConnectionSettings settings;

  PlanContext(ProviderWrapper provider, ConnectionSettings settings) {
    this.provider = provider;
    this.settings = settings;
  }

  SupportInfo getSupport(NodeInfo info) {
    return provider.getSupport(info.getNode().getQuery());
  }

  ProviderWrapper getProvider() {
    return provider;
  }

  ConnectionSettings getSettings() {
    return settings;
  }
}

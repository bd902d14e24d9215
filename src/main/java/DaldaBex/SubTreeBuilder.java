package DaldaBex;

import java.util.ArrayList;
import java.util.List;

// The parts of a partly supported query that the provider runs on its own: its subqueries
class SubTreeBuilder {
  private final String catalog;
  private final ProviderWrapper provider;
  private final List<PlanNode> nodes = new ArrayList<PlanNode>();

  SubTreeBuilder(String catalog, ProviderWrapper provider, ConnectionSettings settings) {
    this.catalog = catalog;
    this.provider = provider;
  }

  void build(SupportInfo support, boolean treeRepresentation) {
    TableRef from = support.getQuery().getFrom();
    if (from != null && from.isSubquery()) {
      PlanNode node = new PlanNode(from.getQuery(), catalog);
      node.support = provider.getSupport(node.getQuery());
      nodes.add(node);
    }
  }

  List<PlanNode> getNodes() {
    return nodes;
  }

  // every part runs wholly at the provider
  boolean isComplete() {
    for (PlanNode node : nodes) {
      if (node.support.getLevel() != SupportLevel.Complete) {
        return false;
      }
    }
    return !nodes.isEmpty();
  }
}

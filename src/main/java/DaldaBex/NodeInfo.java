package DaldaBex;

/**
 * Wraps one plan node, fixed when it is built.
 */
class NodeInfo {
  private final PlanNode node;

  NodeInfo(PlanNode node) {
    this.node = node;
  }

  PlanNode getNode() {
    return node;
  }
}

package DaldaBex;

import java.util.List;

class SupportMerger {

  // a query is supported no better than the least supported of its parts
  static void merge(SupportInfo support, List<PlanNode> nodes) {
    for (PlanNode node : nodes) {
      if (node.support.getLevel().compareTo(support.getLevel()) < 0) {
        support.setLevel(node.support.getLevel());
      }
    }
  }
}

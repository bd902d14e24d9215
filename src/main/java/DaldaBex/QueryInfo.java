/*
 * Wraps one NodeInfo so a QueryRewriter can reach the plan node it rewrites.
 */
package DaldaBex;

class QueryInfo {
  private final NodeInfo nodeInfo;

  QueryInfo(NodeInfo nodeInfo) {
    this.nodeInfo = nodeInfo;
  }

  NodeInfo getNodeInfo() {
    return nodeInfo;
  }
}

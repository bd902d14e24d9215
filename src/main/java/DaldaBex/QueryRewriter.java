package DaldaBex;

// Rewrites a query into a form that its provider runs better; the subclass gives the rewrite
abstract class QueryRewriter {
  protected final QueryInfo queryInfo;
  protected final ProviderWrapper provider;

  protected QueryRewriter(QueryInfo queryInfo, ProviderWrapper provider) {
    this.queryInfo = queryInfo;
    this.provider = provider;
  }

  protected FunctionInfo getFunctionInfo(Expression expr) throws Exception {
    return expr instanceof FunctionCall ? new FunctionInfo(((FunctionCall) expr).getName()) : null;
  }

  protected boolean shouldSkip(FunctionInfo info) {
    return false;
  }

  protected Query rewriteMinMax(QueryInfo info) throws Exception {
    return null;
  }

  // the node as it stands: the provider runs its query
  protected PlanNode buildPlan(PlanContext ctx, QueryInfo info, boolean treeRepresentation) throws Exception {
    return info.getNodeInfo().getNode();
  }

  // the plan of the rewritten query, or null when no rewrite applies or the provider cannot run it
  public PlanNode rewrite(ConnectionSettings settings) throws Exception {
    Query query = rewriteMinMax(queryInfo);
    if (query == null) {
      return null;
    }
    PlanNode node = new PlanNode(query, queryInfo.getNodeInfo().getNode().getCatalog());
    return buildPlan(new PlanContext(provider, settings), new QueryInfo(new NodeInfo(node)), false);
  }
}

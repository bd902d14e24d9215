package DaldaBex;

// A step of a plan: a query for the provider, in a catalog, with what the provider can do of it (null until assessed)
class PlanNode {
  private final Query query;
  private final String catalog;
  SupportInfo support;

  PlanNode(Query query, String catalog) {
    this.query = query;
    this.catalog = catalog;
  }

  Query getQuery() {
    return query;
  }

  String getCatalog() {
    return catalog;
  }
}

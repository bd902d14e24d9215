package DaldaBex;

// The table's adapter, asked what it can do of a query
class ProviderWrapper {
  private final QueryAdapter adapter;

  ProviderWrapper(QueryAdapter adapter) {
    this.adapter = adapter;
  }

  // Complete when the adapter does every part (columns, WHERE, ORDER BY, LIMIT), None when it does none;
  // a query over a subquery is Partial: the engine runs it over what the provider gives
  SupportInfo getSupport(Query query) {
    if (query.getFrom() == null || !(query instanceof SelectQuery)) {
      return new SupportInfo(query, SupportLevel.None);
    }
    if (query.getFrom().isSubquery()) {
      return new SupportInfo(query, SupportLevel.Partial);
    }
    SelectQuery select = (SelectQuery) query;
    int parts = 0, done = 0;
    for (SelectItem column : select.getColumns()) {
      parts++;
      done += column instanceof PropertyExpression && adapter.canEvaluate((PropertyExpression) column) ? 1 : 0;
    }
    for (OrderByItem item : select.getOrderBy()) {
      parts++;
      done += adapter.canSort(item) ? 1 : 0;
    }
    if (select.getWhere() != null) {
      parts++;
      done += adapter.canFilter(select.getWhere()) ? 1 : 0;
    }
    if (select.getLimit() != null) {
      parts++;
      done += adapter.canPage(select.getLimit()) ? 1 : 0;
    }
    return new SupportInfo(query, done == parts ? SupportLevel.Complete : done == 0 ? SupportLevel.None : SupportLevel.Partial);
  }
}

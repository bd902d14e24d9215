package DaldaBex;

// The source of a table: says which parts of a statement it can do itself, reads its rows and runs its updates
public abstract class QueryAdapter {
  protected ConnectionSettings config;
  protected boolean sortSupported = true;
  protected boolean skipSupported = true;
  private SupportLevel supportLevel = SupportLevel.Partial;

  /**
   * Works out which steps the source does itself. Sorting, skipping and paging count as done by
   * the source only when the rows they work on also come from it.
   */
  public QueryPlan execute(QueryStatement statement) throws Exception {
    QueryContext query = statement.getQueryContext();
    QueryPlan plan = prepare(query);
    plan.level = supportLevel;
    // No WHERE means there is nothing to filter, so filtering counts as done.
    plan.filtered = query.getWhere() == null || canFilter(query.getWhere());
    boolean aggregated = query.getGroupBy().size() > 0 || query.getColumns().hasAggregate();
    boolean evaluated = plan.filtered && !(query instanceof ExtendedQuery && ((ExtendedQuery) query).getHaving() != null)
        && (query.getGroupBy().size() == 0 || supportLevel == SupportLevel.Complete); // a source groups only at Complete
    for (PropertyExpression column : query.getColumns()) {
      // canEvaluate is called for every column, even after evaluated has turned false.
      evaluated = canEvaluate(column) && evaluated;
    }
    plan.evaluated = evaluated;
    // The source returns final rows only if it filtered them and, for an aggregate query, also
    // computed the aggregates.
    boolean serverRows = plan.filtered && (!aggregated || evaluated);
    // With no ORDER BY, sorting is trivially done. Otherwise every item must be sortable.
    plan.sorted = query.getOrderBy().size() == 0 || serverRows;
    for (OrderByItem item : query.getOrderBy()) {
      plan.sorted = plan.sorted && canSort(item);
    }
    // DISTINCT keeps skip and limit with the engine, since the distinct rows are not the source's
    // rows.
    boolean pageable = serverRows && plan.sorted && !query.isDistinct();
    // A negative offset means there is none, so skipping counts as done.
    plan.skipped = query.getOffset() < 0 || (pageable && canSkip(Literal.of(query.getOffset())));
    // The source may page only if it also skipped, or the limit would be applied before the
    // offset.
    plan.paged = query.getLimit() < 0 || (pageable && plan.skipped && canPage(Literal.of(query.getLimit())));
    return plan;
  }

  protected QueryPlan prepare(QueryContext context) {
    return new QueryPlan();
  }

  protected void setSupportLevel(SupportLevel level) {
    supportLevel = level;
  }

  protected boolean canFilter(Operand where) {
    return true;
  }

  protected boolean canSort(OrderByItem item) {
    return sortSupported;
  }

  // a source gives its columns; functions are computed by the engine
  protected boolean canEvaluate(PropertyExpression column) {
    // By default only ExpandClause columns count as evaluable.
    return column instanceof ExpandClause;
  }

  protected boolean canContain(Operand operand) {
    return false;
  }

  protected boolean canUseSource(RecordSource source) {
    // By default only a missing source is usable.
    return source == null;
  }

  protected boolean canPage(Operand limit) {
    return true;
  }

  protected boolean canSkip(Operand offset) {
    return skipSupported;
  }

  // the rows of the table (a QueryResult), with what the plan says the source does already done
  public QueryResult read(QueryStatement statement, QueryPlan plan) throws Exception {
    throw new ODataException("NotSupported", "The table " + statement.getQueryContext().getTableName() + " cannot be read.");
  }

  public int update(QueryStatement statement) throws Exception {
    throw new ODataException("NotSupported", "The table " + statement.getQueryContext().getTableName() + " is read-only.");
  }

  // the update counts of statements on this table, run one after the other unless the source takes them together
  public int[] updateBatch(java.util.List<QueryStatement> statements) throws Exception {
    // counts[i] belongs to statements[i]. The first failing update throws, and later ones are not
    // run.
    int[] counts = new int[statements.size()];
    for (int i = 0; i < counts.length; i++) {
      counts[i] = update(statements.get(i));
    }
    return counts;
  }
}

/*
 * Runs parsed SQL statements against adapters registered per table, and does on the client
 * whatever the adapter's QueryPlan reports it left undone. executeQuery and executeUpdate bind
 * parameters and run the work inside listen, which brackets it with the listener's before, after
 * and error calls. A query goes either to a procedure adapter (EXECUTE) or to select, which
 * filters, projects, groups, sorts, removes duplicates and pages the adapter's rows. Updates go to
 * the table's registered adapter, or else to the service's entity writer. executeBatch sends its
 * statements in one updateBatch call unless any of them targets a registered table, in which case
 * it runs each statement as its own update.
 */
package DaldaBex;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.BatchUpdateException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public class QueryExecutor implements ExecutionContext {
  private final ConnectionSettings settings;

  public QueryExecutor(ConnectionSettings settings) {
    this.settings = settings;
  }

  public QueryResult executeQuery(QueryCommand command, ExecuteParams params, int maxRows) throws ODataException {
    ExecutionResult outcome = new ExecutionResult();
    // The lambda stores the result in outcome, the same object the listener receives, so
    // afterExecute can read it; maxRows of zero or less sets no cap.
    return listen(command, outcome, () -> outcome.result = query(bind(command, params), maxRows)).result;
  }

  public int executeUpdate(QueryCommand command, ExecuteParams params) throws ODataException {
    ExecutionResult outcome = new ExecutionResult();
    // A SELECT is rejected inside update, so that error also reaches the listener's
    // onExecuteError.
    return listen(command, outcome, () -> outcome.updateCount = update(command, params)).updateCount;
  }

  /**
   * Like Runnable, but may throw ODataException, which listen needs to catch and report.
   */
  interface Step {
    void run() throws ODataException;
  }

  // runs a statement between the calls of the connection's QueryListener
  private ExecutionResult listen(QueryCommand command, ExecutionResult outcome, Step step) throws ODataException {
    QueryListener listener = settings.getQueryListener();
    if (listener != null) {
      listener.beforeExecute(command, outcome);
    }
    try {
      // Only an ODataException reaches onExecuteError before being rethrown; afterExecute runs
      // only when the step returns normally.
      step.run();
    } catch (ODataException ex) {
      if (listener != null) {
        listener.onExecuteError(command, outcome, ex);
      }
      throw ex;
    }
    if (listener != null) {
      listener.afterExecute(command, outcome);
    }
    return outcome;
  }

  /**
   * EXECUTE reads all rows from the procedure adapter with a fresh, empty plan and does not apply
   * maxRows; any other operation except SELECT is refused here.
   */
  private QueryResult query(QueryRequest request, int maxRows) throws ODataException {
    try {
      if (request.getOperation() == OperationType.EXECUTE) {
        QueryStatement statement = new QueryStatement(request, settings);
        return resolveProcedure(request.getQueryContext().getTableName()).read(statement, new QueryPlan());
      }
      if (request.getOperation() != OperationType.SELECT) {
        throw new ODataException("SQL Exception", "A " + request.getOperation() + " statement gives no rows; run it as an update.");
      }
      return select(request, maxRows);
    } catch (ODataException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ODataException("SQL Exception", ex.getMessage(), ex);
    }
  }

  private int update(QueryCommand command, ExecuteParams params) throws ODataException {
    QueryRequest request = bind(command, params);
    if (request.getOperation() == OperationType.SELECT) {
      throw new ODataException("SQL Exception", "A SELECT statement gives rows; run it as a query.");
    }
    try {
      return resolveWriter(request.getQueryContext().getTableName()).update(new QueryStatement(request, settings));
    } catch (ODataException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new ODataException("SQL Exception", ex.getMessage(), ex);
    }
  }

  /**
   * The case-insensitive order makes "Orders" and "orders" the same key; registering a name again
   * replaces its supplier.
   */
  private final Map<String, Supplier<? extends QueryAdapter>> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  // plugs in the adapter of a table; the name "*" stands for every table without one of its own
  public void registerTable(String name, Supplier<? extends QueryAdapter> adapter) {
    tables.put(name, adapter);
  }

  private QueryAdapter resolve(String table) throws ODataException {
    // An exact name wins over the "*" entry; the supplier is asked on every call, and config is
    // set before the adapter is returned.
    Supplier<? extends QueryAdapter> factory = tables.containsKey(table) ? tables.get(table) : tables.get("*");
    if (factory == null) {
      throw new ODataException("SQL Exception", "The table " + table + " was not found.");
    }
    QueryAdapter adapter = factory.get();
    adapter.config = settings;
    return adapter;
  }

  private static QueryRequest bind(QueryCommand command, ExecuteParams params) throws ODataException {
    QueryRequest request = command.getStatement().getRequest();
    // The SQL text is parsed again with the values only when there are values and the request kept
    // its text; a request built from a QueryContext has no text and ignores params.
    if (params != null && !params.getValues().isEmpty() && request.getSql() != null) {
      return QueryRequest.parse(request.getSql(), params.getValues());
    }
    return request;
  }

  /**
   * The QueryPlan flags set by adapter.execute tell which steps to skip here: filtered skips
   * WHERE, sorted skips ORDER BY, skipped skips OFFSET, paged skips LIMIT, and evaluated together
   * with aggregation means the source rows already carry the select items under their labels.
   */
  private QueryResult select(QueryRequest request, int maxRows) throws Exception {
    QueryContext query = request.getQueryContext();
    QueryPlan plan = new QueryPlan();
    List<Object[]> rows = new ArrayList<>();
    ColumnDefinition[] source;
    if (query.getTableName() == null) {
      // A statement without a table reads DummyResultSet rather than an adapter; the plan stays
      // empty, so every step below runs here.
      source = load(DummyResultSet.create(), rows);
    } else {
      QueryAdapter adapter = resolve(query.getTableName());
      QueryStatement statement = new QueryStatement(request, settings);
      // execute must run first: it returns the plan that read receives together with the same
      // statement.
      plan = adapter.execute(statement);
      source = load(adapter.read(statement, plan), rows);
    }
    EvaluationContext ctx = new EvaluationContext(settings, source);
    List<InputRow> input = new ArrayList<>();
    for (Object[] row : rows) {
      InputRow in = new InputRow(row);
      // A row is kept only when WHERE yields Boolean.TRUE, so both null and false drop it.
      if (plan.filtered || query.getWhere() == null || Boolean.TRUE.equals(((Expression) query.getWhere()).evaluate(ctx, in))) {
        input.add(in);
      }
    }

    // the select list, with * spelled out; an aggregating source gives the items under their labels
    Operand having = (query instanceof ExtendedQuery) ? ((ExtendedQuery) query).getHaving() : null;
    boolean aggregated = query.getGroupBy().size() > 0 || query.getColumns().hasAggregate() || having != null;
    boolean byLabel = plan.evaluated && aggregated;
    List<Expression> items = new ArrayList<>();
    List<ColumnDefinition> columns = new ArrayList<>();
    for (PropertyExpression item : query.getColumns()) {
      if (item instanceof AllColumnsClause) {
        for (ColumnDefinition column : source) {
          items.add(new ColumnRef(column.getLabel()));
          columns.add(ColumnFactory.newColumn(columns.size(), null, query.getTableName(), column.getName(), column.getLabel(), column));
        }
        continue;
      }
      String label = item.getAlias() != null ? item.getAlias() : (item instanceof ExpandClause) ? item.getName() : item.toString();
      // With byLabel off, indexOf gets a null label and returns -1, so the type comes from the
      // item itself.
      int index = indexOf(source, byLabel ? label : null);
      int type = index >= 0 ? source[index].getDataType() : item.getType(ctx).sqlType;
      // An untyped value, as in SELECT NULL, is reported as VARCHAR.
      type = type == Types.NULL ? Types.VARCHAR : type;
      items.add(item);
      ColumnDefinition column = new ColumnDefinition(label, type, MathUtil.computeTypeInfo(settings, type, null, null, null, false)[2]);
      int from = item instanceof ExpandClause ? ctx.indexOf(item.getName(), null) : -1; // a column of the source keeps its key flag and scale
      // The key flag carries over only for a plain column reference found in the source, and only
      // when the value is not taken over by label.
      column.setKey(index < 0 && from >= 0 && source[from].isKey());
      column.setProperty("NumericScale", from >= 0 ? source[from].getProperty("NumericScale") : null);
      columns.add(column);
    }

    if (aggregated && !plan.evaluated) {
      // Grouping happens here only when the adapter did not already evaluate the aggregates.
      input = group(ctx, input, query, having);
    }

    List<Object[]> output = new ArrayList<>();
    List<Object[]> keys = new ArrayList<>();
    for (InputRow row : input) {
      Object[] values = new Object[items.size()];
      for (int i = 0; i < values.length; i++) {
        int index = byLabel ? indexOf(source, columns.get(i).getLabel()) : -1;
        // By label, the value is copied from the source column; otherwise the item is evaluated on
        // the row, which after grouping holds the aggregate values.
        values[i] = index >= 0 ? row.get(index) : items.get(i).evaluate(ctx, row);
      }
      output.add(values);
      // Sort keys come from the row and the projected values before DISTINCT and paging; they are
      // null when the adapter already sorted.
      keys.add(plan.sorted ? null : sortKeys(ctx, query, columns, row, values));
    }
    if (!plan.sorted) {
      List<Integer> order = new ArrayList<>();
      for (int i = 0; i < output.size(); i++) {
        order.add(i);
      }
      // Indices are sorted so that keys stay aligned with output; List.sort is stable, so rows
      // with equal keys, or every row when there is no ORDER BY, keep their source order.
      order.sort(comparator(query, keys));
      List<Object[]> sorted = new ArrayList<>();
      for (int i : order) {
        sorted.add(output.get(i));
      }
      output = sorted;
    }
    if (query.isDistinct()) {
      Map<List<Object>, Object[]> unique = new LinkedHashMap<>();
      for (Object[] values : output) {
        // Rows are compared element by element through Arrays.asList; the first row in sorted
        // order is kept, and order is preserved.
        unique.putIfAbsent(Arrays.asList(values), values);
      }
      output = new ArrayList<>(unique.values());
    }
    // The offset is clamped to the row count: an offset of 10 on 4 rows gives from = 4 and an
    // empty result.
    int from = (plan.skipped || query.getOffset() < 0) ? 0 : Math.min(query.getOffset(), output.size());
    int count = (plan.paged || query.getLimit() < 0) ? output.size() : query.getLimit();
    // For example, with 30 rows, offset 5, limit 50 and maxRows 20, count becomes 20 and the
    // result is subList(5, 25), copied so that it holds no view of output.
    count = maxRows > 0 ? Math.min(count, maxRows) : count;
    output = new ArrayList<>(output.subList(from, Math.min(output.size(), from + count)));
    return new RowQueryResult(columns.toArray(new ColumnDefinition[0]), output);
  }

  private static int indexOf(ColumnDefinition[] columns, String label) {
    // The match ignores case and returns the first hit; a null label always gives -1, which
    // callers use to switch the lookup off.
    for (int i = 0; label != null && i < columns.length; i++) {
      if (label.equalsIgnoreCase(columns[i].getLabel())) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Reads every row from the cursor into rows, copying values by column index, then closes it and
   * returns its columns.
   */
  private static ColumnDefinition[] load(CursorResultSet cursor, List<Object[]> rows) throws Exception {
    cursor.absolute(-1);
    ColumnDefinition[] columns = cursor.getColumns();
    while (cursor.next()) {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = cursor.getObject(i);
      }
      rows.add(row);
    }
    cursor.close();
    return columns;
  }

  /**
   * Same as the cursor version, but for a QueryResult returned by an adapter.
   */
  private static ColumnDefinition[] load(QueryResult result, List<Object[]> rows) throws Exception {
    result.moveTo(-1);
    ColumnDefinition[] columns = result.getColumns();
    while (result.next()) {
      Object[] row = new Object[columns.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = result.getValue(i);
      }
      rows.add(row);
    }
    result.close();
    return columns;
  }

  // one row per group, carrying the values of the aggregates that the statement uses
  private List<InputRow> group(EvaluationContext ctx, List<InputRow> input, QueryContext query, Operand having) throws Exception {
    // Rows whose GROUP BY values are equal as lists share a group; LinkedHashMap keeps the groups
    // in the order each was first seen.
    Map<List<Object>, List<InputRow>> groups = new LinkedHashMap<>();
    for (InputRow row : input) {
      List<Object> key = new ArrayList<>();
      for (Operand item : query.getGroupBy()) {
        key.add(((Expression) item).evaluate(ctx, row));
      }
      groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
    }
    // Without GROUP BY, an empty input still gives one group, so SELECT COUNT(*) on an empty table
    // returns one row with 0; its other columns are null.
    if (groups.isEmpty() && query.getGroupBy().size() == 0) {
      groups.put(List.of(), new ArrayList<>());
    }
    List<FunctionCall> aggregates = new ArrayList<>();
    // Aggregates are collected from the select list, HAVING and ORDER BY, so that each one is
    // stored on the group row before any of them is evaluated.
    collectAggregates(query.getColumns(), aggregates);
    collectAggregates((ExpressionNode) having, aggregates);
    for (OrderByItem item : query.getOrderBy()) {
      collectAggregates((ExpressionNode) item.getExpression(), aggregates);
    }
    List<InputRow> result = new ArrayList<>();
    for (List<InputRow> rows : groups.values()) {
      // The group row takes the values of the group's first row, so columns that are not
      // aggregated show that row's values.
      InputRow row = new InputRow(rows.isEmpty() ? new Object[ctx.getColumns().length] : rows.get(0).getValues());
      for (FunctionCall call : aggregates) {
        row.setAggregate(call, aggregate(ctx, call, rows));
      }
      if (having == null || Boolean.TRUE.equals(((Expression) having).evaluate(ctx, row))) {
        result.add(row);
      }
    }
    return result;
  }

  private static void collectAggregates(ExpressionNode node, List<FunctionCall> found) {
    // The search stops at an aggregate and does not descend into its arguments; a null node adds
    // nothing.
    if (node instanceof FunctionCall && ((FunctionCall) node).isAggregate()) {
      found.add((FunctionCall) node);
    } else if (node != null) {
      for (Expression child : node.getChildren()) {
        collectAggregates(child, found);
      }
    }
  }

  private static Object aggregate(EvaluationContext ctx, FunctionCall call, List<InputRow> rows) throws Exception {
    String name = call.getName().toUpperCase(Locale.ROOT);
    Expression arg = call.getArguments().size() > 0 ? (Expression) call.getArguments().get(0) : null;
    // COUNT(*) and a COUNT without arguments count every row, including rows with nulls; every
    // other form skips null values.
    if (name.equals("COUNT") && (arg == null || arg instanceof AllColumnsClause)) {
      return rows.size();
    }
    List<Object> values = new ArrayList<>();
    for (InputRow row : rows) {
      Object value = arg.evaluate(ctx, row);
      if (value != null) {
        values.add(value);
      }
    }
    if (arg instanceof FunctionCall && ((FunctionCall) arg).getName().equalsIgnoreCase("DISTINCT")) {
      // Duplicates are removed by equals, keeping first occurrences, for example SUM(DISTINCT x)
      // over 1, 2, 2 sums 1 and 2.
      values = new ArrayList<>(new LinkedHashSet<>(values));
    }
    if (name.equals("COUNT")) {
      return values.size();
    }
    // With no non-null values, SUM, MIN, MAX and AVG all return null.
    if (values.isEmpty()) {
      return null;
    }
    Object result = values.get(0);
    for (Object value : values.subList(1, values.size())) {
      int c = ValueComparer.compareValues(value, result);
      // Any name other than MIN or MAX is added up with "+", which serves both SUM and AVG.
      result = name.equals("MIN") ? (c < 0 ? value : result) : name.equals("MAX") ? (c > 0 ? value : result) : ValueConverter.calc("+", result, value);
    }
    // The sum is divided by the count of non-null values: 1, 2, 2 gives 5/3, as a double when the
    // AVG call's type is DOUBLE, else as a BigDecimal to 34 digits (DECIMAL128).
    if (name.equals("AVG")) {
      BigDecimal sum = ValueConverter.toDecimal(result);
      if (sum == null) {
        throw new ODataException("SQL Exception", "AVG needs numbers: " + result);
      }
      if (new AverageAggregate(call, call.getChildren()).lookup(ctx).type == Types.DOUBLE) {
        return sum.doubleValue() / values.size();
      }
      return sum.divide(BigDecimal.valueOf(values.size()), MathContext.DECIMAL128);
    }
    return result;
  }

  // ORDER BY keys: a position, a select-list label, or an expression over the row
  private static Object[] sortKeys(EvaluationContext ctx, QueryContext query, List<ColumnDefinition> columns, InputRow row, Object[] values) throws Exception {
    Object[] keys = new Object[query.getOrderBy().size()];
    for (int k = 0; k < keys.length; k++) {
      Expression e = (Expression) query.getOrderBy().get(k).getExpression();
      int index = -1;
      if (e instanceof Literal && e.evaluate(ctx, row) instanceof Integer) {
        index = (Integer) e.evaluate(ctx, row) - 1;
        if (index < 0 || index >= values.length) {
          throw new ODataException("SQL Exception", "ORDER BY position " + (index + 1) + " is out of range.");
        }
      } else if (e instanceof ExpandClause && ((ExpandClause) e).getTableAlias() == null) {
        for (int i = 0; i < columns.size() && index < 0; i++) {
          index = columns.get(i).getLabel().equalsIgnoreCase(((ExpandClause) e).getName()) ? i : -1;
        }
      }
      keys[k] = index >= 0 ? values[index] : e.evaluate(ctx, row);
    }
    return keys;
  }

  /**
   * Keys are compared item by item, and the first nonzero result decides. DESC negates the result,
   * while NULLS LAST puts a null after a non-null in either direction: for x null and y 5, the
   * result is 1.
   */
  private static Comparator<Integer> comparator(QueryContext query, List<Object[]> keys) {
    return (a, b) -> {
      for (int k = 0; k < query.getOrderBy().size(); k++) {
        OrderByItem item = query.getOrderBy().get(k);
        Object x = keys.get(a)[k], y = keys.get(b)[k];
        int c = ValueComparer.compareValues(x, y);
        if (item.getDirection() == SortDirection.Desc) {
          c = -c;
        }
        if (item.isNullsLast() && (x == null) != (y == null)) {
          c = x == null ? 1 : -1;
        }
        if (c != 0) {
          return c;
        }
      }
      return 0;
    };
  }

  private SliceSettings sliceSettings;

  public void setSliceSettings(SliceSettings sliceSettings) {
    this.sliceSettings = sliceSettings;
  }

  public SliceSettings getSliceSettings() {
    return sliceSettings;
  }

  public ColumnResolver getColumnResolver() {
    // The connection settings also serve as the column resolver.
    return settings;
  }

  public PreparedQuery prepare(Object session, QueryRequest request, Object extra, int timeout) {
    // Session, extra and timeout are not used; the prepared query carries empty params.
    return new PreparedQuery(request, new ExecuteParams());
  }

  // a sub-query of a sliced result; the rows are read whole, so the fetch size sets no limit
  public QueryResult execute(PreparedQuery prepared, ExecuteParams params, int fetchSize) throws ODataException {
    return query(prepared.getRequest(), 0);
  }

  public QueryResult executeChunked(PreparedQuery prepared, int fetchSize, boolean flag) throws ODataException {
    // Delegates to execute, which reads all rows of the prepared request whatever the fetch size
    // or flag.
    return execute(prepared, prepared.getParams(), fetchSize);
  }

  // the adapter of a procedure: the one plugged in under its name, else a function import of the service
  private QueryAdapter resolveProcedure(String name) throws ODataException {
    // Unlike resolve, there is no "*" fallback here: an unregistered name goes to
    // FunctionImportQuery even when "*" is registered.
    if (tables.containsKey(name)) {
      return resolve(name);
    }
    QueryAdapter adapter = new FunctionImportQuery();
    adapter.config = settings;
    return adapter;
  }

  // the adapter that writes a table: the one plugged in under its name, else the service's entity writer
  private QueryAdapter resolveWriter(String name) throws ODataException {
    // As with procedures, "*" is not consulted; only an exact registration replaces the entity
    // writer.
    if (tables.containsKey(name)) {
      return resolve(name);
    }
    QueryAdapter adapter = new EntityWriteQuery();
    adapter.config = settings;
    return adapter;
  }

  // a batch of INSERT, UPDATE and DELETE statements: the service takes those of its own tables in one request
  public int[] executeBatch(List<QueryCommand> commands, List<ExecuteParams> params) throws ODataException {
    // Every statement is bound and checked before anything runs, so one SELECT or EXECUTE rejects
    // the whole batch.
    List<QueryStatement> statements = new ArrayList<>();
    boolean own = false;
    for (int i = 0; i < commands.size(); i++) {
      QueryRequest request = bind(commands.get(i), params.get(i));
      if (request.getOperation() == OperationType.SELECT || request.getOperation() == OperationType.EXECUTE) {
        throw new ODataException("SQL Exception", "A batch takes INSERT, UPDATE and DELETE statements, not " + request.getOperation() + ".");
      }
      own |= tables.containsKey(request.getQueryContext().getTableName());
      statements.add(new QueryStatement(request, settings));
    }
    // When any statement targets a registered table, each one runs alone through executeUpdate
    // with its own listener calls, stopping at the first error.
    if (own) {
      int[] counts = new int[commands.size()];
      for (int i = 0; i < counts.length; i++) {
        counts[i] = executeUpdate(commands.get(i), params.get(i));
      }
      return counts;
    }
    QueryListener listener = settings.getQueryListener();
    ExecutionResult[] outcomes = new ExecutionResult[commands.size()];
    for (int i = 0; i < outcomes.length; i++) {
      outcomes[i] = new ExecutionResult();
      if (listener != null) {
        listener.beforeExecute(commands.get(i), outcomes[i]);
      }
    }
    int[] counts;
    ODataException error = null;
    try {
      // The empty name reaches EntityWriteQuery unless "" itself has been registered.
      counts = resolveWriter("").updateBatch(statements);
    } catch (Exception ex) {
      error = ex instanceof ODataException ? (ODataException) ex : new ODataException("SQL Exception", ex.getMessage(), ex);
      // Per-statement counts come from a BatchUpdateException cause when there is one; otherwise
      // the array is empty and every statement counts as failed.
      counts = error.getCause() instanceof BatchUpdateException ? ((BatchUpdateException) error.getCause()).getUpdateCounts() : new int[0];
    }
    // the listener sees each statement of the $batch as it sees one run alone: its update count, or the error
    for (int i = 0; listener != null && i < outcomes.length; i++) {
      // Statements past the end of counts get -1. With counts [1] from three statements, the first
      // gets afterExecute and the other two get onExecuteError with the shared error.
      outcomes[i].updateCount = i < counts.length ? counts[i] : -1;
      if (error == null || outcomes[i].updateCount >= 0) {
        listener.afterExecute(commands.get(i), outcomes[i]);
      } else {
        listener.onExecuteError(commands.get(i), outcomes[i], error);
      }
    }
    if (error != null) {
      throw error;
    }
    return counts;
  }
}

package DaldaBex;

// A parsed statement: its table, select list (or assigned columns), WHERE, GROUP BY, ORDER BY, LIMIT and OFFSET
public class QueryContext {
  ParentQuery parentQuery;
  final ExpressionList<PropertyExpression> columns = new ExpressionList<>();
  Operand where;
  final ExpressionList<Operand> groupBy = new ExpressionList<>();
  final ExpressionList<OrderByItem> orderBy = new ExpressionList<>();
  int limit = -1;
  int offset = -1;
  boolean distinct;
  ExpressionList<PropertyExpression> values;

  public String getTableName() {
    return parentQuery == null ? null : parentQuery.getTable();
  }

  public ParentQuery getParentQuery() {
    return parentQuery;
  }

  public ParentQuery getTableIdentifier() {
    return parentQuery;
  }

  // the table an alias stands for; the main table for no alias
  public ParentQuery getTable(String alias) {
    if (alias == null || alias.isEmpty() || parentQuery == null || alias.equalsIgnoreCase(parentQuery.getSource())
        || alias.equalsIgnoreCase(parentQuery.getTable())) {
      return parentQuery;
    }
    return null;
  }

  public ExpressionList<PropertyExpression> getColumns() {
    return columns;
  }

  public ExpressionList<PropertyExpression> getSource() {
    return columns;
  }

  public Operand getWhere() {
    return where;
  }

  // the assigned values of INSERT and UPDATE, else the WHERE
  public Operand getValues() {
    return values != null ? values : where;
  }

  public ExpressionList<Operand> getGroupBy() {
    return groupBy;
  }

  public ExpressionList<OrderByItem> getOrderBy() {
    return orderBy;
  }

  public int getLimit() {
    return limit;
  }

  public int getOffset() {
    return offset;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public String getName() {
    return getTableName();
  }
}

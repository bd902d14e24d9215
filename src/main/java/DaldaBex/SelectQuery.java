/*
 * Holds a SELECT as its columns, table, filter, grouping, ordering and limit, and prints it back
 * as SQL text. The static factory copies these parts out of a QueryContext. The setters let a
 * caller replace parts afterward, and toString renders only the clauses that are set.
 */
package DaldaBex;

public class SelectQuery extends Query {
  private Operand where;
  private ExpressionList<OrderByItem> orderBy = new ExpressionList<>();
  private Literal limit;

  public SelectQuery(QueryContext context) {
    this.context = context;
  }

  // the planner's form of a parsed SELECT
  public static SelectQuery of(QueryContext context) {
    SelectQuery query = new SelectQuery(context);
    for (PropertyExpression column : context.getColumns()) {
      query.columns.add(column);
    }
    ParentQuery table = context.getParentQuery();
    // With no parent query the FROM part stays null, and toString then leaves out the FROM clause.
    query.from = table == null ? null : new TableRef(table.getTable(), table.getAlias());
    query.where = context.getWhere();
    for (Operand item : context.getGroupBy()) {
      query.groupBy.add(item);
    }
    // The order-by list is the context's own list object, not a copy, unlike the columns and
    // group-by items added one by one above.
    query.orderBy = context.getOrderBy();
    // A negative context limit means no limit, so the field stays null; a limit of 10 becomes the
    // NUMBER literal "10".
    query.limit = context.getLimit() < 0 ? null : new Literal(DataType.NUMBER, String.valueOf(context.getLimit()));
    return query;
  }

  public Operand getWhere() {
    return where;
  }

  public Literal getLimit() {
    return limit;
  }

  public ExpressionList<OrderByItem> getOrderBy() {
    return orderBy;
  }

  @SuppressWarnings("unchecked")
  public void setColumns(ExpressionList columns) {
    this.columns = columns;
  }

  @SuppressWarnings("unchecked")
  public void setOrderBy(ExpressionList orderBy) {
    this.orderBy = orderBy;
  }

  public void setLimit(Literal limit) {
    this.limit = limit;
  }

  public void setFrom(TableRef from) {
    this.from = from;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SELECT ");
    for (int i = 0; i < columns.size(); i++) {
      SelectItem item = columns.get(i);
      sb.append(i > 0 ? ", " : "").append(item).append(item.getAlias() != null ? " AS " + item.getAlias() : "");
    }
    sb.append(from != null ? " FROM " + from : "").append(where != null ? " WHERE " + where : "");
    // Strips a leading '[' and a trailing ']' from the group-by list's text, so a bracketed "[a,
    // b]" prints as "a, b".
    sb.append(groupBy.isEmpty() ? "" : " GROUP BY " + groupBy.toString().replaceAll("^\\[|\\]$", ""));
    sb.append(orderBy.size() > 0 ? " ORDER BY " + orderBy : "").append(limit != null ? " LIMIT " + limit : "");
    return sb.toString();
  }
}

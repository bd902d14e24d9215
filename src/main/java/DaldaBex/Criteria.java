package DaldaBex;

import java.util.Collection;

/** The WHERE of an UPDATE or DELETE: the key values that it gives (key = value, joined by AND), and what else it asks (the filter). */
public class Criteria {
  private final Operand where;
  private final ConnectionProperties keys = new ConnectionProperties();
  private Collection<String> keyColumns;

  public Criteria(Operand where) {
    this.where = where;
  }

  public void setKeyColumns(Collection<String> keyColumns) {
    this.keyColumns = keyColumns;
  }

  // null when the WHERE names each key column once, with a value, and nothing else
  public Operand getFilter() {
    ConnectionProperties found = new ConnectionProperties();
    boolean plain = collect(where, found) && keyColumns != null && found.getNames().length == keyColumns.size();
    for (String key : keyColumns == null ? java.util.List.<String>of() : keyColumns) {
      plain = plain && found.count(key) == 1;
    }
    return plain ? null : where;
  }

  public void prepare() {
    collect(where, keys);
  }

  public ConnectionProperties getKeys() {
    return keys;
  }

  private static boolean collect(Operand e, ConnectionProperties into) {
    if (e instanceof LogicalOp && ((LogicalOp) e).getOperator() == LogicalOperator.And) {
      return collect(((LogicalOp) e).getLeft(), into) & collect(((LogicalOp) e).getRight(), into);
    }
    if (e instanceof BinaryOp && ((BinaryOp) e).getOperator() == ComparisonOperator.EQUAL && ((BinaryOp) e).getLeft() instanceof ColumnRef
        && ((BinaryOp) e).getRight() instanceof Literal && ((Literal) ((BinaryOp) e).getRight()).getValue() != null) {
      into.add(((ColumnRef) ((BinaryOp) e).getLeft()).getColumnName(), ((Literal) ((BinaryOp) e).getRight()).getValue());
      return true;
    }
    return false;
  }
}

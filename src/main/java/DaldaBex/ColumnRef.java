/*
 * Names a column, optionally qualified by a table reference and given an alias. It is an expand
 * clause whose source is taken from the table, or null when there is no table.
 */
package DaldaBex;

public class ColumnRef extends ExpandClause {
  private final TableRef reference;

  public ColumnRef(String column) {
    this(null, column, null);
  }

  public ColumnRef(TableRef table, String column) {
    this(table, column, null);
  }

  public ColumnRef(TableRef table, String column, String alias) {
    super(column, table == null ? null : table.getSource());
    this.reference = table;
    setAlias(alias);
  }

  public String getColumnName() {
    return getName();
  }

  public TableRef getReference() {
    // Without a stored table, a new TableRef is built from the clause's table alias on every call,
    // so this method never returns null.
    return reference != null ? reference : new TableRef((String) null, getTableAlias());
  }

  public Operand getOperand() {
    return this;
  }
}

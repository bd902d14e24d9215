/*
 * Holds what expressions need while evaluating rows: connection settings, the source column
 * definitions and one shared ValueComparer. Column references become row positions through
 * indexOf.
 */
package DaldaBex;

public class EvaluationContext {
  private final ConnectionSettings settings;
  private final ColumnDefinition[] columns;
  private final ValueComparer comparer = new ValueComparer();

  public EvaluationContext(ConnectionSettings settings, ColumnDefinition[] columns) {
    this.settings = settings;
    this.columns = columns;
  }

  public ConnectionSettings getSettings() {
    return settings;
  }

  public ColumnDefinition[] getColumns() {
    return columns;
  }

  public ValueComparer getComparer() {
    return comparer;
  }

  // the position of a source column, by label, then by name
  public int indexOf(String name, String table) throws ODataException {
    // All labels are checked before any name, so a label matching a later column wins over a name
    // matching an earlier one.
    for (int i = 0; i < columns.length; i++) {
      if (name.equalsIgnoreCase(columns[i].getLabel())) {
        return i;
      }
    }
    for (int i = 0; i < columns.length; i++) {
      if (name.equalsIgnoreCase(columns[i].getName())) {
        return i;
      }
    }
    // Both passes ignore case and take the first match; the error qualifies the name with the
    // table when one is given, e.g. t.price.
    throw new ODataException("SQL Exception", "Unknown column: " + (table == null ? "" : table + ".") + name);
  }
}

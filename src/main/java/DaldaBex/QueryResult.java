/*
 * Row-by-row view of a query result: move with next or moveTo, and read columns by index.
 * getObject looks a column up by label first and by name only when no label matches, ignoring case
 * in both; it returns null when nothing matches or the label is null.
 */
package DaldaBex;

public interface QueryResult {

  boolean hasWarnings() throws Exception;

  boolean next() throws Exception;

  boolean moveTo(int index) throws Exception;

  void close() throws Exception;

  ColumnDefinition[] getColumns() throws Exception;

  Object getValue(int column) throws Exception;

  Object getValue(int column, int flags) throws Exception;

  int getColumnCount();

  int getRowCount() throws Exception;

  void applyOptions(QueryOptions options);

  default Object getObject(String label) throws Exception {
    ColumnDefinition[] columns = getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (label != null && label.equalsIgnoreCase(columns[i].getLabel())) {
        return getValue(i);
      }
    }
    for (int i = 0; i < columns.length; i++) {
      if (label != null && label.equalsIgnoreCase(columns[i].getName())) {
        return getValue(i);
      }
    }
    return null;
  }
}

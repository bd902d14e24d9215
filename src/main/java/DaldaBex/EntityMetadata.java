/*
 * Wraps a column array, treating null as empty, and looks columns up by index or by name.
 */
package DaldaBex;

public class EntityMetadata {
  private final ColumnDefinition[] columns;

  public EntityMetadata(ColumnDefinition[] columns) {
    this.columns = columns == null ? new ColumnDefinition[0] : columns;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public ColumnDefinition[] getColumns() {
    // Returns the array itself, so changes a caller makes to it show here.
    return columns;
  }

  public ColumnDefinition getColumn(int index) {
    return columns[index];
  }

  public ColumnDefinition getColumnAt(int index) {
    return columns[index];
  }

  public String getColumnName(int index) {
    return columns[index].getName();
  }

  public boolean isKey(int index) {
    return columns[index].isKey();
  }

  /**
   * Case-insensitive; the first match wins, columns with a null name are skipped, and null means
   * no match, which hasColumn relies on.
   */
  public ColumnDefinition getColumn(String name) {
    for (ColumnDefinition column : columns) {
      if (column.getName() != null && column.getName().equalsIgnoreCase(name)) {
        return column;
      }
    }
    return null;
  }

  public boolean hasColumn(String name) {
    return getColumn(name) != null;
  }

  public String getColumnProperty(int index, String name) {
    return columns[index].getProperty(name);
  }
}

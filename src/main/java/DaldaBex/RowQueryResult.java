/*
 * The cursor starts before the first row, at -1; getValue reads the row at the cursor, so it needs
 * a successful next or moveTo first.
 */
package DaldaBex;

import java.util.List;

// Rows held in memory
public class RowQueryResult implements QueryResult {
  private final ColumnDefinition[] columns;
  private final List<Object[]> rows;
  private int position = -1;

  public RowQueryResult(ColumnDefinition[] columns, List<Object[]> rows) {
    this.columns = columns;
    this.rows = rows;
  }

  @Override
  public boolean hasWarnings() {
    return false;
  }

  @Override
  public boolean next() {
    // At the end the cursor parks at rows.size() and next returns false; e.g. with two rows and
    // position 1, next gives false and position becomes 2.
    if (position + 1 >= rows.size()) {
      position = rows.size();
      return false;
    }
    position++;
    return true;
  }

  @Override
  public boolean moveTo(int index) {
    // Accepts -1, which is before the first row, through the last index; any other index leaves
    // the cursor unchanged.
    if (index < -1 || index >= rows.size()) {
      return false;
    }
    position = index;
    return true;
  }

  @Override
  public void close() {
  }

  @Override
  public ColumnDefinition[] getColumns() {
    return columns;
  }

  @Override
  public Object getValue(int column) {
    return rows.get(position)[column];
  }

  @Override
  public Object getValue(int column, int flags) {
    return getValue(column);
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public void applyOptions(QueryOptions options) {
  }
}

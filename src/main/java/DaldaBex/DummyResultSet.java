/*
 * Serves a fixed result of one row and one column, an id VARCHAR holding "1" under #DUMMY, for
 * parents whose name ends in #DUMMY. The cursor starts before the row, next moves onto it once,
 * and absolute(-1) rewinds it.
 */
package DaldaBex;

public class DummyResultSet implements CursorResultSet {

  public static DummyResultSet create() {
    return new DummyResultSet();
  }

  private Object[] data;
  /**
   * -1 means before the row, 0 on it, and anything above 0 after it.
   */
  private int cursor = -1;
  private ColumnDefinition[] columns;

  private DummyResultSet() {
    data = new Object[1];
    data[0] = new Object[] {"1"};
    columns = new ColumnDefinition[] {ColumnFactory.newColumn(0, "#DUMMY", "#DUMMY", "id", "id",
                                                      new ColumnDefinition("id", java.sql.Types.VARCHAR, 0))};
  }

  public static boolean isDummyTable(ParentQuery parent) {
    return isDummyName(parent.getName());
  }

  public static boolean isDummyName(String name) {
    return (name != null) && name.endsWith("#DUMMY");
  }

  public static CursorResultSet createDefault() {
    return create();
  }

  @Override
  public boolean isAfterLast() throws Exception {
    return cursor > 0;
  }

  @Override
  public boolean next() throws Exception {
    // True only on the first call after creation or a rewind; each later call pushes the cursor
    // further past the row.
    return ++cursor == 0;
  }

  @Override
  public boolean absolute(int row) throws Exception {
    // Only a rewind to -1 is supported; any other row returns false and leaves the cursor
    // unchanged.
    if (row == -1) {
      cursor = -1;
      return true;
    }
    return false;
  }

  @Override
  public void close() throws Exception {
  }

  @Override
  public ColumnDefinition[] getColumns() throws Exception {
    return columns;
  }

  @Override
  public Object getObject(int column) throws Exception {
    // Always reads row 0 whatever the cursor is; an out-of-range column gives null.
    return ((column >= 0) && (column < getColumnCount())) ? ((Object[]) data[0])[column] : null;
  }

  @Override
  public Object getValue(int row, int column) throws Exception {
    return ((row >= 0) && (row < data.length) && (column >= 0) && (column < getColumnCount())) ? ((Object[]) data[row])[column] : null;
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getUpdateCount() throws Exception {
    return -1;
  }

  @Override
  public void setOptions(QueryOptions options) {

  }
}

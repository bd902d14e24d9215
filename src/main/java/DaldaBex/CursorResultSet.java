/*
 * Interface for a cursor over query results: forward and absolute positioning, column definitions,
 * current-row and row-and-column value access, update count and query options.
 */
package DaldaBex;

public interface CursorResultSet {

  boolean isAfterLast() throws Exception;

  boolean next() throws Exception;

  boolean absolute(int row) throws Exception;

  void close() throws Exception;

  ColumnDefinition[] getColumns() throws Exception;

  Object getObject(int column) throws Exception;

  Object getValue(int row, int column) throws Exception;

  int getColumnCount();

  int getUpdateCount() throws Exception;

  void setOptions(QueryOptions options);
}

package DaldaBex;

import java.util.List;
import java.util.Map;

/**
 * QueryResult over a list of rows, each a map of column name to value.
 */
class RowListQueryResult implements QueryResult
  {
  private int position = -1;
  private final List<Map<String, Object>> rows;
  private final ColumnDefinition[] columns;

  public RowListQueryResult(List<Map<String, Object>> rows, ColumnDefinition[] columns)
    {
    this.rows = rows;
    this.columns = columns;
    }

  @Override
  public boolean hasWarnings() { return false; }

  @Override
  public boolean next()
    {
    if (position + 1 >= rows.size())
      return false;
    position++;
    return true;
    }

  @Override
  public boolean moveTo(int index)
    {
    if (index != -1)
      return false;
    position = -1;
    return true;
    }

  @Override
  public void close() { }

  @Override
  public ColumnDefinition[] getColumns() { return columns; }

  @Override
  public Object getValue(int column)
    {
    if (position < 0 || position >= rows.size())
      return null;
    return rows.get(position).get(columns[column].getName());
    }

  @Override
  public Object getValue(int column, int flags) { return getValue(column); }

  @Override
  public int getColumnCount() { return columns.length; }

  @Override
  public int getRowCount() { return rows.size(); }

  @Override
  public void applyOptions(QueryOptions options) { }
  }

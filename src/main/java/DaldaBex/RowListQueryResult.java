/*
 * Copies each map into an array in the columns' order before passing the list to RowQueryResult; a
 * map lacking a column's name leaves null in that slot. Later changes to the maps do not reach the
 * result.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The engine's in-memory result over rows given as maps of column name to value.
 */
class RowListQueryResult extends RowQueryResult
  {
  public RowListQueryResult(List<Map<String, Object>> rows, ColumnDefinition[] columns)
    {
    super(columns, toArrays(rows, columns));
    }

  private static List<Object[]> toArrays(List<Map<String, Object>> rows, ColumnDefinition[] columns)
    {
    List<Object[]> values = new ArrayList<Object[]>();
    for (Map<String, Object> row : rows)
      {
      Object[] value = new Object[columns.length];
      for (int i = 0; i < columns.length; i++)
        value[i] = row.get(columns[i].getName());
      values.add(value);
      }
    return values;
    }
  }

package DaldaBex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies the current row of a result. With key columns, a row whose key was seen before is merged into the
 * earlier row (its empty cells filled) and no new row is given.
 */
class RowFactory
  {
  private final Map<List<Object>, Row> byKey = new HashMap<List<Object>, Row>();

  public RowFactory(Object settings)
    {
    }

  public void clear()
    {
    byKey.clear();
    }

  public Row buildRow(QueryResult result) throws Exception
    {
    Cell[] cells = new Cell[result.getColumnCount()];
    for (int i = 0; i < cells.length; i++)
      cells[i] = new Cell(result.getValue(i));
    return new Row(cells);
    }

  public Row buildRow(QueryResult result, int[] keyFlags) throws Exception
    {
    Row row = buildRow(result);
    List<Object> key = new ArrayList<Object>();
    for (int i = 0; i < keyFlags.length && i < row.size(); i++)
      if (keyFlags[i] == 1)
        key.add(row.getCell(i).getValue());
    Row earlier = byKey.get(key);
    if (earlier == null)
      {
      byKey.put(key, row);
      return row;
      }
    for (int i = 0; i < earlier.size() && i < row.size(); i++)
      if (earlier.getCell(i).getValue() == null)
        earlier.getCell(i).setValue(row.getCell(i).getValue());
    return null;
    }
  }

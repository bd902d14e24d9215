/*
 * Presents two parallel lists, numeric values and names, as a forward-only result that can be
 * rewound, with a row count equal to the numeric list's size. next() moves a shared position up
 * from -1, getValue reads the entries at that position, and moveTo(-1) rewinds for another pass.
 */
package DaldaBex;

import java.util.List;

class ListQueryResult implements QueryResult
  {
  /**
   * Minus one means before the first row, so getValue returns null until next() has returned true
   * once.
   */
  private int position = -1;
  private List<String> names;
  private List<Numeric> numerics;
  private ColumnDefinition[] columns;

  // *******************************************************************
  //
  // C O N S T R U C T O R
  //
  // *******************************************************************
  public ListQueryResult(List<String> names, List<Numeric> numerics, ColumnDefinition[] columns)
    {
    this.names = names;
    this.numerics = numerics;
    this.columns = columns;
    }

  // *******************************************************************
  //
  // Q U E R Y  R E S U L T
  //
  // *******************************************************************
  @Override
  public boolean hasWarnings() throws Exception
    {
    return false;
    }

  /**
   * With three numerics, the first three calls return true and leave position at 0, 1 and 2; the
   * fourth sees 3 >= 3 and returns false with position still at 2.
   */
  @Override
  public boolean next() throws Exception
    {
    // If we're at end of the results, then say we're done.
    if (position + 1 >= numerics.size())
      {
      return false;
      }

    // Advance to the next result entry.
    position++;
    return true;
    }

  @Override
  public boolean moveTo(int index) throws Exception
    {
    // Only a rewind to before the first row is supported; any other index returns false and leaves
    // position unchanged.
    if (index == -1)
      {
      position = -1;
      return true;
      }
    return false;
    }

  @Override
  public void close() throws Exception
    {
    names = null;
    numerics = null;
    }

  @Override
  public ColumnDefinition[] getColumns() throws Exception
    {
    return columns;
    }

  @Override
  public Object getValue(int columnNum) throws Exception
    {
    if (position < 0 || position >= numerics.size())
      {
      return null;
      }

    // Column 0 yields the Numeric itself, and every other column index yields the name at the same
    // position, so names needs an entry for each row read that way.
    if (columnNum == 0)
      {
      return numerics.get(position);
      }
    else
      {
      return new Constant(names.get(position), java.sql.Types.VARCHAR, false);
      }
    }

  @Override
  public Object getValue(int columnNum, int flags) throws Exception
    {
    return getValue(columnNum);
    }

  @Override
  public int getColumnCount()
    {
    return columns.length;
    }

  @Override
  public int getRowCount() throws Exception
    {
    return numerics.size();
    }

  @Override
  public void applyOptions(QueryOptions options)
    {
    }
  }

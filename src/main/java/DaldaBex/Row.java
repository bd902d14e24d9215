/*
 * Holds a fixed cell array read by zero-based column index; an out-of-range index throws.
 */
package DaldaBex;

class Row
  {
  private final Cell[] cells;

  Row(Cell[] cells)
    {
    this.cells = cells;
    }

  public Cell getCell(int column)
    {
    return cells[column];
    }

  int size()
    {
    return cells.length;
    }
  }

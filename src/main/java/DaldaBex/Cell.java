/*
 * A mutable holder for one value that anyone can read but only the package can set.
 */
package DaldaBex;

class Cell
  {
  private Object value;

  Cell(Object value)
    {
    this.value = value;
    }

  public Object getValue()
    {
    return value;
    }

  void setValue(Object value)
    {
    this.value = value;
    }
  }

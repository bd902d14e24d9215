/*
 * Collects one output row at a time: values go into a vector by column position, and a
 * name-to-position map says which column each position is. flush copies the mapped values into row
 * by name as text, then starts a fresh value vector.
 */
package DaldaBex;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class OutputTable {
  private HashMap<String, Integer> columns = new HashMap<>();
  private Vector values = new Vector();
  private boolean append, schemaMode;
  ConnectionProperties row;

  public void setAppend(boolean append) {
    this.append = append;
  }

  public HashMap<String, Integer> getColumns() {
    return columns;
  }

  public Vector getValues() {
    return values;
  }

  public void setValue(String name, String value, int index) {
    // The index is 1-based here: setValue(name, v, 1) writes at position 0 of row.
    row.setAt(name, value, index - 1);
  }

  public void setSchemaMode(boolean schemaMode) {
    this.schemaMode = schemaMode;
  }

  public void setColumnIndexes(HashMap<String, Integer> indexes) {
    columns = indexes;
  }

  public Vector getCurrentRow() {
    return values;
  }

  void flush() {
    for (Map.Entry<String, Integer> c : columns.entrySet()) {
      // A mapped position past the collected values, or one holding null, is not written to row.
      if (c.getValue() < values.size() && values.get(c.getValue()) != null) {
        row.set(c.getKey(), String.valueOf(values.get(c.getValue())));
      }
    }
    values = new Vector();
    // In schema mode the column map carries over to the next row; otherwise each row must supply
    // its own map.
    if (!schemaMode) {
      columns = new HashMap<>();
    }
  }
}

package DaldaBex;

import java.util.Hashtable;

/** The SQL column of each key property of a table. */
public class ColumnProperties extends Hashtable<String, String> {

  public ColumnProperties(Hashtable<String, String> columns) {
    super(columns);
  }
}

package DaldaBex;

import java.util.ArrayList;
import java.util.List;

/** The named values of a row (those of a $batch request under a prefix); names are looked up in lower case. */
public class ColumnList {
  private final List<String> names = new ArrayList<>(), values = new ArrayList<>();

  public ColumnList(ConnectionProperties row, String prefix) {
    for (String name : row.getNames()) {
      if (name.regionMatches(true, 0, prefix, 0, prefix.length())) {
        names.add(name.substring(prefix.length()).toLowerCase());
        values.add(row.get(name));
      }
    }
  }

  public int indexOf(String name) {
    return names.indexOf(name);
  }

  public String getValue(int index) {
    return values.get(index);
  }
}

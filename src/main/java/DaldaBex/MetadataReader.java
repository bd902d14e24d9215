package DaldaBex;

import java.util.ArrayList;
import java.util.List;

/** The attributes of the tables and views loaded into it, one row per table. */
public class MetadataReader {
  private final List<TableDescriptor> rows = new ArrayList<>();

  public void load(TableDescriptor[] tables) {
    rows.addAll(List.of(tables));
  }

  public int getRowCount() {
    return rows.size();
  }

  public String getValue(int row, String attribute) {
    return rows.get(row).getAttribute(attribute);
  }
}

package DaldaBex;

import java.util.Vector;

public interface RowWriter {

  void setColumns(ColumnDefinition[] columns);

  void writeRow(Vector row) throws Exception;
}

package DaldaBex;

import java.util.List;

/** Where the result rows of a batch go. */
public interface ResultSink {

  RowWriter createWriter();

  List<ColumnDefinition> getColumns();
}

package DaldaBex;

import java.util.List;

// One side of a comparison as the filter builder sees it: its kind, its text (or list of texts for IN) and its column
public class OperandBase {
  /**
   * All fields are public and unchecked. The filter builder sets them directly.
   */
  public ConnectionUtils.OperandKind kind;
  public String value;
  public List<String> values;
  public ColumnDefinition column;
}

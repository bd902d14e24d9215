package DaldaBex;

import java.util.List;

/** One side of a filter criterion: a column, or constants of a kind. */
public class OperandBase {
  public ConnectionUtils.OperandKind kind;
  public String value;
  public List<String> values;
  public ColumnDefinition column;
}

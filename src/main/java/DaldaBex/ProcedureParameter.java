package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

/** A parameter of a stored procedure (a function or action parameter of $metadata). */
public class ProcedureParameter extends ColumnDefinition {
  private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public ProcedureParameter(String name, int sqlType, int size) {
    super(name, sqlType, size);
  }

  public String getDescription() {
    return null;
  }

  public boolean isRequired() {
    return !isNullable();
  }

  private int kind = java.sql.DatabaseMetaData.procedureColumnIn;

  // DatabaseMetaData.procedureColumnIn (1) for an input, procedureColumnResult (3) for a column of the rows it gives
  public int getParameterKind() {
    return kind;
  }

  public void setParameterKind(int kind) {
    this.kind = kind;
  }

  public String getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, String value) {
    attributes.put(name, value);
  }

  public Iterable<String> getAttributeNames() {
    return attributes.keySet();
  }
}

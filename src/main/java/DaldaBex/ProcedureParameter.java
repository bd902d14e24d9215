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

  // 1: an input
  public int getParameterKind() {
    return 1;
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

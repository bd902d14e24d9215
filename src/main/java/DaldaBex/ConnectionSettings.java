package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionSettings implements ConfigSource {
  private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private QueryExecutor executor;

  public String get(String name) {
    return properties.get(name);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }

  public synchronized QueryExecutor getExecutor() {
    if (executor == null) {
      executor = new QueryExecutor(this);
    }
    return executor;
  }

  public String getCatalog() {
    return "API";
  }

  public String getDefaultSchema() {
    return "API";
  }

  // the tables and columns that DatabaseMetaData lists; the OData metadata fills them
  public String[] getTableNames() throws ODataException {
    return new String[0];
  }

  public ColumnDefinition[] getTableColumns(String table) throws ODataException {
    return new ColumnDefinition[0];
  private ObjectLookup objectLookup;

  public ObjectLookup getObjectLookup() {
    return objectLookup;
  }

  public void setObjectLookup(ObjectLookup objectLookup) {
    this.objectLookup = objectLookup;
  }
}

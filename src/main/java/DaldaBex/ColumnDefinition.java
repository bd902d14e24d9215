/*
 * Describes one column: its name, display label, owning table, SQL type code, size, key and
 * nullable flags, and extra properties keyed without regard to case. The label starts equal to the
 * name and can be changed, while the name, type and size are fixed at construction.
 */
package DaldaBex;

public class ColumnDefinition {
  private String name;
  private String label;
  private String tableName;
  private int dataType;
  private int size;
  private boolean key;
  /**
   * A column counts as nullable until setNullable(false) is called.
   */
  private boolean nullable = true;

  public ColumnDefinition(String name, int sqlType, int size) {
    this.name = name;
    this.label = name;
    this.dataType = sqlType;
    this.size = size;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public int getDataType() {
    return dataType;
  }

  /**
   * Returns the same field as getDataType.
   */
  public int getSqlType() {
    return dataType;
  }

  public int getSize() {
    return size;
  }

  public boolean isKey() {
    return key;
  }

  public void setKey(boolean key) {
    this.key = key;
  }

  public boolean isNullable() {
    return nullable;
  }

  public void setNullable(boolean nullable) {
    this.nullable = nullable;
  }

  // the schema-row fields of the column (other:internaldatatype, other:isnavigation, IsPseudoColumn ...)
  private final java.util.Map<String, String> properties = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public String getProperty(String name) {
    // Because of the case-insensitive comparator, "numericscale" finds a value stored under
    // "NumericScale". An absent name gives null.
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    // A null value is stored as given. A null name throws NullPointerException because the
    // comparator cannot compare it.
    properties.put(name, value);
  }
}

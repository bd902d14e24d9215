/*
 * Holds a table's catalog, schema and name, plus string attributes keyed without regard to case.
 * getTableName and getName return the same name. getProperty, the ContentInfo view, and
 * getAttribute read the same map.
 */
package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

/** A table of the service (an entity set, singleton, navigation view ...) with its "other:*" attributes. */
public class TableDescriptor implements ContentInfo {
  private final String catalog, schema, name;
  /**
   * Because the comparator ignores case, setting "Other:X" after "other:x" replaces the value, but
   * the key keeps its first spelling. A null key throws.
   */
  private final Map<String, String> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public TableDescriptor(String catalog, String schema, String name) {
    this.catalog = catalog;
    this.schema = schema;
    this.name = name;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTableName() {
    return name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String getProperty(String attribute) {
    return attributes.get(attribute);
  }

  public String getAttribute(String attribute) {
    return attributes.get(attribute);
  }

  public void setAttribute(String attribute, String value) {
    attributes.put(attribute, value);
  }
}

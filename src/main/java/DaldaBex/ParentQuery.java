/*
 * Immutable description of the table a query reads. As a Parent it always reports that it has no
 * parent and returns a null link.
 */
package DaldaBex;

// The table a query reads: catalog, schema, name and alias
public class ParentQuery implements Parent {
  private final String catalog;
  private final String schema;
  private final String table;
  private final String alias;

  public ParentQuery(String catalog, String schema, String table, String alias) {
    this.catalog = catalog;
    this.schema = schema;
    this.table = table;
    this.alias = alias;
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getTable() {
    return table;
  }

  /**
   * Returns the table name, the same as getTable, and never the alias.
   */
  public String getName() {
    return table;
  }

  public String getAlias() {
    return alias;
  }

  public String getSource() {
    // Prefers the alias: with alias "o" and table "Orders" it returns "o".
    return alias != null ? alias : table;
  }

  public String getFullName() {
    // A null catalog or schema is left out along with its dot: (null, "dbo", "T") gives "dbo.T".
    return (catalog == null ? "" : catalog + ".") + (schema == null ? "" : schema + ".") + table;
  }

  // a table read directly, not nested in another source
  public boolean hasParent() {
    return false;
  }

  public ParentLink getParentLink() {
    return null;
  }
}

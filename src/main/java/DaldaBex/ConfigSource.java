/*
 * Supplies named properties and lists the tables or views that match a catalog, schema and
 * pattern.
 */
package DaldaBex;

public interface ConfigSource {
  String getProperty(String name);

  TableDescriptor[] getTables(String catalog, String schema, String pattern) throws ODataException;

  TableDescriptor[] getViews(String catalog, String schema, String pattern) throws ODataException;
}

package DaldaBex;

// The tables of the connection, read once per connection from the service document
public class MetadataCache {

  // the table by name, any case; an unknown name gives a bare descriptor when create is set
  public static TableDescriptor getTableDescriptor(ConfigSource config, String catalog, String schema, String table, boolean create, boolean views) throws ODataException {
    for (TableDescriptor t : ((ConnectionSettings) config).getTables(catalog, schema, null)) {
      if (t.getTableName().equalsIgnoreCase(table)) {
        return t;
      }
    }
    if (!create) {
      throw new ODataException("SQL Exception", "The table " + table + " was not found.");
    }
    return new TableDescriptor(catalog, schema, table);
  }
}

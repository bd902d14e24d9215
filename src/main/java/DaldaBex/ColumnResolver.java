/*
 * Reads a named flag with a default, and finds the columns of a table.
 */
package DaldaBex;

interface ColumnResolver
  {
  boolean getFlag(String name, boolean dflt);

  ColumnDefinition[] findColumns(String catalog, String schema, String table) throws ODataException;
  }

package DaldaBex;

public class ColumnFactory {

  // a copy of the base column under the given name, label and table
  public static ColumnDefinition newColumn(int ordinal, String source, String table, String name, String label, ColumnDefinition base) {
    ColumnDefinition column = new ColumnDefinition(name, base.getDataType(), base.getSize());
    column.setLabel(label);
    column.setTableName(table);
    column.setKey(base.isKey());
    column.setNullable(base.isNullable());
    column.setProperty("NumericScale", base.getProperty("NumericScale"));
    return column;
  }
}

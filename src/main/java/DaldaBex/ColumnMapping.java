package DaldaBex;

/** Where the columns of a source row go: index in the row, target column name and definition. */
public class ColumnMapping {
  public ColumnDefinition[] sourceColumns, columnDefinitions;
  public int[] columnIndexes;
  public String[] columnNames;
}

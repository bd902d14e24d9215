package DaldaBex;

/**
 * Base of the builders of system tables: the default columns and the rows that buildResult gives.
 */
abstract class AbstractTableBuilder {
    protected final ColumnDefinition[] columns;

    protected AbstractTableBuilder(Object context, ColumnInfo[] defaultColumns) {
        this.columns = defaultColumns;
    }

    public abstract QueryResult buildResult() throws Exception;
}

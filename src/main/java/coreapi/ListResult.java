/*
 * Serves rows held in memory through the QueryResult interface, with an index cursor that starts
 * at -1, before the first row.
 */
package coreapi;

import DaldaBex.ColumnDefinition;
import DaldaBex.QueryOptions;
import DaldaBex.QueryResult;

import java.util.List;

// A QueryResult over rows held in a list (the result sets of DatabaseMetaData)
public class ListResult implements QueryResult {

    private final ColumnDefinition[] columns;
    private final List<Object[]> rows;
    private int cursor = -1;

    public ListResult(ColumnDefinition[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    @Override public boolean hasWarnings() { return false; }
    /**
     * With three rows, next() returns true three times and then false, the cursor moving on past
     * the end with each call.
     */
    @Override public boolean next() { return ++cursor < rows.size(); }
    @Override public void close() { }
    @Override public ColumnDefinition[] getColumns() { return columns; }
    @Override public Object getValue(int column, int flags) { return getValue(column); }
    @Override public int getColumnCount() { return columns.length; }
    @Override public int getRowCount() { return rows.size(); }
    @Override public void applyOptions(QueryOptions options) { }

    @Override
    public boolean moveTo(int index) {
        // An index past the end is clamped to the row count; moveTo(-1) goes before the first row
        // and returns false.
        cursor = Math.min(index, rows.size());
        return index >= 0 && index < rows.size();
    }

    @Override
    public Object getValue(int column) {
        // Columns are 0-based, and the cursor must be on a row.
        return rows.get(cursor)[column];
    }
}

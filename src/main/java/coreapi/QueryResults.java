/*
 * Wraps an engine QueryResult behind a forward-only cursor and caches its column definitions at
 * construction; the no-argument form is an empty result with zero columns.
 */
package coreapi;

import DaldaBex.ColumnDefinition;
import DaldaBex.QueryResult;

import java.sql.SQLException;

// The rows of an engine result (none for a statement that gives an update count)
public class QueryResults {

    private final QueryResult result;
    private final ColumnDefinition[] columns;
    /**
     * Once true it stays true, so later next() calls return false without asking the engine again.
     */
    private boolean afterLast;

    public QueryResults(QueryResult result) throws SQLException {
        this.result = result;
        try {
            // the engine result is rewound once before the first next()
            result.moveTo(-1);
            this.columns = result.getColumns();
        } catch(Exception ex) {
            // Engine failures during setup reach the caller as SQLException.
            throw ExceptionUtil.toSQLException(ex);
        }
    }

    public QueryResults() {
        this.result = null;
        this.columns = new ColumnDefinition[0];
    }

    public boolean next() throws SQLException {
        if(null == result || afterLast) {
            afterLast = true;
            return false;
        }
        try {
            afterLast = !result.next();
            return !afterLast;
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
    }

    public Object getValue(int column) throws SQLException {
        // Indexes here are 0-based, but the message shows the 1-based JDBC index: column 3 on a
        // three-column result reports 4. With zero columns, as in the empty form, every call fails
        // here before the absent engine result is touched.
        if(column < 0 || column >= columns.length) {
            throw new SQLException("Column index out of range: " + (column + 1));
        }
        try {
            return result.getValue(column);
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
    }

    public ColumnDefinition[] getColumns() { return columns; }
    public boolean isAfterLast() { return afterLast; }

    public void close() throws SQLException {
        try {
            // The empty form has nothing to close.
            if(null != result) {
                result.close();
            }
        } catch(Exception ex) {
            throw ExceptionUtil.toSQLException(ex);
        }
    }
}

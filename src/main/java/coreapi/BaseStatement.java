/*
 * Runs plain SQL text through the executor of the connection's settings and keeps only the outcome
 * of the latest run. run() parses the text into a QueryRequest, pairs it with the statement's mode
 * in a QueryCommand, and sends it either as a query or as an update depending on its operation. A
 * query result is wrapped in QueryResults, turned into a ResultSet by the connection's class
 * factory and linked back to this statement through attach(). Every run first checks that
 * statement and connection are open and closes the previous result set. Batched SQL is queued in a
 * list and sent in one executor call by runBatch().
 */
package coreapi;

import DaldaBex.ConnectionSettings;
import DaldaBex.ExecuteParams;
import DaldaBex.OperationType;
import DaldaBex.QueryCommand;
import DaldaBex.QueryRequest;
import DaldaBex.StatementInfo;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

// A statement hands its SQL to the engine of the connection's settings
public class BaseStatement implements Statement {

    protected final BaseConnection connection;
    /**
     * Passed into each StatementInfo this statement builds, for single runs and batches alike.
     */
    protected final int mode;
    private final int type;
    private final int concurrency;
    private final int holdability;
    private final List<String> batch = new ArrayList<>();
    private ResultSet resultSet;
    /**
     * -1 means there is no update count: nothing has run, the last run returned rows, or the
     * results were closed.
     */
    private int updateCount = -1;
    /**
     * Handed to the executor with each query run.
     */
    private int maxRows;
    private int maxFieldSize;
    private int fetchSize;
    private int queryTimeout;
    private boolean closed;
    private boolean poolable;
    private boolean closeOnCompletion;

    public BaseStatement(BaseConnection connection, int mode, int type, int concurrency, int holdability) throws SQLException {
        this.connection = connection;
        this.mode = mode;
        this.type = type;
        this.concurrency = concurrency;
        this.holdability = holdability;
    }

    // SELECT, EXECUTE and CALL give rows, other statements an update count
    protected static boolean isQuery(QueryRequest request) {
        // Only the SELECT and EXECUTE operations take the row-returning path; every other
        // operation is run as an update.
        return request.getOperation() == OperationType.SELECT || request.getOperation() == OperationType.EXECUTE;
    }

    // an update refuses a statement that gives rows
    protected boolean run(String sql, List<Object> values, boolean update) throws SQLException {
        // The open check comes before closeResults() so a closed statement fails without touching
        // its old result; closing first means a previous ResultSet never survives a new run, even
        // one that then fails.
        checkOpen();
        closeResults();
        ConnectionSettings settings = connection.getSettings();
        try {
            QueryRequest request = QueryRequest.parse(sql);
            QueryCommand command = new QueryCommand(settings, new StatementInfo(request, mode));
            if(isQuery(request)) {
                // This check runs before the executor is called, so executeUpdate on a SELECT
                // executes nothing; the SQLException is thrown inside the try and passes through
                // toSQLException unchanged.
                if(update) throw new SQLException("A " + request.getOperation() + " statement gives rows; run it as a query.");
                resultSet = createResultSet(new QueryResults(settings.getExecutor().executeQuery(command, new ExecuteParams(values), maxRows)));
                return true;
            }
            // resultSet stays null here because closeResults() cleared it, so getResultSet()
            // returns null after an update.
            updateCount = settings.getExecutor().executeUpdate(command, new ExecuteParams(values));
            return false;
        } catch(Exception ex) {
            // Parse errors and executor failures alike leave through here as SQLException.
            throw ExceptionUtil.toSQLException(ex);
        }
    }

    protected ResultSet createResultSet(QueryResults results) throws SQLException {
        return attach(connection.getClassFactory().createResultSet(results, connection));
    }

    protected ResultSet attach(ResultSet rs) {
        // Only BaseResultSet instances get the back-link to this statement; a factory that returns
        // another ResultSet type gets it back untouched.
        if(rs instanceof BaseResultSet) {
            ((BaseResultSet)rs).setStatement(this);
        }
        return rs;
    }

    protected ResultSet currentResultSet() {
        return resultSet;
    }

    protected void checkOpen() throws SQLException {
        if(closed || connection.isClosed()) {
            throw new SQLException("The statement is closed.");
        }
    }

    private void closeResults() throws SQLException {
        if(null != resultSet) {
            resultSet.close();
            resultSet = null;
        }
        updateCount = -1;
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        execute(sql);
        // executeQuery never returns null: a statement that took the update path, such as an
        // INSERT, still runs and yields an empty result with zero columns, and that empty result
        // is not kept in resultSet.
        return null != resultSet ? resultSet : createResultSet(new QueryResults());
    }

    public int executeUpdate(String sql) throws SQLException {
        run(sql, new ArrayList<>(), true);
        // A negative count from the executor is reported as 0.
        return updateCount < 0 ? 0 : updateCount;
    }

    public boolean execute(String sql) throws SQLException { return run(sql, new ArrayList<>(), false); }
    /**
     * Calling close() a second time does nothing.
     */
    public void close() throws SQLException { if(!closed) { closeResults(); closed = true; } }
    public int getMaxFieldSize() throws SQLException { return maxFieldSize; }
    public void setMaxFieldSize(int max) throws SQLException { maxFieldSize = max; }
    public int getMaxRows() throws SQLException { return maxRows; }
    public void setMaxRows(int max) throws SQLException { maxRows = max; }
    public void setEscapeProcessing(boolean enable) throws SQLException { }
    public int getQueryTimeout() throws SQLException { return queryTimeout; }
    public void setQueryTimeout(int seconds) throws SQLException { queryTimeout = seconds; }
    public void cancel() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public void setCursorName(String name) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getResultSet() throws SQLException { return resultSet; }
    public int getUpdateCount() throws SQLException { return updateCount; }
    /**
     * Closing the results and returning false leaves getUpdateCount() at -1, which in JDBC marks
     * that no results remain.
     */
    public boolean getMoreResults() throws SQLException { closeResults(); return false; }
    public void setFetchDirection(int direction) throws SQLException { }
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    public int getFetchSize() throws SQLException { return fetchSize; }
    public int getResultSetConcurrency() throws SQLException { return concurrency; }
    public int getResultSetType() throws SQLException { return type; }
    public void addBatch(String sql) throws SQLException { batch.add(sql); }
    public void clearBatch() throws SQLException { batch.clear(); }

    public int[] executeBatch() throws SQLException {
        List<List<Object>> values = new ArrayList<>();
        // One empty value list per queued statement, so a plain batch sends no parameters.
        for(String sql : batch) values.add(new ArrayList<>());
        try {
            return runBatch(batch, values);
        } finally {
            // The queue is emptied even when the batch fails, so a retry must add its statements
            // again.
            batch.clear();
        }
    }

    // the statements of a batch go to the engine together
    protected int[] runBatch(List<String> sqls, List<List<Object>> values) throws SQLException {
        checkOpen();
        closeResults();
        ConnectionSettings settings = connection.getSettings();
        try {
            List<QueryCommand> commands = new ArrayList<>();
            List<ExecuteParams> params = new ArrayList<>();
            for(int i = 0; i < sqls.size(); i++) {
                // All statements are parsed before anything is sent, so one bad statement stops
                // the whole batch; values must hold at least one list per statement.
                commands.add(new QueryCommand(settings, new StatementInfo(QueryRequest.parse(sqls.get(i)), mode)));
                params.add(new ExecuteParams(values.get(i)));
            }
            return settings.getExecutor().executeBatch(commands, params);
        } catch(Exception ex) {
            // A BatchUpdateException wrapped as the cause is rethrown as is, keeping its
            // per-statement update counts for the caller; anything else is converted.
            throw ex.getCause() instanceof BatchUpdateException ? (BatchUpdateException)ex.getCause() : ExceptionUtil.toSQLException(ex);
        }
    }

    public Connection getConnection() throws SQLException { return connection; }
    public boolean getMoreResults(int current) throws SQLException { return getMoreResults(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The generated-key and column arguments of these overloads are ignored.
     */
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, int columnIndexes[]) throws SQLException { return executeUpdate(sql); }
    public int executeUpdate(String sql, String columnNames[]) throws SQLException { return executeUpdate(sql); }
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException { return execute(sql); }
    public boolean execute(String sql, int columnIndexes[]) throws SQLException { return execute(sql); }
    public boolean execute(String sql, String columnNames[]) throws SQLException { return execute(sql); }
    public int getResultSetHoldability() throws SQLException { return holdability; }
    public boolean isClosed() throws SQLException { return closed; }
    public void setPoolable(boolean poolable) throws SQLException { this.poolable = poolable; }
    public boolean isPoolable() throws SQLException { return poolable; }
    public void closeOnCompletion() throws SQLException { closeOnCompletion = true; }
    public boolean isCloseOnCompletion() throws SQLException { return closeOnCompletion; }
    public <T> T unwrap(Class<T> iface) throws SQLException { if(isWrapperFor(iface)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}

package coreapi;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

// A statement whose ? parameters are bound, in order, as Java objects
public class BasePreparedStatement extends BaseStatement implements PreparedStatement {

    protected final String sql;
    protected final List<ParameterInfo> parameters = new ArrayList<>();
    private final List<List<Object>> batch = new ArrayList<>();

    public BasePreparedStatement(String sql, BaseConnection connection, int type, int concurrency, int holdability, int nSubClass) throws SQLException {
        super(connection, 2, type, concurrency, holdability);
        this.sql = sql;
        // one parameter per ? outside quoted strings, names and -- comments
        char quote = 0, last = 0;
        for(char c : sql.toCharArray()) {
            if(quote != 0) {
                if(c == quote) quote = 0;
            } else if(c == '\'' || c == '"') {
                quote = c;
            } else if(c == '-' && last == '-') {
                quote = '\n';
            } else if(c == '?') {
                parameters.add(new ParameterInfo());
            }
            last = c;
        }
    }

    protected ParameterInfo parameter(int parameterIndex) throws SQLException {
        if(parameterIndex < 1 || parameterIndex > parameters.size()) {
            throw new SQLException("Parameter index out of range: " + parameterIndex);
        }
        return parameters.get(parameterIndex - 1);
    }

    protected void set(int parameterIndex, Object x, int sqlType) throws SQLException {
        ParameterInfo p = parameter(parameterIndex);
        p.setValue(x);
        p.setSqlType(sqlType);
    }

    protected List<Object> values() {
        List<Object> values = new ArrayList<>();
        for(ParameterInfo p : parameters) {
            values.add(p.getValue());
        }
        return values;
    }

    private static int typeOf(Object x) {
        if(x instanceof Boolean) return Types.BOOLEAN;
        if(x instanceof Integer || x instanceof Short || x instanceof Byte) return Types.INTEGER;
        if(x instanceof Long) return Types.BIGINT;
        if(x instanceof Float || x instanceof Double) return Types.DOUBLE;
        if(x instanceof BigDecimal) return Types.DECIMAL;
        if(x instanceof java.sql.Date) return Types.DATE;
        if(x instanceof java.sql.Time) return Types.TIME;
        if(x instanceof java.util.Date) return Types.TIMESTAMP;
        if(x instanceof byte[]) return Types.VARBINARY;
        return Types.VARCHAR;
    }

    public ResultSet executeQuery() throws SQLException {
        execute();
        return null != currentResultSet() ? currentResultSet() : createResultSet(new QueryResults());
    }

    public int executeUpdate() throws SQLException {
        run(sql, values(), true);
        return Math.max(getUpdateCount(), 0);
    }

    public boolean execute() throws SQLException { return run(sql, values(), false); }
    public void addBatch() throws SQLException { batch.add(values()); }
    public void clearBatch() throws SQLException { batch.clear(); }

    public int[] executeBatch() throws SQLException {
        try {
            return runBatch(java.util.Collections.nCopies(batch.size(), sql), batch);
        } finally {
            batch.clear();
        }
    }

    public ResultSetMetaData getMetaData() throws SQLException { return null != currentResultSet() ? currentResultSet().getMetaData() : null; }
    public ParameterMetaData getParameterMetaData() throws SQLException { return connection.getClassFactory().createPreparedParameterMetaData(parameters, null); }
    public void clearParameters() throws SQLException { for(ParameterInfo p : parameters) p.setValue(null); }
    public void setNull(int parameterIndex, int sqlType) throws SQLException { set(parameterIndex, null, sqlType); }
    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException { set(parameterIndex, null, sqlType); }
    public void setBoolean(int parameterIndex, boolean x) throws SQLException { set(parameterIndex, x, Types.BOOLEAN); }
    public void setByte(int parameterIndex, byte x) throws SQLException { set(parameterIndex, x, Types.TINYINT); }
    public void setShort(int parameterIndex, short x) throws SQLException { set(parameterIndex, x, Types.SMALLINT); }
    public void setInt(int parameterIndex, int x) throws SQLException { set(parameterIndex, x, Types.INTEGER); }
    public void setLong(int parameterIndex, long x) throws SQLException { set(parameterIndex, x, Types.BIGINT); }
    public void setFloat(int parameterIndex, float x) throws SQLException { set(parameterIndex, x, Types.REAL); }
    public void setDouble(int parameterIndex, double x) throws SQLException { set(parameterIndex, x, Types.DOUBLE); }
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException { set(parameterIndex, x, Types.DECIMAL); }
    public void setString(int parameterIndex, String x) throws SQLException { set(parameterIndex, x, Types.VARCHAR); }
    public void setNString(int parameterIndex, String value) throws SQLException { set(parameterIndex, value, Types.NVARCHAR); }
    public void setBytes(int parameterIndex, byte x[]) throws SQLException { set(parameterIndex, x, Types.VARBINARY); }
    public void setDate(int parameterIndex, java.sql.Date x) throws SQLException { set(parameterIndex, x, Types.DATE); }
    public void setTime(int parameterIndex, java.sql.Time x) throws SQLException { set(parameterIndex, x, Types.TIME); }
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x) throws SQLException { set(parameterIndex, x, Types.TIMESTAMP); }
    public void setDate(int parameterIndex, java.sql.Date x, Calendar cal) throws SQLException { setDate(parameterIndex, x); }
    public void setTime(int parameterIndex, java.sql.Time x, Calendar cal) throws SQLException { setTime(parameterIndex, x); }
    public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal) throws SQLException { setTimestamp(parameterIndex, x); }
    public void setObject(int parameterIndex, Object x) throws SQLException { set(parameterIndex, x, typeOf(x)); }
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException { set(parameterIndex, x, targetSqlType); }
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException { set(parameterIndex, x, targetSqlType); }
    public void setURL(int parameterIndex, java.net.URL x) throws SQLException { set(parameterIndex, null == x ? null : x.toString(), Types.VARCHAR); }
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRef(int parameterIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setArray(int parameterIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(int parameterIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(int parameterIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}

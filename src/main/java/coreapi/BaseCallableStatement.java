/*
 * Output values come back through the result set of the executed call. Registering a parameter
 * switches its mode to OUT or INOUT, and each new result resets a fetch flag. The first getter
 * afterwards moves that result onto its first row. Index getters turn a parameter position into a
 * column by counting the output parameters up to it, and name getters look a column up by name.
 * Every getter records whether the raw value was null, then converts it with BaseResultSet's
 * static helpers. By-name setters and LOB, array, ref, URL, row id and SQLXML access throw
 * SQLFeatureNotSupportedException.
 */
package coreapi;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

// A procedure call: output parameters are read from the first row of its result, in the order they were registered
public class BaseCallableStatement extends BasePreparedStatement implements CallableStatement {

    /**
     * Whether the current result has already been moved to its row. It is cleared for each new
     * result, so the next getter advances exactly once.
     */
    private boolean fetched;
    /**
     * Null flag of the raw value read by the most recent getter, by index or by name. It stays
     * false until a getter runs.
     */
    private boolean wasNull;

    public BaseCallableStatement(String sql, BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        super(sql, connection, type, concurrency, holdability, 0);
    }

    /**
     * Runs for each executed result: resetting fetched makes getters read this result's first row,
     * not wherever an earlier result was left. The result set comes from the class factory's
     * createSPResultSet and passes through attach.
     */
    @Override
    protected ResultSet createResultSet(QueryResults results) throws SQLException {
        fetched = false;
        return attach(connection.getClassFactory().createSPResultSet(results, connection));
    }

    /**
     * The mode depends on the value present at registration time: a parameter still null becomes
     * OUT, and one already given a value becomes INOUT. Calling the setter before registering
     * therefore gives INOUT.
     */
    protected void register(int parameterIndex) throws SQLException {
        ParameterInfo p = parameter(parameterIndex);
        p.setMode(null == p.getValue() ? ParameterMetaData.parameterModeOut : ParameterMetaData.parameterModeInOut);
    }

    /**
     * Shared by every getter. It throws if no result set exists yet, otherwise it returns the
     * current one after the single move to its row.
     */
    private ResultSet row() throws SQLException {
        ResultSet rs = currentResultSet();
        if(null == rs) {
            throw new SQLException("The statement has not been executed.");
        }
        // fetched is set before next, so if next throws, later getters do not retry the move.
        // Repeated getters of one execution all read the same row.
        if(!fetched) {
            fetched = true;
            rs.next();
        }
        return rs;
    }

    /**
     * Only a parameter whose mode is not IN can be read by index.
     */
    protected Object out(int parameterIndex) throws SQLException {
        if(parameter(parameterIndex).getMode() == ParameterMetaData.parameterModeIn) {
            throw new SQLException("Parameter " + parameterIndex + " is not an output parameter.");
        }
        // Counts the non-IN modes at list positions 0 to parameterIndex-1. For modes IN, OUT,
        // INOUT at positions 0, 1, 2, index 3 counts two and reads column 2, and index 2 reads
        // column 1.
        int column = 0;
        for(int i = 0; i < parameterIndex; i++) {
            if(parameters.get(i).getMode() != ParameterMetaData.parameterModeIn) column++;
        }
        // The result must hold output values in the same order as the output parameters, because
        // columns are picked purely by this count.
        Object v = row().getObject(column);
        // The flag comes from the raw value before any conversion, so a null read through getInt
        // returns 0 with wasNull true.
        wasNull = null == v;
        return v;
    }

    /**
     * Reads the result column with this name directly, with no mode or registration check, through
     * the same single-fetch row.
     */
    protected Object named(String parameterName) throws SQLException {
        Object v = row().getObject(parameterName);
        wasNull = null == v;
        return v;
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        return connection.getClassFactory().createCallableParameterMetaData(new ProcedureMetadata(parameters));
    }

    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException { register(parameterIndex); }
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException { register(parameterIndex); }
    /**
     * Refers to the last getter called on this statement, whether it went by index or by name.
     */
    public boolean wasNull() throws SQLException { return wasNull; }
    public String getString(int parameterIndex) throws SQLException { return BaseResultSet.toStr(out(parameterIndex)); }
    /**
     * Null reads as false without calling toBoolean.
     */
    public boolean getBoolean(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null != v && BaseResultSet.toBoolean(v); }
    /**
     * Null gives 0 for each numeric primitive getter. Other values go through toNumber and narrow
     * with Number's own conversion, e.g. 300 read by getByte gives 44.
     */
    public byte getByte(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).byteValue(); }
    public short getShort(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).shortValue(); }
    public int getInt(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).intValue(); }
    public long getLong(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).longValue(); }
    /**
     * Float and double also map null to 0, so only wasNull tells a stored zero from a missing
     * value.
     */
    public float getFloat(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).floatValue(); }
    public double getDouble(int parameterIndex) throws SQLException { Object v = out(parameterIndex); return null == v ? 0 : BaseResultSet.toNumber(v).doubleValue(); }
    /**
     * Rounds half-up to the requested scale: 2.345 with scale 2 gives 2.35. A null from
     * toBigDecimal stays null.
     */
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException { BigDecimal v = BaseResultSet.toBigDecimal(out(parameterIndex)); return null == v ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP); }
    public byte[] getBytes(int parameterIndex) throws SQLException { return BaseResultSet.toBytes(out(parameterIndex)); }
    public Date getDate(int parameterIndex) throws SQLException { return BaseResultSet.toDate(out(parameterIndex)); }
    public Time getTime(int parameterIndex) throws SQLException { return BaseResultSet.toTime(out(parameterIndex)); }
    public Timestamp getTimestamp(int parameterIndex) throws SQLException { return BaseResultSet.toTimestamp(out(parameterIndex)); }
    public Object getObject(int parameterIndex) throws SQLException { return out(parameterIndex); }
    /**
     * Unlike the scaled overload, this returns toBigDecimal's result with its scale unchanged.
     */
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException { return BaseResultSet.toBigDecimal(out(parameterIndex)); }
    public Object getObject(int parameterIndex, Map<String,Class<?>> map) throws SQLException { return out(parameterIndex); }
    /**
     * Ref, Blob, Clob and Array output values cannot be read; each of these index getters throws.
     */
    public Ref getRef(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException { return BaseResultSet.toDate(out(parameterIndex)); }
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException { return BaseResultSet.toTime(out(parameterIndex)); }
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException { return BaseResultSet.toTimestamp(out(parameterIndex)); }
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException { register(parameterIndex); }
    /**
     * Registration exists only by index. A named getter still reads any result column by name
     * without registration.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * URL output values are unsupported by index; the by-name form further down throws as well.
     */
    public java.net.URL getURL(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setURL(String parameterName, java.net.URL val) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every by-name setter throws, so input values must be set by index through the inherited
     * prepared-statement setters.
     */
    public void setNull(String parameterName, int sqlType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBoolean(String parameterName, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setByte(String parameterName, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setShort(String parameterName, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setInt(String parameterName, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setLong(String parameterName, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFloat(String parameterName, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDouble(String parameterName, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setString(String parameterName, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBytes(String parameterName, byte x[]) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDate(String parameterName, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(String parameterName, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(String parameterName, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Named getters convert exactly like their index counterparts, e.g. null gives 0 or false for
     * primitives and sets wasNull.
     */
    public String getString(String parameterName) throws SQLException { return BaseResultSet.toStr(named(parameterName)); }
    public boolean getBoolean(String parameterName) throws SQLException { Object v = named(parameterName); return null != v && BaseResultSet.toBoolean(v); }
    public byte getByte(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).byteValue(); }
    public short getShort(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).shortValue(); }
    public int getInt(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).intValue(); }
    public long getLong(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).longValue(); }
    public float getFloat(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).floatValue(); }
    public double getDouble(String parameterName) throws SQLException { Object v = named(parameterName); return null == v ? 0 : BaseResultSet.toNumber(v).doubleValue(); }
    public byte[] getBytes(String parameterName) throws SQLException { return BaseResultSet.toBytes(named(parameterName)); }
    public Date getDate(String parameterName) throws SQLException { return BaseResultSet.toDate(named(parameterName)); }
    public Time getTime(String parameterName) throws SQLException { return BaseResultSet.toTime(named(parameterName)); }
    public Timestamp getTimestamp(String parameterName) throws SQLException { return BaseResultSet.toTimestamp(named(parameterName)); }
    public Object getObject(String parameterName) throws SQLException { return named(parameterName); }
    public BigDecimal getBigDecimal(String parameterName) throws SQLException { return BaseResultSet.toBigDecimal(named(parameterName)); }
    public Object getObject(String parameterName, Map<String,Class<?>> map) throws SQLException { return named(parameterName); }
    /**
     * By-name LOB, ref and array reads throw as well, matching the index forms.
     */
    public Ref getRef(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(String parameterName, Calendar cal) throws SQLException { return BaseResultSet.toDate(named(parameterName)); }
    public Time getTime(String parameterName, Calendar cal) throws SQLException { return BaseResultSet.toTime(named(parameterName)); }
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException { return BaseResultSet.toTimestamp(named(parameterName)); }
    public java.net.URL getURL(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row ids are unsupported in both directions.
     */
    public RowId getRowId(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setRowId(String parameterName, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNString(String parameterName, String value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String parameterName, NClob value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * NClob reads throw by index and by name.
     */
    public NClob getNClob(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * SQLXML values cannot be read or written.
     */
    public SQLXML getSQLXML(int parameterIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String parameterName) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * National-character getters read the same value as getString; no separate conversion happens
     * here.
     */
    public String getNString(int parameterIndex) throws SQLException { return BaseResultSet.toStr(out(parameterIndex)); }
    public String getNString(String parameterName) throws SQLException { return BaseResultSet.toStr(named(parameterName)); }
    /**
     * Character streams wrap the converted string in a StringReader. A null value gives a null
     * reader rather than an empty one.
     */
    public Reader getNCharacterStream(int parameterIndex) throws SQLException { String v = BaseResultSet.toStr(out(parameterIndex)); return null == v ? null : new java.io.StringReader(v); }
    public Reader getNCharacterStream(String parameterName) throws SQLException { String v = BaseResultSet.toStr(named(parameterName)); return null == v ? null : new java.io.StringReader(v); }
    public Reader getCharacterStream(int parameterIndex) throws SQLException { String v = BaseResultSet.toStr(out(parameterIndex)); return null == v ? null : new java.io.StringReader(v); }
    public Reader getCharacterStream(String parameterName) throws SQLException { String v = BaseResultSet.toStr(named(parameterName)); return null == v ? null : new java.io.StringReader(v); }
    /**
     * Setting LOBs or streams by name, with or without a length, throws like the other by-name
     * setters.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String parameterName, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(String parameterName, Reader value) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String parameterName, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Conversion to the requested class is left to BaseResultSet.convert. wasNull is still set
     * from the raw value first.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException { return BaseResultSet.convert(out(parameterIndex), type); }
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException { return BaseResultSet.convert(named(parameterName), type); }
}

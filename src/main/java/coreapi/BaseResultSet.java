package coreapi;

import DaldaBex.ColumnDefinition;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Map;

// A forward-only, read-only result set over the rows of QueryResults
public class BaseResultSet implements ResultSet {

    protected final QueryResults results;
    protected final BaseConnection connection;
    private Statement statement;
    private int row;
    private int fetchSize;
    private boolean wasNull;
    private boolean closed;

    public BaseResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        this.results = results;
        this.connection = connection;
    }

    void setStatement(Statement statement) {
        this.statement = statement;
    }

    protected void checkOpen() throws SQLException {
        if(closed) {
            throw new SQLException("The result set is closed.");
        }
    }

    static String toStr(Object v) {
        if(v instanceof byte[]) return new String((byte[])v, StandardCharsets.UTF_8);
        return null == v ? null : v.toString();
    }

    static Number toNumber(Object v) throws SQLException {
        if(v instanceof Number) return (Number)v;
        if(v instanceof Boolean) return (Boolean)v ? 1 : 0;
        try {
            return new BigDecimal(v.toString().trim());
        } catch(NumberFormatException ex) {
            throw new SQLException("Not a number: " + v, "22018", ex);
        }
    }

    static boolean toBoolean(Object v) throws SQLException {
        if(v instanceof Boolean) return (Boolean)v;
        if(v instanceof Number) return ((Number)v).doubleValue() != 0;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && toNumber(s).doubleValue() != 0);
    }

    static BigDecimal toBigDecimal(Object v) throws SQLException {
        if(null == v || v instanceof BigDecimal) return (BigDecimal)v;
        if(v instanceof BigInteger) return new BigDecimal((BigInteger)v);
        if(v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return BigDecimal.valueOf(((Number)v).longValue());
        return new BigDecimal(toNumber(v).toString());
    }

    static byte[] toBytes(Object v) {
        if(null == v || v instanceof byte[]) return (byte[])v;
        return v.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Timestamp toTimestamp(Object v) throws SQLException {
        if(null == v || v instanceof Timestamp) return (Timestamp)v;
        if(v instanceof java.util.Date) return new Timestamp(((java.util.Date)v).getTime());
        if(v instanceof LocalDateTime) return Timestamp.valueOf((LocalDateTime)v);
        if(v instanceof LocalDate) return Timestamp.valueOf(((LocalDate)v).atStartOfDay());
        if(v instanceof OffsetDateTime) return Timestamp.from(((OffsetDateTime)v).toInstant());
        if(v instanceof ZonedDateTime) return Timestamp.from(((ZonedDateTime)v).toInstant());
        if(v instanceof Instant) return Timestamp.from((Instant)v);
        String s = v.toString().trim();
        try {
            if(s.length() == 10) return Timestamp.valueOf(LocalDate.parse(s).atStartOfDay());
            if(s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) return Timestamp.from(OffsetDateTime.parse(s).toInstant());
            return Timestamp.valueOf(LocalDateTime.parse(s.replace(' ', 'T')));
        } catch(RuntimeException ex) {
            throw new SQLException("Not a date/time value: " + s, "22007", ex);
        }
    }

    static Date toDate(Object v) throws SQLException {
        if(null == v || v instanceof Date) return (Date)v;
        return Date.valueOf(toTimestamp(v).toLocalDateTime().toLocalDate());
    }

    static Time toTime(Object v) throws SQLException {
        if(null == v || v instanceof Time) return (Time)v;
        if(v instanceof LocalTime) return Time.valueOf((LocalTime)v);
        if(v instanceof String && ((String)v).indexOf('-') < 0) return Time.valueOf(LocalTime.parse(((String)v).trim()));
        return Time.valueOf(toTimestamp(v).toLocalDateTime().toLocalTime());
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object v, Class<T> type) throws SQLException {
        Object r;
        if(null == v || type.isInstance(v)) r = v;
        else if(type == String.class) r = toStr(v);
        else if(type == Integer.class) r = toNumber(v).intValue();
        else if(type == Long.class) r = toNumber(v).longValue();
        else if(type == Short.class) r = toNumber(v).shortValue();
        else if(type == Byte.class) r = toNumber(v).byteValue();
        else if(type == Double.class) r = toNumber(v).doubleValue();
        else if(type == Float.class) r = toNumber(v).floatValue();
        else if(type == BigDecimal.class) r = toBigDecimal(v);
        else if(type == Boolean.class) r = toBoolean(v);
        else if(type == Timestamp.class) r = toTimestamp(v);
        else if(type == Date.class) r = toDate(v);
        else if(type == Time.class) r = toTime(v);
        else if(type == LocalDateTime.class) r = toTimestamp(v).toLocalDateTime();
        else if(type == LocalDate.class) r = toDate(v).toLocalDate();
        else if(type == LocalTime.class) r = toTime(v).toLocalTime();
        else if(type == byte[].class) r = toBytes(v);
        else throw new SQLException("Cannot convert " + v.getClass().getName() + " to " + type.getName());
        return (T)r;
    }

    public boolean next() throws SQLException { checkOpen(); if(results.next()) { row++; return true; } return false; }
    public void close() throws SQLException { if(!closed) { closed = true; results.close(); } }
    public boolean wasNull() throws SQLException { return wasNull; }
    public String getString(int columnIndex) throws SQLException { return toStr(getObject(columnIndex)); }
    public boolean getBoolean(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null != v && toBoolean(v); }
    public byte getByte(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).byteValue(); }
    public short getShort(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).shortValue(); }
    public int getInt(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).intValue(); }
    public long getLong(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).longValue(); }
    public float getFloat(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).floatValue(); }
    public double getDouble(int columnIndex) throws SQLException { Object v = getObject(columnIndex); return null == v ? 0 : toNumber(v).doubleValue(); }
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { BigDecimal v = getBigDecimal(columnIndex); return null == v ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP); }
    public byte[] getBytes(int columnIndex) throws SQLException { return toBytes(getObject(columnIndex)); }
    public Date getDate(int columnIndex) throws SQLException { return toDate(getObject(columnIndex)); }
    public Time getTime(int columnIndex) throws SQLException { return toTime(getObject(columnIndex)); }
    public Timestamp getTimestamp(int columnIndex) throws SQLException { return toTimestamp(getObject(columnIndex)); }
    public InputStream getAsciiStream(int columnIndex) throws SQLException { byte[] v = getBytes(columnIndex); return null == v ? null : new java.io.ByteArrayInputStream(v); }
    public InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public InputStream getBinaryStream(int columnIndex) throws SQLException { byte[] v = getBytes(columnIndex); return null == v ? null : new java.io.ByteArrayInputStream(v); }
    public String getString(String columnLabel) throws SQLException { return getString(findColumn(columnLabel)); }
    public boolean getBoolean(String columnLabel) throws SQLException { return getBoolean(findColumn(columnLabel)); }
    public byte getByte(String columnLabel) throws SQLException { return getByte(findColumn(columnLabel)); }
    public short getShort(String columnLabel) throws SQLException { return getShort(findColumn(columnLabel)); }
    public int getInt(String columnLabel) throws SQLException { return getInt(findColumn(columnLabel)); }
    public long getLong(String columnLabel) throws SQLException { return getLong(findColumn(columnLabel)); }
    public float getFloat(String columnLabel) throws SQLException { return getFloat(findColumn(columnLabel)); }
    public double getDouble(String columnLabel) throws SQLException { return getDouble(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return getBigDecimal(findColumn(columnLabel), scale); }
    public byte[] getBytes(String columnLabel) throws SQLException { return getBytes(findColumn(columnLabel)); }
    public Date getDate(String columnLabel) throws SQLException { return getDate(findColumn(columnLabel)); }
    public Time getTime(String columnLabel) throws SQLException { return getTime(findColumn(columnLabel)); }
    public Timestamp getTimestamp(String columnLabel) throws SQLException { return getTimestamp(findColumn(columnLabel)); }
    public InputStream getAsciiStream(String columnLabel) throws SQLException { return getAsciiStream(findColumn(columnLabel)); }
    public InputStream getUnicodeStream(String columnLabel) throws SQLException { return getUnicodeStream(findColumn(columnLabel)); }
    public InputStream getBinaryStream(String columnLabel) throws SQLException { return getBinaryStream(findColumn(columnLabel)); }
    public SQLWarning getWarnings() throws SQLException { return null; }
    public void clearWarnings() throws SQLException { }
    public String getCursorName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSetMetaData getMetaData() throws SQLException { return connection.getClassFactory().createResultSetMetaData(connection, results.getColumns(), connection.getLiterals()); }
    public Object getObject(int columnIndex) throws SQLException {
        checkOpen();
        if(row == 0 || results.isAfterLast()) {
            throw new SQLException("The result set has no current row.");
        }
        Object v = results.getValue(columnIndex - 1);
        wasNull = null == v;
        return v;
    }
    public Object getObject(String columnLabel) throws SQLException { return getObject(findColumn(columnLabel)); }
    public int findColumn(String columnLabel) throws SQLException {
        ColumnDefinition[] columns = results.getColumns();
        for(int i = 0; i < columns.length; i++) {
            if(columnLabel.equalsIgnoreCase(columns[i].getLabel())) return i + 1;
        }
        for(int i = 0; i < columns.length; i++) {
            if(columnLabel.equalsIgnoreCase(columns[i].getName())) return i + 1;
        }
        throw new SQLException("Unknown column: " + columnLabel);
    }
    public Reader getCharacterStream(int columnIndex) throws SQLException { String v = getString(columnIndex); return null == v ? null : new java.io.StringReader(v); }
    public Reader getCharacterStream(String columnLabel) throws SQLException { return getCharacterStream(findColumn(columnLabel)); }
    public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return toBigDecimal(getObject(columnIndex)); }
    public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return getBigDecimal(findColumn(columnLabel)); }
    public boolean isBeforeFirst() throws SQLException { return row == 0 && !results.isAfterLast(); }
    public boolean isAfterLast() throws SQLException { return results.isAfterLast(); }
    public boolean isFirst() throws SQLException { return row == 1 && !results.isAfterLast(); }
    public boolean isLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void beforeFirst() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void afterLast() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean first() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean last() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getRow() throws SQLException { return results.isAfterLast() ? 0 : row; }
    public boolean absolute(int row) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean relative(int rows) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean previous() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFetchDirection(int direction) throws SQLException { if(direction != FETCH_FORWARD) throw new SQLFeatureNotSupportedException(); }
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    public int getFetchSize() throws SQLException { return fetchSize; }
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    public boolean rowUpdated() throws SQLException { return false; }
    public boolean rowInserted() throws SQLException { return false; }
    public boolean rowDeleted() throws SQLException { return false; }
    public void updateNull(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(int columnIndex, byte x[]) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNull(String columnLabel) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateByte(String columnLabel, byte x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateShort(String columnLabel, short x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateInt(String columnLabel, int x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateLong(String columnLabel, long x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateFloat(String columnLabel, float x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDouble(String columnLabel, double x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateString(String columnLabel, String x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBytes(String columnLabel, byte x[]) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateDate(String columnLabel, Date x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTime(String columnLabel, Time x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateObject(String columnLabel, Object x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void insertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void deleteRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void refreshRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void cancelRowUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToInsertRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void moveToCurrentRow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Statement getStatement() throws SQLException { return statement; }
    public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException { return getObject(columnIndex); }
    public Ref getRef(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Blob getBlob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Clob getClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Array getArray(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException { return getObject(findColumn(columnLabel)); }
    public Ref getRef(String columnLabel) throws SQLException { return getRef(findColumn(columnLabel)); }
    public Blob getBlob(String columnLabel) throws SQLException { return getBlob(findColumn(columnLabel)); }
    public Clob getClob(String columnLabel) throws SQLException { return getClob(findColumn(columnLabel)); }
    public Array getArray(String columnLabel) throws SQLException { return getArray(findColumn(columnLabel)); }
    public Date getDate(int columnIndex, Calendar cal) throws SQLException { return getDate(columnIndex); }
    public Date getDate(String columnLabel, Calendar cal) throws SQLException { return getDate(findColumn(columnLabel), cal); }
    public Time getTime(int columnIndex, Calendar cal) throws SQLException { return getTime(columnIndex); }
    public Time getTime(String columnLabel, Calendar cal) throws SQLException { return getTime(findColumn(columnLabel), cal); }
    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return getTimestamp(columnIndex); }
    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return getTimestamp(findColumn(columnLabel), cal); }
    public java.net.URL getURL(int columnIndex) throws SQLException { String v = getString(columnIndex); try { return null == v ? null : new java.net.URL(v); } catch(java.net.MalformedURLException ex) { throw new SQLException(ex.getMessage(), ex); } }
    public java.net.URL getURL(String columnLabel) throws SQLException { return getURL(findColumn(columnLabel)); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateArray(String columnLabel, Array x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String columnLabel) throws SQLException { return getRowId(findColumn(columnLabel)); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    public boolean isClosed() throws SQLException { return closed; }
    public void updateNString(int columnIndex, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNString(String columnLabel, String nString) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, NClob nClob) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String columnLabel) throws SQLException { return getNClob(findColumn(columnLabel)); }
    public SQLXML getSQLXML(int columnIndex) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String columnLabel) throws SQLException { return getSQLXML(findColumn(columnLabel)); }
    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNString(int columnIndex) throws SQLException { return getString(columnIndex); }
    public String getNString(String columnLabel) throws SQLException { return getNString(findColumn(columnLabel)); }
    public Reader getNCharacterStream(int columnIndex) throws SQLException { return getCharacterStream(columnIndex); }
    public Reader getNCharacterStream(String columnLabel) throws SQLException { return getNCharacterStream(findColumn(columnLabel)); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(int columnIndex, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void updateNClob(String columnLabel, Reader reader) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return convert(getObject(columnIndex), type); }
    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return getObject(findColumn(columnLabel), type); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if(isWrapperFor(iface)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}

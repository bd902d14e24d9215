/*
 * Answers JDBC result-set metadata for a fixed array of column definitions addressed from 1. Facts
 * stored per column, such as name, label, nullability, size, table and scale, are read from the
 * ColumnDefinition. Facts that follow from the type, such as type name, Java class, signedness,
 * searchability and default precision, are looked up in SqlLiterals by the column's JDBC type
 * code. Schema and catalog come from the connection and are the same for every column.
 */
package coreapi;

import DaldaBex.ColumnDefinition;
import DaldaBex.StringUtils;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

// The columns of a result set, with the type details from SqlLiterals
public class BaseResultSetMetaData implements ResultSetMetaData {

    protected final BaseConnection connection;
    protected final ColumnDefinition[] columns;
    protected final SqlLiterals literals;

    public BaseResultSetMetaData(BaseConnection connection, ColumnDefinition[] columns, SqlLiterals literals) throws SQLException {
        this.connection = connection;
        this.columns = columns;
        this.literals = literals;
    }

    /**
     * Maps a 1-based JDBC index to the array slot, so index 1 reads columns[0]. Every per-column
     * method except getSchemaName and getCatalogName goes through here, so an index of 0 or above
     * getColumnCount() raises SQLException.
     */
    protected ColumnDefinition column(int column) throws SQLException {
        if(column < 1 || column > columns.length) {
            throw new SQLException("Column index out of range: " + column);
        }
        return columns[column - 1];
    }

    public int getColumnCount() throws SQLException { return columns.length; }
    /**
     * The index is checked even though the answer is fixed, so a bad index fails the same way as
     * in the other methods.
     */
    public boolean isAutoIncrement(int column) throws SQLException { column(column); return false; }
    public boolean isCaseSensitive(int column) throws SQLException { return literals.isCaseSensitive(getColumnType(column)); }
    public boolean isSearchable(int column) throws SQLException { return literals.isSearchable(getColumnType(column)); }
    public boolean isCurrency(int column) throws SQLException { column(column); return false; }
    public int isNullable(int column) throws SQLException { return column(column).isNullable() ? columnNullable : columnNoNulls; }
    public boolean isSigned(int column) throws SQLException { return literals.isSigned(getColumnType(column)); }
    /**
     * A sign position is added for signed types: an INTEGER column gives 10 + 1 = 11, while a
     * VARCHAR of size 50 gives 50.
     */
    public int getColumnDisplaySize(int column) throws SQLException { return getPrecision(column) + (isSigned(column) ? 1 : 0); }
    public String getColumnLabel(int column) throws SQLException { return column(column).getLabel(); }
    public String getColumnName(int column) throws SQLException { return column(column).getName(); }
    public String getSchemaName(int column) throws SQLException { return connection.getSchema(); }
    /**
     * String-class columns with a positive size report that size; other columns, or a string
     * column of size 0, fall back to the type's precision, so a VARCHAR of size 0 reports 2000 and
     * an INTEGER reports 10 whatever its size.
     */
    public int getPrecision(int column) throws SQLException { int size = column(column).getSize(); return size > 0 && literals.getClassName(getColumnType(column)).equals(String.class.getName()) ? size : literals.getPrecision(getColumnType(column)); }
    public int getScale(int column) throws SQLException { return StringUtils.toInt(column(column).getProperty("NumericScale"), 0); }
    /**
     * A column with no table reports an empty string rather than null.
     */
    public String getTableName(int column) throws SQLException { String table = column(column).getTableName(); return null == table ? "" : table; }
    public String getCatalogName(int column) throws SQLException { return connection.getCatalog(); }
    public int getColumnType(int column) throws SQLException { return column(column).getDataType(); }
    public String getColumnTypeName(int column) throws SQLException { return literals.getTypeName(getColumnType(column)); }
    public boolean isReadOnly(int column) throws SQLException { column(column); return false; }
    public boolean isWritable(int column) throws SQLException { column(column); return true; }
    public boolean isDefinitelyWritable(int column) throws SQLException { column(column); return false; }
    public String getColumnClassName(int column) throws SQLException { return literals.getClassName(getColumnType(column)); }
    public <T> T unwrap(Class<T> iface) throws SQLException { if(isWrapperFor(iface)) return iface.cast(this); throw new SQLException("Not a wrapper for " + iface.getName()); }
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}

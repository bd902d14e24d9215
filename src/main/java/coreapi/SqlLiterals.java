/*
 * Maps java.sql.Types codes to what the driver reports about each type: its name, default
 * precision, literal quotes, signedness, searchability, case sensitivity and Java class. Every
 * method decides from the type code alone and has a fallback for codes it does not list.
 * BaseResultSetMetaData calls them with each column's type code.
 */
package coreapi;

import java.sql.JDBCType;
import java.sql.Types;

// The SQL types the driver uses: names, precision, literal quoting and Java classes
public class SqlLiterals {

    /**
     * Thirteen type codes; getTypes() hands out a clone so callers cannot change this shared
     * array.
     */
    private static final int[] TYPES = { Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.DOUBLE,
        Types.DECIMAL, Types.VARCHAR, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARBINARY };

    public int[] getTypes() {
        return TYPES.clone();
    }

    public String getTypeName(int type) {
        try {
            // JDBCType.valueOf rejects unknown codes with IllegalArgumentException, which falls
            // back to "VARCHAR"; Types.INTEGER gives "INTEGER".
            return JDBCType.valueOf(type).getName();
        } catch(IllegalArgumentException ex) {
            return "VARCHAR";
        }
    }

    /**
     * Numbers give their maximum digits, for example 10 for INTEGER, whose largest value
     * 2147483647 has ten digits. Dates and times give their text length, TIMESTAMP being 19
     * characters plus a point and 9 fractional digits, which makes 29. Text and unlisted codes get
     * 2000.
     */
    public int getPrecision(int type) {
        switch(type) {
            case Types.BIT: case Types.BOOLEAN: return 1;
            case Types.TINYINT: return 3;
            case Types.SMALLINT: return 5;
            case Types.INTEGER: return 10;
            case Types.BIGINT: return 19;
            case Types.REAL: return 7;
            case Types.FLOAT: case Types.DOUBLE: return 15;
            case Types.DECIMAL: case Types.NUMERIC: return 38;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return 29;
            default: return 2000;
        }
    }

    /**
     * Text and date/time literals are wrapped in single quotes, so a VARCHAR value appears as
     * 'abc'; other types return null, meaning no quote.
     */
    public String getLiteralPrefix(int type) {
        return isQuoted(type) ? "'" : null;
    }

    public String getLiteralSuffix(int type) {
        return isQuoted(type) ? "'" : null;
    }

    public boolean isCaseSensitive(int type) {
        return isText(type);
    }

    public boolean isSearchable(int type) {
        // Every code except the three binary ones counts as searchable, unlisted codes included.
        return type != Types.VARBINARY && type != Types.LONGVARBINARY && type != Types.BLOB;
    }

    public boolean isSigned(int type) {
        switch(type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            case Types.DECIMAL: case Types.NUMERIC: return true;
            default: return false;
        }
    }

    public String getClassName(int type) {
        switch(type) {
            case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
            // TINYINT and SMALLINT share Integer with INTEGER; unlisted codes that are not text
            // become Object.
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.FLOAT: case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return java.sql.Timestamp.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return byte[].class.getName();
            default: return isText(type) ? String.class.getName() : Object.class.getName();
        }
    }

    private static boolean isText(int type) {
        switch(type) {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: return true;
            default: return false;
        }
    }

    private static boolean isQuoted(int type) {
        return isText(type) || type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE;
    }
}

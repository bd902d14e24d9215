/*
 * Result-set metadata with a package-private constructor, so the factory here creates it; it
 * forwards connection, column definitions and literals to the base class.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseResultSetMetaData;
import coreapi.SqlLiterals;
import DaldaBex.ColumnDefinition;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class APIResultSetMetaData extends BaseResultSetMetaData implements ResultSetMetaData {
    
    APIResultSetMetaData(BaseConnection connection, ColumnDefinition[] columns, SqlLiterals literals) throws SQLException {
        super(connection, columns, literals);
    }
}

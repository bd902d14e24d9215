/*
 * The core classes reach this through BaseConnection.getClassFactory(); BaseStatement, for one,
 * builds each result set with createResultSet and then links it to itself.
 */
package coreapi;

import DaldaBex.ColumnDefinition;
import DaldaBex.EntityMetadata;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

// Creates the driver's own JDBC objects for the base classes
public interface JDBCClassFactory {

    /**
     * type, concurrency and holdability are the JDBC ResultSet constants, which BaseStatement
     * keeps and returns unchanged from its getters.
     */
    Statement createStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException;

    PreparedStatement createPreparedStatement(String strSQL, BaseConnection connection, int type, int concurrency, int holdability, int nSubClass) throws SQLException;

    ResultSet createResultSet(QueryResults results, BaseConnection connection) throws SQLException;

    /**
     * Takes the same arguments as createResultSet, matching the constructor of BaseSPResultSet.
     */
    ResultSet createSPResultSet(QueryResults results, BaseConnection connection) throws SQLException;

    CallableStatement createCallableStatement(String strSQL, BaseConnection connection, int type, int concurrency, int holdability) throws SQLException;

    DatabaseMetaData createDatabaseMetaData(BaseConnection connection) throws SQLException;

    /**
     * The arguments match the BaseResultSetMetaData constructor in order.
     */
    ResultSetMetaData createResultSetMetaData(BaseConnection connection, ColumnDefinition[] columns, SqlLiterals literals) throws SQLException;

    ParameterMetaData createPreparedParameterMetaData(List<ParameterInfo> parameters, EntityMetadata md) throws SQLException;

    ParameterMetaData createCallableParameterMetaData(ProcedureMetadata procedureMetadata) throws SQLException;
}

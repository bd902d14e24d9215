/*
 * Supplies the core JDBC layer with this package's classes. Each factory method builds a new
 * instance of the matching subclass and passes its arguments through unchanged. The factory keeps
 * no fields, so calls are independent and each one returns a fresh object. Statement, result set
 * and metadata behavior all come from the base classes that these subclasses extend.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.QueryResults;
import coreapi.ParameterInfo;
import coreapi.ProcedureMetadata;
import coreapi.JDBCClassFactory;
import coreapi.SqlLiterals;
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

public class APIJDBCClassFactory implements JDBCClassFactory {

    @Override
    public Statement createStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        return new APIStatement(connection, type, concurrency, holdability);
    }
    
    @Override
    public PreparedStatement createPreparedStatement(String strSQL, BaseConnection connection, int type, int concurrency, int holdability, int nSubClass) throws SQLException {
        return new APIPreparedStatement(strSQL, connection, type, concurrency, holdability, nSubClass);
    }

    @Override
    public ResultSet createResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        return new APIResultSet(results, connection);
    }
    
    @Override
    public ResultSet createSPResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        return new APISPResultSet(results, connection);
    }
    
    @Override
    public CallableStatement createCallableStatement(String strSQL, BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        return new APICallableStatement(strSQL, connection, type, concurrency, holdability);
    }
    
    @Override
    public DatabaseMetaData createDatabaseMetaData(BaseConnection connection) throws SQLException {
        return new APIDatabaseMetaData(connection);
    }
        
    @Override
    public ResultSetMetaData createResultSetMetaData(BaseConnection connection, ColumnDefinition[] columns, SqlLiterals literals) throws SQLException {
        return new APIResultSetMetaData(connection, columns, literals);
    }
    
    @Override
    public ParameterMetaData createPreparedParameterMetaData(List<ParameterInfo> parameters, EntityMetadata md) throws SQLException {
        return new APIPreparedParameterMetaData(parameters, md);
    }
    
    @Override
    public ParameterMetaData createCallableParameterMetaData(ProcedureMetadata procedureMetadata) throws SQLException {
        return new APICallableParameterMetaData(procedureMetadata);
    }
}

/*
 * Gives the core prepared statement a type in this package; the constructor forwards SQL text,
 * connection, cursor settings and nSubClass to the base class unchanged.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BasePreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class APIPreparedStatement extends BasePreparedStatement implements PreparedStatement {
	    
    public APIPreparedStatement(String sql, BaseConnection connection, int type, int concurrency, int holdability, int nSubClass) throws SQLException {
        super(sql, connection, type, concurrency, holdability, nSubClass);
    }
}

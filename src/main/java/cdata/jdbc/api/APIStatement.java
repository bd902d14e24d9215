/*
 * Plain statement type; unlike the prepared statement, it takes no subclass argument and always
 * passes the constant 2 to the base class.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.BaseStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class APIStatement extends BaseStatement implements Statement {
    
	public APIStatement(BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        // Fixed statement mode for this driver
    	super(connection, 2, type, concurrency, holdability);
    }
}

/*
 * Callable statement type that adds no behaviour of its own and passes its constructor arguments
 * straight to the base class.
 */
package cdata.jdbc.api;

import coreapi.BaseCallableStatement;
import coreapi.BaseConnection;

import java.sql.CallableStatement;
import java.sql.SQLException;

public class APICallableStatement extends BaseCallableStatement implements CallableStatement {

    APICallableStatement(String sql, BaseConnection connection, int type, int concurrency, int holdability) throws SQLException {
        super(sql, connection, type, concurrency, holdability);
    }
}

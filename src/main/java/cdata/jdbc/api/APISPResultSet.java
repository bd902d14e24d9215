/*
 * Package-private result set on BaseSPResultSet, created by the factory; it passes results and
 * connection through and adds nothing else.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.QueryResults;
import coreapi.BaseSPResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class APISPResultSet extends BaseSPResultSet implements ResultSet {
    
    APISPResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        super(results, connection);
    }
}

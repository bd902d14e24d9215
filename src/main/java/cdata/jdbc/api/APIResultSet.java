/*
 * Result set whose package-private constructor keeps creation inside this package, as in the
 * factory; everything else comes from BaseResultSet.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import coreapi.QueryResults;
import coreapi.BaseResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class APIResultSet extends BaseResultSet implements ResultSet {
    
    APIResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        super(results, connection);
    }
}

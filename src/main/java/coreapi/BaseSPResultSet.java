package coreapi;

import java.sql.SQLException;

// The result set of a stored procedure call; a callable statement reads its output parameters from it
public class BaseSPResultSet extends BaseResultSet {

    public BaseSPResultSet(QueryResults results, BaseConnection connection) throws SQLException {
        super(results, connection);
    }
}

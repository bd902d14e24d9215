/*
 * Binds the generic connection base to request, response and error item types.
 */
package DaldaBex;

class ConnectionHelper extends ConnectionHelperBase<RequestItem, ResponseItem, ErrorItem> implements ConnectionService {
    
    public ConnectionHelper(Connection connection) {
        super(connection);
    }


}

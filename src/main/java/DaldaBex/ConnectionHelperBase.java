/*
 * A generic base that keeps the connection given at construction for its subclasses.
 */
package DaldaBex;

class ConnectionHelperBase<Q, R, E> {
    protected final Connection connection;

    public ConnectionHelperBase(Connection connection) {
        this.connection = connection;
    }
}

/*
 * Wraps one physical JDBC connection as a javax.sql.PooledConnection, handing out a logical
 * connection built over it and telling registered listeners about close and error events.
 * getConnection and close lock the instance, while adding, removing, clearing and dispatching
 * listeners lock the listener vector, so the two kinds of state use separate locks. After close
 * both connection fields are null, so a later getConnection fires an error event and then throws.
 */
package cdata.jdbc.api;

import coreapi.LogicalConnection;
import coreapi.ExceptionUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class APIPooledConnection implements PooledConnection {

    /**
     * Every access in this class locks this vector itself, independent of the instance lock.
     */
    private final Vector<ConnectionEventListener> listeners;

    /**
     * Set to null by close, and getConnection treats null as an invalid pooled connection.
     */
    private Connection physicalConnection;
    private Connection logicalConnection;
    
    APIPooledConnection(Connection physicalConnection) throws SQLException {
    	this.listeners = new Vector<>();
        this.physicalConnection = physicalConnection;
        this.logicalConnection = null;
    }
    
    @Override
    public synchronized Connection getConnection() throws SQLException {
        if(null == physicalConnection) {
            fireConnectionEvent(2, new Exception("Invalid physical connection."));
            throw new SQLException("Invalid physical connection.");
        }
        // The logical connection is created once and reused until it is closed
        if(null == logicalConnection || logicalConnection.isClosed()) {
            // The new logical connection receives both the physical connection and this pooled
            // instance.
            logicalConnection = new LogicalConnection(physicalConnection, this);
        }
        return logicalConnection;
    }
    
    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void close() throws SQLException {
        // The logical connection is closed before the physical one it wraps, and each field is
        // nulled so a repeated close skips both closes.
        synchronized(this) {
            if(null != logicalConnection) {
                logicalConnection.close();
                logicalConnection = null;
            }
            if(null != physicalConnection) {
                physicalConnection.close();
                physicalConnection = null;
            }
        }
        // Clearing after the connections close means listeners registered before close receive no
        // later events.
        synchronized(listeners) {
	        listeners.clear();
		}
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
    	synchronized(listeners) {
    		listeners.remove(listener);
    	}
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    // type 1 notifies a closed connection, type 2 an error
    public void fireConnectionEvent(int type, Exception ex) {
        synchronized(listeners) {
            for(int i = 0; i < listeners.size(); i++) {
	            ConnectionEventListener listener = listeners.elementAt(i);
	            if(null != listener) {
	            	// A fresh event is built for each listener, carrying ex converted by
	            	// ExceptionUtil.
	            	ConnectionEvent event = new ConnectionEvent(this, ExceptionUtil.toSQLException(ex));
	                switch(type) {
	                    case 1:
	                        listener.connectionClosed(event);
	                        break;
	                    case 2:
			                listener.connectionErrorOccurred(event);
	                        break;
	                    // Any type other than 1 or 2 reaches no listener method.
	                    default:
	                        break;
	                }
	            }
        	}
        }
    }
}

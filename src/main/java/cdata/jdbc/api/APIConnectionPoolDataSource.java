/*
 * Each getPooledConnection call opens a new physical connection through a new APIDriver and wraps
 * it in an APIPooledConnection. The no-argument form passes no credentials.
 */
package cdata.jdbc.api;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

// Hands out pooled connections to the jdbc:api: URL it is given
public class APIConnectionPoolDataSource implements ConnectionPoolDataSource {

    /**
     * Defaults to the bare prefix, which the driver accepts; the connection then gets only the
     * supplied credentials as settings.
     */
    private String url = APIDriver.PREFIX;
    private PrintWriter logWriter;
    private int loginTimeout;

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }

    @Override
    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(null, null);
    }

    @Override
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        // Credentials become the User and Password settings. URL pairs are applied after them in
        // APIDriver.connect.
        if(null != user) info.setProperty("User", user);
        if(null != password) info.setProperty("Password", password);
        Connection physical = new APIDriver().connect(url, info);
        // connect returns null for a URL it does not accept, e.g. one with another scheme, so that
        // case becomes an exception here.
        if(null == physical) {
            throw new SQLException("Not a " + APIDriver.PREFIX + " URL: " + url);
        }
        return new APIPooledConnection(physical);
    }

    @Override public PrintWriter getLogWriter() throws SQLException { return logWriter; }
    @Override public void setLogWriter(PrintWriter out) throws SQLException { logWriter = out; }
    @Override public void setLoginTimeout(int seconds) throws SQLException { loginTimeout = seconds; }
    @Override public int getLoginTimeout() throws SQLException { return loginTimeout; }
    @Override public Logger getParentLogger() { return Logger.getLogger("cdata.jdbc.api"); }
}

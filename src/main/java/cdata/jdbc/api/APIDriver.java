/*
 * A JDBC driver that registers itself with DriverManager when the class loads. connect turns a
 * matching URL plus Properties into ConnectionSettings, registers FeedTableQuery's constructor
 * under "*" on the settings' executor, and wraps everything in a BaseConnection.
 */
package cdata.jdbc.api;

import coreapi.BaseConnection;
import DaldaBex.ConnectionSettings;
import DaldaBex.FeedTableQuery;
import DaldaBex.ProviderConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

// URL: jdbc:api:Name=Value;Name=Value; merged with the Properties (the URL wins)
public class APIDriver implements Driver {

    /**
     * acceptsURL matches this prefix case-insensitively, so "JDBC:API:" is accepted as well.
     */
    static final String PREFIX = "jdbc:api:";
    static final String NAME = "CData JDBC Driver for API";
    static final int MAJOR_VERSION = 1;
    static final int MINOR_VERSION = 0;

    static {
        try {
            // Loading the class registers one instance. A failure aborts class initialisation
            // instead of leaving the driver silently unregistered.
            DriverManager.registerDriver(new APIDriver());
        } catch(SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        // Returning null for a foreign URL is how DriverManager lets the next driver try it.
        if(!acceptsURL(url)) {
            return null;
        }
        // no request is made here: the engine reads the service when a statement needs it
        ConnectionSettings settings = new ConnectionSettings();
        if(null != info) {
            // stringPropertyNames also returns names that come from the Properties' defaults.
            for(String name : info.stringPropertyNames()) {
                settings.set(name, info.getProperty(name));
            }
        }
        // Splits on every semicolon, so a value cannot contain one. For example, "jdbc:api:A=1;
        // ;B=2" sets A and B, and the blank segment is skipped.
        for(String pair : url.substring(PREFIX.length()).split(";")) {
            if(pair.trim().isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            // One segment without '=' fails the whole connect.
            if(eq < 0) {
                throw new SQLException("Invalid connection property \"" + pair.trim() + "\": expected Name=Value.");
            }
            // Only the first '=' splits, so "F=a=b" sets F to "a=b". Names and values are trimmed.
            settings.set(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        settings.getExecutor().registerTable("*", FeedTableQuery::new);
        return new BaseConnection(new ProviderConnection(settings), new APIJDBCClassFactory());
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Null is rejected. Only the prefix is checked here; malformed pairs surface later in
        // connect.
        return null != url && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        // No properties are described, so tools that ask get an empty array.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() { return MAJOR_VERSION; }

    @Override
    public int getMinorVersion() { return MINOR_VERSION; }

    @Override
    public boolean jdbcCompliant() { return false; }

    @Override
    public Logger getParentLogger() { return Logger.getLogger("cdata.jdbc.api"); }
}

/*
 * Tests the API JDBC driver through DriverManager and through its pooled data source. It covers
 * which URLs are accepted, how URL pairs and Properties merge into connection settings, close
 * events on pooled connections, database metadata, and parameter counting in prepared statements.
 * The connections use loopback URLs, and one test runs a local HttpServer to show that opening and
 * closing a connection sends no HTTP request.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import coreapi.BaseConnection;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.jupiter.api.Test;

class APIDriverTest {

    @Test
    void otherPrefixGivesNoConnection() throws SQLException {
        // A URL with another prefix is not accepted and connect returns null for it, so
        // DriverManager finds no driver and throws.
        assertFalse(new APIDriver().acceptsURL("jdbc:other:Url=http://127.0.0.1/"));
        assertNull(new APIDriver().connect("jdbc:other:Url=http://127.0.0.1/", new Properties()));
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:Url=http://127.0.0.1/"));
    }

    @Test
    void pairWithoutEqualsIsNamed() {
        // A pair with no equals sign makes the connection fail, and the message names the pair.
        SQLException ex = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:api:Url=http://127.0.0.1/;PageSize;"));
        assertTrue(ex.getMessage().contains("PageSize"), ex.getMessage());
    }

    @Test
    void urlMergedWithPropertiesWithoutRequest() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request is counted and answered with 404 and no body, so any request made while
        // connecting would show in the count.
        server.createContext("/", exchange -> { requests.incrementAndGet(); exchange.sendResponseHeaders(404, -1); exchange.close(); });
        server.start();
        try {
            Properties info = new Properties();
            info.setProperty("User", "me");
            // The Url here is overridden by the one in the URL, while User comes only from these
            // Properties.
            info.setProperty("Url", "http://replaced/");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/odata/";
            try(Connection c = DriverManager.getConnection("jdbc:api:Url=" + url + ";PageSize=50;", info)) {
                BaseConnection base = c.unwrap(BaseConnection.class);
                // Looked up as url though set as Url, so this lookup is expected to succeed
                // regardless of letter case.
                assertEquals(url, base.getSettings().get("url"));
                assertEquals("me", base.getSettings().get("User"));
                assertEquals("50", base.getSettings().get("PageSize"));
            }
            // Zero requests means the connection was opened and closed without contacting the
            // server.
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void poolingHandsOutConnectionAndReportsClose() throws SQLException {
        APIConnectionPoolDataSource ds = new APIConnectionPoolDataSource();
        ds.setURL("jdbc:api:Url=http://127.0.0.1:4004/odata/;");
        PooledConnection pooled = ds.getPooledConnection();
        AtomicInteger closed = new AtomicInteger();
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            // The event source must be the PooledConnection itself, not the Connection it handed
            // out.
            public void connectionClosed(ConnectionEvent event) { closed.incrementAndGet(); assertSame(pooled, event.getSource()); }
            public void connectionErrorOccurred(ConnectionEvent event) { fail("error event"); }
        });
        Connection c = pooled.getConnection();
        assertTrue(c.isValid(1));
        assertEquals("API", c.getMetaData().getDatabaseProductName());
        // Closing the handed-out connection fires connectionClosed exactly once and no error
        // event.
        c.close();
        assertEquals(1, closed.get());
        pooled.close();
        // Once the pooled connection itself is closed, asking it for another connection throws.
        assertThrows(SQLException.class, pooled::getConnection);
    }

    @Test
    void databaseMetaData() throws SQLException {
        try(Connection c = DriverManager.getConnection("jdbc:api:Url=http://127.0.0.1:4004/odata/")) {
            DatabaseMetaData md = c.getMetaData();
            assertEquals("API", md.getDatabaseProductName());
            assertEquals("CData JDBC Driver for API", md.getDriverName());
            assertEquals("1.0", md.getDriverVersion());
            assertEquals("\"", md.getIdentifierQuoteString());
            ResultSet types = md.getTypeInfo();
            assertTrue(types.next());
            // The first type row's DATA_TYPE must equal the JDBCType code of its TYPE_NAME, so
            // that name has to be a JDBCType constant name or valueOf throws.
            assertEquals(types.getInt("DATA_TYPE"), java.sql.JDBCType.valueOf(types.getString("TYPE_NAME")).getVendorTypeNumber());
        }
    }

    @Test
    void parametersOutsideQuotesAreCounted() throws SQLException {
        try(Connection c = DriverManager.getConnection("jdbc:api:Url=http://127.0.0.1:4004/odata/")) {
            // Only the first and last question marks count; one sits inside single quotes and one
            // inside a double-quoted identifier.
            assertEquals(2, c.prepareStatement("SELECT * FROM T WHERE a = ? AND b = '?' AND \"c?\" = ?").getParameterMetaData().getParameterCount());
        }
    }
}

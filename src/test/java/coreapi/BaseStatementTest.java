/*
 * Tests BaseConnection's statements against an Engine whose QueryExecutor records what it is
 * given. A prepared query passes its mode, bound values and max rows to executeQuery, then reads
 * back one fixed row through typed getters and metadata. A plain update returns the engine's fixed
 * count, and a callable statement reads its output parameter from the same row.
 */
package coreapi;

import static org.junit.jupiter.api.Assertions.*;

import DaldaBex.ColumnDefinition;
import DaldaBex.ConnectionSettings;
import DaldaBex.ExecuteParams;
import DaldaBex.ProviderConnection;
import DaldaBex.QueryCommand;
import DaldaBex.QueryExecutor;
import DaldaBex.QueryResult;
import cdata.jdbc.api.APIJDBCClassFactory;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BaseStatementTest {

    // an engine that records what the statement handed it and answers with one row
    static class Engine extends ConnectionSettings {
        final List<String> calls = new ArrayList<>();

        @Override
        public synchronized QueryExecutor getExecutor() {
            return new QueryExecutor(this) {
                @Override
                public QueryResult executeQuery(QueryCommand command, ExecuteParams params, int maxRows) {
                    // The recorded line holds the statement mode, the bound values in parameter
                    // order and the max rows.
                    calls.add("query " + command.getStatement().getMode() + " " + params.getValues() + " " + maxRows);
                    List<Object[]> rows = new ArrayList<>();
                    // The values are a String, a Double, an ISO instant String and a null, so the
                    // getters must convert: 42 read as int, the Double as BigDecimal, the string
                    // as a Timestamp.
                    rows.add(new Object[] { "42", 1.5, "2024-03-01T10:00:00Z", null });
                    return new ListResult(new ColumnDefinition[] { new ColumnDefinition("Id", Types.VARCHAR, 10), new ColumnDefinition("Price", Types.DOUBLE, 0),
                        new ColumnDefinition("Created", Types.TIMESTAMP, 0), new ColumnDefinition("Note", Types.VARCHAR, 0) }, rows);
                }

                @Override
                public int executeUpdate(QueryCommand command, ExecuteParams params) {
                    calls.add("update " + params.getValues());
                    return 3;
                }
            };
        }
    }

    @Test
    void statementHandsSqlAndParametersToEngine() throws Exception {
        Engine engine = new Engine();
        Connection c = new BaseConnection(new ProviderConnection(engine), new APIJDBCClassFactory());
        PreparedStatement ps = c.prepareStatement("SELECT * FROM Products WHERE Id = ? AND Name = ? AND Price > ?");
        ps.setInt(1, 7);
        ps.setString(2, "a'b");
        ps.setBigDecimal(3, new BigDecimal("2.50"));
        ps.setMaxRows(5);
        ResultSet rs = ps.executeQuery();
        // The values arrive in parameter order in their Java forms: the quote in a'b is untouched,
        // 2.50 keeps its scale, and setMaxRows 5 arrives as maxRows.
        assertEquals("query 2 [7, a'b, 2.50] 5", engine.calls.get(0));
        assertTrue(rs.next());
        // The label id finds the column Id, so label lookup ignores case, and the VARCHAR 42
        // converts to int.
        assertEquals(42, rs.getInt("id"));
        // BigDecimal equals also compares scale, so the Double must come back as 1.5 with scale 1.
        assertEquals(new BigDecimal("1.5"), rs.getBigDecimal(2));
        assertEquals(java.time.Instant.parse("2024-03-01T10:00:00Z"), rs.getTimestamp("Created").toInstant());
        assertNull(rs.getString(4));
        // wasNull reports on the last getter call, here the null in column 4.
        assertTrue(rs.wasNull());
        assertEquals("Price", rs.getMetaData().getColumnLabel(2));
        assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
        assertFalse(rs.next());

        assertEquals(3, c.createStatement().executeUpdate("DELETE FROM Products WHERE Id = 1"));
        // A plain Statement with no parameters records an empty value list, and the engine's fixed
        // 3 is returned as the update count.
        assertEquals("update []", engine.calls.get(1));
        // execute returns true for a query even with leading spaces and lowercase select, and
        // false for an INSERT.
        assertTrue(c.createStatement().execute("  select 1"));
        assertFalse(c.createStatement().execute("INSERT INTO Products (Id) VALUES (1)"));
    }

    @Test
    void callableReadsOutputParametersFromResult() throws Exception {
        Connection c = new BaseConnection(new ProviderConnection(new Engine()), new APIJDBCClassFactory());
        // The call escape names a procedure with one input and one output parameter.
        CallableStatement cs = c.prepareCall("{call GetPrice(?, ?)}");
        cs.setString(1, "x");
        cs.registerOutParameter(2, Types.VARCHAR);
        assertTrue(cs.execute());
        // Output parameter 2 reads 42, the first column of the engine's row, while the name Price
        // gives the second column's 1.5.
        assertEquals(42, cs.getInt(2));
        assertEquals(1.5, cs.getDouble("Price"));
        // Registering parameter 2 as an output shows up in the parameter metadata as out mode.
        assertEquals(java.sql.ParameterMetaData.parameterModeOut, cs.getParameterMetaData().getParameterMode(2));
    }
}

/*
 * Runs SQL through QueryRequest.parse, a QueryCommand and the settings' executor, using table
 * adapters defined in the test that return fixed rows. The engine has to do the filtering,
 * grouping, sorting, paging, casts and parameter binding itself. One test goes through the JDBC
 * driver with queries that use no table. Another checks that EXECUTE and UPDATE reach an adapter's
 * read and update.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class QueryExecutorTest {
  private final ConnectionSettings settings = new ConnectionSettings();

  /**
   * Reads every row, taking each column through its 0-based getValue(i), into a list of value
   * lists.
   */
  private List<List<Object>> rows(String sql, Object... params) throws Exception {
    QueryResult result = query(sql, params);
    List<List<Object>> rows = new ArrayList<>();
    while (result.next()) {
      List<Object> row = new ArrayList<>();
      for (int i = 0; i < result.getColumnCount(); i++) {
        row.add(result.getValue(i));
      }
      rows.add(row);
    }
    return rows;
  }

  private QueryResult query(String sql, Object... params) throws Exception {
    QueryCommand command = new QueryCommand(settings, new StatementInfo(QueryRequest.parse(sql), 2));
    QueryResult result = settings.getExecutor().executeQuery(command, new ExecuteParams(new ArrayList<>(List.of(params))), 0);
    // moveTo(-1) places the cursor before the first row, so the first next() in rows reads row 0.
    result.moveTo(-1);
    return result;
  }

  // a table that does nothing itself: the engine filters, groups, sorts and pages
  static class ProductsTable extends QueryAdapter {
    @Override
    protected boolean canFilter(Operand context) {
      // Returning false from canFilter and canSort leaves WHERE and ORDER BY to the engine, so the
      // tests exercise its own evaluation.
      return false;
    }

    @Override
    protected boolean canSort(OrderByItem item) {
      return false;
    }

    @Override
    public QueryResult read(QueryStatement statement, QueryPlan plan) {
      ColumnDefinition[] columns = {new ColumnDefinition("Name", Types.VARCHAR, 50), new ColumnDefinition("Category", Types.VARCHAR, 50),
          new ColumnDefinition("Price", Types.INTEGER, 0)};
      List<Object[]> rows = new ArrayList<>();
      rows.add(new Object[] {"Apple", "Fruit", 3});
      rows.add(new Object[] {"Pear", "Fruit", 4});
      rows.add(new Object[] {"Leek", "Vegetable", 2});
      // Kale's null price means COUNT(Price), SUM, AVG, MIN and MAX skip it, while COUNT(*) still
      // counts it.
      rows.add(new Object[] {"Kale", "Vegetable", null});
      rows.add(new Object[] {"Salt", "Spice", 1});
      // The statement and plan are ignored: read always returns all five rows in this order.
      return new RowQueryResult(columns, rows);
    }
  }

  // the jobs, through the driver
  @Test
  void jobsThroughJdbc() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:api:Url=http://127.0.0.1:4004/odata/"); Statement st = c.createStatement()) {
      ResultSet rs = st.executeQuery("SELECT 1 + 2 AS three, 'x' AS s");
      assertTrue(rs.next());
      assertEquals(3, rs.getInt(1));
      assertEquals("x", rs.getString(2));
      assertFalse(rs.next());
      ResultSetMetaData md = rs.getMetaData();
      assertEquals(List.of("three", Types.INTEGER, "s", Types.VARCHAR), List.of(md.getColumnLabel(1), md.getColumnType(1), md.getColumnLabel(2), md.getColumnType(2)));

      rs = st.executeQuery("SELECT SUBSTRING('hello', 2, 3) AS s");
      assertTrue(rs.next());
      assertEquals("ell", rs.getString("s"));
      // The length 2147483647 is Integer.MAX_VALUE, so start plus length goes past the int range.
      // The result must still be the rest of the string.
      rs = st.executeQuery("SELECT SUBSTRING('hello', 2, 2147483647) AS s");
      assertTrue(rs.next());
      assertEquals("ello", rs.getString("s"));

      assertTrue(st.executeQuery("SELECT 'yes' AS r WHERE 2 IN (1, 2, 3)").next());
      assertFalse(st.executeQuery("SELECT 'yes' AS r WHERE 5 IN (1, 2)").next());
      // NOT NULL is still NULL, not true, so no row comes back.
      assertFalse(st.executeQuery("SELECT 'yes' AS r WHERE NOT NULL").next());

      PreparedStatement ps = c.prepareStatement("SELECT ? AS p");
      assertEquals(1, ps.getParameterMetaData().getParameterCount());
      ps.setInt(1, 7);
      rs = ps.executeQuery();
      assertTrue(rs.next());
      assertEquals(7, rs.getInt("p"));

      // The error names the unknown keyword. The next query shows the statement is still usable
      // after the failure.
      SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELEC 1"));
      assertTrue(ex.getMessage().contains("'SELEC'"), ex.getMessage());
      rs = st.executeQuery("SELECT 1");
      assertTrue(rs.next());
    }
  }

  @Test
  void parseErrors() {
    assertThrows(ODataException.class, () -> QueryRequest.parse("SELECT 1 +"));
    assertThrows(ODataException.class, () -> QueryRequest.parse("SELECT 'abc"));
    assertThrows(ODataException.class, () -> QueryRequest.parse("SELECT a FROM t LIMIT 'x'"));
  }

  @Test
  void groupByWithAggregates() throws Exception {
    settings.getExecutor().registerTable("Products", ProductsTable::new);
    // Fruit is Apple 3 and Pear 4, giving count 2, sum 7, avg 3.5, min 3 and max 4. Vegetable has
    // count 1 because Kale's null is skipped. AVG comes back as a Double.
    assertEquals(List.of(List.of("Fruit", 2, 7, 3.5, 3, 4), List.of("Spice", 1, 1, 1.0, 1, 1), List.of("Vegetable", 1, 2, 2.0, 2, 2)),
        rows("SELECT Category, COUNT(Price) AS n, SUM(Price), AVG(Price), MIN(Price), MAX(Price) FROM Products GROUP BY Category ORDER BY Category"));
    // COUNT(*) is 5 because it counts Kale. Three categories are distinct.
    assertEquals(List.of(List.of(5, 3)), rows("SELECT COUNT(*), COUNT(DISTINCT Category) FROM Products"));
    // Fruit and Vegetable both have COUNT(*) = 2. Only Vegetable has a minimum below 3 (Leek's 2),
    // and Spice has count 1.
    assertEquals(List.of(List.of("Vegetable")), rows("SELECT Category FROM Products GROUP BY Category HAVING COUNT(*) > 1 AND MIN(Price) < 3"));
  }

  @Test
  void whereOrderByLimitOffset() throws Exception {
    settings.getExecutor().registerTable("Products", ProductsTable::new);
    // The ? binds 1. Apple 3, Pear 4 and Leek 2 have a price above 1 and contain "e", and doubled
    // they are 6, 8 and 4. Sorting by the alias in descending order and keeping 2 leaves Pear 8
    // and Apple 6.
    assertEquals(List.of(List.of("Pear", 8), List.of("Apple", 6)),
        rows("SELECT p.Name, Price * 2 AS double FROM Products p WHERE Price > ? AND Name LIKE '%e%' ORDER BY double DESC LIMIT 2", 1));
    // The names with a price, sorted by column 1, are Apple, Leek, Pear and Salt. OFFSET 1 LIMIT 2
    // keeps Leek and Pear.
    assertEquals(List.of(List.of("Leek"), List.of("Pear")), rows("SELECT Name FROM Products WHERE Price IS NOT NULL ORDER BY 1 LIMIT 2 OFFSET 1"));
    // BETWEEN keeps Apple, Pear, Leek and Salt, the NOT drops Leek, and Kale's null price fails
    // BETWEEN. DISTINCT leaves Fruit and Spice.
    assertEquals(List.of(List.of("Fruit"), List.of("Spice")), rows("SELECT DISTINCT Category FROM Products WHERE Price BETWEEN 1 AND 4 AND NOT Category = 'Vegetable'"));
    ODataException ex = assertThrows(ODataException.class, () -> query("SELECT * FROM NoSuchTable"));
    assertTrue(ex.getMessage().contains("NoSuchTable"));
    ex = assertThrows(ODataException.class, () -> query("SELECT Nope FROM Products"));
    assertTrue(ex.getMessage().contains("Nope"));
  }

  // a procedure that gives its named parameters back as one row
  static class EchoProcedure extends QueryAdapter {
    @Override
    public QueryResult read(QueryStatement statement, QueryPlan plan) throws Exception {
      List<ColumnDefinition> columns = new ArrayList<>();
      List<Object> values = new ArrayList<>();
      for (PropertyExpression p : statement.getQueryContext().getColumns()) {
        columns.add(new ColumnDefinition(p.getName(), Types.VARCHAR, 0));
        // Each named parameter's expression is evaluated with no row or context. For a literal,
        // this returns its value.
        values.add(p.getExpression().evaluate(null, null));
      }
      return new RowQueryResult(columns.toArray(new ColumnDefinition[0]), List.<Object[]>of(values.toArray()));
    }

    @Override
    public int update(QueryStatement statement) {
      // The number of SET columns is reported as the affected-row count, whatever the WHERE clause
      // says.
      return statement.getQueryContext().getColumns().size();
    }
  }

  @Test
  void executeAndUpdatesReachTheTableAdapter() throws Exception {
    settings.getExecutor().registerTable("Fn", EchoProcedure::new);
    // The doubled quote in 'it''s' unescapes to a single quote.
    assertEquals(List.of(List.of("x", "it's")), rows("EXECUTE Fn a='x',b='it''s'"));
    QueryRequest update = QueryRequest.parse("UPDATE Fn SET a = ?, b = NULL WHERE id = 3");
    assertEquals(OperationType.UPDATE, update.getOperation());
    assertTrue(update.getStatement().getColumns().get(1).isNull());
    // ExecuteParams binds 1 to a = ?. The result is 2 because update counts the columns a and b,
    // not because of id = 3.
    assertEquals(2, settings.getExecutor().executeUpdate(new QueryCommand(settings, new StatementInfo(update, 2)), new ExecuteParams(List.of(1))));
    assertEquals(OperationType.INSERT, QueryRequest.parse("INSERT INTO Fn (a, b) VALUES (1, 'y')").getOperation());
    // The {call Fn(?)} escape syntax resolves to the table name Fn.
    assertEquals("Fn", QueryRequest.parse("{call Fn(?)}").getQueryContext().getTableName());
  }

  @Test
  void rowValuesKeepEveryValueOfAName() {
    ConnectionProperties props = new ConnectionProperties();
    props.add("tag", "a");
    props.add("tag", "b");
    // getValues keeps the first value added under a name, while count sees both.
    assertEquals("a", props.getValues().get("tag"));
    assertEquals(2, props.count("tag"));
  }

  @Test
  void castToDateTimeAndTimestamp() throws Exception {
    assertEquals(List.of(List.of(java.sql.Date.valueOf("2024-01-15"), java.sql.Time.valueOf("10:30:00"), java.sql.Timestamp.valueOf("2024-01-15 10:30:00"))),
        rows("SELECT CAST('2024-01-15' AS DATE) AS d, CAST('10:30:00' AS TIME) AS t, CAST('2024-01-15 10:30:00' AS TIMESTAMP) AS ts"));
    // February 30 is rejected, not rolled over into March, and the message names the text and the
    // target type.
    assertEquals("Cannot convert 2024-02-30 to DATE", assertThrows(ODataException.class, () -> rows("SELECT CAST('2024-02-30' AS DATE) AS d")).getMessage());
  }
}

package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class EntityWriteQueryTest {
  static List<String> rows(Statement st, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    ResultSet rs = st.executeQuery(sql);
    while (rs.next()) rows.add(rs.getString(1) + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
    return rows;
  }

  @Test
  void insertUpdateDeleteAndABatchOfInserts() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      Statement st = c.createStatement();
      assertEquals(1, st.executeUpdate("INSERT INTO Products (ID, Name, Price) VALUES (10, 'Kiwi', 2.5)"));
      assertEquals(List.of("Kiwi 2.5"), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      assertEquals(1, st.executeUpdate("UPDATE Products SET Price = 3 WHERE ID = 10"));
      assertEquals(List.of("Kiwi 3"), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      assertEquals(1, st.executeUpdate("DELETE FROM Products WHERE ID = 10"));
      assertEquals(List.of(), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM Products WHERE ID = 10"));
      assertTrue(e.getMessage().contains("Resource not found"), e.getMessage());

      PreparedStatement ps = c.prepareStatement("INSERT INTO Products (ID, Name, Price) VALUES (?, ?, 1)");
      ps.setInt(1, 11);
      ps.setString(2, "Lime");
      ps.addBatch();
      ps.setInt(1, 12);
      ps.setString(2, "Mango");
      ps.addBatch();
      assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
      assertEquals(List.of("Lime 1", "Mango 1"), rows(st, "SELECT Name, Price FROM Products WHERE ID > 10 ORDER BY ID"));
      st.addBatch("UPDATE Products SET Price = 4 WHERE ID = 11");
      st.addBatch("DELETE FROM Products WHERE ID = 12");
      assertArrayEquals(new int[] {1, 1}, st.executeBatch());
      assertEquals(List.of("Lime 4"), rows(st, "SELECT Name, Price FROM Products WHERE ID > 10"));
      // a WHERE that is not the key: each record it selects
      assertEquals(2, st.executeUpdate("UPDATE Products SET Price = 5 WHERE Name = 'Lime' OR ID = 1"));
      assertEquals(2, st.executeUpdate("DELETE FROM Products WHERE Price = 5"));
      assertEquals(List.of(), rows(st, "SELECT Name, Price FROM Products WHERE Price = 5"));
    }
  }

  @Test
  void aBatchStatementSeesTheStatementsBeforeIt() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      Statement st = c.createStatement();
      st.addBatch("UPDATE Products SET CategoryID = 9 WHERE Price > 1");
      st.addBatch("DELETE FROM Products WHERE CategoryID = 9 AND ID > 4");
      assertArrayEquals(new int[] {3, 1}, st.executeBatch());
      assertEquals(List.of("Apple 1.5", "Durian 12"), rows(st, "SELECT Name, Price FROM Products WHERE CategoryID = 9 ORDER BY ID"));
    }
  }

  @Test
  void aFailedBatchPartGivesTheUpdateCounts() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      Statement st = c.createStatement();
      st.addBatch("UPDATE Products SET Price = 6 WHERE ID = 2");
      st.addBatch("DELETE FROM Products WHERE ID = 777");
      st.addBatch("UPDATE Products SET Price = 7 WHERE ID = 3");
      BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
      assertTrue(e.getMessage().contains("Resource not found"), e.getMessage());
      // the service answers the failed change set as a whole: none of its statements is done
      int f = Statement.EXECUTE_FAILED;
      assertArrayEquals(new int[] {f, f, f}, e.getUpdateCounts());
    }
  }
}

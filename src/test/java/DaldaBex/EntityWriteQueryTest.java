/*
 * Runs SQL writes through the JDBC driver against a local OData service. It checks INSERT, UPDATE
 * and DELETE, prepared and plain batches, how a batch statement sees earlier ones, and the update
 * counts of a failed batch. Further tests call helpers directly: inline payload building for
 * related rows, date and Int64 literal formatting, and a multipart reader whose boundary parameter
 * is spelled in mixed case.
 */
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
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class EntityWriteQueryTest {
  /**
   * Each row becomes the first column, a space, and the second as a decimal with trailing zeros
   * stripped, so 3.00 reads as 3 and 2.50 as 2.5.
   */
  static List<String> rows(Statement st, String sql) throws SQLException {
    List<String> rows = new ArrayList<>();
    ResultSet rs = st.executeQuery(sql);
    while (rs.next()) rows.add(rs.getString(1) + " " + rs.getBigDecimal(2).stripTrailingZeros().toPlainString());
    return rows;
  }

  @Test
  void insertUpdateDeleteAndABatchOfInserts() throws Exception {
    // Every test makes its own service instance and connection, and try-with-resources closes
    // both.
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      Statement st = c.createStatement();
      assertEquals(1, st.executeUpdate("INSERT INTO Products (ID, Name, Price) VALUES (10, 'Kiwi', 2.5)"));
      assertEquals(List.of("Kiwi 2.5"), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      assertEquals(1, st.executeUpdate("UPDATE Products SET Price = 3 WHERE ID = 10"));
      assertEquals(List.of("Kiwi 3"), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      assertEquals(1, st.executeUpdate("DELETE FROM Products WHERE ID = 10"));
      assertEquals(List.of(), rows(st, "SELECT Name, Price FROM Products WHERE ID = 10"));
      // Deleting the same key again fails. The service answers not found, and the driver raises
      // that as an SQLException.
      SQLException e = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM Products WHERE ID = 10"));
      assertTrue(e.getMessage().contains("Resource not found"), e.getMessage());

      PreparedStatement ps = c.prepareStatement("INSERT INTO Products (ID, Name, Price) VALUES (?, ?, 1)");
      ps.setInt(1, 11);
      ps.setString(2, "Lime");
      ps.addBatch();
      ps.setInt(1, 12);
      ps.setString(2, "Mango");
      ps.addBatch();
      // Each batched insert reports one row.
      assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
      assertEquals(List.of("Lime 1", "Mango 1"), rows(st, "SELECT Name, Price FROM Products WHERE ID > 10 ORDER BY ID"));
      st.addBatch("UPDATE Products SET Price = 4 WHERE ID = 11");
      st.addBatch("DELETE FROM Products WHERE ID = 12");
      assertArrayEquals(new int[] {1, 1}, st.executeBatch());
      assertEquals(List.of("Lime 4"), rows(st, "SELECT Name, Price FROM Products WHERE ID > 10"));
      // a WHERE that is not the key: each record it selects
      assertEquals(2, st.executeUpdate("UPDATE Products SET Price = 5 WHERE Name = 'Lime' OR ID = 1"));
      // Both rows now priced 5 are removed, so the count is 2.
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
      // The delete sees the CategoryID set by the update. Three rows had Price above 1, one of
      // them has ID above 4 and is removed, and Apple and Durian remain.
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
      // The middle DELETE targets a missing key, so executeBatch throws a BatchUpdateException
      // carrying the service's message.
      BatchUpdateException e = assertThrows(BatchUpdateException.class, st::executeBatch);
      assertTrue(e.getMessage().contains("Resource not found"), e.getMessage());
      // the service answers the failed change set as a whole: none of its statements is done
      int f = Statement.EXECUTE_FAILED;
      // Even the first update, queued before the failing delete, reports EXECUTE_FAILED.
      assertArrayEquals(new int[] {f, f, f}, e.getUpdateCounts());
    }
  }

  /**
   * Builds a string column with equal name and internal name, whose type and Edm type are both
   * Edm.String.
   */
  static EntityObject column(String name, String value) {
    EntityObject col = new EntityObject();
    col.name = col.internalName = name;
    col.type = col.edmType = "Edm.String";
    col.value = value;
    return col;
  }

  @Test
  void inlineEntityPayloads() throws Exception {
    // The operation is wired by hand to settings and a request context, with no service behind it.
    RestOperationBase op = new RestOperationBase();
    op.connection = new ConnectionSettings();
    op.context = new RequestContext(op.connection, new ConnectionProperties());
    // a related row without all its keys is written inline, indented by its padding
    Hashtable<String, EntityObject> columns = new Hashtable<>();
    columns.put("name", column("Name", null));
    ConnectionProperties row = new ConnectionProperties();
    row.set("Name", "Fruit");
    EntityInfo info = new EntityInfo();
    info.schemaNamespace = "Demo";
    info.entityName = "Category";
    // JSON payload at OData 4.0 with Name as the only key column and four spaces of padding; it
    // must end with CRLF, the padding and a closing brace.
    String payload = op.buildEntityPayloadFor(row, "application/json", 4.0, info, columns, new Hashtable<>(), new String[] {"Name"}, "", "    ");
    assertTrue(payload.endsWith("\r\n    }"), payload);
    // related rows none of which has the parent reference
    op.includeReferenceColumn = true;
    Vector<EntityObject> entries = new Vector<>(List.of(column("ParentReference", "p1"), column("LinkedCategory", "[{\"Name\": \"Fruit\"}]")));
    // buildEntries returns an empty string here, not an empty array or object.
    assertEquals("", op.buildEntries(entries, "json", "  ", ""));
  }

  @Test
  void valueFormatterDateTimeOffsetsAndLongLiterals() throws Exception {
    BodyFormat format = new JsonBodyFormat();
    format.setFormats("yyyy-MM-dd", "ODATA", "HH:mm:ss", "yyyy-MM-dd", null);
    // The fourth format governs DateTimeOffset: yyyy-MM-dd yields only the date.
    assertEquals("2024-01-15", ODataValueFormatter.formatPropertyValue("2024-01-15T10:00:00Z", "Edm.DateTimeOffset", format));
    format.setFormats("yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss", "HH:mm:ss", "ODATA", null);
    // ODATA yields the /Date(ms)/ form; 2024-01-15T10:00:00Z is 1705276800 s for the day plus
    // 36000 s, which is 1705312800000 ms.
    assertEquals("/Date(1705312800000)/", ODataValueFormatter.formatPropertyValue("2024-01-15T10:00:00Z", "Edm.DateTimeOffset", format));
    String literal = ODataValueFormatter.toODataLiteral("Edm.Int64", "42", 3.0, "", false);
    // Formatting an Int64 as a 3.0 literal and parsing it back must give the plain 42.
    assertEquals("42", ODataValueFormatter.parseODataLiteral("Edm.Int64", literal, 3.0, ""));
  }

  @Test
  void multipartBoundaryInAnyCase() {
    MultipartReader reader = new MultipartReader();
    // The parameter is spelled Boundary, and the reader must still find the boundary b1.
    reader.setContentType("multipart/mixed; Boundary=b1");
    reader.setContent("--b1\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 204 No Content\r\n\r\n\r\n--b1--\r\n");
    reader.parse();
    // Exactly one part, the 204 response, lies between the opening and closing delimiters.
    assertEquals(1, reader.getPartCount());
    assertEquals("application/http", reader.getPartContentType(0));
  }
}

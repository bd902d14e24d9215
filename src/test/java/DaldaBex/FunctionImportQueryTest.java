package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(60)
class FunctionImportQueryTest {
  static List<String> names(ResultSet rs) throws SQLException {
    List<String> rows = new ArrayList<>();
    while (rs.next()) rows.add(rs.getString("Name") + " " + rs.getString("Price"));
    return rows;
  }

  @Test
  void functionImportIsAProcedureThatExecuteAndCallRun() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url)) {
      ResultSet procedures = c.getMetaData().getProcedures(null, null, "Top%");
      assertTrue(procedures.next());
      assertEquals("TopProducts", procedures.getString("PROCEDURE_NAME"));
      ResultSet parameters = c.getMetaData().getProcedureColumns(null, null, "TopProducts", null);
      assertTrue(parameters.next());
      assertEquals("MinPrice DECIMAL", parameters.getString("COLUMN_NAME") + " " + parameters.getString("TYPE_NAME"));
      assertEquals(List.of("Durian 12", "Eggplant 2.25"), names(c.createStatement().executeQuery("EXECUTE TopProducts MinPrice = 2")));
      CallableStatement call = c.prepareCall("{call TopProducts(?)}");
      call.setBigDecimal(1, new BigDecimal("10"));
      assertEquals(List.of("Durian 12"), names(call.executeQuery()));
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXECUTE TopProducts Max = 2"));
      assertTrue(e.getMessage().contains("no parameter Max"), e.getMessage());
    }
  }

  @Test
  void storedProcedureAsViewRunsThroughFeedReader() throws Exception {
    try (ODataStandIn standIn = new ODataStandIn(); Connection c = DriverManager.getConnection("jdbc:api:StoredProceduresAsViews=true;Url=" + standIn.url)) {
      assertEquals(List.of("Durian 12"), names(c.createStatement().executeQuery("SELECT Name, Price FROM TopProducts WHERE MinPrice = 10")));
    }
  }
}

package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// SELECT through the JDBC driver, FeedTableQuery and FeedReader against the OData stand-in
@Timeout(60)
class FeedTableQueryTest {
  /**
   * One service for all tests; they only read, so they share its five products.
   */
  static ODataStandIn standIn;

  @BeforeAll
  static void start() throws Exception {
    standIn = new ODataStandIn();
  }

  @AfterAll
  static void stop() throws Exception {
    standIn.close();
  }

  // the rows as "a,b" strings; the requests it sent are in requests
  static List<String> rows(String settings, String sql, List<String> requests) throws Exception {
    // Size noted first so only this query's requests are collected.
    int logged = standIn.requests.size();
    List<String> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:api:Url=" + standIn.url + ";" + settings); ResultSet rs = c.createStatement().executeQuery(sql)) {
      while (rs.next()) {
        StringBuilder row = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
          row.append(i > 1 ? "," : "").append(rs.getString(i));
        }
        rows.add(row.toString());
      }
    }
    // sync() makes a request of its own, marked "?sync=" and dropped below.
    standIn.sync();
    for (String line : standIn.requests.subList(logged, standIn.requests.size())) {
      // The service document and metadata requests are dropped, leaving only the data queries.
      if (line.startsWith("GET /odata/") && !line.endsWith("/odata/") && !line.endsWith("$metadata") && !line.contains("?sync=")) {
        // Decoded so the expected URLs can be written with plain spaces and parentheses.
        requests.add(URLDecoder.decode(line.substring("GET /odata/".length()), StandardCharsets.UTF_8));
      }
    }
    return rows;
  }

  @Test
  void whereAndOrderByGoIntoTheUrl() throws Exception {
    List<String> sent = new ArrayList<>();
    assertEquals(List.of("Durian,12", "Eggplant,2.25", "Apple,1.5"), rows("", "SELECT Name, Price FROM Products WHERE Price > 1 ORDER BY Price DESC", sent));
    // The key ID is added to $select though the SQL does not ask for it.
    assertEquals(List.of("Products?$select=Name,Price,ID&$filter=Price gt 1&$orderby=Price desc"), sent);
    sent.clear();
    assertEquals(List.of("Banana", "Carrot", "Eggplant"), rows("", "SELECT Name FROM Products WHERE NOT (Price > 1 AND CategoryID = 1)", sent));
    // NOT over AND goes into the URL as not (... and ...).
    assertEquals(List.of("Products?$select=Name,ID&$filter=not (Price gt 1 and CategoryID eq 1)"), sent);
  }

  // ID is part of CategoryID's name, yet not selected by it
  @Test
  void keyIsSelectedBesideAColumnThatContainsItsName() throws Exception {
    List<String> sent = new ArrayList<>();
    assertEquals(List.of("1,Durian"), rows("", "SELECT CategoryID, Name FROM Products WHERE Price > 10", sent));
    assertEquals(List.of("Products?$select=CategoryID,Name,ID&$filter=Price gt 10"), sent);
  }

  @Test
  void withoutServerFiltersTheRowsAreFilteredHere() throws Exception {
    List<String> sent = new ArrayList<>();
    // Without server filtering, the URL has neither $filter nor $select, and the engine filters
    // all rows.
    assertEquals(List.of("Apple", "Durian", "Eggplant"), rows("SupportsFilter=false", "SELECT Name FROM Products WHERE Price > 1", sent));
    assertEquals(List.of("Products"), sent);
  }

  @Test
  void countLimitOffsetAndAverage() throws Exception {
    List<String> sent = new ArrayList<>();
    // COUNT(*) goes to the service as an $apply aggregate, not /$count.
    assertEquals(List.of("5"), rows("", "SELECT COUNT(*) FROM Products", sent));
    // LIMIT 2 OFFSET 1 becomes $skip=1&$top=2, giving IDs 2 and 3.
    assertEquals(List.of("2,Banana", "3,Carrot"), rows("", "SELECT ID, Name FROM Products LIMIT 2 OFFSET 1", sent));
    // (14.25 + 2.65) / 5 = 3.38, the two category sums below divided by five products.
    assertEquals(List.of("3.38"), rows("", "SELECT AVG(Price) FROM Products", sent));
    assertEquals("Products?$apply=aggregate($count as expr0)", sent.get(0));
    assertEquals("Products?$select=ID,Name&$skip=1&$top=2", sent.get(1));
    assertEquals("Products?$apply=aggregate(Price with average as expr0)", sent.get(2));
  }

  // $apply only for what the plan leaves to the service; HAVING and DISTINCT ... LIMIT are done here on all the rows
  @Test
  void groupingGoesToApplyUnlessTheEngineAggregates() throws Exception {
    List<String> sent = new ArrayList<>();
    // The SQL alias total becomes the aggregate's name in $apply.
    assertEquals(List.of("1,14.25", "2,2.65"), rows("", "SELECT CategoryID, SUM(Price) AS total FROM Products GROUP BY CategoryID", sent));
    // Category 1 has three products, category 2 two, so only 1 passes HAVING.
    assertEquals(List.of("1,3"), rows("", "SELECT CategoryID, COUNT(*) FROM Products GROUP BY CategoryID HAVING COUNT(*) > 2", sent));
    assertEquals(List.of("1", "2"), rows("", "SELECT DISTINCT CategoryID FROM Products LIMIT 2", sent));
    assertEquals("Products?$apply=groupby((CategoryID),aggregate(Price with sum as total))", sent.get(0));
    // DISTINCT with LIMIT fetches every row without $top and dedupes here.
    assertEquals("Products?$select=CategoryID,ID", sent.get(2));
  }

  @Test
  void clientSidePagesOfPageSize() throws Exception {
    List<String> sent = new ArrayList<>();
    // Five rows in pages of two: skips 0, 2 and 4. The third page holds one row and ends the
    // paging.
    assertEquals(5, rows("PageSize=2;UseClientSidePaging=true", "SELECT ID FROM Products", sent).size());
    assertEquals(List.of("Products?$select=ID&$skip=0&$top=2", "Products?$select=ID&$skip=2&$top=2", "Products?$select=ID&$skip=4&$top=2"), sent);
  }

  @Test
  void navigationViewGivesTheRelatedRows() throws Exception {
    List<String> sent = new ArrayList<>();
    assertEquals(List.of("Carrot,Vegetable", "Eggplant,Vegetable"), rows("", "SELECT Name, Categories_Name FROM Categories_Products WHERE Categories_ID = 2", sent));
    // The filter on the parent key goes to Categories, and $expand selects the child columns plus
    // their key.
    assertEquals(List.of("Categories?$filter=ID eq 2&$expand=Products($select=Name,ID)"), sent);
  }

  // the engine filters: it counts the rows, the service sends them all (no /$count)
  @Test
  void countOfRowsTheEngineFilters() throws Exception {
    List<String> sent = new ArrayList<>();
    // The engine counts the two rows of category 2 after fetching all products.
    assertEquals(List.of("2"), rows("SupportsFilter=false", "SELECT COUNT(*) FROM Products WHERE CategoryID = 2", sent));
    assertEquals(List.of("Products"), sent);
  }

  @Test
  void countOnNavigationViewsIsDoneHere() throws Exception {
    List<String> sent = new ArrayList<>();
    assertEquals(List.of("3"), rows("", "SELECT COUNT(*) FROM Categories_Products WHERE Categories_ID = 1", sent));
    assertEquals(List.of("1"), rows("", "SELECT COUNT(*) FROM Products_Category WHERE Products_ID = 3", sent));
    // Fetched through the navigation path and counted here.
    assertEquals(List.of("Categories(1)/Products", "Products(3)/Category"), sent);
  }

  // under client-side paging the engine skips the OFFSET rows: the pages hold OFFSET + LIMIT rows
  @Test
  void limitWithOffsetUnderClientSidePaging() throws Exception {
    List<String> sent = new ArrayList<>();
    // ID 4 is the fourth row in ID order, the single row after skipping three.
    assertEquals(List.of("4"), rows("PageSize=2;UseClientSidePaging=true", "SELECT ID FROM Products ORDER BY ID LIMIT 1 OFFSET 3", sent));
    assertEquals(List.of("Products?$select=ID&$orderby=ID&$skip=0&$top=2", "Products?$select=ID&$orderby=ID&$skip=2&$top=2",
        "Products?$select=ID&$orderby=ID&$skip=4&$top=2"), sent);
  }

  // only the parameters go to the function import; the engine filters, sorts, limits and counts its rows
  @Test
  void procedureAsViewGetsOnlyItsParameters() throws Exception {
    List<String> sent = new ArrayList<>();
    // MinPrice is the function's parameter; Price < 5, ORDER BY and LIMIT stay with the engine.
    // Both queries send the same URL.
    assertEquals(List.of("Apple"), rows("StoredProceduresAsViews=true", "SELECT Name FROM TopProducts WHERE MinPrice = 1 AND Price < 5 ORDER BY Price LIMIT 1", sent));
    assertEquals(List.of("3"), rows("StoredProceduresAsViews=true", "SELECT COUNT(*) FROM TopProducts WHERE MinPrice = 1", sent));
    assertEquals(List.of("TopProducts(MinPrice=1)", "TopProducts(MinPrice=1)"), sent);
  }

  @Test
  void unknownTableIsNamed() {
    SQLException e = assertThrows(SQLException.class, () -> rows("", "SELECT * FROM NoSuchTable", new ArrayList<>()));
    // The error names the missing table.
    assertTrue(e.getMessage().contains("NoSuchTable"), e.getMessage());
  }
}

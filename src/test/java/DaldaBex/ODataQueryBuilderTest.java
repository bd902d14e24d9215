package DaldaBex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// The query options that ODataQueryBuilder writes, and what FeedTableQuery leaves to the engine (FeedTableQueryTest runs the
// same path against the stand-in)
class ODataQueryBuilderTest {
  static final ColumnDefinition[] PRODUCTS = {column("ID", 4, "Edm.Int32", true), column("Name", 12, "Edm.String", false),
      column("Price", 3, "Edm.Decimal", false), column("Tags", 12, "Edm.String", false)};

  static {
    PRODUCTS[3].setProperty("other:iscollection", "true");
  }

  static ColumnDefinition column(String name, int type, String edmType, boolean key) {
    ColumnDefinition c = new ColumnDefinition(name, type, 0);
    c.setKey(key);
    c.setProperty("other:internaldatatype", edmType);
    return c;
  }

  // a connection whose service document lists Products and its navigation view Products_Tags
  static ConnectionSettings settings(String... properties) {
    ConnectionSettings settings = new ConnectionSettings() {
      @Override
      public TableDescriptor[] getTables(String catalog, String schema, String pattern) {
        TableDescriptor products = new TableDescriptor(catalog, schema, "Products");
        products.setAttribute("other:TableKind", "EntitySet");
        TableDescriptor view = new TableDescriptor(catalog, schema, "Products_Tags");
        view.setAttribute("other:TableKind", "navigation_set");
        return new TableDescriptor[] {products, view};
      }

      @Override
      public ColumnDefinition[] getTableColumns(String table) {
        return PRODUCTS;
      }
    };
    settings.set("Url", "http://127.0.0.1/odata/");
    settings.set("ODataVersion", "4.0");
    for (int i = 0; i < properties.length; i += 2) {
      settings.set(properties[i], properties[i + 1]);
    }
    return settings;
  }

  static QueryPlan plan(String sql, String... properties) throws Exception {
    FeedTableQuery query = new FeedTableQuery();
    query.config = settings(properties);
    return query.execute(new QueryStatement(QueryRequest.parse(sql), query.config));
  }

  static ODataQueryBuilder build(String sql, boolean apply, ColumnDefinition... columns) throws Exception {
    ODataQueryBuilder builder = new ODataQueryBuilder();
    builder.setEntitySet(new EntityMetadata(columns.length > 0 ? columns : PRODUCTS));
    builder.setVersion("4.0");
    builder.setAggregationSupported(apply);
    builder.buildQuery(QueryRequest.parse(sql).getQueryContext());
    return builder;
  }

  @Test
  void writesKeyPredicateApplyAndCriteria() throws Exception {
    assertEquals("http://svc/Products(5)", build("SELECT * FROM Products WHERE ID = 5", false).formatKey("http://svc/", "Products", null));
    assertEquals("groupby((Name),aggregate(Price%20with%20sum%20as%20total))",
        build("SELECT Name, SUM(Price) AS total FROM Products GROUP BY Name", true).getApply());
    assertEquals("aggregate(Name%20with%20countdistinct%20as%20c)", build("SELECT COUNT(DISTINCT Name) AS c FROM Products", true).getApply());
    assertEquals("((Name eq 'a' or Name eq 'b') or Name eq null)", build("SELECT * FROM Products WHERE Name IN ('a', 'b') OR Name IS NULL", false).getFilter());
    assertEquals("contains(Name,'a')", build("SELECT * FROM Products WHERE Name LIKE '%a%'", false).getFilter());
  }

  @Test
  void writesNoCriterionThatChangesTheResult() throws Exception {
    ODataQueryBuilder like = build("SELECT Name FROM Products WHERE Name LIKE 'a%b' AND Price > 2", false);
    assertEquals("Price gt 2", like.getFilter());
    assertFalse(like.isComplete());
    assertFalse(build("SELECT Name FROM Products WHERE Name LIKE 'A_'", false).isComplete());
    assertEquals("Tags/any(x: x lt 'm')", build("SELECT * FROM Products WHERE 'm' > Tags", false).getFilter());
  }

  @Test
  void countsAndGroupsOnTheServiceOnlyWhatItGetsWhole() throws Exception {
    assertEquals("CountOnly", build("SELECT COUNT(*) FROM Products WHERE Price > 1", false).getInlineCount());
    assertEquals("None", build("SELECT COUNT(*) FROM Products WHERE Name LIKE 'a%b'", false).getInlineCount());
    ODataQueryBuilder distinct = build("SELECT COUNT(DISTINCT Name) AS c FROM Products", false);
    assertEquals("None", distinct.getInlineCount());
    assertEquals("Name", distinct.getSelect());
    assertEquals(null, build("SELECT Name, SUM(Price) AS total FROM Products GROUP BY Name", false).getApply());
    assertEquals("", build("SELECT Name AS n FROM Products ORDER BY n", false).getOrderBy());
    assertEquals("Name", build("SELECT Name, COUNT(*) FROM Products GROUP BY Name ORDER BY Name", true).getOrderBy());
    ODataQueryBuilder nullKey = build("SELECT * FROM Products WHERE ID = NULL", false);
    assertEquals("ID eq null", nullKey.getFilter());
    assertEquals("", nullKey.formatKey("http://svc/", "Products", null));
  }

  // ORDER BY an aggregate without $apply, HAVING on an aggregate without alias, a pseudo column of an unknown alias
  @Test
  void buildsWhatItCannotPushWithoutFailing() throws Exception {
    assertEquals("", build("SELECT Name, COUNT(*) FROM Products GROUP BY Name ORDER BY COUNT(*)", false).getOrderBy());
    assertFalse(build("SELECT Name, COUNT(*) FROM Products GROUP BY Name HAVING COUNT(*) > 1", true).getApply().contains("filter"));
    ColumnDefinition rank = column("Rank", 4, "Edm.Int32", false);
    rank.setProperty("IsPseudoColumn", "true");
    assertEquals("Name", build("SELECT p.Name, q.Rank FROM Products p", false, PRODUCTS[0], PRODUCTS[1], rank).getSelect());
  }

  @Test
  void leavesToTheEngineWhatTheServiceCannotDo() throws Exception {
    assertTrue(plan("SELECT COUNT(*) FROM Products WHERE Price > 1").isEvaluated());
    assertFalse(plan("SELECT Name FROM Products WHERE UPPER(Name) = 'A'").isFiltered());
    assertFalse(plan("SELECT AVG(Price) FROM Products").isEvaluated());
    assertFalse(plan("SELECT Name, COUNT(*) FROM Products GROUP BY Name").isEvaluated());
    assertFalse(plan("SELECT COUNT(*) FROM Products", "SupportsCount", "false").isEvaluated());
    assertFalse(plan("SELECT Name FROM Products LIMIT 2", "UseClientSidePaging", "true").isPaged());
    assertFalse(plan("SELECT Name FROM Products ORDER BY Price", "FeedURL", "http://127.0.0.1/feed").isSorted());
    QueryPlan plan = plan("SELECT * FROM Products_Tags WHERE ID = 1 LIMIT 1 OFFSET 1");
    assertFalse(plan.isFiltered() || plan.isSkipped());
  }
}

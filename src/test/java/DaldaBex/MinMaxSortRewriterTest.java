package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MinMaxSortRewriterTest {

  private static MinMaxSortRewriter rewriter(String sql, QueryAdapter adapter) throws Exception {
    Query query = SelectQuery.of(QueryRequest.parse(sql).getQueryContext());
    return new MinMaxSortRewriter(new QueryInfo(new NodeInfo(new PlanNode(query, null))), new ProviderWrapper(adapter));
  }

  @Test
  void maxBecomesSortedLimitOne() throws Exception {
    PlanNode plan = rewriter("SELECT MAX(o.OrderDate) AS latest FROM Orders AS o ORDER BY latest", new QueryAdapter() {}).rewrite(null);
    assertEquals("SELECT MAX(latest) AS latest FROM (SELECT o.OrderDate AS latest FROM Orders AS o ORDER BY o.OrderDate Desc LIMIT 1) AS o",
        plan.getQuery().toString());
    plan = rewriter("SELECT MIN(a) AS m FROM t", new QueryAdapter() {}).rewrite(null);
    assertEquals("SELECT MIN(m) AS m FROM (SELECT t.a AS m FROM t ORDER BY t.a Asc LIMIT 1)", plan.getQuery().toString());
  }

  @Test
  void noRewriteOrNoPlan() throws Exception {
    assertNull(rewriter("SELECT MAX(a) AS m, MIN(a) AS n FROM t ORDER BY m", new QueryAdapter() {}).rewrite(null));
    assertNull(rewriter("SELECT MAX(a) AS m, COUNT(a) AS c FROM t ORDER BY m", new QueryAdapter() {}).rewrite(null));
    assertNull(rewriter("SELECT MIN(a) AS m FROM t ORDER BY m LIMIT 5", new QueryAdapter() {}).rewrite(null));
    QueryAdapter noSort = new QueryAdapter() {
      { sortSupported = false; }
    };
    assertNull(rewriter("SELECT MIN(a) AS m FROM t ORDER BY m", noSort).rewrite(null));
  }
}

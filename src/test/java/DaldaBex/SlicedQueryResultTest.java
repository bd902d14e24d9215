/*
 * Tests SlicedQueryResult, which runs several QueryContexts over one registered table and joins
 * their rows into one result. Items returns the same three rows every time, and its canFilter
 * returns false, yet each slice yields only its matching rows. run builds three overlapping slices
 * and reads every row through moveTo(-1) and next. It reports the row count and the last column's
 * values, so sync and async slicing can be compared, with and without the key column.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SlicedQueryResultTest {
   static ColumnDefinition[] columns() {
      ColumnDefinition id = new ColumnDefinition("Id", Types.INTEGER, 10);
      // Id is the key. With Id in the select list, rows from overlapping slices collapse to one
      // per Id (3 rows); without it, all 5 stay.
      id.setKey(true);
      return new ColumnDefinition[] { id, new ColumnDefinition("Name", Types.VARCHAR, 20) };
   }

   static class Items extends QueryAdapter {
      @Override
      public QueryResult read(QueryStatement statement, QueryPlan plan) {
         return new RowQueryResult(columns(), new ArrayList<>(List.of(new Object[] { 1, "a" }, new Object[] { 2, "b" },
               new Object[] { 3, "c" })));
      }

      @Override
      protected boolean canFilter(Operand context) {
         return false;
      }
   }

   static String run(String select, ConnectionSettings settings, boolean async) throws Exception {
      // Slice settings are set on the executor at the start of each run, so sync and async runs
      // can share one settings object.
      settings.getExecutor().setSliceSettings(new SliceSettings(async, 2));
      List<QueryContext> queries = new ArrayList<>();
      // The slices overlap: Id <= 2 gives 1 and 2, Id >= 2 gives 2 and 3, and Id = 3 gives 3. That
      // is five rows in all, with 2 and 3 each appearing twice.
      for (String where : new String[] { "Id <= 2", "Id >= 2", "Id = 3" }) {
         queries.add(QueryRequest.parse(select + " FROM Items WHERE " + where).getQueryContext());
      }
      QueryExecutor executor = settings.getExecutor();
      SlicedQueryResult result = new SlicedQueryResult(queries, executor, executor, 100,
            new QueryStatement(null, settings), false);
      // moveTo(-1) places the cursor before the first row so that next reads from the start; the
      // row count is taken after it.
      assertTrue(result.moveTo(-1));
      StringBuilder rows = new StringBuilder(result.getRowCount() + ":");
      while (result.next()) {
         // The last column is Name in both selects used with run.
         rows.append(' ').append(result.getValue(result.getColumns().length - 1));
      }
      result.close();
      return rows.toString();
   }

   @Test
   void slicesInOrderAndMergesRowsByKey() throws Exception {
      ConnectionSettings settings = new ConnectionSettings() {
         @Override
         public ColumnDefinition[] getTableColumns(String table) {
            return columns();
         }
      };
      settings.getExecutor().registerTable("Items", Items::new);
      // Without Id in the select list no rows collapse, giving a, b, b, c, c in slice order.
      assertEquals("5: a b b c c", run("SELECT Name", settings, false));
      // SELECT * includes the key, so the duplicates of 2 and 3 merge into one row each.
      assertEquals("3: a b c", run("SELECT *", settings, false));
      // Async slices may finish in any order, so the tokens are sorted before comparing. The
      // prefix 5: sorts ahead of the letters because the digit comes before them in character
      // order.
      String[] async = run("SELECT Name", settings, true).split(" ");
      java.util.Arrays.sort(async);
      assertEquals("5: a b b c c", String.join(" ", async));
   }

   @Test
   void countsEverySliceAndReadsAgainAfterRewind() throws Exception {
      ConnectionSettings settings = new ConnectionSettings() {
         @Override
         public ColumnDefinition[] getTableColumns(String table) {
            return columns();
         }
      };
      settings.getExecutor().registerTable("Items", Items::new);
      settings.getExecutor().setSliceSettings(new SliceSettings(false, 2));
      List<QueryContext> queries = new ArrayList<>();
      for (String where : new String[] { "Id <= 2", "Id >= 2", "Id = 3" }) {
         queries.add(QueryRequest.parse("SELECT Id, Name FROM Items WHERE " + where).getQueryContext());
      }
      QueryExecutor executor = settings.getExecutor();
      SlicedQueryResult result = new SlicedQueryResult(queries, executor, executor, 100,
            new QueryStatement(null, settings), false);
      for (int pass = 0; pass < 2; pass++) {
         // Both passes must give the same three rows, so rewinding with moveTo(-1) has to reread
         // rather than find the rows used up.
         assertTrue(result.moveTo(-1));
         StringBuilder rows = new StringBuilder(result.getRowCount() + ":");
         assertEquals(2, result.getColumnCount());
         while (result.next()) {
            rows.append(' ').append(result.getValue(1));
         }
         // getRowCount is checked both before and after reading, and it stays 3.
         assertEquals("3: a b c :3", rows + " :" + result.getRowCount());
      }
      result.close();
   }
}

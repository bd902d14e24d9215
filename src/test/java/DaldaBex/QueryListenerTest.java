/*
 * Registers a QueryListener on the settings and runs one statement that succeeds and one that
 * fails, each through the executor. The listener records its callbacks as strings. Every statement
 * gets beforeExecute with no result yet. The good one then gets afterExecute with its column
 * count, and the failing one gets onExecuteError with no afterExecute.
 */
package DaldaBex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class QueryListenerTest {
   @Test
   void listenerSeesEachStatementRunOrFail() throws Exception {
      List<String> events = new ArrayList<>();
      ConnectionSettings settings = new ConnectionSettings();
      settings.setQueryListener(new QueryListener() {
         public void beforeExecute(ExecutionRequest request, ExecutionResult context) {
            // The flag after the SQL records that no result exists yet when beforeExecute runs.
            events.add("before " + request.getStatement().getRequest().getSql() + " " + (context.getResult() == null));
         }

         public void afterExecute(ExecutionRequest request, ExecutionResult context) throws ODataException {
            events.add("after " + context.getResult().getColumnCount());
         }

         public void onExecuteError(ExecutionRequest request, ExecutionResult context, ODataException ex) {
            events.add("error " + ex.getMessage());
         }
      });
      // "Missing" is not a registered table, so the second statement fails. The catch only lets
      // the loop go on, since the listener records the error.
      for (String sql : new String[] { "SELECT 1, 2", "SELECT * FROM Missing" }) {
         QueryCommand command = new QueryCommand(settings, new StatementInfo(QueryRequest.parse(sql), 2));
         try {
            settings.getExecutor().executeQuery(command, new ExecuteParams(), 0);
         } catch (ODataException expected) {
         }
      }
      assertEquals(List.of("before SELECT 1, 2 true", "after 2", "before SELECT * FROM Missing true",
            "error The table Missing was not found."), events);
   }
}

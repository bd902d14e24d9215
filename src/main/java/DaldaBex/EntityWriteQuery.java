/*
 * update runs one statement's operation at once and sums @affectedrows over the rows it leaves in
 * the context. updateBatch passes every operation a shared ParameterList through the "batch"
 * attribute and notes each operation's statement position. It then calls the list's send, which
 * posts the gathered requests as one $batch through the first operation and maps the results onto
 * per-statement counts.
 */
package DaldaBex;

import java.sql.BatchUpdateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Writes to an OData table: INSERT and UPDATE through RestOperationBase, DELETE through DeleteRequestHandler; a batch of them in one $batch. */
public class EntityWriteQuery extends QueryAdapter {

  @Override
  public int update(QueryStatement statement) throws Exception {
    RequestContext ctx = context(statement);
    operation(statement).handleRequest(ctx);
    int count = 0;
    for (ConnectionProperties row : ctx.getRows()) {
      // 0 is the default passed to toInt for a row without a usable count.
      count += StringUtils.toInt(row.get("@affectedrows"), 0);
    }
    return count;
  }

  @Override
  public int[] updateBatch(List<QueryStatement> statements) throws Exception {
    ParameterList batch = new ParameterList();
    Map<RestOperationBase, Integer> index = new HashMap<>();
    int[] counts = new int[statements.size()];
    // The lambda captures index and counts, so every send fills the same array.
    batch.send = () -> send(batch, index, counts);
    for (QueryStatement statement : statements) {
      RequestContext ctx = context(statement);
      ctx.setAttribute("batch", batch);
      RestOperationBase operation = operation(statement);
      operation.handleRequest(ctx);
      index.put(operation, index.size());
    }
    return batch.send.call();
  }

  // sends the requests gathered so far as one $batch; a failed one fails the batch with the counts of its statements
  private int[] send(ParameterList batch, Map<RestOperationBase, Integer> index, int[] counts) throws Exception {
    if (batch.isEmpty()) {
      return counts;
    }
    RestOperationBase first = batch.operations.get(0);
    String id = UUID.randomUUID().toString();
    // The first operation carries the whole batch: the flags, the service root as url, and a body
    // built with the same id.
    first.requestProperties.set("batch", "true");
    first.requestProperties.set("batchid", id);
    first.requestProperties.set("url", first.serviceRoot);
    first.requestProperties.set("postdata", batch.toBatch(id, first.serviceRoot));
    List<ConnectionProperties> results = new ArrayList<>();
    ODataException error = null;
    try {
      // The exception is held, not thrown, so results that did arrive are still recorded before
      // the batch fails.
      first.executeWithCsrfRetry(first, results::add);
    } catch (ODataException e) {
      error = e;
    }
    for (int i = 0; i < batch.size(); i++) {
      RestOperationBase operation = batch.operations.get(i);
      // Results pair with requests by position; a missing row, or one with error_message, marks
      // that request failed.
      boolean failed = i >= results.size() || results.get(i).get("error_message") != null;
      operation.recordResult(failed ? 1 : 0, operation.entitySet, new NoContentHandler(), new ColumnList(batch.get(i), "key:"), new ColumnProperties(operation.columnMap), i < results.size() ? results.get(i).get("id") : null);
      int at = index.get(operation);
      // Once negative, a count stays EXECUTE_FAILED; otherwise each successful request of a
      // statement adds 1, e.g. 1 then a success gives 2.
      counts[at] = failed || counts[at] < 0 ? java.sql.Statement.EXECUTE_FAILED : counts[at] + 1;
    }
    batch.clear();
    batch.operations.clear();
    if (error != null) {
      // Statements not indexed yet, from index.size() on, are marked failed too.
      Arrays.fill(counts, index.size(), counts.length, java.sql.Statement.EXECUTE_FAILED);
      throw new BatchUpdateException(error.getMessage(), null, 0, counts, error);
    }
    return counts;
  }

  private RequestContext context(QueryStatement statement) {
    RequestContext ctx = new RequestContext(config, new ConnectionProperties());
    ctx.setAttribute("query", statement.getRequest());
    return ctx;
  }

  private static RestOperationBase operation(QueryStatement statement) {
    return statement.getRequest().getOperation() == OperationType.DELETE ? new DeleteRequestHandler() : new RestOperationBase();
  }
}

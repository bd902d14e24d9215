/*
 * Splits a list of queries into a linked chain of SliceNodes, each holding at most a configured
 * number of queries, and reads the chain as one result one slice at a time. moveTo(-1) must come
 * first: it clears all rows, points current at the head and loads it. next() then advances the
 * cursor within the current slice, and when the slice runs out, nextSlice drops its rows and loads
 * the following one. Loading runs the slice's queries either one after another or on one thread
 * each, and turns result rows into Row objects through a RowFactory shared by every slice. Key
 * columns are resolved only on the head and are copied forward to later nodes as iteration reaches
 * them.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class SlicedQueryResult implements QueryResult
  {
  /**
   * Static, so it applies to every instance; it matters only when pushDown is false, where true
   * selects executeChunked instead of pushSlice.
   */
  public static boolean useLegacyPath = false;
  /**
   * Length of one TaskQueue wait unit; take waits one unit at a time, so with 1000 each wait lasts
   * up to one second before the queue is checked again.
   */
  public static int waitUnitMs = 1000;

  /**
   * Shared by all slices and cleared by first() and close(), so rows built for one pass are not
   * kept for the next.
   */
  private RowFactory rowFactory;
  private SliceNode head;
  /**
   * Stays null until first() runs, so next() returns false before a rewind.
   */
  private SliceNode current;
  private ColumnDefinition[] columns;
  private int sliceCount = 1;

  // *********************************************************
  //
  // C O N S T R U C T O R
  //
  // *********************************************************
  public SlicedQueryResult(List<QueryContext> queries, QueryExecutor executor, ExecutionContext context, int fetchSize, SourceConfig config, boolean pushDown)
    {
    SliceNode node;

    rowFactory = new RowFactory(config.getSettings());
    // Only the head scans for key columns; later nodes get their key flags copied from the node
    // before them by moveToNext.
    node = new SliceNode(executor, context, fetchSize, config, pushDown, true);
    head = node;

    // Separate queries into one or more slices.
    for (QueryContext query : queries)
      {
      // With a limit of 10 and 25 queries, the 11th and 21st queries fail to fit, so three nodes
      // hold 10, 10 and 5; a fresh node is empty, so the retry on it succeeds.
      if (node.addQuery(query))
        continue;
      // Add a slice on the fly, if the max queries per slice is exceeded.
      node = node.setNext(new SliceNode(executor, context, fetchSize, config, pushDown, false));
      node.addQuery(query);
      }
    }

  // *********************************************************
  //
  // Q U E R Y R E S U L T  I M P L E M E N T A T I O N
  //
  // *********************************************************
  @Override
  public boolean hasWarnings() throws Exception
    {
    return false;
    }

  @Override
  public boolean next() throws Exception
    {
    // The loop continues after a successful nextSlice, so a slice that loaded no rows is passed
    // over and the next one is tried.
    while (current != null)
      {
      if (current.advance())
        return true;
      else if (nextSlice() == false)
        return false;
      }

    return false;
    }

  @Override
  public boolean moveTo(int index) throws Exception
    {
    if (index == -1)
      return first();
    return false;
    }

  @Override
  public void close() throws Exception
    {
    SliceNode nextNode;
    SliceNode node = head;

    // Close empties each node's rows but keeps its queries and columns; getNext is read before
    // each close so the walk keeps its place.
    rowFactory.clear();
    while(true)
      {
      if (node == null)
        break;
      nextNode = node.getNext();
      node.close();
      node = nextNode;
      }

    return;
    }

  @Override
  public ColumnDefinition[] getColumns() throws Exception
    {
    // Columns come from the head and stay null until the head has read at least one result.
    if (columns != null)
      return columns;
    columns = head.getColumns();
    return columns;
    }

  @Override
  public Object getValue(int column) throws Exception
    {
    return current.getValue(column);
    }

  @Override
  public Object getValue(int column, int flags) throws Exception
    {
    return current.getValue(column, flags);
    }

  @Override
  public int getColumnCount()
    {
    // Reads the head's field directly, so this reports 0 before any slice has loaded.
    if (columns == null)
      columns = head.columns;
    return columns == null ? 0 : columns.length;
    }

  @Override
  public int getRowCount() throws Exception
    {
    int count = 0;

    // moveToNext is used rather than getNext so later nodes receive the key flags before they
    // load; a node that was never loaded runs its queries here. With slices of 4 and 2 rows the
    // total is 6.
    for(SliceNode node = head; node != null; node = node.moveToNext())
      count += node.rowCount(rowFactory);

    return count;
    }

  @Override
  public void applyOptions(QueryOptions options)
    {
    for(SliceNode node = head; node != null; node = node.getNext())
      node.applyOptions(options);
    }

  public boolean first() throws Exception
    {
    // Read every slice again, keys included.
    rowFactory.clear();
    // Emptying every node's rows makes each slice that had rows run its queries again when it is
    // next loaded; a slice whose last load gave nothing stays marked done and is not queried
    // again.
    for(SliceNode node = head; node != null; node = node.getNext())
      node.clearRows();
    current = head;
    if (current != null)
      return current.prepare(rowFactory);
    return false;
    }

  /**
   * Expects current to be non-null; dropping its rows before moving means the iteration holds one
   * slice's rows at a time.
   */
  public boolean nextSlice() throws Exception
    {
    // Dump contents of current slice.
    current.clearRows();

    // Advance to next slice, if any.
    current = current.moveToNext();

    // Load next slice.
    if (current != null)
      return current.prepare(rowFactory);

    return false;
    }

  // *********************************************************
  //
  // S L I C E N O D E
  //
  // *********************************************************
  static class SliceNode
    {
    /**
     * One entry per column, with 1 marking a key column; null means rows are built from every
     * column value.
     */
    private int[] keyFlags = null;
    /**
     * Becomes true when a load produced no rows, after which ensureLoaded does nothing for this
     * node.
     */
    private boolean done = false;
    private boolean needsKeyScan = false;
    private boolean pushDown;
    private boolean throwsKeyNotFound;
    private boolean async;
    /**
     * A value of zero or less means addQuery never refuses a query.
     */
    private int maxQueries = 10;
    private int fetchSize;
    /**
     * Index into rows, -1 before the first advance.
     */
    private int cursor = -1;
    /**
     * Minus one until the first load, then the number of rows that load produced; clearing rows
     * does not reset it.
     */
    private int count = -1;
    private ColumnDefinition[] columns;
    private List<QueryContext> queries = new ArrayList<QueryContext>();
    private List<Row> rows = new ArrayList<Row>();
    private ExecutionContext context;
    private QueryExecutor executor;
    private SourceConfig config;
    private SliceNode next;

    public SliceNode(QueryExecutor executor, ExecutionContext context, int fetchSize, SourceConfig config, boolean pushDown, boolean needsKeyScan)
      {
      SliceSettings settings;

      this.context = context;
      this.executor = executor;
      this.fetchSize = fetchSize;
      this.config = config;
      this.pushDown = pushDown;
      this.needsKeyScan = needsKeyScan;

      // Read the slicing options of the context, when present.
      settings = this.context.getSliceSettings();
      // Without slice settings the node keeps sequential loading and the limit of 10.
      if (settings != null)
        {
        this.async = settings.isAsync();
        this.maxQueries = settings.getMaxQueries();
        }

      // Get the settings flag that controls whether to throw a key not
      // found exception or return a null result for a not found entity.
      throwsKeyNotFound = this.context.getColumnResolver().getFlag("ThrowsKeyNotFound", false);

      next = null;
      }

    /**
     * Keeps key flags only when the count of key columns in the result equals the count of key
     * columns on the root of the query's parent chain, the parent that has no parent of its own.
     * For example, two key columns in the result against two on the root keep the flags, while two
     * against one set them to null. The scan runs once per node.
     */
    private void resolveKeyColumns(QueryContext query) throws Exception
      {
      ColumnResolver resolver;
      ColumnDefinition[] found;
      Parent parent;
      int matching = 0;
      int keyCount = 0;

      if (needsKeyScan == false)
        return;

      // Needs columns already set; consumeSlice assigns them just before calling this.
      keyFlags = new int[columns.length];
      for (int i=0; i < columns.length; i++)
        {
        if (columns[i].isKey())
          {
          // Flag location of key columns.
          keyFlags[i] = 1;
          keyCount++;
          }
        }

      if (keyCount > 0)
        {
        parent = query.getParentQuery();
        resolver = context.getColumnResolver();
        while (parent != null)
          {
          if (parent.hasParent() == false)
            {
            found = resolver.findColumns(parent.getCatalog(), parent.getSchema(), parent.getName());
            for (ColumnDefinition column : found)
              {
              if (column.isKey())
                matching++;
              }
            }
          if (parent.hasParent())
            parent = parent.getParentLink().getParent();
          else
            parent = null;
          }
  
        if (keyCount != matching)
          keyFlags = null;
        }
      else keyFlags = null;

      needsKeyScan = false;
      }

    /**
     * Prepares the query with the session and timeout from the config settings and runs it by one
     * of three paths. It returns null instead of throwing when the entity is not found and the
     * flag is off; callers skip a null result. Only ODataException is examined, and any other
     * exception propagates.
     */
    private QueryResult openSlice(QueryContext query, int chunkNumber) throws Exception
      {
      QueryRequest request;
      PreparedQuery prepared;
      QueryResult result;

      // Create a new query request, based on the specified query parameters.
      request = new QueryRequest(query);
      prepared = context.prepare(config.getSettings().getSession(), request, null, config.getSettings().getTimeout());

      try
        {
        // Push-down runs through the execution context; otherwise the static switch picks the
        // chunked context call or the node's own executor.
        if (pushDown)
          result = context.execute(prepared, prepared.getParams(), fetchSize);
        else
          {
          if (useLegacyPath)
            result = context.executeChunked(prepared, fetchSize, false);
          else result = pushSlice(prepared, chunkNumber++);
          }
        }
      catch (ODataException ex)
        {
        // If a key not found is received, but thrown exceptions are
        // disabled, then treat result as an empty result set.
        if (StringUtils.hasCause(ex, EntityNotFoundException.class) && throwsKeyNotFound == false)
          result = null;
        else throw ex;
        }

      return result;
      }

    /**
     * Reads every row of one query result into this node's rows and closes the result in the
     * finally block even when reading fails. The first result a node reads fixes its columns and
     * key flags, and later results are read with that same layout.
     */
    private void consumeSlice(QueryContext query, QueryResult result, RowFactory rowFac) throws Exception
      {
      Row row;

      try
        {
        if (columns == null)
          {
          columns = result.getColumns();
          resolveKeyColumns(query);
          // Debug output only: names the key columns rows will be built by, joined with a vertical
          // bar, or says that none were found.
          if (DebugLog.enabled)
            {
            // Set up for key grouping
            if (keyFlags != null)
              {
              StringBuilder builder = new StringBuilder();
              for (int i=0; i < columns.length; i++)
                {
                if (columns[i].isKey())
                  {
                  if (builder.length() > 0)
                    builder.append("|");
                  builder.append(columns[i].getName());
                  }
                }
              System.out.println("*** Sliced result set will be grouped by key value: " + builder + " ***");
              }
            else System.out.println("*** Sliced result set will be fully united [unknown key value to group by] ***");
            }
          }

        // Create list of rows from unprocessed slice result rows.
        while (result.next())
          {
          // With key flags, the factory builds rows by the flagged columns; without them, every
          // column value goes into the row.
          if (keyFlags != null)
            {
            // Create a row using the indicated key columns.
            row = rowFac.buildRow(result, keyFlags);
            // Skip the result row when no row was built for it.
            if (row == null)
              continue;
            }
          else
            {
            // Build a row from all column values.
            row = rowFac.buildRow(result);
            }
          rows.add(row);
          }
        }
      finally
        {
        result.close();
        }
      }

    /**
     * Runs the queries in list order, passing each query's index as its chunk number; the first
     * exception stops the remaining queries.
     */
    private void runSync(RowFactory rowFac) throws Exception
      {
      QueryContext query;
      QueryResult result;

      for (int i=0; i < queries.size(); i++)
        {
        query = queries.get(i);
        result = openSlice(query, i);
        if (result != null)
          consumeSlice(query, result, rowFac);
        }
      }

    /**
     * Opens one thread per query but consumes results on the calling thread in the order they
     * finish, so row order can change between runs. Errors from a task and from consuming its
     * result are collected while the loop keeps draining every task, then thrown together as one
     * Exception with the messages joined by newlines.
     */
    private void runAsync(RowFactory rowFac) throws Exception
      {
      TaskQueue queue;
      SliceTask task;
      List<Exception> errors = null;

      queue = new TaskQueue();
      for (int i=0; i < queries.size(); i++)
        queue.submit(new SliceTask(i, queries.get(i), this));

      while (true)
        {
        try
          {
          task = queue.take();
          // A null task means no tasks remain pending, so every submitted task has been taken.
          if (task == null)
            break;
          // Rethrowing sends the task's error to the catch below, where it is collected with the
          // others.
          if (task.getError() != null)
            throw task.getError();
          if (task.getResult() != null)
            consumeSlice(task.getQuery(), task.getResult(), rowFac);
          }
        catch (Exception ex)
          {
          if (errors == null)
            errors = new ArrayList<Exception>();
          errors.add(ex);
          }
        }

      // Perform final error detection, dumping all detected error messages
      // into a single message that we can display to the user.
      if (errors != null)
        {
        StringBuilder builder = new StringBuilder();
        for (Exception ex : errors)
          {
          String msg = ex.getMessage();
          builder.append(msg == null ? ex.toString() : msg).append("\n");
          }
        throw new Exception(builder.toString());
        }
      }

    private void ensureLoaded(RowFactory rowFac) throws Exception
      {
      // Rows already present mean the slice is loaded; done means its last load was empty.
      if (rows.size() > 0 || done)
        return;

      if (DebugLog.enabled)
        DebugLog.log("*** Slicing " + (async ? "asynchronously" : "synchronously") + " ***");

      // Perform synchronous or asynchronous retrieval.
      if (async)
        runAsync(rowFac);
      else runSync(rowFac);

      // Indicate done reading all slices.
      done = rows.size() == 0;
      // Three queries giving 4, 0 and 2 rows leave count at 6 and done false; if all were empty,
      // done would become true.
      count = rows.size();
      }

    /**
     * Runs the prepared query on the node's executor with its own parameters and fetch size; the
     * log line shows the query number it was given.
     */
    private QueryResult pushSlice(PreparedQuery prepared, int queryNum) throws Exception
      {
      if (DebugLog.enabled)
        DebugLog.log("*** Pushed query slice (" + queryNum + ") *** " +
                     prepared.getRequest().getContext().getName());

      DebugLog.logParams(prepared.getParams(), "Pushed parameters: ");
      return executor.execute(prepared, prepared.getParams(), fetchSize);
      }

    // *******************************************************************
    //
    // P U B L I C  S L I C E  N O D E  I N T E R F A C E
    //
    // *******************************************************************
    public void clearRows() throws Exception
      {
      rows.clear();
      }

    public SliceNode setNext(SliceNode node)
      {
      next = node;
      return next;
      }

    public SliceNode getNext()
      {
      return next;
      }

    /**
     * Returns false only when a positive limit is already reached; the caller then starts a new
     * node.
     */
    public boolean addQuery(QueryContext query)
      {
      if (maxQueries > 0)
        if (queries.size() >= maxQueries)
          return false;
      queries.add(query);
      return true;
      }

    /**
     * Loads the rows if needed and puts the cursor before the first row; it returns true even when
     * the slice is empty, and advance then reports the end.
     */
    public boolean prepare(RowFactory rowFac) throws Exception
      {
      ensureLoaded(rowFac);
      cursor = -1;
      return true;
      }

    /**
     * With two rows the cursor goes from -1 to 0 and then to 1, and the third call sees 2 < 2 fail
     * and returns false.
     */
    public boolean advance() throws Exception
      {
      if (cursor + 1 < rows.size())
        {
        cursor++;
        return true;
        }

      return false;
      }

    public void close() throws Exception
      {
      clearRows();
      }

    public ColumnDefinition[] getColumns() throws Exception
      {
      return columns;
      }

    public void applyOptions(QueryOptions options)
      {
      }

    /**
     * Expects a cursor that advance has set, and reads the cell at that column from the current
     * row.
     */
    public Object getValue(int column) throws Exception
      {
      if (cursor < rows.size())
        {
        Row row = rows.get(cursor);
        Cell cell = row.getCell(column);
        return cell.getValue();
        }

      return null;
      }

    public Object getValue(int column, int flags) throws Exception
      {
      return getValue(column);
      }

    /**
     * Loads the slice only when it has never been loaded, and afterwards returns the count from
     * the last load even if its rows have been cleared since.
     */
    public int rowCount(RowFactory rowFac) throws Exception
      {
      // The slice's rows when loaded; they may be cleared since.
      if (count < 0)
        ensureLoaded(rowFac);
      return count;
      }

    /**
     * Copies this node's key flags onto the next one, which never scans for keys itself; getNext
     * does not copy them.
     */
    public SliceNode moveToNext()
      {
      if (next != null)
        next.keyFlags = this.keyFlags;
      return next;
      }

    // *******************************************************************
    //
    // T A S K Q U E U E
    //
    // *******************************************************************
    static class TaskQueue
      {
      /**
       * Guards pending and completed between the worker threads and the thread calling take.
       */
      private Object lock = new Object();
      /**
       * Number of submitted tasks not yet returned by take.
       */
      private int pending = 0;
      private Queue<SliceTask> completed = new LinkedList<SliceTask>();

      private TaskQueue()
        {
        }

      /**
       * Must be called while holding the monitor of object; one unit with waitUnitMs at 1000 waits
       * up to 1000 ms, and the wait ends early on notify.
       */
      private static void waitOn(Object object, int timeoutUnits) throws InterruptedException
        {
        object.wait(timeoutUnits * waitUnitMs);
        }

      private static void notifyOn(Object object)
        {
        object.notify();
        }

      /**
       * Gives the task its queue before the thread starts so run can report completion, and counts
       * the task as pending before it can finish.
       */
      public void submit(SliceTask task) throws InterruptedException
        {
        Thread thread;

        // Allow task to notify queue when it completes.
        task.setQueue(this);

        // Create the new task
        thread = new Thread(task);
        synchronized(lock)
          {
          // Increase number of pending threads.
          pending++;
          }
        // Start the thread.
        thread.start();
        }

      /**
       * Returns null once nothing is pending, and otherwise blocks until some task has completed.
       * Pending is decremented in the finally block, so an interrupted wait still counts the task
       * as taken.
       */
      public SliceTask take() throws Exception
        {
        SliceTask task;

        synchronized(lock)
          {
          if (pending <= 0)
            return null;
          try
            {
            while(completed.size() == 0)
              waitOn(lock, 1);
            task = completed.poll();
            }
          finally
            {
            // Decrease number of pending threads.
            pending--;
            }
          }

        return task;
        }

      /**
       * Called on a worker thread; it queues the finished task and wakes one thread waiting in
       * take.
       */
      public void complete(SliceTask task)
        {
        synchronized(lock)
          {
          // Add the completed task.
          completed.add(task);
          // Notify waiting threads.
          notifyOn(lock);
          }
        }
      }

    // *******************************************************************
    //
    // S L I C E  T A S K
    //
    // *******************************************************************
    class SliceTask implements Runnable
      {
      private int index;
      private QueryContext query;
      private QueryResult result = null;
      private Exception error = null;
      private SliceNode node;
      private TaskQueue queue;

      /**
       * Index is the query's position in the slice and is passed to openSlice as its chunk number.
       */
      public SliceTask(int index, QueryContext query, SliceNode node)
        {
        this.index = index;
        this.query = query;
        this.node = node;
        }

      /**
       * Stores either the opened result or the Exception thrown, and reports to the queue in both
       * cases so take can return it.
       */
      @Override
      public void run()
        {
        try
          {
          result = node.openSlice(query, index);
          }
        catch (Exception ex)
          {
          error = ex;
          }
        queue.complete(this);
        }

      public Exception getError()
        {
        return error;
        }

      public QueryContext getQuery()
        {
        return query;
        }

      public QueryResult getResult()
        {
        return result;
        }

      public void setQueue(TaskQueue queue)
        {
        this.queue = queue;
        }
      }
    }
  }

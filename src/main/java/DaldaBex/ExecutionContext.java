package DaldaBex;

/**
 * What runs the sub-queries of a sliced result: prepares a request and executes it, with the slicing options.
 */
interface ExecutionContext
  {
  SliceSettings getSliceSettings();

  ColumnResolver getColumnResolver();

  PreparedQuery prepare(Object session, QueryRequest request, Object extra, int timeout) throws ODataException;

  QueryResult execute(PreparedQuery prepared, ExecuteParams params, int fetchSize) throws ODataException;

  QueryResult executeChunked(PreparedQuery prepared, int fetchSize, boolean flag) throws ODataException;
  }

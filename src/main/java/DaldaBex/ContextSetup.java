package DaldaBex;

/** Prepares the request properties of an operation from the connection, and answers what the service supports. */
public class ContextSetup {
  public static final String[] AGGREGATE_FUNCTIONS = {"SUM", "AVG", "MIN", "MAX", "COUNT"};

  // the settings the HTTP layer takes from the request; the others the request reads through to the connection
  public static void initialize(RequestContext context, ConnectionProperties request, ConnectionSettings connection) throws ODataException {
    ConnectionUtils.applySettings(request, connection);
  }
}

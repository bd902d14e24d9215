package DaldaBex;

/** Prepares the request properties of an operation from the connection, and answers what the service supports. */
public class ContextSetup {
  // the $apply aggregates (after ODataQueryBuilder.resolveAggregateName)
  public static final String[] AGGREGATE_FUNCTIONS = {"sum", "min", "max", "average", "countdistinct", "$count"};

  // the settings the HTTP layer takes from the request; the others the request reads through to the connection
  public static void initialize(RequestContext context, ConnectionProperties request, ConnectionSettings connection) throws ODataException {
    ConnectionUtils.applySettings(request, connection);
  }

  public static String getVersion(ConnectionSettings connection, String serviceRoot) throws ODataException {
    String version = MetadataParser.getVersion(serviceRoot);
    return StringUtils.isNullOrEmpty(version) || version.startsWith("-") ? ODataRequestHandler.resolveODataVersion(null, connection) : version;
  }

  public static String getDateTimeFormat(ConnectionSettings connection, String serviceRoot) {
    return StringUtils.defaultIfEmpty(connection.get("DateTimeFormat"), "yyyy-MM-dd'T'HH:mm:ss");
  }

  // what $metadata's capability annotations say the service does
  public static boolean containsSupported(ConnectionSettings connection, String url) {
    return MetadataParser.isFilterSupported(url);
  }

  public static boolean offsetFilterSupported(ConnectionSettings connection, String url) {
    return MetadataParser.isAggregationSupported(url);
  }

  public static boolean equalsSupported(ConnectionSettings connection, String url) {
    return MetadataParser.isSearchSupported(url);
  }

  public static String[] getUrlFilters(ConnectionSettings connection) {
    return AGGREGATE_FUNCTIONS;
  }

}

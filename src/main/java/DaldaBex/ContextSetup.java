package DaldaBex;

public class ContextSetup {
  // the $apply aggregates, as ODataQueryBuilder names the SQL aggregates (AVG is average, COUNT(DISTINCT x) countdistinct, COUNT(*) $count)
  public static final String[] AGGREGATE_FUNCTIONS = {"sum", "min", "max", "average", "countdistinct", "$count"};

  // what the $metadata of the service at url announces (Org.OData.Aggregation.V1.ApplySupported): aggregate, groupby, filter
  public static boolean aggregationSupported(ConfigSource config, String url) {
    return MetadataParser.isAggregationSupported(url);
  }

  public static boolean groupBySupported(ConfigSource config, String url) {
    return MetadataParser.isGroupBySupported(url);
  }

  public static boolean filterSupported(ConfigSource config, String url) {
    return MetadataParser.isFilterSupported(url);
  }

  // the functions the service computes in $apply
  public static String[] getAggregateFunctions(ConfigSource config) {
    return AGGREGATE_FUNCTIONS;
  }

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

}

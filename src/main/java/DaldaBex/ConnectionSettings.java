package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionSettings implements ConfigSource, ColumnResolver {
  private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private QueryExecutor executor;

  public String get(String name) {
    return properties.get(name);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }

  public synchronized QueryExecutor getExecutor() {
    if (executor == null) {
      executor = new QueryExecutor(this);
    }
    return executor;
  }


  public String getCatalog() {
    return "API";
  }

  public String getDefaultSchema() {
    return "API";
  }

  // the tables and columns that DatabaseMetaData lists; the OData metadata fills them
  public String[] getTableNames() throws ODataException {
    return new String[0];
  }

  public ColumnDefinition[] getTableColumns(String table) throws ODataException {
    return new ColumnDefinition[0];
  }


  private ObjectLookup objectLookup;

  public ObjectLookup getObjectLookup() {
    return objectLookup;
  }

  public void setObjectLookup(ObjectLookup objectLookup) {
    this.objectLookup = objectLookup;
  }


  public boolean getBoolean(String name, boolean def) {
    return StringUtils.toBoolean(get(name), def);
  }

  public int getInt(String name, int def) {
    return StringUtils.toInt(get(name), def);
  }

  private TableDescriptor[] tables;

  public String getProperty(String name) {
    return get(name);
  }

  /** The tables of the service document (entity sets, singletons, function imports), read once per connection. */
  public synchronized TableDescriptor[] getTables(String catalog, String schema, String pattern) throws ODataException {
    if (tables == null) {
      RequestContext context = new RequestContext(this, new ConnectionProperties());
      ODataService service = new ODataService(context);
      service.setVersion(get("ODataVersion"));
      service.readEntitySet();
      java.util.List<TableDescriptor> list = new java.util.ArrayList<>();
      for (ConnectionProperties row : context.getRows()) {
        TableDescriptor table = new TableDescriptor(catalog, schema, row.get("name"));
        table.setAttribute("other:TableHref", row.get("href"));
        table.setAttribute("other:TableKind", row.get("kind"));
        table.setAttribute("other:ContentType", row.get("contenttype"));
        list.add(table);
      }
      tables = list.toArray(new TableDescriptor[0]);
    }
    return tables;
  }


  private OAuthProvider oauthProvider;

  public OAuthProvider getOAuthProvider() {
    return oauthProvider;
  }

  public void setOAuthProvider(OAuthProvider provider) {
    oauthProvider = provider;
  }


  //the context HTTP connections are made with
  public ConnectionSettings getContext() {
    return this;
  }






  public boolean getFlag(String name, boolean dflt) {
    return getBoolean(name, dflt);
  }

  public ColumnDefinition[] findColumns(String catalog, String schema, String table) throws ODataException {
    return getTableColumns(table);
  }

  // the session that sub-queries run in: these settings, which hold the executor
  public ConnectionSettings getSession() {
    return this;
  }

  public int getTimeout() {
    return getInt("Timeout", 0);
  }

  private QueryListener queryListener;

  public QueryListener getQueryListener() {
    return queryListener;
  }

  public void setQueryListener(QueryListener queryListener) {
    this.queryListener = queryListener;
  }
}

/*
 * Holds a connection's settings as case-insensitive string pairs and, on first use, turns the
 * service's metadata into cached table, view, column and procedure descriptions. Typed getters
 * such as getBoolean, getInt and getSetting all read through get, and several getters return this
 * object itself for another role. getTableNames joins getTables and getViews, and getViews in turn
 * uses getTables, the $metadata model and getProcedures. getTableColumns reads the schema rows.
 * Each cache is filled once per instance by a synchronized method, so settings changed later do
 * not refresh a cache that is already filled.
 */
package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionSettings implements ConfigSource, ColumnResolver {
  /**
   * The case-insensitive order makes "Url" and "URL" the same key, so a later set under either
   * spelling replaces the earlier value.
   */
  private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  /**
   * Created on first demand by getExecutor and then shared by every caller of this settings
   * object.
   */
  private QueryExecutor executor;

  public String get(String name) {
    return properties.get(name);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }

  /**
   * Synchronized so that two threads calling at once still get one executor instead of building
   * two.
   */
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
    // Entity-set tables come first and navigation or procedure views follow. Both lists come from
    // caches, so only the first call reads from the service.
    java.util.List<String> names = new java.util.ArrayList<>();
    for (TableDescriptor t : getTables(getCatalog(), getDefaultSchema(), null)) {
      names.add(t.getTableName());
    }
    for (TableDescriptor t : getViews(getCatalog(), getDefaultSchema(), null)) {
      names.add(t.getTableName());
    }
    return names.toArray(new String[0]);
  }

  public ColumnDefinition[] getTableColumns(String table) throws ODataException {
    // The lookup is case-insensitive, so "orders" finds the rows stored under "Orders". A name
    // with no schema rows fails with "The table … was not found."
    java.util.List<ConnectionProperties> rows = getSchemaRows().get(table);
    if (rows == null) {
      throw new ODataException("SQL Exception", "The table " + table + " was not found.");
    }
    ColumnDefinition[] columns = new ColumnDefinition[rows.size()];
    for (int i = 0; i < columns.length; i++) {
      ConnectionProperties row = rows.get(i);
      // A collection property is always reported as VARCHAR. Any other property maps its Edm type,
      // and Edm.Guid becomes OTHER only when EnableUUIDDataType is true, otherwise VARCHAR.
      int type = StringUtils.toBoolean(row.get("other:iscollection"), false) ? java.sql.Types.VARCHAR
          : EdmTypes.toSqlType(row.get("other:internaldatatype"), getBoolean("EnableUUIDDataType", false));
      // The size comes from ColumnSize or NumericPrecision, and toInt supplies 0 when no number
      // can be read.
      columns[i] = new ColumnDefinition(row.get("ColumnName"), type, StringUtils.toInt(StringUtils.coalesce(row.get("ColumnSize"), row.get("NumericPrecision")), 0));
      columns[i].setTableName(table);
      columns[i].setKey(StringUtils.toBoolean(row.get("IsKey"), false));
      columns[i].setNullable(StringUtils.toBoolean(row.get("IsNullable"), true));
      // Every value of the schema row is copied onto the column, so callers can still read the
      // other:* attributes later.
      for (String name : row.getNames()) {
        columns[i].setProperty(name, row.get(name));
      }
    }
    return columns;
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
    // The pattern is not applied. Catalog and schema from the first call stay in the cached
    // descriptors that all later calls get back.
    if (tables == null) {
      // A fresh context with an empty request. readEntitySet leaves one row per service-document
      // entry in context.getRows().
      RequestContext context = new RequestContext(this, new ConnectionProperties());
      ODataService service = new ODataService(context);
      // The protocol version is taken from the ODataVersion setting.
      service.setVersion(get("ODataVersion"));
      service.readEntitySet();
      java.util.List<TableDescriptor> list = new java.util.ArrayList<>();
      for (ConnectionProperties row : context.getRows()) {
        // Each entry becomes a table named by its name, with its href, kind and content type kept
        // as attributes.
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

  private java.util.Map<String, java.util.List<ConnectionProperties>> schemaRows;
  private TableDescriptor[] views;
  private final java.util.Map<String, java.util.List<ConnectionProperties>> tempTables = new java.util.HashMap<>();

  /** The schema rows of every table and navigation view ($metadata through TableColumnsBuilder), read once per connection. */
  private synchronized java.util.Map<String, java.util.List<ConnectionProperties>> getSchemaRows() throws ODataException {
    if (schemaRows == null) {
      RequestContext context = new RequestContext(this, new ConnectionProperties());
      new TableColumnsBuilder().buildSchema(context);
      // Rows are grouped by TableName, ignoring case, and each table keeps its rows in the order
      // the builder produced them.
      java.util.Map<String, java.util.List<ConnectionProperties>> rows = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (ConnectionProperties row : context.getRows()) {
        rows.computeIfAbsent(row.get("TableName"), k -> new java.util.ArrayList<>()).add(row);
      }
      schemaRows = rows;
    }
    return schemaRows;
  }

  /** The navigation views: Set_Nav for each navigation property of an entity set's type ($metadata), read once per connection. */
  public synchronized TableDescriptor[] getViews(String catalog, String schema, String pattern) throws ODataException {
    if (views == null) {
      java.util.List<TableDescriptor> list = new java.util.ArrayList<>();
      // Exactly one slash joins the root and the path: a Url of "svc" becomes "svc/", and Orders
      // with Customer then gives the href "svc/Orders/Customer".
      String root = get("Url").endsWith("/") ? get("Url") : get("Url") + "/";
      java.util.Map<String, String> formats = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      // The content type of each entity set, by name, so that every view built from that set
      // carries its parent's format.
      for (TableDescriptor t : getTables(catalog, schema, pattern)) {
        formats.put(t.getTableName(), t.getAttribute("other:ContentType"));
      }
      for (Schema edmSchema : getMetadataModel().schemas) {
        for (EntitySet set : edmSchema.entitySets) {
          // An entity set whose entity type is null contributes no views.
          for (NavigationProperty nav : set.entityType == null ? new java.util.Vector<NavigationProperty>() : set.entityType.navigationProperties) {
            // The view is named set_navigation, e.g. Orders with Customer gives Orders_Customer.
            // It is a navigation_set when the property is a collection, otherwise a
            // navigation_single.
            TableDescriptor view = new TableDescriptor(catalog, schema, set.name + "_" + nav.name);
            view.setAttribute("other:TableKind", nav.collection ? "navigation_set" : "navigation_single");
            view.setAttribute("other:TableHref", root + set.name + "/" + nav.name);
            view.setAttribute("other:TableParentName", set.name);
            view.setAttribute("other:ContentType", formats.get(set.name));
            list.add(view);
          }
        }
      }
      // with StoredProceduresAsViews, a function import that returns rows is a view too (FeedReader runs it)
      for (ProcedureDescriptor p : getBoolean("StoredProceduresAsViews", false) ? getProcedures(catalog, schema, pattern) : new ProcedureDescriptor[0]) {
        if (StringUtils.toBoolean(p.getAttribute("other:returnscollection"), false)) {
          TableDescriptor view = new TableDescriptor(catalog, schema, p.getName());
          view.setAttribute("other:executeAsSP", "true");
          list.add(view);
        }
      }
      views = list.toArray(new TableDescriptor[0]);
    }
    return views;
  }

  public TableDescriptor[] getFeedTables(String catalog, String schema, String pattern) throws ODataException {
    String url = get("FeedURL");
    // The name is the last path segment once any query or fragment is cut off: "a/b/People?$top=5"
    // gives "People". The full URL stays as the href.
    TableDescriptor table = new TableDescriptor(catalog, schema, url.replaceAll("[?#].*$", "").replaceAll("^.*/", ""));
    table.setAttribute("other:TableHref", url);
    return new TableDescriptor[] {table};
  }

  public boolean getProperty(String name, boolean def) {
    return getBoolean(name, def);
  }

  public int getProperty(String name, int def) {
    return getInt(name, def);
  }

  public void setProperty(String name, String value) {
    set(name, value);
  }

  public String getSetting(ProviderSettingKey key, String def) {
    // The default applies only when the setting is absent. An empty value is returned as it is.
    return get(key.name()) == null ? def : get(key.name());
  }

  public boolean getSetting(ProviderSettingKey key, boolean def) {
    return getBoolean(key.name(), def);
  }

  public ConnectionSettings getEncoding() {
    return this;
  }

  public java.nio.charset.Charset getCharset() {
    // Falls back to UTF-8 when Charset is not set. A name that Java does not know makes
    // Charset.forName throw.
    return java.nio.charset.Charset.forName(StringUtils.coalesce(get("Charset"), "UTF-8"));
  }

  // the rows of the #TEMP tables of this connection
  public java.util.Map<String, java.util.List<ConnectionProperties>> getTempTableStore() {
    // The live map is returned, so rows added by one caller are seen by all others on this
    // connection.
    return tempTables;
  }

  // a Logfile setting turns logging on
  public Logger getLogger() {
    // A new Logger is built on each call, writing to the file named by Logfile.
    return get("Logfile") == null ? null : new Logger(get("Logfile"));
  }

  public void log(String message, int level, String category, String subCategory) {
    if (getLogger() != null) {
      getLogger().log(level, category, message);
    }
  }

  private ProcedureDescriptor[] procedures;
  private Metadata metadata;

  /** The $metadata model with its function imports, read once per connection for the views and the procedures. */
  private synchronized Metadata getMetadataModel() throws ODataException {
    // The getfunctions flag asks the reader to gather function imports along with the model, and
    // getViews and getProcedures both read from it.
    if (metadata == null) {
      ResponseReader reader = new ResponseReader();
      ConnectionProperties request = new ConnectionProperties();
      request.set("getfunctions", "true");
      new RequestContext(this, request).execute(reader, request);
      metadata = reader.getMetadata();
    }
    return metadata;
  }

  /** The function and action imports of $metadata, with their parameters, read once per connection. */
  public synchronized ProcedureDescriptor[] getProcedures(String catalog, String schema, String pattern) throws ODataException {
    if (procedures == null) {
      java.util.List<ProcedureDescriptor> list = new java.util.ArrayList<>();
      for (Schema edmSchema : getMetadataModel().schemas) {
        for (FunctionImport f : edmSchema.functions) {
          ProcedureDescriptor p = new ProcedureDescriptor(catalog, schema, f.name);
          // The flag is true only for a return type starting with "Collection(".
          // "Collection(NS.Order)" gives true, and a null return type gives false.
          p.setAttribute("other:returnscollection", String.valueOf(f.returnType != null && f.returnType.startsWith("Collection(")));
          java.util.List<ProcedureParameter> parameters = new java.util.ArrayList<>();
          for (Parameter a : f.parameters) {
            // A negative maxLength is clamped to 0.
            ProcedureParameter parameter = new ProcedureParameter(a.name, EdmTypes.toSqlType(a.type, false), Math.max(a.maxLength, 0));
            parameter.setNullable(a.nullable);
            parameter.setAttribute("other:odataparamtype", a.type);
            parameters.add(parameter);
          }
          // the properties of the entities it returns are the columns of its rows
          String type = f.returnType == null ? "" : f.returnType.replaceAll("^Collection\\((.*)\\)$", "$1");
          // Every schema is searched for the entity type, and its properties are appended after
          // the input parameters as result columns.
          for (Schema types : getMetadataModel().schemas) {
            for (Property r : types.entityTypes.containsKey(type) ? types.entityTypes.get(type).properties : new java.util.Vector<Property>()) {
              // The length comes from maxLength when it reads as a number, else from the precision
              // clamped at 0.
              ProcedureParameter column = new ProcedureParameter(r.name, EdmTypes.toSqlType(r.type, false), StringUtils.toInt(r.maxLength, Math.max(r.precision, 0)));
              column.setParameterKind(java.sql.DatabaseMetaData.procedureColumnResult);
              // A scale of -1 or below means none was given, and NumericScale is then left null.
              column.setProperty("NumericScale", r.scale > -1 ? String.valueOf(r.scale) : null);
              column.setAttribute("other:odataparamtype", r.type);
              parameters.add(column);
            }
          }
          p.parameters = parameters.toArray(new ProcedureParameter[0]);
          list.add(p);
        }
      }
      procedures = list.toArray(new ProcedureDescriptor[0]);
    }
    return procedures;
  }


  public boolean getFlag(String name, boolean dflt) {
    return getBoolean(name, dflt);
  }

  public ColumnDefinition[] findColumns(String catalog, String schema, String table) throws ODataException {
    // Catalog and schema are ignored; columns are looked up by table name alone.
    return getTableColumns(table);
  }

  // the session that sub-queries run in: these settings, which hold the executor
  public ConnectionSettings getSession() {
    return this;
  }

  public int getTimeout() {
    // 0 when no Timeout is set.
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

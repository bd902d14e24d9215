/*
 * Each setter writes into the current row; commitRow hands that row to the listener if one is set,
 * else keeps it in rows, and then starts a fresh row. The operation methods build a child context
 * with the same connection and the same attributes map but the request's own properties, so
 * attributes stay shared between parent and child. A child given a listener streams its committed
 * rows instead of storing them, which is how executeUpdate, requestCsrfToken and read return their
 * results.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The property bag that an OData operation runs on: request properties (read without regard to case, falling back to
 * the connection's settings), attributes, and the output rows that the handlers commit.
 */
public class RequestContext {
  private final ConnectionSettings connection;
  private final ConnectionProperties options;
  /**
   * Case-insensitive when built by the public constructor; child contexts receive this very map,
   * not a copy.
   */
  private final Map<String, Object> attributes;
  private final List<ConnectionProperties> rows = new ArrayList<>();
  /**
   * table.row is kept pointing at the current row; commitRow moves both together.
   */
  private final OutputTable table = new OutputTable();
  private ConnectionProperties row = new ConnectionProperties();
  /**
   * Set only on child contexts built in this class; when non-null, commitRow never adds to rows.
   */
  private ExecutionOptions listener;

  public RequestContext(ConnectionSettings connection, ConnectionProperties options) {
    this(connection, options, new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
  }

  private RequestContext(ConnectionSettings connection, ConnectionProperties options, Map<String, Object> attributes) {
    this.connection = connection;
    // A null bag becomes an empty one, so get, count and getAt never dereference null here.
    this.options = options == null ? new ConnectionProperties() : options;
    this.attributes = attributes;
    this.table.row = row;
    if (connection != null) {
      // putIfAbsent leaves in place a connection already stored in a shared map.
      attributes.putIfAbsent("connection", connection);
    }
  }

  /**
   * Options win over connection settings, and a missing value becomes "", never null; e.g. an
   * absent option with the connection's Url set gives that Url, and both absent give "".
   */
  public String get(String name) {
    String value = options.get(name);
    if (value == null && connection != null) {
      value = connection.get(name);
    }
    return value == null ? "" : value;
  }

  public String getValue(String name) {
    return get(name);
  }

  public ConnectionProperties getOptions() {
    return options;
  }

  public ConnectionProperties getSettings() {
    return options;
  }

  public Object getObject(String name) {
    return attributes.get(name);
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public Object getContext(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    // A null value removes the key, so later reads return null rather than a stale object.
    if (value == null) {
      attributes.remove(name);
    } else {
      attributes.put(name, value);
    }
  }

  public AuthSettings getAuthSettings() {
    // A new AuthSettings is built on every call and is not stored.
    return new AuthSettings();
  }

  public int getItemCount(String name) {
    return options.count(name);
  }

  public int getCount(String name) {
    return options.count(name);
  }

  public String getItem(String name, int index) {
    return options.getAt(name, index);
  }

  public String getIndexedValue(String name, int index) {
    return options.getAt(name, index);
  }

  public void setOutput(String name, String value) {
    row.set(name, value);
  }

  public void setValue(String name, String value) {
    row.set(name, value);
  }

  public void putValue(String name, String value) {
    row.set(name, value);
  }

  public void setRowValue(String name, String value) {
    row.set(name, value);
  }

  public void putIndexedValue(String name, String value, int index) {
    // The index is one-based: index 1 writes slot 0.
    row.setAt(name, value, index - 1);
  }

  public ConnectionProperties getOutputRow() {
    return row;
  }

  public ConnectionProperties getCurrentRow() {
    return row;
  }

  public OutputTable getTable() {
    return table;
  }

  public OutputTable getSchemaTable() {
    return table;
  }

  public void pushRow() throws ODataException {
    commitRow();
  }

  public void push() throws ODataException {
    commitRow();
  }

  public void commitRow() throws ODataException {
    // The table is flushed before the swap, while table.row is still the row being committed.
    table.flush();
    ConnectionProperties done = row;
    // A fresh bag replaces the row, so setters called after the commit never change a committed
    // row.
    row = new ConnectionProperties();
    table.row = row;
    // With a listener the row goes straight to it and rows stays empty.
    if (listener != null) {
      listener.setPendingResult(done);
    } else {
      rows.add(done);
    }
  }

  public List<ConnectionProperties> getRows() {
    return rows;
  }

  public void runQuery(ServiceRootQuery query, ConnectionProperties options) throws ODataException {
    // Runs the entity-set read in a child context that has the given options and the shared
    // attributes.
    new ODataService(new RequestContext(connection, options, attributes)).readEntitySet();
  }

  public void execute(ResponseReader reader, ConnectionProperties request) throws ODataException {
    readResponse(reader, request);
  }

  public void readResponse(ResponseReader reader, ConnectionProperties request) throws ODataException {
    ODataService service = new ODataService(new RequestContext(connection, request, attributes));
    // The version comes from the request properties; loadMetadata(true) then fills the metadata
    // that is handed back in reader.result.
    service.setVersion(request.get("odataversion"));
    service.loadMetadata(true);
    reader.result = service.getMetadata();
  }

  public ConnectionProperties createProperties() {
    return new ConnectionProperties();
  }

  // the request's own arguments (tablename, rows@next ...)
  public ConnectionProperties getRequestInfo() {
    return options;
  }

  public String getParameter(String name) {
    return options.get(name);
  }

  /** A write by the request's httpmethod (POST inserts; PATCH, PUT, MERGE update; DELETE), or $batch when "batch" is set; the rows it gives go to the callback. */
  public void executeUpdate(UpdateRequest operation, ConnectionProperties request, ExecutionOptions callback) throws ODataException {
    RequestContext child = new RequestContext(connection, request, attributes);
    // Each row the child commits goes to callback, not to rows.
    child.listener = callback;
    ODataService service = new ODataService(child);
    service.setVersion(request.get("odataversion"));
    service.setFormat(StringUtils.coalesce(request.get("format"), ""));
    // No httpmethod means POST; upper-casing lets "delete" match DELETE.
    String method = StringUtils.coalesce(request.get("httpmethod"), "POST").toUpperCase();
    // A true batch flag wins over httpmethod.
    if (StringUtils.toBoolean(request.get("batch"), false)) {
      service.executeBatch();
    } else if (method.equals("DELETE")) {
      service.deleteEntity(method);
    } else if (method.equals("POST")) {
      service.createEntity(method);
    } else {
      service.updateEntity(method);
    }
  }

  public ConnectionProperties[] executeQuery(UpdateRequest operation, ConnectionProperties request) throws ODataException {
    List<ConnectionProperties> result = new ArrayList<>();
    // The list's add serves as the callback, gathering every row in commit order.
    executeUpdate(operation, request, result::add);
    return result.toArray(new ConnectionProperties[0]);
  }

  // GET the service root with X-CSRF-Token: Fetch; the token and cookies of the answer are kept on the connection
  public void requestCsrfToken(CsrfRequest operation, ConnectionProperties request) throws ODataException {
    // The pair is appended last, so the finally block can clear the last name and value slots.
    request.add("header:name", "X-CSRF-Token");
    request.add("header:value", "Fetch");
    request.set("addHeadersToOutput", "true");
    RequestContext child = new RequestContext(connection, request, attributes);
    // Every row of the answer goes to detectServiceVersion with this connection, which must be
    // non-null here.
    child.listener = row -> ODataRequestHandler.detectServiceVersion(false, connection, row);
    try {
      new ODataService(child).execute(connection.get("Url"), "direct", "GET");
    } finally {
      request.remove("addHeadersToOutput");
      request.setAt("header:name", null, request.count("header:name") - 1);
      request.setAt("header:value", null, request.count("header:value") - 1);
    }
  }

  /** Reads the request (url, urltype, httpmethod) through ODataService, whose entity handler parses the answer; each row goes to the callback. */
  public void read(ResponseParser parser, ConnectionProperties request, ExecutionOptions callback) throws ODataException {
    RequestContext child = new RequestContext(connection, request, attributes);
    child.listener = row -> {
      // Rows are marked populated before the callback sees them.
      row.setPopulated(true);
      callback.setPendingResult(row);
    };
    ODataService service = new ODataService(child);
    service.setVersion(request.get("odataversion"));
    // urltype defaults to "search".
    service.execute(request.get("url"), StringUtils.coalesce(request.get("urltype"), "search"), request.get("httpmethod"));
  }
}

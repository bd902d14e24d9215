/*
 * handleRequest runs configure, then initialize, which reads the statement's table, loads its
 * metadata and fills entitySet, keyNames, tableColumns and columnMap; the later builders read
 * those fields, so initialize must come first. Each column literal becomes a row value, and the
 * payload is built into requestProperties. An INSERT, or an UPDATE whose criteria hold only keys,
 * sends one request; any other UPDATE goes through deleteByQuery, which selects the matching keys
 * and sends one request per record. Every request sent or queued commits an output row with
 * @affectedrows 1.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * An INSERT or UPDATE of one entity (DeleteRequestHandler: a DELETE) through ODataRequestHandler's key predicates and payloads,
 * sent alone or, when the context holds a "batch" ParameterList, added to that $batch.
 */
public class RestOperationBase extends ODataRequestHandler implements UpdateRequest {
  /**
   * Filled by loadEntityMetadata; its values become keyNames.
   */
  protected Hashtable<String, String> columnMap = new Hashtable<>();
  protected String entitySet = "";
  /**
   * Serves as the SELECT list in deleteByQuery, whose result columns are read back by the same
   * positions.
   */
  protected Vector<String> keyNames = new Vector<>();
  protected Hashtable<String, EntityObject> tableColumns = new Hashtable<>();
  protected EntityInfo entityInfo = new EntityInfo();
  protected TableDescriptor table;
  /**
   * Set by initialize; INSERT picks POST in getHttpMethod, and UPDATE picks either the keyed path
   * or the query path.
   */
  protected OperationType operation;

  public String getTagName() {
    return "";
  }

  public void handleRequest(RequestContext ctx) throws ODataException {
    beginRequest(ctx);
    // The context must hold a QueryRequest under "query", or the next line fails.
    QueryRequest query = (QueryRequest) ctx.getAttribute("query");
    initialize(ctx, query.getOperation());
    ConnectionProperties row = new ConnectionProperties();
    Vector<String> names = new Vector<>();
    try {
      for (PropertyExpression p : query.getStatement().getColumns()) {
        // Each value is evaluated with no row or context, so only self-contained expressions
        // succeed; any failure is rethrown below as a SQL Exception.
        Object value = p.isNull() ? null : p.getExpression().evaluate(null, null);
        row.set(p.getName(), value == null ? null : value.toString());
        // names keeps the statement's column order for the payload.
        names.add(p.getName());
      }
    } catch (Exception e) {
      throw new ODataException("SQL Exception", "The values of a write must be literals: " + StringUtils.getErrorMessage(e), e);
    }
    prepareRequest(requestProperties);
    applyTable(requestProperties, table);
    // A format of JSON, in any case, gives application/json; anything else gives
    // application/atom+xml.
    requestProperties.set("postdata", buildEntityPayloadFor(row, "JSON".equalsIgnoreCase(resolveFormat(table, connection)) ? "application/json" : "application/atom+xml", getServiceVersion(), entityInfo, tableColumns, columnMap, names.toArray(new String[0]), "", ""));
    if (operation == OperationType.UPDATE) {
      Criteria criteria = query.getCriteria();
      // Only an UPDATE whose criteria hold keys and no filter targets a single entity; no
      // criteria, or any filter, means one request per record.
      if (criteria == null || criteria.getFilter() != null) {
        deleteByQuery(ctx);
        return;
      }
      // prepare runs before getKeys, which supplies the key values for the entity URL.
      criteria.prepare();
      requestProperties.set("id", resolveRecordId(criteria.getKeys(), table, getIdFormat()));
    }
    sendRequest(new NoContentHandler(), null);
    // In batch mode the request is only queued, yet the row still reports one affected row.
    ctx.setRowValue("@affectedrows", "1");
    ctx.commitRow();
  }

  public void deleteRecord(RequestContext ctx) throws ODataException {
    // Always throws, naming the runtime class.
    throw new ODataException("NotSupported", getClass().getSimpleName() + " does not delete.");
  }

  protected void beginRequest(RequestContext ctx) throws ODataException {
    configure(ctx);
  }

  // the table of the statement: its entity set, its columns and keys
  protected void initialize(RequestContext ctx, OperationType operation) throws ODataException {
    this.operation = operation;
    QueryRequest query = (QueryRequest) ctx.getAttribute("query");
    table = getTableRequest(connection, ctx, requestProperties, query.getStatement().getParentQuery().getSchema(), query.getStatement().getTableName(), true);
    loadEntityMetadata(table.getTableName(), ctx, tableColumns, columnMap, entityInfo);
    // The entity set is the last path segment, so "Svc/Orders" gives "Orders"; a value without a
    // slash is used whole, since lastIndexOf returns -1.
    String href = StringUtils.defaultIfEmpty(table.getProperty("other:TableHref"), table.getTableName());
    entitySet = href.substring(href.lastIndexOf('/') + 1);
    // The key names are appended in the order that columnMap.values() returns them.
    keyNames.addAll(columnMap.values());
    if (query.getCriteria() != null) {
      // The criteria learn the key columns so that getKeys can return their values later.
      query.getCriteria().setKeyColumns(keyNames);
    }
  }

  // the request (DELETE, or the PATCH of an UPDATE) for each record that the WHERE selects
  protected void deleteByQuery(RequestContext ctx) throws ODataException {
    QueryRequest query = (QueryRequest) ctx.getAttribute("query");
    // E.g. keyNames ID and Code on table Orders give "SELECT ID, Code FROM Orders", followed by "
    // WHERE " and the where clause's text when one exists.
    String sql = "SELECT " + String.join(", ", keyNames) + " FROM " + query.getStatement().getTableName() + (query.getStatement().getWhere() == null ? "" : " WHERE " + query.getStatement().getWhere());
    try {
      // A pending batch is sent through its send callback before the key query runs.
      if (ctx.getAttribute("batch") != null) {
        ((ParameterList) ctx.getAttribute("batch")).send.call();
      }
      QueryResult keys = connection.getExecutor().executeQuery(new QueryCommand(connection, new StatementInfo(QueryRequest.parse(sql), 1)), new ExecuteParams(), 0);
      while (keys.next()) {
        ConnectionProperties values = new ConnectionProperties();
        // Result columns are read by position, matching the order of the SELECT list.
        for (int i = 0; i < keyNames.size(); i++) {
          values.set(keyNames.get(i), keys.getValue(i) == null ? null : keys.getValue(i).toString());
        }
        // The id, version and table properties are set again for every record before its request
        // goes out.
        requestProperties.set("id", resolveRecordId(values, table, getIdFormat()));
        prepareRequest(requestProperties);
        applyTable(requestProperties, table);
        sendRequest(new NoContentHandler(), null);
        ctx.setRowValue("@affectedrows", "1");
        ctx.commitRow();
      }
    } catch (ODataException e) {
      throw e;
    } catch (Exception e) {
      throw new ODataException("SQL Exception", StringUtils.getErrorMessage(e), e);
    }
  }

  protected double getIdFormat() throws ODataException {
    return getServiceVersion();
  }

  // the URL of the entity with these key values
  protected String resolveRecordId(ConnectionProperties keys, TableDescriptor table, double version) throws ODataException {
    String id = buildKeyPredicateFromTable(null, table, version, false, keys, "");
    // A relative predicate gets serviceRoot in front, and one starting with http is kept as is;
    // e.g. "Orders(1)" becomes serviceRoot + "Orders(1)".
    return id.startsWith("http") ? id : serviceRoot + id;
  }

  protected String formatRecordId(String entitySet, Vector<String> keyNames, double version, boolean createRequest, ConnectionProperties values, String prefix) throws ODataException {
    return prefix + resolveRecordId(values, table, version);
  }

  protected String getUrlSuffix() {
    return "";
  }

  protected String getHttpMethod() throws ODataException {
    // An explicit httpmethod wins; otherwise INSERT uses POST, and an update uses PATCH from
    // version 3 on and MERGE below that, so version 2.0 gives MERGE.
    return StringUtils.defaultIfEmpty(requestProperties.get("httpmethod"), operation == OperationType.INSERT ? "POST" : getServiceVersion() >= 3 ? "PATCH" : "MERGE");
  }

  protected void prepareRequest(ConnectionProperties props) throws ODataException {
    writeODataVersion(props);
    // Written as a double, so version 4 appears as "4.0".
    props.set("odataversion", getServiceVersion() + "");
    props.set("url", serviceRoot);
    props.set("excludetype", excludeType + "");
    props.set("useetags", useEtags + "");
  }

  protected void applyTable(ConnectionProperties props, TableDescriptor table) throws ODataException {
    props.set("format", resolveFormat(table, connection));
    props.set("entityset", entitySet);
    props.set("entityname", entityInfo.entityName);
    props.set("schemanamespace", entityInfo.schemaNamespace);
  }

  // sends the request, or adds it to the context's $batch
  protected void sendRequest(ResultHandler handler, ConnectionProperties[] httpProps) throws ODataException {
    // The method is set before queuing so that each batch part carries it.
    requestProperties.set("httpmethod", getHttpMethod());
    ParameterList batch = (ParameterList) context.getAttribute("batch");
    if (batch != null) {
      // Without httpProps, the single part is requestProperties.
      addParameters(batch, httpProps == null ? new ConnectionProperties[] {requestProperties} : httpProps);
    } else {
      // When sent directly, the response's rows go to the handler.
      handler.handle(fetchWithCsrfRetry(this));
    }
  }

  protected void addParameters(ParameterList lst, ConnectionProperties[] httpProps) throws ODataException {
    for (ConnectionProperties p : httpProps) {
      // Each part is merged into a fresh bag, and this operation is added to operations once per
      // part.
      ConnectionProperties part = new ConnectionProperties();
      StringUtils.mergeInto(p, part, true);
      lst.add(part);
      lst.operations.add(this);
    }
  }

  // adds the requests with the key values of their record ("key:" + column), whose result rows go to rows
  protected void addBatchParameters(RequestContext ctx, ParameterList lst, Hashtable<String, String> columnMap, ConnectionProperties[] httpProps, boolean useIdUrl, Vector rows) throws ODataException {
    for (ConnectionProperties p : httpProps) {
      ConnectionProperties part = new ConnectionProperties();
      StringUtils.mergeInto(p, part, true);
      Criteria criteria = ((QueryRequest) ctx.getAttribute("query")).getCriteria();
      // One key:column entry per key column, null when the query has no criteria.
      for (String column : columnMap.values()) {
        part.set("key:" + column, criteria == null ? null : criteria.getKeys().get(column));
      }
      lst.add(part);
      lst.operations.add(this);
    }
  }

  protected ConnectionProperties buildColumnProperties(RequestContext ctx, ColumnList lst, ColumnProperties props) {
    ConnectionProperties values = new ConnectionProperties();
    for (Map.Entry<String, String> e : props.entrySet()) {
      // props maps an output name to a column name that is looked up in lowercase in lst; names
      // not found are skipped.
      if (lst.indexOf(e.getValue().toLowerCase()) > -1) {
        values.set(e.getKey(), lst.getValue(lst.indexOf(e.getValue().toLowerCase())));
      }
    }
    return values;
  }

  // the outcome of one request of a $batch (resultType 0: done) becomes an output row
  protected void recordResult(int resultType, String tableId, ResultHandler handler, ColumnList lst, ColumnProperties props, String location) throws ODataException {
    // resultType 0 reports one affected row and any other value reports zero; location becomes Id.
    context.setRowValue("@affectedrows", resultType == 0 ? "1" : "0");
    context.setRowValue("Id", location);
    context.commitRow();
  }
}

/*
 * Static helpers between the request context, the connection settings and parsed SQL. They fetch
 * the connection options and a per-request session map, copy timeout settings, compute HMACs,
 * digests and random bytes, and resolve tables, columns, metadata and procedure parameters by name
 * without regard to case. They also pull constant values out of WHERE trees and SET lists. Column
 * and metadata lookups all reach ConnectionSettings.getTableColumns, which gets only the table
 * name.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Map;

public class ConnectionUtils {

  public static ConnectionSettings getConnectionOptions(RequestContext context) {
    // If the "connection" attribute holds any other type, the cast throws ClassCastException.
    return (ConnectionSettings) context.getObject("connection");
  }

  /** The attributes kept for the session of a request (the service document's @odata.context, ...). */
  public static Map<String, Object> getSession(RequestContext context) {
    Map<String, Object> session = (Map<String, Object>) context.getObject("session");
    // The map is created on first use and stored under "session", so later calls on the same
    // context share it. Being a Hashtable, it rejects null names and values, so putAttribute with
    // a null value throws.
    if (session == null) {
      session = new Hashtable<>();
      context.setAttribute("session", session);
    }
    return session;
  }

  public static void putAttribute(Map<String, Object> session, String name, String value) {
    session.put(name, value);
  }

  public static Map<String, Object> getLastJsonResponse(RequestContext context) {
    // The last JSON response is the session map itself, so getJsonValue reads session attributes.
    return getSession(context);
  }

  public static Object getJsonValue(Map<String, Object> json, String name) {
    return json == null ? null : json.get(name);
  }

  //the connection-level options the HTTP layer reads
  public static void applySettings(ConnectionProperties target, ConnectionSettings settings) throws ODataException {
    // Only Timeout is copied, and it is stored under the lower-case name "timeout".
    if (settings.get("Timeout") != null) {
      target.set("timeout", settings.get("Timeout"));
    }
  }

  public static byte[] hmac(String algorithm, byte[] key, byte[] data) throws ODataException {
    try {
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
      // The key spec takes the same algorithm name as the Mac. An unknown algorithm or an unusable
      // key becomes an ODataException with code "500".
      mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
      return mac.doFinal(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new ODataException("500", "HMAC failed: " + e.getMessage(), e);
    }
  }

  public static byte[] randomBytes(int count) {
    byte[] b = new byte[count];
    // A new SecureRandom is created on every call.
    new java.security.SecureRandom().nextBytes(b);
    return b;
  }

  public static byte[] digest(String algorithm, byte[] data) throws ODataException {
    try {
      // "SHA256", in any case, is mapped to the standard name "SHA-256". Other names such as
      // "SHA-1" are passed on unchanged.
      return java.security.MessageDigest.getInstance(algorithm.equalsIgnoreCase("SHA256") ? "SHA-256" : algorithm).digest(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new ODataException("500", "Digest failed: " + e.getMessage(), e);
    }
  }


  // the connection settings of an HTTP operation
  public static ConnectionSettings createContext(Settings settings) {
    ConnectionSettings c = new ConnectionSettings();
    // Reads the lower-case "timeout" and writes "Timeout", the reverse of applySettings.
    if (settings.get("timeout") != null) c.set("Timeout", settings.get("timeout"));
    return c;
  }

  public enum OperandKind { COLUMN, PSEUDOCOLUMN, STRING, NUMBER, BOOLEAN, NULL, DATETIME, FORMULA }

  // the column of the table by name, any case; null when there is none
  public static ColumnDefinition getColumn(String name, EntityMetadata metadata) throws ODataException {
    return metadata.getColumn(name);
  }

  public static OperandBase toOperand(Literal literal, OperandBase into) throws ODataException {
    // The kind comes from the literal's SQL type, and the value is kept as text.
    into.kind = kindOf(literal);
    into.value = literal.getValue();
    return into;
  }

  // the texts of an IN list; an item that is not a constant leaves the comparison to the engine
  public static OperandBase toOperand(ArrayLiteral list, OperandBase into) throws ODataException {
    into.values = new java.util.ArrayList<>();
    // An empty list leaves kind unchanged and values empty.
    for (Expression item : list.getChildren()) {
      // The first item that is not a Literal throws ODataException, leaving any values already
      // added in place.
      if (!(item instanceof Literal)) {
        throw new ODataException("SQL Exception", "The IN list holds " + item + ", which is not a constant.");
      }
      // kind is overwritten for every item, so the last item decides it: the list (1, 'a') ends as
      // STRING.
      into.kind = kindOf((Literal) item);
      into.values.add(((Literal) item).getValue());
    }
    return into;
  }

  private static OperandKind kindOf(Literal literal) {
    // Any other SQL type code, such as INTEGER or DECIMAL, falls through to NUMBER.
    switch (literal.getSqlType()) {
      case java.sql.Types.NULL: return OperandKind.NULL;
      case java.sql.Types.BOOLEAN: return OperandKind.BOOLEAN;
      case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP: return OperandKind.DATETIME;
      case java.sql.Types.VARCHAR: return OperandKind.STRING;
      default: return OperandKind.NUMBER;
    }
  }

  /** The table or navigation view of that name; with create, a bare descriptor for a name the service does not list. */
  public static TableDescriptor getTableIn(ConnectionSettings cs, String catalog, String schema, String table, boolean create, boolean viewsFirst) throws ODataException {
    // Tables are checked before views whatever viewsFirst says, so a name used by both resolves to
    // the table. Names are compared without regard to case, and a null pattern is passed to the
    // lookup.
    for (TableDescriptor t : cs.getTables(catalog, schema, null)) {
      if (t.getTableName().equalsIgnoreCase(table)) {
        return t;
      }
    }
    for (TableDescriptor t : cs.getViews(catalog, schema, null)) {
      if (t.getTableName().equalsIgnoreCase(table)) {
        return t;
      }
    }
    if (!create) {
      throw new ODataException("SQL Exception", "The table " + table + " was not found.");
    }
    // The bare descriptor carries only the given catalog, schema and name.
    return new TableDescriptor(catalog, schema, table);
  }

  public static TableDescriptor getTable(ConnectionSettings cs, String catalog, String schema, String table, boolean create, boolean viewsFirst) throws ODataException {
    return getTableIn(cs, catalog, schema, table, create, viewsFirst);
  }

  public static TableDescriptor getTable(ConnectionSettings cs, String table, boolean create) throws ODataException {
    // Uses the connection's catalog and default schema.
    return getTableIn(cs, cs.getCatalog(), cs.getDefaultSchema(), table, create, false);
  }

  public static ColumnDefinition[] getTableColumns(ConfigSource cs, String catalog, String schema, String table) throws ODataException {
    // cs must be a ConnectionSettings, or the cast throws. Catalog and schema are not passed on.
    return ((ConnectionSettings) cs).getTableColumns(table);
  }

  public static ColumnDefinition[] getColumnsFor(ConfigSource cs, String table) throws ODataException {
    return getTableColumns(cs, null, null, table);
  }

  public static ColumnDefinition[] getColumns(RequestContext context, String catalog, String schema, String table) throws ODataException {
    return getTableColumns(getConnectionOptions(context), catalog, schema, table);
  }

  public static EntityMetadata getTableMetadata(ConfigSource cs, String catalog, String schema, String table) throws ODataException {
    return new EntityMetadata(getTableColumns(cs, catalog, schema, table));
  }

  public static EntityMetadata getTableMetadata(RequestContext context, String catalog, String schema, String table) throws ODataException {
    return getTableMetadata(getConnectionOptions(context), catalog, schema, table);
  }

  public static EntityMetadata getMetadata(RequestContext context, String catalog, String schema, String table) throws ODataException {
    return getTableMetadata(getConnectionOptions(context), catalog, schema, table);
  }

  public static EntityMetadata getMetadataFor(ConnectionSettings cs, String table) throws ODataException {
    return getTableMetadata(cs, null, null, table);
  }

  /** The literal compared with = to the column in a WHERE tree (through AND), as text; null when there is none. */
  public static String getFilterValue(Operand where, String column) {
    // AND nodes are searched left side first. For "a = 1 AND b = 'x'" with column b, the left side
    // gives null and the right side gives "x". Any other logical operator, such as OR, yields
    // null.
    if (where instanceof LogicalOp && ((LogicalOp) where).getOperator() == LogicalOperator.And) {
      String value = getFilterValue(((LogicalOp) where).getLeft(), column);
      return value != null ? value : getFilterValue(((LogicalOp) where).getRight(), column);
    }
    if (where instanceof BinaryOp && ((BinaryOp) where).getOperator() == ComparisonOperator.EQUAL) {
      Operand left = ((BinaryOp) where).getLeft(), right = ((BinaryOp) where).getRight();
      // Swapping sides lets "5 = Id" match the same way as "Id = 5".
      if (left instanceof Literal) {
        Operand swap = left;
        left = right;
        right = swap;
      }
      // The column side must be an ExpandClause, such as a ColumnRef, named like the column in any
      // case, and the other side must be a Literal.
      if (left instanceof ExpandClause && ((ExpandClause) left).getName().equalsIgnoreCase(column) && right instanceof Literal) {
        return ((Literal) right).getValue();
      }
    }
    return null;
  }

  public static String getValue(ValueSet values, String column) {
    // A value set that is not an Operand gives null.
    return values instanceof Operand ? getFilterValue((Operand) values, column) : null;
  }

  // the value set for the column in an UPDATE's SET list
  public static String findValue(ExpressionList<PropertyExpression> columns, String column) {
    for (PropertyExpression p : columns) {
      // Entries whose value is not a Literal are skipped, so the search goes on to a later entry
      // with the same name.
      if (p.getName().equalsIgnoreCase(column) && p.getExpression() instanceof Literal) {
        return ((Literal) p.getExpression()).getValue();
      }
    }
    return null;
  }

  public static void applyCookies(String cookies, ConnectionProperties request) {
    // The name and the value are added as a pair under header:name and header:value, in that
    // order.
    request.add("header:name", "Cookie");
    request.add("header:value", cookies);
  }

  public static ProcedureParameter[] getProcedureParameters(ConnectionSettings cs, String procedure) throws ODataException {
    // Searches the procedures in the connection's catalog and default schema, and the first match
    // by name in any case wins. When none matches, ODataException is thrown.
    for (ProcedureDescriptor p : cs.getProcedures(cs.getCatalog(), cs.getDefaultSchema(), null)) {
      if (p.getName().equalsIgnoreCase(procedure)) {
        return p.parameters;
      }
    }
    throw new ODataException("SQL Exception", "The procedure " + procedure + " was not found.");
  }

  // the columns the statement selects, as the row's column order
  public static void applyColumns(ConnectionProperties row, ExpressionList<PropertyExpression> columns) {
    java.util.List<String> names = new java.util.ArrayList<>();
    for (PropertyExpression p : columns) {
      names.add(p.getName());
    }
    // The row's order follows the list order, and duplicate names are kept as given.
    row.setOrder(names);
  }
}

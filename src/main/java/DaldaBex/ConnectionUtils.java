package DaldaBex;

import java.util.Hashtable;
import java.util.Map;

public class ConnectionUtils {

  public static ConnectionSettings getConnectionOptions(RequestContext context) {
    return (ConnectionSettings) context.getObject("connection");
  }

  /** The attributes kept for the session of a request (the service document's @odata.context, ...). */
  public static Map<String, Object> getSession(RequestContext context) {
    Map<String, Object> session = (Map<String, Object>) context.getObject("session");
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
    return getSession(context);
  }

  public static Object getJsonValue(Map<String, Object> json, String name) {
    return json == null ? null : json.get(name);
  }

  //the connection-level options the HTTP layer reads
  public static void applySettings(ConnectionProperties target, ConnectionSettings settings) throws ODataException {
    if (settings.get("Timeout") != null) {
      target.set("timeout", settings.get("Timeout"));
    }
  }

  public static byte[] hmac(String algorithm, byte[] key, byte[] data) throws ODataException {
    try {
      javax.crypto.Mac mac = javax.crypto.Mac.getInstance(algorithm);
      mac.init(new javax.crypto.spec.SecretKeySpec(key, algorithm));
      return mac.doFinal(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new ODataException("500", "HMAC failed: " + e.getMessage(), e);
    }
  }

  public static byte[] randomBytes(int count) {
    byte[] b = new byte[count];
    new java.security.SecureRandom().nextBytes(b);
    return b;
  }

  public static byte[] digest(String algorithm, byte[] data) throws ODataException {
    try {
      return java.security.MessageDigest.getInstance(algorithm.equalsIgnoreCase("SHA256") ? "SHA-256" : algorithm).digest(data);
    } catch (java.security.GeneralSecurityException e) {
      throw new ODataException("500", "Digest failed: " + e.getMessage(), e);
    }
  }


  // the connection settings of an HTTP operation
  public static ConnectionSettings createContext(Settings settings) {
    ConnectionSettings c = new ConnectionSettings();
    if (settings.get("timeout") != null) c.set("Timeout", settings.get("timeout"));
    return c;
  }

  public enum OperandKind { COLUMN, PSEUDOCOLUMN, STRING, NUMBER, BOOLEAN, NULL, DATETIME, FORMULA }

  // the column of the table by name, any case; null when there is none
  public static ColumnDefinition getColumn(String name, EntityMetadata metadata) throws ODataException {
    return metadata.getColumn(name);
  }

  public static OperandBase toOperand(Literal literal, OperandBase into) throws ODataException {
    into.kind = kindOf(literal);
    into.value = literal.getValue();
    return into;
  }

  // the texts of an IN list; an item that is not a constant leaves the comparison to the engine
  public static OperandBase toOperand(ArrayLiteral list, OperandBase into) throws ODataException {
    into.values = new java.util.ArrayList<>();
    for (Expression item : list.getChildren()) {
      if (!(item instanceof Literal)) {
        throw new ODataException("SQL Exception", "The IN list holds " + item + ", which is not a constant.");
      }
      into.kind = kindOf((Literal) item);
      into.values.add(((Literal) item).getValue());
    }
    return into;
  }

  private static OperandKind kindOf(Literal literal) {
    switch (literal.getSqlType()) {
      case java.sql.Types.NULL: return OperandKind.NULL;
      case java.sql.Types.BOOLEAN: return OperandKind.BOOLEAN;
      case java.sql.Types.DATE: case java.sql.Types.TIME: case java.sql.Types.TIMESTAMP: return OperandKind.DATETIME;
      case java.sql.Types.VARCHAR: return OperandKind.STRING;
      default: return OperandKind.NUMBER;
    }
  }
}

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

}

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

  // the connection settings of an HTTP operation
  public static ConnectionSettings createContext(Settings settings) {
    ConnectionSettings c = new ConnectionSettings();
    if (settings.get("timeout") != null) c.set("Timeout", settings.get("timeout"));
    return c;
  }
}

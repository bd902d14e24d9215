package DaldaBex;

import java.nio.charset.StandardCharsets;

/** Signs a resource request in with the connection's User and Password (basic) unless it has an Authorization header. */
public class RequestConfigurer {

  public static void configure(RequestContext ctx, ConnectionProperties props, ConnectionSettings connection) {
    String user = connection == null ? null : connection.get("User");
    for (int i = 0; i < props.count("header:name"); i++) {
      if ("Authorization".equalsIgnoreCase(props.getAt("header:name", i))) {
        return;
      }
    }
    if (!StringUtils.isNullOrEmpty(user)) {
      props.add("header:name", "Authorization");
      props.add("header:value", "Basic " + StringUtils.toBase64((user + ":" + StringUtils.defaultIfEmpty(connection.get("Password"), "")).getBytes(StandardCharsets.UTF_8)));
    }
  }
}

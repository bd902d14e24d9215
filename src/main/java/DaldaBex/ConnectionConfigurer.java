package DaldaBex;

/** Gives a resource request the connection's Timeout and RetryCount where the request sets none. */
public class ConnectionConfigurer {

  public static void configure(ConnectionProperties props, ConnectionSettings connection) {
    for (String name : new String[] {"Timeout", "RetryCount"}) {
      if (props.get(name) == null && connection != null && connection.get(name) != null) {
        props.set(name, connection.get(name));
      }
    }
  }
}

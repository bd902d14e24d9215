/*
 * Returns a new ConnectionProperties from its no-argument constructor on every call.
 */
package DaldaBex;

public class ConnectionPropertiesFactory {

  public static ConnectionProperties create() {
    return new ConnectionProperties();
  }
}

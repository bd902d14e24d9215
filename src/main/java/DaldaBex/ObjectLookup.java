/*
 * Keeps application objects by name in a concurrent map, so registration and lookup can happen
 * from several threads; lookup throws only when a required name is absent.
 */
package DaldaBex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Objects that the application registers with a connection, by name.
 */
public class ObjectLookup {
  private final Map<String, Object> objects = new ConcurrentHashMap<>();

  public void register(String name, Object value) {
    // ConcurrentHashMap rejects a null name or value with NullPointerException, so a null from get
    // always means nothing is registered.
    objects.put(name, value);
  }

  public Object lookup(String name, boolean required) throws Exception {
    Object value = objects.get(name);
    if (value == null && required) {
      throw new Exception("No object registered under the name " + name + ".");
    }
    return value;
  }
}

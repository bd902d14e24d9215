/*
 * Immutable key/value string pair; a null key or value is stored as the empty string.
 */
package DaldaBex;

public class KeyValue {
  private final String key;
  private final String value;

  public KeyValue(String key, String value) {
    this.key = key == null ? "" : key;
    this.value = value == null ? "" : value;
  }

  public String getKey() {
    return key;
  }

  public String getValue() {
    return value;
  }
}

/*
 * Name/value string pair; neither constructor leaves a null, and protected fields let subclasses
 * change them.
 */
package DaldaBex;

public class NameValuePair {
  protected String name = "";
  protected String value = "";

  public NameValuePair() {
  }

  public NameValuePair(String name, String value) {
    this.name = name == null ? "" : name;
    this.value = value == null ? "" : value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}

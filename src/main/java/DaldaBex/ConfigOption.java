/*
 * Parses one setting text of the form Name, Name=Value or Name[i]=Value, and gives the value as
 * text, boolean, int or long. Text without an equals sign is a read request with a null value. The
 * name is trimmed, but the value keeps its spaces until a numeric or boolean getter trims it.
 */
package DaldaBex;

public class ConfigOption {

  private String name;
  private String value;

  // "Name" reads the setting, "Name=Value" sets it.
  public ConfigOption(String text) {
    int eq = text.indexOf('=');
    name = (eq < 0 ? text : text.substring(0, eq)).trim();
    // "Timeout = 30" gives the name "Timeout" and the value " 30". Only the first '=' splits, so
    // "a=b=c" has the value "b=c".
    value = eq < 0 ? null : text.substring(eq + 1);
    // "Name[i]" names the i-th item of an indexed setting
    int b = name.indexOf('[');
    // b > 0 means a name that starts with '[' keeps its brackets. "Header[2]" gives the name
    // "Header" and the index 2.
    if (b > 0 && name.endsWith("]")) {
      // An index that is not an integer makes the constructor throw NumberFormatException.
      index = Integer.parseInt(name.substring(b + 1, name.length() - 1).trim());
      name = name.substring(0, b).trim();
    }
  }

  public String getName() {
    return name;
  }

  public boolean matches(String n) {
    return name.equalsIgnoreCase(n);
  }

  public boolean isGet() {
    return value == null;
  }

  public String getString() {
    return value == null ? "" : value;
  }

  public boolean getBoolean() {
    return "true".equalsIgnoreCase(getString().trim());
  }


  public boolean is(String other) {
    if (!name.equalsIgnoreCase(other)) return false;
    // On a match, the stored name takes the caller's spelling.
    name = other;
    return true;
  }

  public int getInt() {
    try {
      // A missing or non-numeric value throws CryptoException 201, whereas getIntValue lets
      // NumberFormatException through, including for "" on a read request.
      return Integer.parseInt(value.trim());
    } catch (RuntimeException ex) {
      throw new CryptoException(201, "Invalid value for " + name + ": " + value);
    }
  }

  /**
   * Declared below the constructor, but initialized before the constructor body runs, so -1 is
   * kept only for names without brackets.
   */
  private int index = -1;

  public boolean isNamed(String n) {
    return matches(n);
  }

  public String getValue() {
    return getString();
  }

  public boolean getBooleanValue() {
    return getBoolean();
  }

  public int getIntValue() {
    return Integer.parseInt(getString().trim());
  }

  public long getLongValue() {
    return Long.parseLong(getString().trim());
  }

  // the index of "Name[i]", -1 when none
  public int getIndex() {
    return index;
  }



}

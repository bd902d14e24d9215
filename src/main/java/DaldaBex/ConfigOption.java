package DaldaBex;

public class ConfigOption {

  private String name = "";
  private String value = null;

  public ConfigOption(String request) {
    int eq = request.indexOf('=');
    name = (eq < 0 ? request : request.substring(0, eq)).trim();
    if (eq >= 0) value = request.substring(eq + 1);
  }

  public boolean is(String other) {
    if (!name.equalsIgnoreCase(other)) return false;
    name = other;
    return true;
  }

  public boolean isGet() {
    return value == null;
  }

  public String getName() {
    return name;
  }

  public String getString() {
    return value;
  }

  public int getInt() {
    try {
      return Integer.parseInt(value.trim());
    } catch (RuntimeException ex) {
      throw new CryptoException(201, "Invalid value for " + name + ": " + value);
    }
  }

  public boolean getBoolean() {
    return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) || "yes".equalsIgnoreCase(value.trim());
  }
}

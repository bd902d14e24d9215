package DaldaBex;

// The inputs and outputs of an HTTP operation; "name#" adds another value.
public class Settings extends ConnectionProperties {
  // the request options: every input
  public ConnectionProperties createConnectionProperties() {
    ConnectionProperties p = new ConnectionProperties();
    for (String name : getNames()) {
      for (int i = 0; i < count(name); i++) p.add(name, getAt(name, i));
    }
    return p;
  }

  // the internalconfig# inputs, one "name=value" a line
  public String getConfig() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count("internalconfig"); i++) sb.append(getAt("internalconfig", i)).append('\n');
    return sb.toString();
  }
}

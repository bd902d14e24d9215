package DaldaBex;

import java.util.Map;
import java.util.TreeMap;

public class ConnectionSettings {
  private final Map<String, String> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private QueryExecutor executor;

  public String get(String name) {
    return properties.get(name);
  }

  public void set(String name, String value) {
    properties.put(name, value);
  }

  public synchronized QueryExecutor getExecutor() {
    if (executor == null) {
      executor = new QueryExecutor(this);
    }
    return executor;
  }

  private OAuthProvider oauthProvider;

  public OAuthProvider getOAuthProvider() {
    return oauthProvider;
  }

  public void setOAuthProvider(OAuthProvider provider) {
    oauthProvider = provider;
  }
}

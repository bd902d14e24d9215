/*
 * Holds what HttpRequest needs to build one call: a header table, url, authorization, content
 * type, logger and a timeout in seconds. The constructor reads the headers from paired
 * "header:name"/"header:value" options. It takes the timeout from the "timeout" option, else from
 * the settings' "Timeout", else keeps 60.
 */
package DaldaBex;

import java.util.Hashtable;

/** Settings of one HTTP request: url, headers (custom "header:name#"/"header:value#" options included) and timeout. */
public class HttpConnection {
  private final Hashtable<String, String> headers = new Hashtable<>();
  private String url, authorization, contentType;
  private Logger logger;
  int timeout = 60;

  public HttpConnection(ConnectionProperties options, ConnectionSettings settings) {
    if (options != null) {
      // Names and values pair up by index. An entry whose name is null is skipped. A missing value
      // becomes "", because Hashtable.put throws on a null value.
      for (int i = 0; i < options.count("header:name"); i++) {
        if (options.getAt("header:name", i) != null)
        headers.put(options.getAt("header:name", i), StringUtils.defaultIfEmpty(options.getAt("header:value", i), ""));
      }
    }
    String t = options == null ? null : options.get("timeout");
    if (t == null && settings != null) {
      t = settings.get("Timeout");
    }
    // The current 60 is passed as the fallback, so with no option and no setting the timeout stays
    // 60; an option "timeout"="15" gives 15.
    timeout = StringUtils.toInt(t, timeout);
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  public Logger getLogger() {
    return logger;
  }

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  public Hashtable<String, String> getHeaders() {
    return headers;
  }

  public void setAuthorization(String authorization) {
    this.authorization = authorization;
  }

  public String getAuthorization() {
    return authorization;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public String getContentType() {
    return contentType;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Same as setHeader: a second call with the same name replaces the value in the Hashtable and
   * does not add a second header.
   */
  public void addHeader(String name, String value) {
    setHeader(name, value);
  }
}

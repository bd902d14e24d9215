/*
 * Callbacks through which an HTTP component reports cookie removals and additions, cookie domain,
 * path and name settings, URL tags and each received header to a listener.
 */
package DaldaBex;

// Cookie and header events of an HttpComponent.
public interface HttpEventSink {
  void removeCookie(String name);
  void removeCookiesByPath(String path);
  void removeCookies(String domain, String path, String keyPattern, boolean secure);
  void removePath(String path);
  void setUrlTags(String urlPattern, String[] tags);
  void setCookieDomain(String value);
  void setCookiePath(String value);
  void setCookieName(String value);
  void onHeader(String name, String value);
  void addCookies(String domain, String path, String keyPattern, boolean secure);
  void addCookie(String name, String value);
}

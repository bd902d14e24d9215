package DaldaBex;

/** A response handler that writes the response headers and cookies into its rows. */
public interface HeaderReceiver extends ResponseParser {

  void setFullUrl(String fullUrl);

  void setHeadersPending(boolean pending);

  void setHeaderSource(HttpRequest source);

  default void setIncludeHeaders(boolean include) {
    setHeadersPending(include);
  }

  default void setRequest(HttpRequest request) {
    setHeaderSource(request);
  }

  default void setUrl(String url) {
    setFullUrl(url);
  }
}

package DaldaBex;

/** A response handler: ODataService hands it the request, ResponseReader the content type, version, body and end. */
public interface ResponseParser {

  void setIncludeHeaders(boolean include);

  void setRequest(HttpRequest request);

  void setUrl(String url);

  void setContentType(String contentType);

  void changeVersion(String version) throws ODataException;

  /**
   * The default ignores the delimiter, so only parsers with multi-value cells override it.
   */
  default void setMultiCellValueDelimiter(String delimiter) {
  }

  /**
   * Passes length characters of buffer, starting at start.
   */
  void writeChars(char[] buffer, int start, int length);

  void endDocument() throws ODataException;
}

/*
 * Declares the abstract setters of the reader and its write and finish calls. A second set of
 * default methods forwards one to one to them, so a caller using either name reaches the same
 * implementation.
 */
package DaldaBex;

/** ServiceDocumentHandler's names for the ResponseParser roles. */
public interface TableContentReader extends ResponseParser {

  void setWithHeaders(boolean withHeaders);

  void setResponseInfo(HttpRequest request);

  void setSuffix(String suffix);

  void setFormat(String contentType) throws ODataException;

  void setVersion(String version) throws ODataException;

  void setCharset(String charset);

  void write(char[] chars, int start, int length);

  void finish() throws ODataException;

  default void setIncludeHeaders(boolean include) {
    setWithHeaders(include);
  }

  default void setRequest(HttpRequest request) {
    setResponseInfo(request);
  }

  default void setUrl(String url) {
    setSuffix(url);
  }

  /**
   * setFormat's checked ODataException is rethrown as an unchecked IllegalStateException, so this
   * method declares no throws. changeVersion and endDocument, by contrast, pass the checked
   * exception on.
   */
  default void setContentType(String contentType) {
    try {
      setFormat(contentType);
    } catch (ODataException e) {
      throw new IllegalStateException(e);
    }
  }

  default void changeVersion(String version) throws ODataException {
    setVersion(version);
  }

  default void setMultiCellValueDelimiter(String charset) {
    setCharset(charset);
  }

  default void writeChars(char[] buffer, int start, int length) {
    write(buffer, start, length);
  }

  default void endDocument() throws ODataException {
    finish();
  }
}

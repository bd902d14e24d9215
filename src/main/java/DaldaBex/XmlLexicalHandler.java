/*
 * Lets one implementer answer two callback vocabularies: every default method takes a call by a
 * name from the parent interfaces and forwards it, with its arguments unchanged, to the matching
 * abstract on or handle method. An implementer writes only the abstract methods below; the
 * defaults hold no state and add no logic of their own.
 */
package DaldaBex;

/** MetadataParser's names for the XmlContentHandler events and the ResponseParser roles. */
public interface XmlLexicalHandler extends XmlContentHandler, ResponseParser {

  /**
   * Receives the element events that startElement and endElement forward; the empty flag arrives
   * exactly as the caller passed it.
   */
  void onStartElement(String namespace, String localName, String qualifiedName, boolean empty);

  void onEndElement(String namespace, String localName, String qualifiedName, boolean empty);

  void handleText(String text);

  void handleIndent(int width, String indent);

  void handleDeclaration(String name, String[] attributes);

  void handleProcessingInstruction(String target, String text);

  void handleAttributeDeclaration(String name, String value);

  void handleDocType(String docType);

  void handleEntity(String name);

  void handlePrefixStart(String prefix);

  void handlePrefixEnd(String prefix);

  void handleProcessingText(String text);

  void handleCharset(String charset);

  /**
   * Besides handleEndDocument, this is the only handler allowed to throw ODataException;
   * changeVersion passes that exception on to its own caller.
   */
  void handleVersion(String version) throws ODataException;

  void handleIncludeHeaders(boolean include);

  void handleRequest(HttpResponse request);

  void handleUrl(String url);

  void handleContentType(String contentType);

  /**
   * Receives the slice from writeChars as is, covering text[start] through text[start + length -
   * 1].
   */
  void appendText(char[] text, int start, int length);

  void handleEndDocument() throws ODataException;

  default void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
    onStartElement(namespace, localName, qualifiedName, empty);
  }

  default void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
    onEndElement(namespace, localName, qualifiedName, empty);
  }

  /**
   * onText hands on whole strings while writeChars hands on a char slice; both routes end in the
   * implementer's own methods.
   */
  default void onText(String text) {
    handleText(text);
  }

  default void onIndent(int width, String indent) {
    handleIndent(width, indent);
  }

  default void onDeclaration(String name, String[] attributes) {
    handleDeclaration(name, attributes);
  }

  default void onProcessingInstruction(String target, String text) {
    handleProcessingInstruction(target, text);
  }

  default void onAttributeDeclaration(String name, String value) {
    handleAttributeDeclaration(name, value);
  }

  default void onDocType(String docType) {
    handleDocType(docType);
  }

  default void onEntity(String name) {
    handleEntity(name);
  }

  default void onPrefixStart(String prefix) {
    handlePrefixStart(prefix);
  }

  default void onPrefixEnd(String prefix) {
    handlePrefixEnd(prefix);
  }

  default void onProcessingText(String text) {
    handleProcessingText(text);
  }

  default void setIncludeHeaders(boolean include) {
    handleIncludeHeaders(include);
  }

  default void setRequest(HttpRequest request) {
    handleRequest(request);
  }

  default void setUrl(String url) {
    handleUrl(url);
  }

  default void setContentType(String contentType) {
    handleContentType(contentType);
  }

  default void changeVersion(String version) throws ODataException {
    handleVersion(version);
  }

  default void setMultiCellValueDelimiter(String charset) {
    handleCharset(charset);
  }

  default void writeChars(char[] buffer, int start, int length) {
    appendText(buffer, start, length);
  }

  /**
   * Any ODataException from handleEndDocument reaches the caller of endDocument unchanged.
   */
  default void endDocument() throws ODataException {
    handleEndDocument();
  }
}

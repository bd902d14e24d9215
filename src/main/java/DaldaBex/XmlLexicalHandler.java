package DaldaBex;

/** MetadataParser's names for the XmlContentHandler events and the ResponseParser roles. */
public interface XmlLexicalHandler extends XmlContentHandler, ResponseParser {

  void onStartElement(String namespace, String localName, String qualifiedName, boolean empty);

  void onEndElement(String namespace, String localName, String qualifiedName, boolean empty);

  void validateUrl(String text);

  void onEntityReference(int type, String name);

  void onNotation(String name, String[] values);

  void onAttribute(String name, String value);

  void onEndPrefixMapping(String prefix, String uri);

  void onComment(String comment);

  void onProcessingInstruction(String instruction);

  void onSkippedEntity(String name);

  void onIgnorableWhitespace(String whitespace);

  void onAttributeDeclaration(String path);

  void setCharset2(String charset);

  void setQueryOptions(String version) throws ODataException;

  void setStreaming(boolean streaming);

  void isValidWriteStatus(HttpResponse response);

  void setAccept(String url);

  void setFormat3(String contentType);

  void appendText(char[] text, int start, int length);

  void getContextUrl() throws ODataException;

  default void startElement(String namespace, String localName, String qualifiedName, boolean empty) {
    onStartElement(namespace, localName, qualifiedName, empty);
  }

  default void endElement(String namespace, String localName, String qualifiedName, boolean empty) {
    onEndElement(namespace, localName, qualifiedName, empty);
  }

  default void onText(String text) {
    validateUrl(text);
  }

  default void onIndent(int width, String indent) {
    onEntityReference(width, indent);
  }

  default void onDeclaration(String name, String[] attributes) {
    onNotation(name, attributes);
  }

  default void onProcessingInstruction(String target, String text) {
    onAttribute(target, text);
  }

  default void onAttributeDeclaration(String name, String value) {
    onEndPrefixMapping(name, value);
  }

  default void onDocType(String docType) {
    onComment(docType);
  }

  default void onEntity(String name) {
    onProcessingInstruction(name);
  }

  default void onPrefixStart(String prefix) {
    onSkippedEntity(prefix);
  }

  default void onPrefixEnd(String prefix) {
    onIgnorableWhitespace(prefix);
  }

  default void onProcessingText(String text) {
    onAttributeDeclaration(text);
  }

  default void setIncludeHeaders(boolean include) {
    setStreaming(include);
  }

  default void setRequest(HttpRequest request) {
    isValidWriteStatus(request);
  }

  default void setUrl(String url) {
    setAccept(url);
  }

  default void setContentType(String contentType) {
    setFormat3(contentType);
  }

  default void changeVersion(String version) throws ODataException {
    setQueryOptions(version);
  }

  default void setMultiCellValueDelimiter(String charset) {
    setCharset2(charset);
  }

  default void writeChars(char[] buffer, int start, int length) {
    appendText(buffer, start, length);
  }

  default void endDocument() throws ODataException {
    getContextUrl();
  }
}

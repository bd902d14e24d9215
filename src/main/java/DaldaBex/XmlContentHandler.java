/*
 * Handlers get each parse event as a call rather than a built tree. The boolean passed to
 * startElement and endElement carries whether the element is empty, and prefix start and end calls
 * bracket namespace scopes.
 */
package DaldaBex;

/** The events of XmlReader's push parser; element names are qualified ("edmx:Edmx"). */
public interface XmlContentHandler {

  void startElement(String namespace, String localName, String qualifiedName, boolean empty);

  void endElement(String namespace, String localName, String qualifiedName, boolean empty);

  void onText(String text);

  void onIndent(int width, String indent);

  void onDeclaration(String name, String[] attributes);

  void onProcessingInstruction(String target, String text);

  void onAttributeDeclaration(String name, String value);

  void onDocType(String docType);

  void onEntity(String name);

  void onPrefixStart(String prefix);

  void onPrefixEnd(String prefix);

  void onProcessingText(String text);
}

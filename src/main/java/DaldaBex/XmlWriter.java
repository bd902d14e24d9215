/*
 * Builds the XML in memory behind a UTF-8 declaration, keeping open element names on a stack so
 * closing tags need no name argument.
 */
package DaldaBex;

import java.util.ArrayDeque;

// Writes an XML document element by element.
public class XmlWriter {
  private final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
  /**
   * Most recently opened name on top, so endElement closes tags innermost first.
   */
  private final ArrayDeque<String> open = new ArrayDeque<>();

  public void startElement(String name, String namespace) {
    xml.append('<').append(name);
    // A null or empty namespace writes no xmlns attribute. The namespace is escaped, but the
    // element name is written as given.
    if (namespace != null && namespace.length() > 0) xml.append(" xmlns=\"").append(escape(namespace)).append('"');
    xml.append('>');
    open.push(name);
  }

  public void writeText(String text) {
    xml.append(escape(text));
  }

  public void endElement() {
    // With no element open, pop throws NoSuchElementException.
    xml.append("</").append(open.pop()).append('>');
  }

  public void endDocument() {
    while (!open.isEmpty()) endElement();
  }

  public String getXml() {
    return xml.toString();
  }

  /**
   * Ampersands are replaced first so that entities made by later replacements are not escaped
   * twice. Null becomes an empty string.
   */
  static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}

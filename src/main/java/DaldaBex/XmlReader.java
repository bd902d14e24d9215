/*
 * Holds two independent readers. The DOM side keeps an input string, parses it on the first path
 * call, caches the document until setInput or reset, and moves a current node by XPath for
 * getText, getChildCount and getElementName. The streaming side buffers characters from write or
 * appendText, reparses that buffer with StAX on each call, and once it holds a whole document
 * fires start, end and text events at the handler from setHandler, keeping the latest element's
 * attributes for getAttribute.
 */
package DaldaBex;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlReader {

  protected final Object lock = new Object();
  private String input = "";
  private boolean ready;
  private org.w3c.dom.Document document;
  private org.w3c.dom.Node current;

  public XmlReader(Object owner, Object parent) {
  }

  public void reset() {
    input = "";
    document = null;
    current = null;
  }

  public void setReady(boolean ready) {
    this.ready = ready;
  }

  public void setInput(String xml) {
    // A null input becomes "", and dropping the cached document makes the next path call parse the
    // new text.
    input = xml == null ? "" : xml;
    document = null;
    current = null;
  }

  // Parses the whole input (once); the path methods call it lazily.
  public void process() throws CryptoException {
    if (document != null) return;
    try {
      javax.xml.parsers.DocumentBuilder b = XmlParser.factory().newDocumentBuilder();
      b.setErrorHandler(null);
      document = b.parse(new org.xml.sax.InputSource(new java.io.StringReader(input)));
      current = document.getDocumentElement();
    } catch (Exception e) {
      // Any failure, in factory setup or in parsing, becomes code 101 and leaves document null, so
      // the next call tries again.
      throw new CryptoException(101, "Invalid XML: " + e.getMessage());
    }
  }

  public void parse() throws CryptoException {
    process();
  }

  private org.w3c.dom.Node find(String path) throws CryptoException {
    process();
    try {
      // The path is evaluated against the whole document, not the current node; the first match in
      // document order is returned, or null when nothing matches.
      return (org.w3c.dom.Node)javax.xml.xpath.XPathFactory.newInstance().newXPath()
          .evaluate(path, document, javax.xml.xpath.XPathConstants.NODE);
    } catch (javax.xml.xpath.XPathExpressionException e) {
      throw new CryptoException(102, "Invalid XPath: " + path);
    }
  }

  public boolean hasPath(String path) throws CryptoException {
    return find(path) != null;
  }

  public void selectPath(String path) throws CryptoException {
    org.w3c.dom.Node node = find(path);
    if (node == null) throw new CryptoException(102, "XPath not found: " + path);
    // current changes only on a hit; a miss throws and keeps the previous node.
    current = node;
  }

  // Text of the selected element.
  public String getText() {
    return current == null ? "" : current.getTextContent();
  }

  private XmlContentHandler handler;
  private final List<String[]> attributes = new ArrayList<>();
  private boolean validating, coalescing = true, namespaceAware = true;
  private final StringBuilder buffer = new StringBuilder();

  public XmlReader() {
  }

  public void setHandler(XmlContentHandler handler) {
    this.handler = handler;
  }

  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  public void setCoalescing(boolean coalescing) {
    this.coalescing = coalescing;
  }

  public void setNamespaceAware(boolean namespaceAware) {
    this.namespaceAware = namespaceAware;
  }

  public void addOption(String option) {
  }

  public void setOption(String option) {
  }

  public void appendText(char[] text, int start, int length) {
    write(text, start, length);
  }

  /** Pushes more input; the events fire once the document in the buffer is whole. */
  public void write(char[] text, int start, int length) {
    // Each call reparses all buffered text from its start, and events are collected first so that
    // none fire unless the whole buffer parses.
    buffer.append(text, start, length);
    List<Object[]> events = new ArrayList<>();
    try {
      XMLInputFactory f = XMLInputFactory.newFactory();
      // Adjacent text is coalesced into one event, and whitespace-only text is not reported at
      // all.
      f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      f.setProperty(XMLInputFactory.IS_COALESCING, true);
      XMLStreamReader r = f.createXMLStreamReader(new StringReader(buffer.toString()));
      while (r.hasNext()) {
        int e = r.next();
        if (e == XMLStreamConstants.START_ELEMENT) {
          List<String[]> attrs = new ArrayList<>();
          for (int i = 0; i < r.getAttributeCount(); i++) {
            // Each attribute is kept as qualified name, local name and value, the layout that the
            // attribute getters below read by index.
            attrs.add(new String[] {qualify(r.getAttributePrefix(i), r.getAttributeLocalName(i)), r.getAttributeLocalName(i), r.getAttributeValue(i)});
          }
          events.add(new Object[] {"start", r.getNamespaceURI(), r.getLocalName(), qualify(r.getPrefix(), r.getLocalName()), attrs});
        } else if (e == XMLStreamConstants.END_ELEMENT) {
          events.add(new Object[] {"end", r.getNamespaceURI(), r.getLocalName(), qualify(r.getPrefix(), r.getLocalName())});
        } else if ((e == XMLStreamConstants.CHARACTERS || e == XMLStreamConstants.CDATA) && !r.isWhiteSpace()) {
          events.add(new Object[] {"text", r.getText()});
        }
      }
    } catch (XMLStreamException e) {
      // An error with no location, or located at or past the buffer's end, is treated as input
      // still arriving: the buffer is kept and the method returns to wait for more. An error
      // inside the text clears the buffer and throws.
      if (e.getLocation() == null || e.getLocation().getCharacterOffset() < 0 || e.getLocation().getCharacterOffset() >= buffer.length()) {
        return;
      }
      buffer.setLength(0);
      throw new IllegalStateException("Invalid XML markup: " + e.getMessage(), e);
    }
    buffer.setLength(0);
    for (Object[] ev : events) {
      if (ev[0].equals("start")) {
        // Replaced just before each startElement call, so getAttribute inside that callback sees
        // this element's attributes; the handler must be set by this point.
        attributes.clear();
        attributes.addAll((List<String[]>) ev[4]);
        handler.startElement((String) ev[1], (String) ev[2], (String) ev[3], false);
      } else if (ev[0].equals("end")) {
        handler.endElement((String) ev[1], (String) ev[2], (String) ev[3], false);
      } else {
        handler.onText((String) ev[1]);
      }
    }
  }

  private static String qualify(String prefix, String local) {
    // A null or empty prefix gives the bare local name; prefix m with local name null gives
    // "m:null".
    return prefix == null || prefix.isEmpty() ? local : prefix + ":" + local;
  }

  /** The value of an attribute of the current element by qualified or local name; "" when absent. */
  public String getAttribute(String name) {
    // Qualified names are tried first, so "type" prefers an unprefixed type attribute and only
    // then matches m:type by its local name.
    for (String[] a : attributes) {
      if (a[0].equals(name)) {
        return a[2];
      }
    }
    for (String[] a : attributes) {
      if (a[1].equals(name)) {
        return a[2];
      }
    }
    return "";
  }

  public int getAttributeCount() {
    return attributes.size();
  }

  public String getAttributeName(int index) {
    return attributes.get(index)[0];
  }

  public String getAttributeValue(int index) {
    return attributes.get(index)[2];
  }


  // child elements of the selected node
  public int getChildCount() {
    // Text and other non-element children are skipped; with no current node the count is 0.
    int n = 0;
    if (current != null) {
      for (org.w3c.dom.Node c = current.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) n++;
      }
    }
    return n;
  }

  public String getElementName() {
    return current == null ? "" : current.getNodeName();
  }



}

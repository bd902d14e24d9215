package DaldaBex;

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
    input = xml == null ? "" : xml;
    document = null;
    current = null;
  }

  // Parses the whole input (once); the path methods call it lazily.
  public void process() throws CryptoException {
    if (document != null) return;
    try {
      javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      javax.xml.parsers.DocumentBuilder b = f.newDocumentBuilder();
      b.setErrorHandler(null);
      document = b.parse(new org.xml.sax.InputSource(new java.io.StringReader(input)));
      current = document.getDocumentElement();
    } catch (Exception e) {
      throw new CryptoException(101, "Invalid XML: " + e.getMessage());
    }
  }

  public void parse() throws CryptoException {
    process();
  }

  private org.w3c.dom.Node find(String path) throws CryptoException {
    process();
    try {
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
    current = node;
  }

  // Text of the selected element.
  public String getText() {
    return current == null ? "" : current.getTextContent();
  }

  // child elements of the selected node
  public int getChildCount() {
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

/*
 * Buffers Atom XML from parse and parseChars and turns it into rows in finish. finish parses the
 * buffer as one DOM, reads the next link and count from the root's children, picks the row
 * elements by the repeat paths given to setMappings, and for each one writes id, property values,
 * etag, count and next link into the shared RequestContext before passing that context to the
 * RowListener. Rows appear only once setMappings names a matching path, and setListener must have
 * run by then.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Turns an Atom feed or entry into rows: each element at a repeat path ("/feed/entry") is a row of its m:properties. */
public class XmlParser {
  private final RequestContext context;
  private RowListener listener;
  private Hashtable mappings = new Hashtable();
  private List repeatPaths = new ArrayList();
  private final StringBuilder buffer = new StringBuilder();
  public String nextLink;
  public int rowCount;

  public XmlParser(RequestContext context) {
    this.context = context;
  }

  public void setCollectionFormat(String format) {
  }

  public void setAutoPush(boolean autoPush) {
  }

  public void setStrictMode(boolean strict) {
  }

  public void setListener(RowListener listener) {
    this.listener = listener;
  }

  public void setIndexParentNodes(boolean index) {
  }

  public void setAggregateAssociations(Hashtable associations) {
  }

  public void setSubRepeatPaths(ArrayList paths) {
  }

  public void setMappings(Hashtable mappings, ArrayList repeatPaths, boolean allRepeatTags) {
    this.mappings = mappings;
    this.repeatPaths = repeatPaths;
  }

  public void setValueDelimiter(String delimiter) {
  }

  public void parse(String text) {
    buffer.append(text);
  }

  public void parseChars(char[] chars, int start, int length) {
    buffer.append(chars, start, length);
  }

  public void finish() throws ODataException {
    // Blank or whitespace-only input yields no rows and leaves nextLink and rowCount as they were.
    if (buffer.toString().trim().isEmpty()) {
      return;
    }
    Element root;
    try {
      root = factory().newDocumentBuilder().parse(new ByteArrayInputStream(buffer.toString().getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    } catch (Exception e) {
      throw new ODataException("500", "Invalid XML markup: " + e.getMessage(), e);
    }
    // Cleared only after a successful parse, so the next document starts from an empty buffer.
    buffer.setLength(0);
    String count = null;
    // Text and comment nodes are named "#text" and "#comment", which never equal "link" or
    // "count".
    for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (local(n).equals("link") && "next".equals(((Element) n).getAttribute("rel"))) {
        nextLink = ((Element) n).getAttribute("href");
      } else if (local(n).equals("count")) {
        count = n.getTextContent();
      }
    }
    List<Element> entries = new ArrayList<>();
    // Repeat path "/entry" makes a lone entry the single row; "/feed/entry" makes each entry child
    // of a feed root a row; any other root yields no rows.
    if (repeatPaths.contains("/" + local(root))) {
      entries.add(root);
    } else if (repeatPaths.contains("/" + local(root) + "/entry")) {
      for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (local(n).equals("entry")) {
          entries.add((Element) n);
        }
      }
    }
    for (Element entry : entries) {
      for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (local(n).equals("id")) {
          context.setValue("id", n.getTextContent());
        } else if (local(n).equals("content") || local(n).equals("properties")) {
          // Properties are found either inside content or directly under the entry; a content
          // element without properties adds no values.
          Node props = local(n).equals("properties") ? n : child(n, "properties");
          for (Node p = props == null ? null : props.getFirstChild(); p != null; p = p.getNextSibling()) {
            if (p instanceof Element) {
              // The marker is read by the qualified name m:null, so m:null="true" stores null
              // instead of empty text.
              boolean isNull = "true".equals(((Element) p).getAttribute("m:null"));
              context.setValue(local(p), isNull ? null : p.getTextContent());
            }
          }
        }
      }
      // Written for every row, so each pushed row carries the feed's count and next link as well
      // as its own values.
      if (entry.hasAttribute("m:etag")) {
        context.setValue("entry:entry_etag", entry.getAttribute("m:etag"));
      }
      if (count != null) {
        context.setValue("odata:count", count);
      }
      if (nextLink != null) {
        context.setValue("meta:nextpage", nextLink);
      }
      rowCount++;
      listener.onPushRow(context);
    }
  }

  private static Node child(Node parent, String name) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (local(n).equals(name)) {
        return n;
      }
    }
    return null;
  }

  /**
   * "d:Name" gives "Name"; a name without a colon comes back whole, since indexOf returns -1 and
   * substring(0) keeps everything.
   */
  static String local(Node n) {
    String name = n.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  // a DOM parser that loads no external entity or DTD
  static DocumentBuilderFactory factory() throws ParserConfigurationException {
    // Turns off external general and parameter entities, external DTD loading, XInclude and
    // entity-reference expansion; XmlDocument and XmlReader build their parsers from this same
    // factory.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.setXIncludeAware(false);
    factory.setExpandEntityReferences(false);
    return factory;
  }
}

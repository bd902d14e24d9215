/*
 * Parses an XML string into a DOM with load, then resolves slash paths against it by local names
 * only, so a prefixed root such as d:GetContextWebInformation matches the step
 * GetContextWebInformation. selectNode stores the element that getChildValue reads from; load must
 * succeed before any path lookup, and selectNode before getChildValue.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A DOM selected by prefix-free paths ("/GetContextWebInformation/FormDigestValue"). */
public class XmlDocument {
  private Element root, selected;

  public void load(String xml) throws ODataException {
    try {
      root = XmlParser.factory().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    } catch (Exception e) {
      throw new ODataException("500", "Invalid XML markup: " + e.getMessage(), e);
    }
  }

  public boolean hasNode(String path) {
    return find(path) != null;
  }

  public void selectNode(String path) throws ODataException {
    selected = find(path);
    if (selected == null) {
      throw new ODataException("500", "No node at " + path);
    }
  }

  /**
   * Only element children are counted, so with children a and b, index 1 gives b's text and index
   * 2 gives "".
   */
  public String getChildValue(int index) {
    List<Element> children = new ArrayList<>();
    for (Node n = selected.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        children.add((Element) n);
      }
    }
    return index < children.size() ? children.get(index).getTextContent() : "";
  }

  private Element find(String path) {
    // The first step must name the root itself; each later step takes the first matching child
    // element, and any missing step makes the result null.
    String[] parts = path.substring(1).split("/");
    if (root == null || !XmlParser.local(root).equals(parts[0])) {
      return null;
    }
    Element e = root;
    for (int i = 1; i < parts.length && e != null; i++) {
      Element next = null;
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n instanceof Element && XmlParser.local(n).equals(parts[i])) {
          next = (Element) n;
          break;
        }
      }
      e = next;
    }
    return e;
  }
}

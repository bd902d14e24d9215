package DaldaBex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** The $metadata of a FeedURL: one entity type and set named after the feed, its properties from the first entry. */
public class AtomFeedHandler implements ResponseParser {
  private final StringBuilder body = new StringBuilder();
  private String url = "", format = "";
  private Metadata result;

  public AtomFeedHandler(RequestContext config) {
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setIncludeHeaders(boolean include) {
  }

  public void setRequest(HttpRequest request) {
  }

  public void setContentType(String contentType) {
    format = contentType == null ? "" : contentType.toLowerCase();
  }

  public void changeVersion(String version) {
  }

  public void writeChars(char[] buffer, int start, int length) {
    body.append(buffer, start, length);
  }

  public void endDocument() {
  }

  public void complete() throws ODataException {
    // Query, fragment and trailing slashes are cut off and the last segment kept:
    // "svc/Products/?$top=1" gives "Products".
    String name = url.replaceAll("[?#].*$", "").replaceAll("/+$", "");
    name = name.substring(name.lastIndexOf('/') + 1);
    EntityType type = new EntityType();
    type.name = name;
    type.namespace = "Feed";
    String text = body.toString().trim();
    // JSON is told by a leading brace. The rows are read from "value", or failing that from
    // "d/results".
    if (text.startsWith("{")) {
      Object doc = JsonFlatParser.parseJson(text);
      Object rows = JsonFlatParser.select(doc, "/json/value");
      if (rows == null) {
        rows = JsonFlatParser.select(doc, "/json/d/results");
      }
      if (rows instanceof List && !((List) rows).isEmpty() && ((List) rows).get(0) instanceof Map) {
        for (Object k : ((Map) ((List) rows).get(0)).keySet()) {
          // Keys starting with "@" or "__" are annotations, not properties. Every JSON property is
          // typed Edm.String.
          if (!((String) k).startsWith("@") && !((String) k).startsWith("__")) {
            addProperty(type, (String) k, "Edm.String");
          }
        }
      }
    } else if (!text.isEmpty()) {
      try {
        Element root = XmlParser.factory().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // Matched by the literal qualified name, so only the "m" prefix is found. Only the first
        // entry's properties are read.
        NodeList props = root.getElementsByTagName("m:properties");
        if (props.getLength() > 0) {
          for (Node n = props.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
              String t = ((Element) n).getAttribute("m:type");
              // The name loses its prefix; a missing m:type is read as Edm.String.
              addProperty(type, n.getNodeName().substring(n.getNodeName().indexOf(':') + 1), t.isEmpty() ? "Edm.String" : t);
            }
          }
        }
      } catch (Exception e) {
        // Any parse failure is reported as a "500" naming the feed URL.
        throw new ODataException("500", "Invalid feed at " + url + ": " + e.getMessage(), e);
      }
    }
    Schema schema = new Schema();
    schema.namespace = "Feed";
    schema.alias = "";
    // The type is keyed "Feed." plus the name, the same key the set refers to.
    schema.entityTypes.put("Feed." + name, type);
    EntitySet set = new EntitySet();
    set.name = name;
    set.entityTypeName = "Feed." + name;
    set.entityType = type;
    schema.entitySets.add(set);
    schema.entitySetsByType.put(set.entityTypeName, set);
    result = new Metadata();
    result.url = url;
    result.schemas.add(schema);
  }

  private static void addProperty(EntityType type, String name, String edmType) {
    Property p = new Property();
    p.name = name;
    p.type = edmType;
    type.properties.add(p);
    type.propertiesByName.put(name, p);
  }

  public ResponseResult getResult() {
    return result;
  }
}

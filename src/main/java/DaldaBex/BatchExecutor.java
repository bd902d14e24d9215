/*
 * Turns a column's value into property rows, picking the form from the first character of the
 * trimmed text. "#" with a name found in tempTables gives that table's rows. "<" is parsed as XML,
 * where each child element of the root is a row and each of its child elements a cell. "[" or "{"
 * is streamed as JSON through a handler that opens a row per object and stores the values of its
 * members. Any other text, including a "#" name missing from tempTables, throws ODataException
 * 500.
 */
package DaldaBex;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Node;

/** The rows of a deep-insert value: a #TEMP table's rows, an XML document's row elements, or JSON objects. */
public class BatchExecutor {

  public static ConnectionProperties[] parseRows(Map<String, List<ConnectionProperties>> tempTables, String value, String column, String internalName,
      boolean trim, boolean lowerCase) throws Exception {
    List<ConnectionProperties> rows = new ArrayList<>();
    String text = value == null ? "" : value.trim();
    if (text.startsWith("#") && tempTables.containsKey(text)) {
      rows.addAll(tempTables.get(text));
    } else if (text.startsWith("<")) {
      Node root = XmlParser.factory().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
      for (Node row = root.getFirstChild(); row != null; row = row.getNextSibling()) {
        if (row.getNodeType() == Node.ELEMENT_NODE) {
          ConnectionProperties props = new ConnectionProperties();
          for (Node cell = row.getFirstChild(); cell != null; cell = cell.getNextSibling()) {
            if (cell.getNodeType() == Node.ELEMENT_NODE) {
              // Cell names may be lower-cased and texts trimmed; a repeated cell name replaces the
              // earlier value, unless the name ends in "#", which appends it.
              props.set(lowerCase ? cell.getNodeName().toLowerCase() : cell.getNodeName(), trim ? cell.getTextContent().trim() : cell.getTextContent());
            }
          }
          rows.add(props);
        }
      }
    } else if (text.startsWith("[") || text.startsWith("{")) {
      JsonReader reader = new JsonReader();
      reader.setHandler(new JsonContentHandler() {
        int depth;
        String name;

        public void startJsonElement(String n) {
          depth++;
          name = n;
          // Rows open at depth 2 under a top-level array and at depth 1 for a single object;
          // values are read one level deeper.
          if (depth == (text.startsWith("[") ? 2 : 1)) {
            rows.add(new ConnectionProperties());
          }
        }

        public void endJsonElement(String n) {
          depth--;
        }

        public void onJsonValue(String v) {
          if (!rows.isEmpty() && depth == (text.startsWith("[") ? 3 : 2)) {
            // The value goes under the name of the element opened last, unquoted and, if asked,
            // lower-cased.
            rows.get(rows.size() - 1).set(lowerCase ? name.toLowerCase() : name, StringUtils.unquote(v, true));
          }
        }

        public void onJsonStart() {
        }

        public void onJsonEnd() {
        }

        public void onText(String t) {
        }
      });
      reader.write(text.toCharArray(), 0, text.length());
      reader.parse();
    } else {
      throw new ODataException("500", "The value of " + column + " is no #TEMP table, XML or JSON: " + value);
    }
    return rows.toArray(new ConnectionProperties[0]);
  }
}

/*
 * Builds nested LinkedHashMaps from path/value pairs and writes them as compact JSON, in insertion
 * order.
 */
package DaldaBex;

import java.util.LinkedHashMap;
import java.util.Map;

// Builds a JSON object from values put at paths such as "/json/A/B"; toString() gives the compact text.
public class JsonBuilder {
  private final Map<String, Object> root = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public void put(String path, String value, JsonValueType type) {
    // The leading "/json/" is dropped; each middle name creates or reuses a nested object, and the
    // last name holds the value, so "/json/A/B" puts B inside A.
    String[] names = path.replaceFirst("^/json/", "").split("/");
    Map<String, Object> node = root;
    for (int i = 0; i < names.length - 1; i++)
      node = (Map<String, Object>) node.computeIfAbsent(names[i], k -> new LinkedHashMap<String, Object>());
    // STRING values are stored quoted by quoteJson, other types as raw text, and null as the
    // literal null. A repeated path replaces the value but keeps its first position.
    node.put(names[names.length - 1], value == null ? "null" : type == JsonValueType.STRING ? StringUtils.quoteJson(value) : value);
  }

  @Override
  public String toString() {
    return write(root, new StringBuilder()).toString();
  }

  @SuppressWarnings("unchecked")
  private static StringBuilder write(Map<String, Object> node, StringBuilder out) {
    out.append('{');
    for (Map.Entry<String, Object> e : node.entrySet()) {
      // A comma precedes every entry but the first, detected by the last character still being the
      // opening brace.
      if (out.charAt(out.length() - 1) != '{') out.append(',');
      out.append(StringUtils.quoteJson(e.getKey())).append(':');
      if (e.getValue() instanceof Map) write((Map<String, Object>) e.getValue(), out);
      else out.append(e.getValue());
    }
    return out.append('}');
  }
}

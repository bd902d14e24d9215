/*
 * Buffers JSON text as it arrives; finish parses it into maps, lists and scalar texts and pushes
 * one row to the RowListener per object found under a repeat path. Nested objects are flattened
 * into columns joined by the separator. Paths in mappings rename a column or, outside the rows,
 * supply document values such as the next link, which are added to every row. Each row is written
 * into the RequestContext before the listener is called, and rowCount counts them. Only the first
 * repeat path that reaches anything is used.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns a JSON response into rows: each element under a repeat path ("/json/value") is a row, its nested properties
 * flattened to Parent_Child; mapped paths ("/json/[@odata.nextLink]") give named columns on every row.
 */
public class JsonFlatParser {
  public static final ParserModes DEFAULT_MODE = ParserModes.DEFAULT;
  protected final RequestContext context;
  protected RowListener listener;
  protected ErrorParser errorParser;
  protected Hashtable mappings = new Hashtable();
  protected List repeatPaths = new ArrayList();
  /**
   * Each next-link path is looked up in mappings, and the column name found there is read from the
   * document values.
   */
  protected List<String> nextLinkPaths = new ArrayList<>();
  protected String separator = "_";
  protected boolean prettyPrint = true;
  /**
   * parse and parseChars only append here, so nothing is pushed before finish.
   */
  private final StringBuilder buffer = new StringBuilder();
  public String nextLink;
  public int rowCount;

  public JsonFlatParser(RequestContext context) {
    this.context = context;
  }

  public void setMode(ParserModes mode) {
  }

  public void setPrettyPrintAggregates(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public void setListener(RowListener listener) {
    this.listener = listener;
  }

  public void setPathSeparator(char separator) {
    this.separator = String.valueOf(separator);
  }

  public void setErrorParser(ErrorParser errorParser) {
    this.errorParser = errorParser;
  }

  public void setRepeatNameMappings(Hashtable mappings) {
  }

  public void setNextLinkPaths(List<String> paths) {
    nextLinkPaths = paths;
  }

  public void setStrictMode(boolean strict) {
  }

  public void setJsonValueDelimiter(String delimiter) {
  }

  public void setValueDelimiter(String delimiter) {
  }

  public void setMappings(Hashtable mappings) {
    this.mappings = mappings;
  }

  public void setRepeatPaths(ArrayList paths) {
    repeatPaths = paths;
  }

  public void parse(String text) {
    buffer.append(text);
  }

  public void parseChars(char[] chars, int start, int length) {
    buffer.append(chars, start, length);
  }

  public String getNextLink() {
    return nextLink;
  }

  /** Parses the whole document and pushes its rows, with the document-level values (count, next link) on each. */
  public void finish() throws ODataException {
    // Blank input pushes nothing and leaves the buffer as it is.
    if (buffer.toString().trim().isEmpty()) {
      return;
    }
    Object doc = parseJson(buffer.toString());
    // Emptied before pushing, so the next page can be fed in afresh.
    buffer.setLength(0);
    // A document the error parser recognises gives no rows and no next link.
    if (errorParser != null && errorParser.check(doc)) {
      return;
    }
    Map<String, String> documentValues = new LinkedHashMap<>();
    collect(doc, "/json", documentValues, null);
    for (String p : nextLinkPaths) {
      // Only while nextLink is null, so the first path that yields a value wins.
      if (nextLink == null) {
        nextLink = documentValues.get(String.valueOf(mappings.get(p)));
      }
    }
    // Repeat paths are tried in order, each with "/json" stripped, e.g. "/value". With
    // "/json/value" and "/json/d/results", a document holding "value" never reads "d/results".
    for (Object p : repeatPaths) {
      if (pushAll(doc, (String) p, ((String) p).substring("/json".length()), documentValues)) {
        break;
      }
    }
  }

  // pushes the objects at the path, through the arrays on the way; an entity passed on the way (the parent of a
  // navigation) gives its "parentid:" properties to the rows under it
  private boolean pushAll(Object node, String path, String rest, Map<String, String> values) throws ODataException {
    // Lists are passed through: each element follows the same remaining path. An empty list at the
    // end of the path counts as found, so an empty result set still ends the search over the other
    // repeat paths.
    if (node instanceof List) {
      boolean found = false;
      for (Object item : (List) node) {
        found = pushAll(item, path, rest, values) || found;
      }
      return found || ((List) node).isEmpty() && rest.isEmpty();
    }
    if (!(node instanceof Map)) {
      return false;
    }
    // One leading slash is removed; when nothing remains, this object is a row.
    rest = rest.startsWith("/") ? rest.substring(1) : rest;
    if (rest.isEmpty()) {
      pushRow(path, (Map) node, values);
      return true;
    }
    // A copy, so parent ids added at this level reach only the rows beneath this entity and not
    // its siblings.
    Map<String, String> inner = new LinkedHashMap<>(values);
    // For each setting named "parentid:X", this entity's scalar property X is stored under the
    // name context.getValue returns for that setting; object and array values are skipped.
    for (String name : context.getSettings().matchNames("parentid:*")) {
      Object v = ((Map) node).get(name.substring("parentid:".length()));
      if (v != null && !(v instanceof Map) && !(v instanceof List)) {
        inner.put(context.getValue(name), text(v));
      }
    }
    String part = rest.indexOf('/') < 0 ? rest : rest.substring(0, rest.indexOf('/'));
    // A bracketed segment such as "[@odata.x]" is looked up without its brackets.
    Object child = ((Map) node).get(part.startsWith("[") ? part.substring(1, part.length() - 1) : part);
    // Once the child exists the path counts as found, even if nothing was pushed beneath it; a
    // missing child gives false.
    return child != null && (pushAll(child, path, rest.substring(part.length()), inner) || true);
  }

  protected void pushRow(String path, Map item, Map<String, String> documentValues) throws ODataException {
    Map<String, String> row = new LinkedHashMap<>();
    // Flattened first, so a document value with the same name as a column overwrites it.
    flatten(item, path, "", row);
    row.putAll(documentValues);
    for (Map.Entry<String, String> e : row.entrySet()) {
      // Written into the context before onPushRow, since the listener reads the row from there.
      context.setValue(e.getKey(), e.getValue());
    }
    rowCount++;
    listener.onPushRow(context);
  }

  private void flatten(Map item, String path, String prefix, Map<String, String> row) {
    for (Object k : item.keySet()) {
      String key = (String) k;
      Object v = item.get(key);
      String p = path + "/" + segment(key);
      // A nested object is flattened unless its own path is mapped; {"Addr":{"City":"X"}} gives
      // the column Addr_City.
      if (v instanceof Map && mappings.get(p) == null) {
        flatten((Map) v, p, prefix + key + separator, row);
      } else {
        Object mapped = mappings.get(p);
        String name = mapped != null ? (String) mapped : prefix + key;
        // Unmapped "@…", "odata.…" and "__metadata" keys are dropped; if mapped, they are kept
        // under the mapped name.
        if (mapped != null || !(key.startsWith("@") || key.startsWith("odata.") || key.equals("__metadata"))) {
          // Every scalar is a String here (parseJson keeps scalars as text), so it goes through
          // text; objects and arrays are stored as their JSON text.
          row.put(name, v instanceof String ? text(v) : toJson(v));
        }
      }
    }
  }

  /** Values at the mapped paths outside the rows. */
  private void collect(Object node, String path, Map<String, String> out, String unused) {
    // Stops at repeat paths and at anything that is not an object, so mapped values inside arrays
    // are never collected.
    if (repeatPaths.contains(path) || !(node instanceof Map)) {
      return;
    }
    for (Object k : ((Map) node).keySet()) {
      Object v = ((Map) node).get(k);
      String p = path + "/" + segment((String) k);
      // Only scalars (all Strings here) at mapped paths are collected; a mapped object path is
      // walked into, not stored.
      if (v instanceof String && mappings.get(p) != null) {
        out.put((String) mappings.get(p), text(v));
      } else if (v instanceof Map) {
        collect(v, p, out, null);
      }
    }
  }

  private static String segment(String key) {
    // Bracketing lets mapping paths name such keys: "@odata.count" becomes "[@odata.count]".
    return key.indexOf('.') >= 0 || key.indexOf('@') >= 0 ? "[" + key + "]" : key;
  }

  /**
   * Walks a "/json/…" path through objects only, skipping empty segments and stripping brackets; a
   * step that meets a non-object, or a missing key, gives null.
   */
  protected static Object select(Object doc, String path) {
    Object node = doc;
    for (String part : path.substring("/json".length()).split("/")) {
      if (part.isEmpty()) {
        continue;
      }
      if (!(node instanceof Map)) {
        return null;
      }
      node = ((Map) node).get(part.startsWith("[") ? part.substring(1, part.length() - 1) : part);
    }
    return node;
  }

  /** The text of a scalar: strings unquoted, null as null. */
  static String text(Object scalar) {
    // Scalar texts keep their quotes from parseJson; "null" (or a Java null) gives null, and
    // anything else goes through StringUtils.unquote.
    String s = String.valueOf(scalar);
    return s.equals("null") ? null : StringUtils.unquote(s, true);
  }

  static String toJson(Object v) {
    if (v instanceof Map) {
      StringBuilder sb = new StringBuilder("{");
      for (Object k : ((Map) v).keySet()) {
        sb.append(sb.length() > 1 ? "," : "").append(StringUtils.quoteJson((String) k)).append(':').append(toJson(((Map) v).get(k)));
      }
      return sb.append('}').toString();
    }
    if (v instanceof List) {
      StringBuilder sb = new StringBuilder("[");
      for (Object item : (List) v) {
        sb.append(sb.length() > 1 ? "," : "").append(toJson(item));
      }
      return sb.append(']').toString();
    }
    // Scalars are already JSON text, so they are appended unchanged.
    return String.valueOf(v);
  }

  /** A JSON document as maps, lists and scalar texts (strings keep their quotes). */
  static Object parseJson(String text) {
    // The one-element array shares the read position among the recursive helpers.
    int[] pos = {0};
    return value(text, pos);
  }

  private static Object value(String s, int[] pos) {
    skip(s, pos);
    char c = s.charAt(pos[0]);
    if (c == '{') {
      Map<String, Object> map = new LinkedHashMap<>();
      pos[0]++;
      skip(s, pos);
      while (s.charAt(pos[0]) != '}') {
        // The key is read as a scalar and unquoted; the character after it is taken to be ":" and
        // skipped unchecked.
        String key = StringUtils.unquote(scalar(s, pos), true);
        skip(s, pos);
        pos[0]++;
        map.put(key, value(s, pos));
        skip(s, pos);
        if (s.charAt(pos[0]) == ',') {
          pos[0]++;
          skip(s, pos);
        }
      }
      pos[0]++;
      return map;
    }
    if (c == '[') {
      List<Object> list = new ArrayList<>();
      pos[0]++;
      skip(s, pos);
      while (s.charAt(pos[0]) != ']') {
        list.add(value(s, pos));
        skip(s, pos);
        if (s.charAt(pos[0]) == ',') {
          pos[0]++;
        }
        skip(s, pos);
      }
      pos[0]++;
      return list;
    }
    return scalar(s, pos);
  }

  /**
   * A string is returned with its quotes and escapes as written; a backslash skips the next
   * character, so \" does not end it. Other scalars run to the next delimiter, e.g. "42," gives
   * "42".
   */
  private static String scalar(String s, int[] pos) {
    int start = pos[0];
    if (s.charAt(pos[0]) == '"') {
      pos[0]++;
      while (s.charAt(pos[0]) != '"') {
        pos[0] += s.charAt(pos[0]) == '\\' ? 2 : 1;
      }
      pos[0]++;
    } else {
      while (pos[0] < s.length() && ",}] \t\r\n:".indexOf(s.charAt(pos[0])) < 0) {
        pos[0]++;
      }
    }
    return s.substring(start, pos[0]);
  }

  private static void skip(String s, int[] pos) {
    while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
      pos[0]++;
    }
  }
}

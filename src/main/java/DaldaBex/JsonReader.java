/*
 * Holds two separate JSON readers that share no state. The streaming one collects written text
 * and, once its brackets balance, walks the document, calling the JsonContentHandler at the start
 * and end of each element and for each scalar. The DOM one, fed by load or setInput, parses text
 * into maps, lists, strings, Booleans and BigDecimals. select or setXPath then moves a current
 * node, which getText and getChildCount read.
 */
package DaldaBex;

public class JsonReader {
  private JsonContentHandler handler;
  private final StringBuilder input = new StringBuilder();
  private boolean validating;
  private int pos;

  public void setHandler(JsonContentHandler handler) {
    this.handler = handler;
  }

  public void setValidating(boolean validating) {
    this.validating = validating;
  }

  public void setOption(String option) {
  }

  public void write(char[] text, int start, int length) {
    input.append(text, start, length);
  }

  /** Parses what has arrived once it holds a whole document: root "json", properties by name, array items "". */
  public void parse() {
    String text = input.toString();
    // Nothing happens until the buffered text is a whole document, so a document can be written in
    // pieces across calls; until then the buffer is kept.
    if (text.trim().isEmpty() || !isComplete(text)) {
      return;
    }
    // Emptied before the handler runs, so text written during the callbacks starts a new document.
    input.setLength(0);
    pos = 0;
    handler.onJsonStart();
    value(text, "json");
    handler.onJsonEnd();
  }

  /**
   * Counts brackets outside strings, skipping escaped characters. The text is complete when a
   * bracket was opened, depth is back to zero and no string is open, so "{\"a\":[1" (depth 2) is
   * not, and a bare scalar such as "42" never is.
   */
  private static boolean isComplete(String s) {
    int depth = 0;
    boolean inString = false, started = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (inString) {
        if (c == '\\') {
          i++;
        } else if (c == '"') {
          inString = false;
        }
      } else if (c == '"') {
        inString = true;
      } else if (c == '{' || c == '[') {
        depth++;
        started = true;
      } else if (c == '}' || c == ']') {
        depth--;
      }
    }
    return started && depth == 0 && !inString;
  }

  /**
   * Each value is wrapped in startJsonElement/endJsonElement with its name: the property name, ""
   * for array items, "json" for the root. A scalar's raw text, quotes kept, goes to onText and
   * then onJsonValue.
   */
  private void value(String s, String name) {
    skip(s);
    handler.startJsonElement(name);
    char c = s.charAt(pos);
    if (c == '{') {
      pos++;
      skip(s);
      while (s.charAt(pos) != '}') {
        String key = StringUtils.unquote(scalar(s), true);
        skip(s);
        // Skips the character after the key, taken to be ":".
        pos++;
        value(s, key);
        skip(s);
        if (s.charAt(pos) == ',') {
          pos++;
          skip(s);
        }
      }
      pos++;
    } else if (c == '[') {
      pos++;
      skip(s);
      while (s.charAt(pos) != ']') {
        value(s, "");
        skip(s);
        if (s.charAt(pos) == ',') {
          pos++;
        }
        skip(s);
      }
      pos++;
    } else {
      String v = scalar(s);
      handler.onText(v);
      handler.onJsonValue(v);
    }
    handler.endJsonElement(name);
  }

  private String scalar(String s) {
    int start = pos;
    if (s.charAt(pos) == '"') {
      pos++;
      while (s.charAt(pos) != '"') {
        pos += s.charAt(pos) == '\\' ? 2 : 1;
      }
      pos++;
    } else {
      while (pos < s.length() && ",}] \t\r\n:".indexOf(s.charAt(pos)) < 0) {
        pos++;
      }
    }
    return s.substring(start, pos);
  }

  private void skip(String s) {
    while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
      pos++;
    }
  }


  // DOM flavour: load(text) parses, then select paths: /json root, /name member, /[n] array element (from 1).
  private String domText = "";
  /**
   * domRoot is the parsed document; domCurrent is the selected node, starting at the root.
   */
  private Object domRoot;
  private Object domCurrent;
  private int domPos;

  public void load(String text) {
    domText = text == null ? "" : text;
    domPos = 0;
    // Cleared first so that, if parsing throws, no earlier document can still be selected.
    domRoot = domCurrent = null;
    domRoot = domCurrent = readJsonValue();
    skipJsonSpace();
    // Text after the value, other than whitespace, is rejected with its position.
    if (domPos < domText.length()) throw new CryptoException(202, "Invalid JSON at " + domPos);
  }

  public boolean hasXPath(String path) {
    return findJsonPath(path) != null;
  }

  public void select(String path) {
    Object o = findJsonPath(path);
    // A path that finds nothing throws 604 and leaves the selection unchanged.
    if (o == null) throw new CryptoException(604, "JSON path not found: " + path);
    domCurrent = o;
  }

  // text of the selected value; "" for null, an object or an array
  public String getText() {
    Object o = domCurrent;
    // Numbers use toPlainString, so 1e3 reads "1000"; strings and Booleans give their text; a JSON
    // null was stored as "".
    if (o instanceof java.math.BigDecimal) return ((java.math.BigDecimal)o).toPlainString();
    return o instanceof String || o instanceof Boolean ? o.toString() : "";
  }

  // members of the selected object or elements of the selected array
  public int getChildCount() {
    return domCurrent instanceof java.util.Map ? ((java.util.Map<?, ?>)domCurrent).size()
        : domCurrent instanceof java.util.List ? ((java.util.List<?>)domCurrent).size() : 0;
  }

  private Object findJsonPath(String path) {
    // The path must be "/json" or start with "/json/"; substring(5) drops "/json".
    if (domRoot == null || path == null || !(path.equals("/json") || path.startsWith("/json/"))) return null;
    Object o = domRoot;
    for (String part : path.substring(5).split("/")) {
      if (part.isEmpty()) continue;
      // On a list, "[n]" counts from 1, so "/json/items/[1]" is the first element and an index out
      // of range gives null; on an object, the segment is looked up as a key.
      if (part.startsWith("[") && part.endsWith("]") && o instanceof java.util.List) {
        int i = Integer.parseInt(part.substring(1, part.length() - 1));
        java.util.List<?> l = (java.util.List<?>)o;
        o = i >= 1 && i <= l.size() ? l.get(i - 1) : null;
      } else {
        o = o instanceof java.util.Map ? ((java.util.Map<?, ?>)o).get(part) : null;
      }
      // A JSON null is stored as "", not Java null, so it still counts as found; only a missing
      // member or element fails.
      if (o == null) return null;
    }
    return o;
  }

  private void skipJsonSpace() {
    while (domPos < domText.length() && Character.isWhitespace(domText.charAt(domPos))) domPos++;
  }

  private Object readJsonValue() {
    skipJsonSpace();
    if (domPos >= domText.length()) throw new CryptoException(202, "Unexpected end of JSON");
    char c = domText.charAt(domPos);
    if (c == '{') {
      java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
      domPos++;
      skipJsonSpace();
      // An empty object is handled before the loop, which expects a member name.
      if (domText.charAt(domPos) == '}') { domPos++; return m; }
      while (true) {
        skipJsonSpace();
        String name = readJsonString();
        skipJsonSpace();
        expectJson(':');
        m.put(name, readJsonValue());
        skipJsonSpace();
        // Reads the character after a member and advances past it: "}" ends the object, ","
        // continues, anything else is an error.
        if (domText.charAt(domPos++) == '}') return m;
        if (domText.charAt(domPos - 1) != ',') throw new CryptoException(202, "Invalid JSON at " + domPos);
      }
    }
    if (c == '[') {
      java.util.List<Object> l = new java.util.ArrayList<>();
      domPos++;
      skipJsonSpace();
      if (domText.charAt(domPos) == ']') { domPos++; return l; }
      while (true) {
        l.add(readJsonValue());
        skipJsonSpace();
        if (domText.charAt(domPos++) == ']') return l;
        if (domText.charAt(domPos - 1) != ',') throw new CryptoException(202, "Invalid JSON at " + domPos);
      }
    }
    if (c == '"') return readJsonString();
    // Keywords match as a prefix; null becomes "", so hasXPath finds it and getText gives "".
    for (String w : new String[] {"true", "false", "null"}) {
      if (domText.startsWith(w, domPos)) {
        domPos += w.length();
        return w.equals("null") ? "" : Boolean.valueOf(w);
      }
    }
    // A number is the longest run of the characters + - . e E and digits, parsed as BigDecimal, so
    // "-1.5e2" gives -150; an empty or malformed run becomes CryptoException 202.
    int start = domPos;
    while (domPos < domText.length() && "+-.eE0123456789".indexOf(domText.charAt(domPos)) >= 0) domPos++;
    try {
      return new java.math.BigDecimal(domText.substring(start, domPos));
    } catch (NumberFormatException e) {
      throw new CryptoException(202, "Invalid JSON at " + start);
    }
  }

  private void expectJson(char c) {
    if (domPos >= domText.length() || domText.charAt(domPos++) != c) throw new CryptoException(202, "Invalid JSON at " + domPos);
  }

  private String readJsonString() {
    expectJson('"');
    StringBuilder b = new StringBuilder();
    while (true) {
      char c = domText.charAt(domPos++);
      if (c == '"') return b.toString();
      if (c != '\\') { b.append(c); continue; }
      c = domText.charAt(domPos++);
      if (c == 'u') { b.append((char)Integer.parseInt(domText.substring(domPos, domPos + 4), 16)); domPos += 4; }
      else b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
    }
  }


  // the DOM is built by load, which setInput calls
  public void setBuildDom(boolean buildDom) {
  }

  /**
   * Passes the option to setOption, whose body is empty, and returns "".
   */
  public String config(String option) {
    setOption(option);
    return "";
  }

  public void setInput(String text) {
    load(text);
  }

  /**
   * Checked first, so a missing path raises a checked JsonException rather than select's
   * CryptoException.
   */
  public void setXPath(String path) throws JsonException {
    if (!hasXPath(path)) {
      throw new JsonException("No element at " + path);
    }
    select(path);
  }


}

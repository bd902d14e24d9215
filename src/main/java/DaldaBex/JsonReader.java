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
    if (text.trim().isEmpty() || !isComplete(text)) {
      return;
    }
    input.setLength(0);
    pos = 0;
    handler.onJsonStart();
    value(text, "json");
    handler.onJsonEnd();
  }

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

  private java.util.Map<String, String> dom;
  private String selected;

  //DOM mode: parse() records each element's path ("/json/a/b") and value for setXPath/getText
  public void setBuildDom(boolean buildDom) {
    if (!buildDom) {
      dom = null;
      return;
    }
    dom = new java.util.HashMap<>();
    final java.util.ArrayDeque<String> path = new java.util.ArrayDeque<>();
    handler = new JsonContentHandler() {
      public void startJsonElement(String name) {
        path.addLast((path.isEmpty() ? "/" : path.peekLast() + "/") + name);
        dom.put(path.peekLast(), null);
      }

      public void endJsonElement(String name) {
        path.removeLast();
      }

      public void onJsonValue(String value) {
        dom.put(path.peekLast(), value);
      }

      public void onJsonStart() {
      }

      public void onJsonEnd() {
      }

      public void onText(String text) {
      }
    };
  }

  public String config(String option) {
    setOption(option);
    return "";
  }

  public void setInput(String text) {
    input.setLength(0);
    input.append(text);
  }

  public void setXPath(String path) throws JsonException {
    if (!hasXPath(path)) {
      throw new JsonException("No element at " + path);
    }
    selected = path;
  }

  public boolean hasXPath(String path) {
    return dom != null && dom.containsKey(path);
  }

  //the selected element's value: a string unescaped, a number as written
  public String getText() throws JsonException {
    if (selected == null) {
      throw new JsonException("No element is selected.");
    }
    return StringUtils.unquote(dom.get(selected), true);
  }
}

/*
 * A mutable text buffer around one StringBuilder, with many alias methods. append, appendInt,
 * appendLong and appendFormat add to the end. set, format, replace, trim, lowerCase, keepRange,
 * keepFrom and urlDecode rebuild the whole text by clearing it and storing their result. value,
 * get, text, getText and toString return the current text as a String.
 */
package DaldaBex;

public class TextBuilder {

  private final StringBuilder text = new StringBuilder();

  public TextBuilder append(String s) {
    text.append(s);
    return this;
  }

  public String value() {
    return text.toString();
  }


  public String toString() {
    return text.toString();
  }

  public void appendInt(int value) {
    text.append(value);
  }

  public String getText() {
    return text.toString();
  }


  public void set(String s) {
    text.setLength(0);
    // set(null) leaves the text empty.
    if (s != null) text.append(s);
  }

  public String get() {
    return value();
  }

  public String text() {
    return value();
  }

  public void clear() {
    text.setLength(0);
  }

  public int length() {
    return text.length();
  }

  public void append(char c) {
    text.append(c);
  }

  public void append(long n) {
    text.append(n);
  }

  public void append(TextBuilder t) {
    text.append(t.value());
  }

  public void appendLong(long n) {
    text.append(n);
  }

  // percent-encoded UTF-8; keeps '/' and the unreserved characters
  public void appendEncoded(String s) {
    for (byte b : (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
      // Each UTF-8 byte becomes a char from 0 to 255, so a character of several bytes is escaped
      // byte by byte. For example, 'é' (C3 A9) becomes %C3%A9 and a space becomes %20.
      char c = (char)(b & 0xff);
      if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-._~/".indexOf(c) >= 0) text.append(c);
      else text.append('%').append(String.format("%02X", (int)c));
    }
  }

  // Base64 of the UTF-8 bytes of the first n characters
  public void setEncoded(String s, int n) {
    set(java.util.Base64.getEncoder().encodeToString(s.substring(0, n).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
  }

  /**
   * Replaces the whole text, whereas appendFormat adds to the end.
   */
  public void format(String format, Object... args) {
    set(String.format(format, args));
  }

  public void setFormat(String format, Object... args) {
    format(format, args);
  }

  public void appendFormat(String format, Object... args) {
    text.append(String.format(format, args));
  }

  public void replace(String from, String to) {
    set(value().replace(from, to));
  }

  public void trim() {
    set(value().trim());
  }

  public void lowerCase() {
    set(value().toLowerCase());
  }

  public void normalize() {
    trim();
  }

  public void compact() {
    trim();
  }

  /**
   * The bounds follow StringBuilder.substring, so indexes out of range throw
   * StringIndexOutOfBoundsException.
   */
  public void keepRange(int from, int to) {
    set(text.substring(from, to));
  }

  public void keepFrom(int from) {
    set(text.substring(from));
  }

  /**
   * StringBuilder.delete clamps the end to the length, so an n past the end empties the text, and
   * a negative n throws.
   */
  public void deleteFirst(int n) {
    text.delete(0, n);
  }

  public void removeFirst(int n) {
    deleteFirst(n);
  }

  public String substring(int from) {
    return text.substring(from);
  }

  public String substringFrom(int from) {
    return substring(from);
  }

  /**
   * Returns -1 when the character is absent.
   */
  public int indexOf(char c) {
    return text.indexOf(String.valueOf(c));
  }

  public boolean contains(String s) {
    return text.indexOf(s) >= 0;
  }

  public boolean startsWith(String s) {
    return value().startsWith(s);
  }

  public boolean endsWith(String s) {
    return value().endsWith(s);
  }

  public boolean isEqual(String s) {
    return value().equals(s);
  }

  public boolean equalsValue(String s) {
    return isEqual(s);
  }

  public boolean equalsIgnoreCase(String s) {
    return value().equalsIgnoreCase(s);
  }

  // decodes %XX only; '+' stays
  public void urlDecode() {
    String s = value();
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    int i = 0;
    while (i < s.length()) {
      // A '%' is decoded only when two hex digits follow it; a bare or malformed '%' falls to the
      // else branch and is copied as it is.
      if (s.charAt(i) == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
        out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
        i += 3;
      } else {
        // Copies the literal run up to the next '%' as UTF-8 bytes. For example, "a%2Fb%zz"
        // becomes "a/b%zz".
        int j = s.indexOf('%', i + 1);
        byte[] b = s.substring(i, j < 0 ? s.length() : j).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
        i = j < 0 ? s.length() : j;
      }
    }
    set(new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
  }

  public void decode() {
    urlDecode();
  }

  public long toLong() {
    // Surrounding spaces are allowed. Empty or non-numeric text throws NumberFormatException.
    return Long.parseLong(value().trim());
  }



}

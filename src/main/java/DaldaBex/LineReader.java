/*
 * Splits text at a literal separator and hands the pieces out in order through hasNext and next.
 */
package DaldaBex;

// Splits text into lines at a separator.
public class LineReader {
  private String[] lines = new String[0];
  private int pos;
  private boolean skipEmpty;

  public void setText(String text, String separator) {
    // Quoting makes regex characters match literally, and the -1 limit keeps trailing empty
    // pieces; null text yields one empty line.
    lines = (text == null ? "" : text).split(java.util.regex.Pattern.quote(separator), -1);
    pos = 0;
  }

  public void setSkipEmpty(boolean skipEmpty) {
    this.skipEmpty = skipEmpty;
  }

  public boolean hasNext() {
    while (skipEmpty && pos < lines.length && lines[pos].isEmpty()) pos++;
    return pos < lines.length;
  }

  public String next() {
    return hasNext() ? lines[pos++] : null;
  }
}

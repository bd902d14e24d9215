package DaldaBex;

import java.util.ArrayList;
import java.util.List;

/** Splits a multipart/mixed body ($batch response) into parts: each part's header block and its content. */
public class MultipartReader {
  private String boundary, content = "";
  private final List<String[]> parts = new ArrayList<>();

  public void setContentType(String contentType) {
    // 9 is the length of "boundary=". The value ends at ';' or a line break, and quotes are
    // dropped.
    int i = contentType.toLowerCase().indexOf("boundary=");
    if (i >= 0) {
      boundary = contentType.substring(i + 9).split("[;\\r\\n]")[0].trim().replace("\"", "");
    }
  }

  public void setContent(String content) {
    this.content = content == null ? "" : content;
  }

  public void setOption(String option) {
  }

  public void parse() {
    parts.clear();
    // Chunk 0 is the text before the first delimiter and is skipped. A chunk that starts with "--"
    // follows the closing delimiter and ends the loop.
    String[] chunks = content.split("--" + java.util.regex.Pattern.quote(boundary));
    for (int i = 1; i < chunks.length; i++) {
      String chunk = chunks[i];
      if (chunk.startsWith("--")) {
        break;
      }
      chunk = chunk.replaceFirst("^\\r?\\n", "");
      // Headers end only at CRLF CRLF. With none, the whole chunk counts as headers and the body
      // is empty.
      int end = chunk.indexOf("\r\n\r\n");
      String headers = end < 0 ? chunk : chunk.substring(0, end);
      // the line break before the next boundary belongs to the boundary
      String body = end < 0 ? "" : chunk.substring(end + 4).replaceFirst("\\r?\\n$", "");
      parts.add(new String[] {headers, body});
    }
  }

  public int getPartCount() {
    return parts.size();
  }

  public String getPartHeaders(int index) {
    return parts.get(index)[0];
  }

  public String getPartContent(int index) {
    return parts.get(index)[1];
  }

  public String getPartContentType(int index) {
    for (String line : parts.get(index)[0].split("\r?\n")) {
      if (line.toLowerCase().startsWith("content-type:")) {
        return line.substring(13).trim();
      }
    }
    return "";
  }
}

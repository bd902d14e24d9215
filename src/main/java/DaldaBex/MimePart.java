package DaldaBex;

// One part of a multipart MIME body: its header lines and its data (kept as is).
class MimePart {
  private String headers;
  private final byte[] data;

  MimePart(String headers, int encoding, byte[] data) {
    this.headers = headers == null ? "" : headers;
    this.data = data;
  }

  void setHeaders(String value) {
    headers = value == null ? "" : value;
  }

  String getHeaders() {
    return headers;
  }

  byte[] getData() {
    return data;
  }

  String getContentTypeHeader() {
    for (String line : headers.split("\r?\n"))
      if (line.toLowerCase().startsWith("content-type:")) return line;
    return "";
  }

  String getContentType() {
    String line = getContentTypeHeader();
    return line.isEmpty() ? "" : line.substring(13).trim();
  }
}

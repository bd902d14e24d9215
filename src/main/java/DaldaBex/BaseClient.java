/*
 * Keeps the settings and state of one request and runs it through an HttpTransport. Subclasses set
 * a URL and a body; execute then adds the Authorization, Content-Type and OtherHeaders headers,
 * sends, throws on status 400 and above, and parses a JSON reply into jsonReader for the path
 * readers. Downloads set the downloading flag, so the body stays raw until completeDownload writes
 * it to LocalFile or Data. Uploads read an input stream (cached in a temp file), LocalFile or
 * Data. uploadResumed sends them in CHUNK fragments and depends on uploadBlock to move
 * uploadOffset forward.
 */
package DaldaBex;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Base of the JSON REST clients: request building, the HTTP exchange, JSON navigation over the last
 * response, upload sessions, and the upload and download data (LocalFile, or Data in memory).
 * The value of Authorization is sent as the Authorization header.
 */
public abstract class BaseClient {
  // fragments of a resumed upload: a multiple of 320 KiB
  private static final int CHUNK = 10 * 327680;
  // at most this much data is sent in one request
  private static final long BUFFER_LIMIT = 4L * 1024 * 1024;

  /**
   * A download byte range; formatRange adds the "bytes=" prefix when the value lacks it.
   */
  protected TextBuilder range = new TextBuilder();
  /**
   * KeyValue pairs from addQueryParam, emptied by clearRequest and reset.
   */
  protected Vector queryParams = new Vector();
  /**
   * The bytes of a resumed upload already sent; the next fragment starts here, and so does the
   * Range header when no Range is set.
   */
  protected long uploadOffset;
  protected boolean resumeUpload;
  protected boolean uploading;
  protected InputStream uploadStream;
  protected boolean overwrite;
  protected boolean appendResults;
  protected JsonWriter jsonWriter = new JsonWriter();
  protected JsonReader jsonReader = new JsonReader();

  private final HttpTransport transport = new HttpTransport();
  private String authorization = "";
  private String contentType = "application/json";
  private String otherHeaders = "";
  private int transferMode = 1;
  private String url = "";
  /**
   * Only requestLength bytes from requestOffset are sent; a length of 0 means no body, and then a
   * positive uploadSize makes execute send the file or stream.
   */
  private byte[] requestBody;
  private int requestOffset, requestLength;
  private String localFile = "";
  private byte[] data = new byte[0];
  private String logLevel = "1";
  /**
   * Set by getUploadLength, which fillUploadBuffer needs to have run first.
   */
  private ByteBuffer uploadBuffer;
  /**
   * The temp file of a cached stream; while it is set, it takes precedence over LocalFile in
   * execute.
   */
  private String uploadFile = "";
  /**
   * -1 means no upload; it is set by setUploadSize and cleared by prepareUpload, endUpload and
   * resetRequest.
   */
  private long uploadSize = -1;
  /**
   * While true, execute neither replaces nor refills jsonReader, so the previous response can
   * still be selected.
   */
  private boolean downloading;

  public BaseClient(Object owner, Object config) {
  }

  // Public entry of the settings: "Name" reads one, "Name=Value" sets it.
  public String config(String setting) {
    return accessProperty(new PropertyRequest(setting));
  }

  /**
   * Only LogLevel and Timeout are handled here; a set, or any other name, returns the empty
   * string.
   */
  protected String accessProperty(PropertyRequest r) throws GraphException {
    if (r.matches("LogLevel")) {
      if (r.isGet()) return logLevel;
      logLevel = r.getValue();
    } else if (r.matches("Timeout")) {
      if (r.isGet()) return "" + transport.timeout;
      // The timeout is written into the transport, so it holds for every later send.
      transport.timeout = r.getInt();
    }
    return "";
  }

  public String getAuthorization() {
    return authorization;
  }

  public void setAuthorization(String value) {
    // Null is stored as empty, so execute's length test always has a string to check.
    authorization = value == null ? "" : value;
  }

  public void setRange(String value) {
    range.set(value);
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = value == null ? "" : value;
  }

  // 1 normal, 0 resumable upload
  public int getTransferMode() {
    return transferMode;
  }

  public void setTransferMode(int value) {
    transferMode = value;
  }

  public String getOtherHeaders() {
    return otherHeaders;
  }

  public void setOtherHeaders(String value) {
    otherHeaders = value == null ? "" : value;
  }

  // The file uploaded from, or downloaded to; when empty, Data is used.
  public String getLocalFile() {
    return localFile;
  }

  public void setLocalFile(String value) {
    localFile = value == null ? "" : value;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] value) {
    data = value == null ? new byte[0] : value;
  }

  public void setOverwrite(boolean value) {
    overwrite = value;
  }

  public void setResumeUpload(boolean value) {
    resumeUpload = value;
  }

  public void setUploadStream(InputStream value) {
    uploadStream = value;
  }

  public void setAppendResults(boolean value) {
    appendResults = value;
  }

  /**
   * resumeUpload, uploadStream, LogLevel and Timeout survive a reset; resetRequest also clears the
   * URL and the upload size.
   */
  public void reset() {
    setAuthorization("");
    contentType = "application/json";
    otherHeaders = "";
    transferMode = 1;
    localFile = "";
    data = new byte[0];
    range.clear();
    queryParams.clear();
    uploadOffset = 0;
    overwrite = false;
    appendResults = false;
    resetRequest();
  }

  protected abstract void sendRequest(String url, int method, byte[] data, int length, boolean logAll);

  protected void uploadBlock(ByteBuffer chunk, long total) {
  }

  protected void resetFlags() {
    downloading = false;
  }

  protected void handleError(TextBuilder body) {
  }

  protected int len(String s) {
    return s == null ? 0 : s.length();
  }

  protected void requireValue(String v, String message) {
    if (len(v) == 0) throw new GraphException(202, message);
  }

  protected int compareText(String a, String b) {
    // Null counts as empty and case is ignored, so compareText(null, "") and compareText("ab",
    // "AB") are both 0.
    return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
  }

  protected void split(String s, String sep, StringList out) {
    out.clear();
    if (len(s) == 0) return;
    // The separator is quoted, so it matches literally, and the limit of -1 keeps trailing empty
    // parts: "a,,b," gives "a", "", "b", "". Empty input gives an empty list, not one empty part.
    for (String p : s.split(java.util.regex.Pattern.quote(sep), -1)) out.add(p);
  }

  protected void join(StringList list, String sep, TextBuilder out) {
    out.set(String.join(sep, list));
  }

  protected void addQueryParam(String name, String value) {
    queryParams.add(new KeyValue(name, value));
  }

  protected void addIntQueryParam(String name, int value) {
    addQueryParam(name, "" + value);
  }

  protected void request(String url, int method, String body) {
    byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    sendRequest(url, method, b, b.length, false);
  }

  // the response is content, not JSON
  protected void requestContent(String url, int method, String body, boolean logAll) {
    // The flag is set before sending, so execute leaves the content out of the JSON reader.
    downloading = true;
    request(url, method, body);
  }

  protected void setUrl(String value) {
    url = value;
  }

  protected void setRequestBody(byte[] body, int offset, int length) {
    requestBody = body;
    requestOffset = offset;
    requestLength = length;
  }

  // The HTTP exchange with the URL, Authorization, Content-Type, OtherHeaders and body set before.
  protected void execute(int method, boolean logAll) {
    StringBuilder headers = new StringBuilder();
    if (authorization.length() > 0) headers.append("Authorization: ").append(authorization).append("\r\n");
    // A body set by setRequestBody comes first; the file or stream goes only when there is no body
    // and the upload size is positive, and Content-Type is still sent then.
    boolean upload = requestLength <= 0 && uploadSize > 0;
    if ((requestLength > 0 || upload) && contentType.length() > 0) headers.append("Content-Type: ").append(contentType).append("\r\n");
    headers.append(otherHeaders);
    // When no temp file or LocalFile is set, the transport gets uploadStream instead of a path.
    String file = uploadFile.length() > 0 ? uploadFile : localFile;
    transport.send(method, url, headers.toString(), requestBody, requestOffset, requestLength,
        upload && file.length() > 0 ? Paths.get(file) : null, upload ? uploadStream : null, uploadSize);
    byte[] body = transport.responseBody;
    // handleError sees the error body before the GraphException 600 with the status line is
    // thrown.
    if (transport.status >= 400) {
      TextBuilder text = new TextBuilder();
      text.set(new String(body, StandardCharsets.UTF_8));
      handleError(text);
      throw new GraphException(600, transport.statusLine);
    }
    if (!downloading) {
      // The reader is replaced first, so an empty or non-JSON reply leaves an empty reader, not
      // the previous one.
      resetJsonReader();
      // The match ignores case and looks for "json" anywhere, so "application/json; charset=utf-8"
      // is parsed.
      if (transport.header("Content-Type").toLowerCase().contains("json") && body.length > 0) {
        jsonReader.load(new String(body, StandardCharsets.UTF_8));
        jsonReader.parse();
      }
    }
  }

  /**
   * The URL and the upload size are left alone here; resetRequest clears those.
   */
  protected void clearRequest() {
    queryParams.clear();
    requestBody = null;
    requestLength = 0;
  }

  protected void resetRequest() {
    uploadSize = -1;
    url = "";
  }

  protected String getResponseHeader(String name) {
    return transport.header(name);
  }

  protected String getStatusLine() {
    return transport.statusLine;
  }

  // JSON navigation over the last response. Paths: /json root, /name member, /[n] array element (from 1).
  protected void resetJsonWriter() {
    jsonWriter = new JsonWriter();
  }

  protected void writeIfPresent(String name, String value, int kind) {
    if (len(value) > 0) jsonWriter.writeProperty(name, value, kind);
  }

  protected void resetJsonReader() {
    jsonReader = new JsonReader();
  }

  protected void selectPath(String path) {
    jsonReader.select(path);
  }

  protected String currentValue() {
    return jsonReader.getText();
  }

  protected int currentIntValue() {
    // The cast keeps only the low 32 bits, so values outside the int range wrap around.
    return (int)currentLongValue();
  }

  protected long currentLongValue() {
    try {
      // Text that is not a whole number, such as "12.5" or "", gives 0.
      return Long.parseLong(currentValue().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  protected int childCount() {
    return jsonReader.getChildCount();
  }

  protected void selectIndexed(String base, int i, String rel) {
    // selectIndexed("/json/value", 2, "/name") selects "/json/value/[2]/name".
    selectPath(base + "/[" + i + "]" + rel);
  }

  protected boolean readInto(String path, TextBuilder out) {
    // A missing path leaves the current selection and out unchanged and returns false.
    if (!trySelect(path)) return false;
    out.set(currentValue());
    return true;
  }

  protected boolean trySelect(String path) {
    if (!jsonReader.hasXPath(path)) return false;
    jsonReader.select(path);
    return true;
  }

  protected boolean trySelectChild(String base, String rel) {
    return trySelect(base + rel);
  }

  // Download: the content goes to LocalFile, else to Data.
  protected void prepareDownload(boolean value) {
    downloading = value;
  }

  protected void formatRange(TextBuilder out) {
    // A Range of "0-99" becomes "bytes=0-99". With no Range, offset 500 gives "bytes=500-" and
    // offset 0 gives "".
    if (range.length() > 0) out.set(range.startsWith("bytes=") ? range.text() : "bytes=" + range.text());
    else out.set(uploadOffset > 0 ? "bytes=" + uploadOffset + "-" : "");
  }

  protected void beginTransfer(boolean download, long expectedSize) {
    downloading = download;
  }

  protected void endDownload() {
    downloading = false;
  }

  protected void completeDownload(ByteBuffer dest, boolean replace) {
    byte[] body = transport.responseBody;
    if (localFile.length() > 0) {
      // A file target receives the whole body. Otherwise Data takes the body and dest is refilled
      // with it, so both hold the same bytes.
      HttpTransport.writeFile(localFile, null, body, body.length);
    } else {
      data = body;
      dest.clear();
      dest.write(body, 0, body.length);
    }
  }

  // Upload: an input stream (through a temp file), LocalFile, or Data.
  protected void prepareUpload() {
    uploadFile = "";
    uploadSize = -1;
  }

  protected long getUploadLength(ByteBuffer buffer) {
    uploadBuffer = buffer;
    buffer.clear();
    // The buffer is cleared first. A stream's length is not known here, so 0 is returned; for a
    // file it is the file size, and Data is copied into the buffer and its length returned.
    if (uploadStream != null) return 0;
    if (localFile.length() > 0) return HttpTransport.fileSize(localFile);
    buffer.write(data, 0, data.length);
    return data.length;
  }

  protected boolean useResumeCache() {
    return uploadStream != null;
  }

  protected void getResumeKey(TextBuilder out) {
    out.set(HttpTransport.tempFile());
  }

  protected void openResumeCache(String key, boolean truncate, ByteBuffer buffer, InputStream in) {
    // The key names the temp file; once written, it stands in for LocalFile in execute and
    // uploadResumed.
    HttpTransport.writeFile(key, in, buffer.getBytes(), buffer.length());
    uploadFile = key;
  }

  protected long getResumeLength(String key) {
    return HttpTransport.fileSize(key);
  }

  protected void closeResumeCache(String key) {
    // Clearing uploadFile makes execute fall back to LocalFile.
    HttpTransport.deleteFile(key);
    uploadFile = "";
  }

  protected void setUploadSize(long size) {
    uploadSize = size;
  }

  protected void endUpload() {
    uploadSize = -1;
  }

  // Sends the data from uploadOffset on in fragments; uploadBlock moves uploadOffset.
  protected void uploadResumed(long length, ByteBuffer buffer, String key) {
    // The key's file takes precedence over LocalFile; with neither, fragments are cut from Data.
    String file = len(key) > 0 ? key : localFile;
    while (uploadOffset < length) {
      // For a length of 7,000,000 from offset 0, the fragments are 3,276,800, then 3,276,800, then
      // 446,400 bytes.
      int n = (int)Math.min(CHUNK, length - uploadOffset);
      ByteBuffer chunk = new ByteBuffer();
      if (file.length() > 0) {
        byte[] b = HttpTransport.readFile(file, uploadOffset, n);
        chunk.write(b, 0, b.length);
      } else {
        chunk.write(data, (int)uploadOffset, n);
      }
      long before = uploadOffset;
      uploadBlock(chunk, length);
      // The loop stops when uploadBlock did not move the offset forward, so a fragment that was
      // not taken cannot repeat forever.
      if (uploadOffset <= before) break;
    }
  }

  // Loads the whole data into the upload buffer when it is small; true when it is there.
  protected boolean fillUploadBuffer(String key) {
    String file = len(key) > 0 ? key : localFile;
    // With no file, getUploadLength has already put Data into the buffer, so there is nothing to
    // load.
    if (file.length() == 0) return true;
    long size = HttpTransport.fileSize(file);
    // Files over 4 MiB stay out of memory; a file of exactly 4 MiB is still loaded.
    if (size > BUFFER_LIMIT) return false;
    uploadBuffer.clear();
    byte[] b = HttpTransport.readFile(file, 0, (int)size);
    uploadBuffer.write(b, 0, b.length);
    return true;
  }
}

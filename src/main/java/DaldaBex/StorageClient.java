/*
 * Shared request and response machinery for storage clients, built on one HttpTransport.
 * Subclasses add headers and query parameters and set the URL and body. performRequest then builds
 * the header block and sends the request. It loads an XML response into xmlReader for navigation
 * and throws on status 400 or higher. Upload data comes from a temp file, LocalFile or Data, and
 * downloads go to LocalFile or Data. This state carries over between calls until clearFields,
 * finishRequest or clearState resets it.
 */
package DaldaBex;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Base of the XML REST storage clients: request building, the HTTP exchange, XML navigation over the
 * last response, and the upload and download data (LocalFile, or Data in memory).
 */
public abstract class StorageClient {
  /**
   * Upload chunk size: 4 * 1024 * 1024 = 4194304 bytes.
   */
  protected int blockSize = 4 * 1024 * 1024;
  protected boolean keepAlive;
  protected TextBuilder host = new TextBuilder();
  protected InputStream inputStream;
  protected long uploadPosition;
  protected boolean keepTransferState;
  protected TextBuilder workBuffer = new TextBuilder();
  protected Vector requestHeaders = new HeaderList();
  protected Vector requestQueryParams = new Vector();
  protected boolean bufferData;
  protected boolean overwrite;
  protected XmlWriter xmlWriter = new XmlWriter();
  protected XmlReader xmlReader;

  private final HttpTransport transport = new HttpTransport();
  private String authorization = "";
  private String rawHeaders = "";
  private String extraHeaders = "";
  private String requestUrl = "";
  private byte[] requestBody;
  private int requestOffset, requestLength;
  private String localFile = "";
  private byte[] data = new byte[0];
  private String range = "";
  private String logLevel = "1";
  private Path uploadFile;
  /**
   * -1 means no file upload is prepared; performRequest streams uploadFile only when this is 0 or
   * more.
   */
  private long uploadLength = -1;
  /**
   * While this is set, performRequest does not load the response into xmlReader.
   */
  private boolean downloading;
  private String currentPath = "";

  public StorageClient(Object caller, Object config) {
    xmlReader = new XmlReader(this, config);
  }

  // Public entry of the settings: "Name" reads one, "Name=Value" sets it.
  public String config(String setting) {
    return getOrSetProperty(new ConfigOption(setting));
  }

  /**
   * Unknown names are ignored, and setting any value returns "".
   */
  protected String getOrSetProperty(ConfigOption info) throws CryptoException {
    if (info.isNamed("LogLevel")) {
      if (info.isGet()) return logLevel;
      logLevel = info.getValue();
    } else if (info.isNamed("Range")) {
      if (info.isGet()) return range;
      range = info.getValue();
    } else if (info.isNamed("Timeout")) {
      if (info.isGet()) return "" + transport.timeout;
      transport.timeout = info.getIntValue();
    }
    return "";
  }

  public String getAuthorization() {
    return authorization;
  }

  public void setAuthorization(String value) {
    authorization = value == null ? "" : value;
  }

  public String getRawHeaders() {
    return rawHeaders;
  }

  public void setRawHeaders(String value) {
    rawHeaders = value == null ? "" : value;
  }

  public void setExtraHeaders(String value) {
    extraHeaders = value == null ? "" : value;
  }

  public void setHost(String value) {
    host.set(value);
  }

  public void setRequestUrl(String url) {
    requestUrl = url;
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

  public void setInputStream(InputStream value) {
    inputStream = value;
  }

  public void setBufferData(boolean value) {
    bufferData = value;
  }

  /**
   * Resets the per-request fields and the transfer inputs; host, blockSize, keepAlive,
   * inputStream, LogLevel and Timeout keep their values.
   */
  public void clearState() {
    clearFields();
    finishRequest();
    setAuthorization("");
    setRawHeaders("");
    localFile = "";
    data = new byte[0];
    range = "";
    uploadPosition = 0;
    overwrite = false;
    bufferData = false;
  }

  protected abstract void sendRequest(String url, int method, byte[] payload, int length, boolean append);

  protected void uploadStream(ByteStream chunk, long length) {
  }

  protected void clearFields() {
    requestHeaders.clear();
    requestQueryParams.clear();
    extraHeaders = "";
  }

  protected void checkServerError() {
  }

  protected void parseError(TextBuilder body) {
  }

  protected void requireNotEmpty(String v, String message) {
    if (lengthOf(v) == 0) throw new CryptoException(202, message);
  }

  protected void requireArgument(String v, String message, boolean required) {
    if (required && lengthOf(v) == 0) throw new CryptoException(202, message);
  }

  protected int lengthOf(String s) {
    return s == null ? 0 : s.length();
  }

  protected int compareIgnoreCase(String a, String b) {
    return (a == null ? "" : a).compareToIgnoreCase(b == null ? "" : b);
  }

  protected int compareStrings(String a, String b) {
    return (a == null ? "" : a).compareTo(b == null ? "" : b);
  }

  // compares the first n characters, ignoring case
  protected int compareStart(String prefix, String s, int n) {
    // Returns -1 when s is null or either string is shorter than n, so compareStart("abc", "AB",
    // 3) is -1; otherwise 0 means the first n characters match.
    if (s == null || s.length() < n || prefix.length() < n) return -1;
    return s.substring(0, n).compareToIgnoreCase(prefix.substring(0, n));
  }

  protected long parseLong(String s) {
    try {
      // Null or unparsable text gives 0; a null fails on trim, and that exception is caught too.
      return Long.parseLong(s.trim());
    } catch (RuntimeException e) {
      return 0;
    }
  }

  protected void split(String s, String sep, StringList out) {
    out.clear();
    if (lengthOf(s) == 0) return;
    // The separator is matched literally, not as a regex, and limit -1 keeps trailing empty items,
    // so "a,,b," gives a, "", b, "".
    for (String p : s.split(java.util.regex.Pattern.quote(sep), -1)) out.add(p);
  }

  // splits at sep, trims each item and drops the empty ones
  protected void splitList(String s, String sep, StringList out, boolean keepCase, boolean quoted, boolean trim) {
    split(s, sep, out);
    out.replaceAll(String::trim);
    out.removeIf(String::isEmpty);
  }

  protected void join(StringList list, String sep, TextBuilder out) {
    out.set(String.join(sep, list));
  }

  protected boolean containsName(Vector pairs, String name) {
    for (Object o : pairs) if (((NameValuePair)o).getName().equalsIgnoreCase(name)) return true;
    return false;
  }

  protected void addHeader(String name, String value) {
    requestHeaders.add(new NameValuePair(name, value));
  }

  protected void addHeaderIfSet(String name, String value) {
    if (lengthOf(value) > 0) addHeader(name, value);
  }

  protected void addLongHeader(String name, long value) {
    addHeader(name, "" + value);
  }

  protected void addQueryParam(String name, String value) {
    requestQueryParams.add(new NameValuePair(name, value));
  }

  protected void addQueryParamIfSet(String name, String value) {
    if (lengthOf(value) > 0) addQueryParam(name, value);
  }

  protected void addQueryParamIf(boolean condition, String name, String value) {
    if (condition) addQueryParam(name, value);
  }

  protected void addIntQueryParamIf(boolean condition, String name, int value) {
    if (condition) addQueryParam(name, "" + value);
  }

  protected void appendMethodName(int method, TextBuilder out) {
    out.set(HttpTransport.methodName(method));
  }

  protected void buildRange(TextBuilder out) {
    // A bare range gains the bytes= prefix, so "0-99" becomes "bytes=0-99"; an empty range stays
    // empty.
    out.set(range.isEmpty() || range.startsWith("bytes=") ? range : "bytes=" + range);
  }

  protected void executeRequest(String url, int method, String body) {
    byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    sendRequest(url, method, b, b.length, false);
  }

  protected void executeDownloadRequest(String url, int method, String body, boolean append) {
    // Marks the next response as a download, so its body is not parsed as XML; resetTransfer and
    // endDownload clear the mark.
    downloading = true;
    executeRequest(url, method, body);
  }

  protected void setRequestBody(byte[] body, int offset, int length) {
    requestBody = body;
    requestOffset = offset;
    requestLength = length;
  }

  // The HTTP exchange with the request URL, raw headers, authorization and body set before.
  protected void performRequest(int method, boolean append) {
    StringBuilder h = new StringBuilder(rawHeaders);
    // Each header block is made to end in CRLF before the next one is appended, so the lines never
    // run together.
    if (h.length() > 0 && !rawHeaders.endsWith("\r\n")) h.append("\r\n");
    h.append(extraHeaders);
    if (h.length() > 0 && h.charAt(h.length() - 1) != '\n') h.append("\r\n");
    if (authorization.length() > 0) h.append("Authorization: ").append(authorization).append("\r\n");
    if (host.length() > 0) h.append("Host: ").append(host.value()).append("\r\n");
    // The body comes from a file only when no in-memory body length is set and both an upload
    // length and a file have been prepared.
    boolean upload = requestLength <= 0 && uploadLength >= 0 && uploadFile != null;
    transport.send(method, requestUrl, h.toString(), requestBody, requestOffset, requestLength, upload ? uploadFile : null, null, 0);
    String type = transport.header("Content-Type").toLowerCase();
    // Only a non-download XML response with a body replaces the reader's document, and doing so
    // resets the current path.
    if (!downloading && type.contains("xml") && transport.responseBody.length > 0) {
      xmlReader.reset();
      xmlReader.setInput(formatResponseText(transport.responseBody));
      currentPath = "";
    }
    // Subclasses see the error body through parseError and then checkServerError; if neither
    // throws, any status of 400 or higher ends as error 600 with the status line.
    if (transport.status >= 400) {
      TextBuilder body = new TextBuilder();
      body.set(formatResponseText(transport.responseBody));
      parseError(body);
      checkServerError();
      throw new CryptoException(600, transport.statusLine);
    }
  }

  protected void finishRequest() {
    requestBody = null;
    requestLength = 0;
    requestUrl = "";
  }

  protected String getResponseHeader(String name) {
    return transport.header(name);
  }

  protected Vector getResponseHeaders() {
    return transport.responseHeaders;
  }

  protected byte[] getResponseBody() {
    return transport.responseBody;
  }

  protected String formatResponseText(byte[] body) {
    return body == null ? "" : new String(body, StandardCharsets.UTF_8);
  }

  // XML navigation over the last response. Paths: /A/B, /A/B/[n] (n-th child element, from 1).
  private static String xpath(String path) {
    return path.replace("/[", "/*[");
  }

  protected void resetXmlReader() {
    xmlReader.reset();
    currentPath = "";
  }

  protected void selectXPath(String path) {
    xmlReader.selectPath(xpath(path));
    currentPath = path;
  }

  protected boolean hasXPath(String path) {
    // The path is selected only when it exists, so a failed check leaves the current selection in
    // place.
    if (!xmlReader.hasPath(xpath(path))) return false;
    selectXPath(path);
    return true;
  }

  protected String getText() {
    return xmlReader.getText();
  }

  protected boolean getBoolean() {
    // Only text equal to true, ignoring case and surrounding spaces, gives true.
    return "true".equalsIgnoreCase(getText().trim());
  }

  protected long getLong() {
    return parseLong(getText());
  }

  protected int getInt() {
    // The value is narrowed from long, so values outside the int range wrap.
    return (int)parseLong(getText());
  }

  protected int getChildCount() {
    return xmlReader.getChildCount();
  }

  protected void selectChild(String path, int i) {
    selectXPath(path + "/[" + i + "]");
  }

  protected String getElementName() {
    return xmlReader.getElementName();
  }

  protected String getCurrentXPath() {
    return currentPath;
  }

  protected boolean selectRelative(String base, String rel) {
    return hasXPath(base + rel);
  }

  protected void selectChildPath(String path, int i, String rel) {
    selectXPath(path + "/[" + i + "]" + rel);
  }

  protected boolean tryGetXmlValue(String path, TextBuilder out) {
    if (!hasXPath(path)) return false;
    out.set(getText());
    return true;
  }

  protected boolean tryGetAttribute(String path, String attr, TextBuilder out) {
    // An attribute path is the element path plus /@name.
    if (!xmlReader.hasPath(xpath(path) + "/@" + attr)) return false;
    xmlReader.selectPath(xpath(path) + "/@" + attr);
    out.set(xmlReader.getText());
    return true;
  }

  protected void startXmlBody() {
    xmlWriter = new XmlWriter();
  }

  protected void writeElement(String name, String text) {
    xmlWriter.startElement(name, "");
    xmlWriter.writeText(text);
    xmlWriter.endElement();
  }

  // Upload data: an input stream (through a temp file), LocalFile, or Data.
  protected void prepareUploadData() {
    uploadFile = null;
    uploadLength = -1;
  }

  protected long getUploadSize(ByteStream src) {
    // With a stream the size is not known here and 0 is returned; with LocalFile the file size is
    // returned; otherwise Data is copied into src and its length is returned.
    if (inputStream != null) return 0;
    if (localFile.length() > 0) return getFileSize(localFile);
    src.clear();
    src.write(data, 0, data.length);
    return data.length;
  }

  protected boolean useTempFile() {
    return inputStream != null;
  }

  protected void createTempFileName(TextBuilder out) {
    out.set(HttpTransport.tempFile());
  }

  protected void writeTempFile(String name, boolean truncate, ByteStream src, InputStream in) {
    HttpTransport.writeFile(name, in, src.getBuffer(), src.getLength());
  }

  protected long getFileSize(String name) {
    return HttpTransport.fileSize(name);
  }

  // true when the upload data is in memory; else the body comes from the temp file or LocalFile
  protected boolean sendFromMemory(String tempFile) {
    // A temp file takes precedence over LocalFile.
    if (lengthOf(tempFile) > 0) uploadFile = Paths.get(tempFile);
    else if (localFile.length() > 0) uploadFile = Paths.get(localFile);
    return uploadFile == null;
  }

  protected void setUploadLength(long length) {
    uploadLength = length;
  }

  protected void closeUploadData() {
    uploadLength = -1;
    uploadFile = null;
  }

  protected void deleteTempFile(String name) {
    HttpTransport.deleteFile(name);
  }

  protected void resetTransfer() {
    downloading = false;
  }

  // Sends the data from uploadPosition on in chunks of blockSize through uploadStream.
  protected void uploadInBlocks(long size, ByteStream src, String tempFile) {
    // Chunks are read from the temp file or LocalFile when either is named, and otherwise from
    // src's buffer.
    String file = lengthOf(tempFile) > 0 ? tempFile : localFile;
    ByteStream chunk = new ByteStream();
    while (uploadPosition < size) {
      // Every chunk is blockSize bytes except the last, so 10485760 bytes go up as 4194304,
      // 4194304 and 2097152.
      int n = (int)Math.min(blockSize, size - uploadPosition);
      chunk.clear();
      if (file.length() > 0) {
        byte[] b = HttpTransport.readFile(file, uploadPosition, n);
        chunk.write(b, 0, b.length);
      } else {
        chunk.write(src.getBuffer(), (int)uploadPosition, n);
      }
      // The loop ends only once uploadStream advances uploadPosition to size.
      uploadStream(chunk, size);
    }
  }

  // block ids of one blob must have the same length
  protected void generateBlockId(TextBuilder out) {
    // Zero-padding to 19 digits gives every id the same length, so position 4194304 yields
    // block-0000000000004194304.
    out.set(String.format("block-%019d", uploadPosition));
  }

  protected void setStreamResponse(boolean value) {
    downloading = value;
  }

  protected void setWriteResponse(boolean value) {
  }

  protected void endDownload() {
    downloading = false;
  }

  // The downloaded content goes to LocalFile, else to Data (and dest).
  protected void storeDownload(ByteStream dest, boolean replace) {
    byte[] body = transport.responseBody;
    if (localFile.length() > 0) {
      // LocalFile takes precedence, and Data and dest are then left untouched.
      HttpTransport.writeFile(localFile, null, body, body.length);
    } else {
      // Data becomes the transport's response array itself.
      data = body;
      dest.clear();
      dest.write(body, 0, body.length);
    }
  }
}

/*
 * The three-argument constructor stores the handler and registers this reader on the request. read
 * then checks for requireHeader, passes the content type and any version header to the handler,
 * decodes the whole body with charset and feeds it in one call. read never throws: any failure
 * lands in error for the caller to check. result is set from outside, as
 * RequestContext.readResponse does, and getMetadata casts it.
 */
package DaldaBex;

import java.nio.charset.Charset;

/** Hands a response to its handler: content type, OData version header, the body chars, then the end. */
public class ResponseReader {
  private ResponseParser handler;
  private String requireHeader, charset = "utf-8";
  public ODataException error;
  ResponseResult result;

  public ResponseReader() {
  }

  public ResponseReader(ResponseParser handler, HttpRequest request, String requireHeader) {
    this.handler = handler;
    this.requireHeader = requireHeader;
    request.reader = this;
  }

  public void setCharset(String charset) {
    this.charset = charset;
  }

  public ResponseResult getResult() {
    return result;
  }

  public Metadata getMetadata() {
    return (Metadata) result;
  }

  void read(HttpRequest request) {
    try {
      // Header keys are looked up in lowercase, so requireHeader may be given in any case.
      if (!StringUtils.isNullOrEmpty(requireHeader) && !request.getResponseHeaders().containsKey(requireHeader.toLowerCase())) {
        throw new ODataException("500", "The response has no " + requireHeader + " header.");
      }
      handler.setContentType(request.getContentType());
      String version = (String) request.getResponseHeaders().get("odata-version");
      // odata-version wins and dataserviceversion is the fallback; with neither header the
      // handler's version is left unchanged.
      if (version == null) {
        version = (String) request.getResponseHeaders().get("dataserviceversion");
      }
      if (version != null) {
        handler.changeVersion(version);
      }
      char[] chars = new String(request.getBody(), Charset.forName(charset)).toCharArray();
      handler.writeChars(chars, 0, chars.length);
      handler.endDocument();
    } catch (ODataException e) {
      error = e;
    } catch (Exception e) {
      error = new ODataException("500", StringUtils.getErrorMessage(e), e);
    }
  }
}

/*
 * Public fields for an HttpRequest, a byte array named content and a body string.
 */
package DaldaBex;

public class RequestResult {
  public HttpRequest request;
  public byte[] content;
  public String body;
}

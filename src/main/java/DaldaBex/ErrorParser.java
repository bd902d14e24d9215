/*
 * check and extractError share fromJson, which reads code and message under error or else
 * odata.error. check stores an ODataException for getError, while extractError returns only the
 * message and uses a regex for XML bodies. A body it cannot read yields the empty string.
 */
package DaldaBex;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds an OData error in a response body: {"error":{"code","message"}}, {"odata.error":...} or <m:error>. */
public class ErrorParser {
  /**
   * Finds the first message element under any namespace prefix and captures its text, which must
   * contain no '<'.
   */
  private static final Pattern XML_MESSAGE = Pattern.compile("<(?:\\w+:)?message[^>]*>([^<]*)</(?:\\w+:)?message>");
  private ODataException error;

  public ErrorParser(RequestContext context) {
  }

  public ODataException getError() {
    return error;
  }

  /** Records the error of a parsed JSON document; true when there is one. */
  boolean check(Object document) {
    String[] found = fromJson(document);
    if (found == null) {
      return false;
    }
    error = new ODataException(found[0], found[1]);
    return true;
  }

  public static String extractError(String body, String format, String codePath, String messagePath, String codeKeys, String messageKeys, Object extra) {
    if (StringUtils.isNullOrEmpty(body)) {
      return "";
    }
    String text = body.trim();
    if (text.startsWith("{")) {
      try {
        String[] found = fromJson(JsonFlatParser.parseJson(text));
        return found == null ? "" : found[1];
      } catch (RuntimeException e) {
        return "";
      }
    }
    // The XML route applies only when the body mentions :error or <error.
    if (text.startsWith("<") && (text.contains(":error") || text.contains("<error"))) {
      Matcher m = XML_MESSAGE.matcher(text);
      return m.find() ? m.group(1) : "";
    }
    return "";
  }

  private static String[] fromJson(Object document) {
    if (!(document instanceof Map)) {
      return null;
    }
    Map doc = (Map) document;
    // containsKey decides, so an error key whose value is null hides odata.error and the result is
    // null.
    Object e = doc.containsKey("error") ? doc.get("error") : doc.get("odata.error");
    if (!(e instanceof Map)) {
      return null;
    }
    Object message = ((Map) e).get("message");
    // A message object is unwrapped through its value key.
    if (message instanceof Map) {
      message = ((Map) message).get("value");
    }
    Object code = ((Map) e).get("code");
    return new String[] {code == null ? "" : JsonFlatParser.text(code), message == null ? "" : JsonFlatParser.text(message)};
  }
}

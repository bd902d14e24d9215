/*
 * Fetches the resource named by the consumer's "URI" property with GET and passes the body to the
 * consumer as UTF-8 text. Failures are retried up to the monitor's retry count. cancel only sets a
 * flag, which is checked after a failed attempt and before delivery; it does not stop a request
 * already under way.
 */
package DaldaBex;

import java.nio.charset.StandardCharsets;

/** GETs the URI of a resource request (retrying as the monitor allows) and hands the body to its consumer. */
public class HttpSource implements RequestExecutor {
  private final ResourceConsumer consumer;
  private final DataParser parser;
  private boolean ignoreContentType, cancelled;

  public HttpSource(ResourceConsumer consumer, DataParser parser) {
    this.consumer = consumer;
    this.parser = parser;
  }

  public void setIgnoreContentType(boolean ignoreContentType) {
    this.ignoreContentType = ignoreContentType;
  }

  public void execute(ExecutionMonitor monitor) throws ODataException {
    ConnectionProperties props = consumer.getProperties();
    // With no settings the timeout comes from the "timeout" option or 60, but the monitor's
    // timeout then overrides it.
    HttpConnection connection = new HttpConnection(props, null);
    connection.setUrl(props.get("URI"));
    connection.timeout = monitor.timeout;
    HttpRequest request = new HttpRequest(connection);
    // attempt counts from 0, so retries=2 allows three tries; the last failure, or any failure
    // once cancelled, is rethrown.
    for (int attempt = 0; ; attempt++) {
      try {
        request.execute("GET");
        break;
      } catch (ODataException e) {
        if (attempt >= monitor.retries || cancelled) {
          throw e;
        }
      }
    }
    // With a JSON parser, a response whose content type lacks "json" is refused unless
    // ignoreContentType is set.
    if (!ignoreContentType && parser instanceof JsonHandler && !request.getContentType().contains("json")) {
      throw new GeneralOperationException(props.get("URI") + " gave " + request.getContentType() + ", not JSON.");
    }
    if (!cancelled) {
      consumer.deliver(new String(request.getBody(), StandardCharsets.UTF_8));
    }
  }

  public void release() {
  }

  public void cancel() {
    cancelled = true;
  }
}

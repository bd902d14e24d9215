package DaldaBex;

/** Where an executor delivers the text of a resource: the handler set on it, for one request (its properties). */
public class ResourceConsumer {
  private final RequestContext ctx;
  private final ConnectionProperties props;
  private DataParser handler;

  public ResourceConsumer(RequestContext ctx, ConnectionProperties props) {
    this.ctx = ctx;
    this.props = props;
  }

  public void setHandler(DataParser handler) {
    this.handler = handler;
  }

  public ConnectionProperties getProperties() {
    return props;
  }

  public int getTimeout() {
    return StringUtils.toInt(props.get("Timeout"), 60);
  }

  public int getRetryCount() {
    return StringUtils.toInt(props.get("RetryCount"), 0);
  }

  void deliver(String text) throws ODataException {
    if (handler != null) {
      handler.parseText(text);
      handler.end(ctx);
    }
  }
}

package DaldaBex;

/** Collects the raw text of a resource that is not parsed; it becomes the output "text". */
public class TextCollector implements DataParser {
  private final StringBuilder text = new StringBuilder();

  public TextCollector(ResourceRequestHandler handler) {
  }

  public void parseText(String text) {
    this.text.append(text);
  }

  public void finish() {
  }

  public void end(RequestContext ctx) {
    ctx.setOutput("text", text.toString());
  }
}

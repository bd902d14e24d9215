package DaldaBex;

/** Holds the resource text and hands it to the parser in one piece once the resource has been read. */
public class BufferedHandler implements DataParser {
  private final DataParser parser;
  private final StringBuilder text = new StringBuilder();

  public BufferedHandler(DataParser parser) {
    this.parser = parser;
  }

  public void parseText(String text) {
    this.text.append(text);
  }

  public void finish() throws ODataException {
    parser.finish();
  }

  public void end(RequestContext ctx) throws ODataException {
    parser.parseText(text.toString());
    text.setLength(0);
  }
}

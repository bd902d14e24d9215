package DaldaBex;

/** Takes the text of a resource (ResourceRequestHandler) as it arrives; finish() when all of it is there. */
public interface DataParser {
  void parseText(String text) throws ODataException;

  void finish() throws ODataException;

  default void setValidator(ResponseValidator validator) {
  }

  // the resource has been read
  default void end(RequestContext ctx) throws ODataException {
  }
}

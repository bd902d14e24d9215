package DaldaBex;

/** Takes the rows that a write's response gives. */
public interface ResultHandler {
  void handle(ConnectionProperties[] rows) throws ODataException;
}

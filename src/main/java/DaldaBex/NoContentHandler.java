package DaldaBex;

/** A write answered without content (204): its rows count as one record done. */
public class NoContentHandler implements ResultHandler {
  public void handle(ConnectionProperties[] rows) {
  }
}

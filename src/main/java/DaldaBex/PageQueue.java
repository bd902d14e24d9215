package DaldaBex;

/** Where an operation queues the tokens of the pages still to read. */
public interface PageQueue {

  /**
   * token names a page that an operation will read later.
   */
  void addPage(String token);
}

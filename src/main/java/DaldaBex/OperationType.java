package DaldaBex;

public enum OperationType {
  /**
   * UPSERT is a kind of its own, apart from INSERT and UPDATE.
   */
  SELECT, INSERT, UPDATE, UPSERT, DELETE, EXECUTE
}

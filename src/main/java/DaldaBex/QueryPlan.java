package DaldaBex;

// What the source does itself; the engine does the rest on the client
public class QueryPlan {
  SupportLevel level = SupportLevel.None;
  boolean filtered;
  boolean evaluated;
  boolean sorted;
  boolean skipped;
  boolean paged;

  public boolean isFiltered() {
    return filtered;
  }

  public boolean isEvaluated() {
    return evaluated;
  }

  public boolean isSorted() {
    return sorted;
  }

  public boolean isSkipped() {
    return skipped;
  }

  public boolean isPaged() {
    return paged;
  }
}

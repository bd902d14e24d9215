package DaldaBex;

public class PageRange {
  /**
   * No setter is in this class, so from outside the flag can only be read.
   */
  private boolean cleared;

  public boolean isCleared() {
    return cleared;
  }
}

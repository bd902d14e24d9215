package DaldaBex;

/**
 * How a sliced result runs its sub-queries: on one thread each or in turn, and how many in one slice (0: all).
 */
class SliceSettings
  {
  private final boolean async;
  private final int maxQueries;

  SliceSettings(boolean async, int maxQueries)
    {
    this.async = async;
    this.maxQueries = maxQueries;
    }

  public boolean isAsync()
    {
    return async;
    }

  public int getMaxQueries()
    {
    return maxQueries;
    }
  }

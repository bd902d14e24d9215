package DaldaBex;

import java.util.ArrayDeque;

/** The tokens of the pages of a read still to fetch, in order; the reader runs again with each as rows@next. */
public abstract class PageProvider implements PageQueue {
  protected final ArrayDeque<String> pages = new ArrayDeque<>();

  public String nextPage() {
    return pages.poll();
  }
}

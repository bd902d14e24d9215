package DaldaBex;

/** Client-side paging: each page is the next $skip of PageSize rows; its token is "skip|pagesize". */
public class OffsetPageProvider extends PageProvider {
  private int pageSize, skip = -1;
  private boolean queued;

  public void setQueued(boolean queued) {
    this.queued = queued;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  // the token the reader gives is its own page counter: the provider keeps the offset itself
  @Override
  public void addPage(String token) {
    skip = skip < 0 ? 0 : skip + pageSize;
    pages.add(skip + "|" + pageSize);
  }

  public static int parseToken(String token, int[] pageSize) {
    pageSize[0] = Integer.parseInt(token.substring(token.indexOf('|') + 1));
    return Integer.parseInt(token.substring(0, token.indexOf('|')));
  }
}

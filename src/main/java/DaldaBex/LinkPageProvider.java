package DaldaBex;

import java.util.HashSet;
import java.util.Set;

/** Server-driven paging: the pages are the service's next links (with the rows read so far), each queued once. */
public class LinkPageProvider extends PageProvider {
  private final Set<String> seen = new HashSet<>();

  @Override
  public void addPage(String token) {
    if (seen.add(token)) {
      pages.add(token);
    }
  }
}

/*
 * A JsonFlatParser whose rows come from the sub-repeat paths when any are set, else from the
 * repeat paths given to setMappings. The remaining option setters have empty bodies.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** JsonFlatParser for navigation reads: the rows are the elements under the sub-repeat paths (the related entities). */
public class JsonAggregateParser extends JsonFlatParser {
  private List subRepeatPaths = new ArrayList();

  public JsonAggregateParser(RequestContext context) {
    super(context);
  }

  public void setCollectionFormat(String format) {
  }

  public void setSkipEmpty(boolean skipEmpty) {
  }

  public void setAutoPush(boolean autoPush) {
  }

  public void setSubRepeatPaths(ArrayList paths) {
    subRepeatPaths = paths;
  }

  public void setAggregateAssociations(Hashtable associations) {
  }

  public void setRepeatAggregates(boolean repeat) {
  }

  public void setMappings(Hashtable mappings, ArrayList repeatPaths, boolean all) {
    setMappings(mappings);
    // Stores a copy of the chosen list, so later changes to the caller's list do not reach the
    // parser.
    setRepeatPaths(new ArrayList(subRepeatPaths.isEmpty() ? repeatPaths : subRepeatPaths));
  }

  /**
   * More pages remain while finish has left a non-empty next link.
   */
  public boolean hasMore() {
    return !StringUtils.isNullOrEmpty(nextLink);
  }

}

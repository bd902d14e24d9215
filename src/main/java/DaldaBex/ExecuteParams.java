/*
 * Holds the parameter values handed to a prepared query's execution; the no-argument constructor
 * starts an empty ArrayList.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.List;

public class ExecuteParams {
  private final List<Object> values;

  public ExecuteParams() {
    this(new ArrayList<>());
  }

  public ExecuteParams(List<Object> values) {
    this.values = values;
  }

  public List<Object> getValues() {
    return values;
  }
}

/*
 * One source row whose values are read by index, plus aggregate results stored per FunctionCall
 * object.
 */
package DaldaBex;

import java.util.IdentityHashMap;
import java.util.Map;

// One source row; a group row also carries the values of its aggregates
public class InputRow {
  private final Object[] values;
  /**
   * IdentityHashMap matches only the same call instance, so two equal but separate calls are
   * separate keys.
   */
  private final Map<FunctionCall, Object> aggregates = new IdentityHashMap<>();

  public InputRow(Object[] values) {
    this.values = values;
  }

  public Object get(int index) {
    return values[index];
  }

  public Object[] getValues() {
    return values;
  }

  public void setAggregate(FunctionCall call, Object value) {
    aggregates.put(call, value);
  }

  public Object getAggregate(FunctionCall call) throws ODataException {
    // Tested with containsKey, so an aggregate stored as null is returned; one never set throws.
    if (!aggregates.containsKey(call)) {
      throw new ODataException("SQL Exception", "The aggregate " + call + " is not allowed here.");
    }
    return aggregates.get(call);
  }
}

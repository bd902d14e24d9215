/*
 * Base for comparators keyed by strings: copies the given keys into its own list, and subclasses
 * supply each element's key.
 */
package DaldaBex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

abstract class KeyedComparator implements Comparator<Object> {
  protected List<String> keys;

  protected KeyedComparator(String[] keys) {
    this.keys = new ArrayList<String>(Arrays.asList(keys));
  }

  protected abstract String elementKey(Object element);
}

/*
 * An ArrayList of strings whose count() returns its size.
 */
package DaldaBex;

import java.util.ArrayList;

public class StringList extends ArrayList<String> {
  public int count() {
    return size();
  }
}

/*
 * Holds an annotation's attribute map and its enum members, which stay null unless assigned.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Vector;

public class Annotation {
  public Hashtable<String, String> attributes = new Hashtable<>();
  public Vector<String> enumMembers;
}

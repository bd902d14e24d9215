/*
 * Public attributes of one navigation property; as a Comparator it orders by name, with
 * String.valueOf turning null names into "null".
 */
package DaldaBex;

import java.util.Comparator;
import java.util.Vector;

public class NavigationProperty implements Comparator<NavigationProperty> {
  public String name, type, typeNamespace, partner, relationship, toRole, fromRole, targetEntitySet;
  public boolean containsTarget, nullable = true, collection;
  public Vector<ReferentialConstraint> constraints;

  @Override
  public int compare(NavigationProperty a, NavigationProperty b) {
    return String.valueOf(a.name).compareTo(String.valueOf(b.name));
  }
}

/*
 * A named, namespaced structured type with an optional base type, open and collection flags, and
 * properties.
 */
package DaldaBex;

import java.util.Vector;

public class ComplexType {
  public String name, namespace, baseTypeName;
  public boolean open, isCollection;
  public Vector<Property> properties = new Vector<>();
}

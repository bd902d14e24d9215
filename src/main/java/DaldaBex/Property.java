/*
 * Public fields describing one property of a type. As a Comparator it orders properties by name.
 */
package DaldaBex;

import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/** A structural property of an entity or complex type. */
public class Property implements Comparator<Property> {
  public String name, type, maxLength;
  public boolean nullable = true, key, primaryKey, collection, required;
  public String facet;
  public int scale = -1, precision = -1;
  public Hashtable<String, String> attributes = new Hashtable<>();
  public Vector<Annotation> annotations;
  public NavigationProperty navigationProperty;
  public ComplexType complexType;

  @Override
  public int compare(Property a, Property b) {
    // String.valueOf turns a null name into the text "null", so a null name sorts as that word
    // instead of throwing.
    return String.valueOf(a.name).compareTo(String.valueOf(b.name));
  }
}

/*
 * Holds one $metadata entity type as public fields that a parser fills: names, properties both in
 * order and by name, key names, navigation properties, constraints per property, and base and
 * derived links, with derivedTypes and annotations null until assigned.
 */
package DaldaBex;

import java.util.Hashtable;
import java.util.Vector;

/** An entity type of $metadata. */
public class EntityType {
  public String name, namespace, baseTypeName, fullName;
  public boolean isAbstract;
  public Hashtable<String, String> attributes = new Hashtable<>();
  public EntityType baseType;
  public Vector<EntityType> derivedTypes;
  public Vector<Property> properties = new Vector<>();
  public Hashtable<String, Property> propertiesByName = new Hashtable<>();
  public Vector<String> keys = new Vector<>();
  public Vector<NavigationProperty> navigationProperties = new Vector<>();
  public Hashtable<String, Vector<ReferentialConstraint>> constraintsByProperty = new Hashtable<>();
  public Vector<Annotation> annotations;
}

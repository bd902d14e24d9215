/*
 * Describes one entity set or singleton and also serves as a Comparator by name; String.valueOf
 * makes a null name compare as the text "null".
 */
package DaldaBex;

import java.util.Comparator;
import java.util.Hashtable;

public class EntitySet implements Comparator<EntitySet> {
  public String name, entityTypeName;
  public EntityType entityType;
  public Hashtable<String, String> attributes = new Hashtable<>();
  public boolean singleton, isContained;
  public Hashtable<String, String> navigationBindings = new Hashtable<>();

  @Override
  public int compare(EntitySet a, EntitySet b) {
    return String.valueOf(a.name).compareTo(String.valueOf(b.name));
  }
}

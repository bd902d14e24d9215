package DaldaBex;

import java.util.Vector;

/** The entity sets of a schema, in order, also found by set name or entity type name. */
public class EntitySetList extends Vector<EntitySet> {

  public boolean containsKey(String name) {
    return get(name) != null;
  }

  public EntitySet get(String name) {
    for (EntitySet set : this) {
      if (set.name != null && set.name.equals(name) || set.entityTypeName != null && set.entityTypeName.equals(name)) {
        return set;
      }
    }
    return null;
  }
}

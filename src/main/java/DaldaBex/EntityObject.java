package DaldaBex;

import java.util.Hashtable;

/** A property of an entity to write (name, Edm type, value, nested children), or a column of the schema being built. */
public class EntityObject {
  public String name, type, value, alias;
  public Hashtable<String, EntityObject> children;
  public boolean isKey, isRaw, customType;
}

/*
 * Holds one schema's namespace and alias plus its entity types, entity sets, complex types,
 * associations and function imports, with each collection empty on construction.
 */
package DaldaBex;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class Schema {
  public String namespace, alias;
  public Hashtable<String, EntityType> entityTypes = new Hashtable<>();
  public EntitySetList entitySets = new EntitySetList();
  public Hashtable<String, EntitySet> entitySetsByType = new Hashtable<>();
  public Hashtable<String, ComplexType> complexTypes = new Hashtable<>();
  public HashMap<String, Association> associations = new HashMap<>();
  public Vector<FunctionImport> functions = new Vector<>();
}

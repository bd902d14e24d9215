package DaldaBex;

/** The entity type of the table an entity is written to. */
public class EntityInfo {
  public String schemaNamespace, entityName;
}

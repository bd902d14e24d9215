package DaldaBex;

/** A property whose complex type was not declared yet when the property was read. */
public class PendingBinding {
  public EntityType entityType;
  public Property property;
  /**
   * The name to look up once the complex type is declared.
   */
  public String typeName;
}

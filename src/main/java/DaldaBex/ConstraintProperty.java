/*
 * Plain holder that pairs a role name with an entity set name.
 */
package DaldaBex;

public class ConstraintProperty {
  public String roleName, entitySetName;
}

/*
 * Public mutable fields for a constraint's properties, roles and navigation property; each
 * instance gets its own ConstraintEnd.
 */
package DaldaBex;

public class ReferentialConstraint {
  public String property, referencedProperty, principalRole, dependentRole, principalProperty, dependentProperty;
  public NavigationProperty navigationProperty;
  public ConstraintEnd association = new ConstraintEnd();
  public String roleName;
}

package DaldaBex;

public class ReferentialConstraint {
  public String property, referencedProperty, principalRole, dependentRole, principalProperty, dependentProperty;
  public NavigationProperty navigationProperty;
}

/*
 * A ComplexType with a flags marker and an underlying type name.
 */
package DaldaBex;

public class EnumType extends ComplexType {
  public boolean flags;
  public String underlyingType;
}

/*
 * One end of an association: its multiplicity, its role name and its type.
 */
package DaldaBex;

public class AssociationEnd {
  public String multiplicity, role, type;
}

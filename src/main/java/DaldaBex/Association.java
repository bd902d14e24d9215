package DaldaBex;

import java.util.Vector;

/** A v2/v3 association: its two ends and its referential constraint. */
public class Association {
  public String name;
  public Vector<AssociationEnd> ends = new Vector<>();
  public ReferentialConstraint constraint = new ReferentialConstraint();
}

package DaldaBex;

import java.util.Vector;

/** The association set side of a v2/v3 referential constraint: its ends (role and entity set). */
public class ConstraintEnd {
  public Vector<ConstraintProperty> properties = new Vector<>();
}

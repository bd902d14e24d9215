package DaldaBex;

/** The link from a child row to its parent row (name and value of the parent's key). */
public class ParentConnection {
  public String name, value;
}

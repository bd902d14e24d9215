package DaldaBex;

/** The link from a child row to its parent row. */
public class ParentConnection {
}

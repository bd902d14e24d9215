package DaldaBex;

/** The query for the service document (the service root), run through RequestContext.runQuery. */
public class ServiceRootQuery {
}

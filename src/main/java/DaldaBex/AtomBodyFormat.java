package DaldaBex;

/** Atom (XML) entity bodies, the default up to OData 3.0. */
public class AtomBodyFormat extends BodyFormat {
}

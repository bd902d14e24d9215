package DaldaBex;

/** JSON entity bodies, the default for OData 4.0. */
public class JsonBodyFormat extends BodyFormat {
}

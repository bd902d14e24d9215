package DaldaBex;

/** A DataParser of JSON: an HTTP resource must come as JSON unless its content type is ignored. */
public interface JsonHandler extends DataParser {
}

package DaldaBex;

/** An OData operation run on a RequestContext: reading a feed, building the schema, fetching a CSRF token. */
public interface UpdateRequest {

  default String getPrefix() {
    return "";
  }

  default String getSchemaPrefix() {
    return getPrefix();
  }

  default void execute(RequestContext context) throws ODataException {
    buildSchema(context);
  }

  default void buildSchema(RequestContext context) throws ODataException {
  }
}

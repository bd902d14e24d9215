package DaldaBex;

/**
 * The source of a query, linked to the source it is nested in, if any.
 */
interface Parent
  {
  boolean hasParent();

  String getCatalog();

  String getSchema();

  String getName();

  ParentLink getParentLink();
  }

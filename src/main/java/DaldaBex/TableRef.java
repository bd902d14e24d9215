/*
 * A FROM-clause item that is either a named table or a subquery, never both, with an optional
 * alias. isJoined and isFunctionCall always return false.
 */
package DaldaBex;

// A table, or a subquery, in a FROM clause
public class TableRef implements Cloneable {
  private final String name;
  private final SelectQuery query;
  private final String alias;

  public TableRef(String name, String alias) {
    this.name = name;
    this.query = null;
    this.alias = alias;
  }

  public TableRef(SelectQuery query, String alias) {
    this.name = null;
    this.query = query;
    this.alias = alias;
  }

  public SelectQuery getQuery() {
    return query;
  }

  public String getAlias() {
    return alias;
  }

  public String getSource() {
    return alias != null ? alias : name;
  }

  public boolean isJoined() {
    return false;
  }

  public boolean isSubquery() {
    return query != null;
  }

  public boolean isFunctionCall() {
    return false;
  }

  /**
   * Returns the same answer as isSubquery.
   */
  public boolean isDerived() {
    return query != null;
  }

  @Override
  public Object clone() {
    try {
      // Object.clone makes a shallow copy, so the clone shares the same SelectQuery.
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public String toString() {
    // Table t with alias a prints "t AS a". A subquery prints inside parentheses, and without an
    // alias nothing follows.
    return (query != null ? "(" + query + ")" : name) + (alias != null ? " AS " + alias : "");
  }
}

package DaldaBex;

// What the provider can do of a query
class SupportInfo {
  private final Query query;
  private SupportLevel level;

  SupportInfo(Query query, SupportLevel level) {
    this.query = query;
    this.level = level;
  }

  Query getQuery() {
    return query;
  }

  SupportLevel getLevel() {
    return level;
  }

  void setLevel(SupportLevel level) {
    this.level = level;
  }
}

package DaldaBex;

public enum SortDirection {
  Asc, Desc
}

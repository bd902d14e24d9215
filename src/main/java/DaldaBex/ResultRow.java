package DaldaBex;

public interface ResultRow {

  String getValue(int index);
}

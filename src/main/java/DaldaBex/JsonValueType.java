package DaldaBex;

public enum JsonValueType {
  STRING, NUMBER, BOOLEAN, NULL
}

package DaldaBex;

public enum LogCategory {
  AUTH
}

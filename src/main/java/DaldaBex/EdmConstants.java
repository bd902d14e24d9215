package DaldaBex;

public class EdmConstants {
  public static final String[] ERROR_CODE_KEYS = {"code"};
  public static final String[] ERROR_MESSAGE_KEYS = {"message"};
  // the request arguments that each operation starts with
  public static final String[] ARGUMENT_NAMES = {"count"};
  public static final String[] ARGUMENT_VALUES = {"None"};
}

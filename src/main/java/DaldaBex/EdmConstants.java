package DaldaBex;

public class EdmConstants {
  public static final String[] ERROR_CODE_KEYS = {"code"};
  public static final String[] ERROR_MESSAGE_KEYS = {"message"};
}

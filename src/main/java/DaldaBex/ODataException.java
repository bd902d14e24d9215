package DaldaBex;

public class ODataException extends Exception {
  /**
   * code is a short error name, such as "NotSupported", kept apart from the message.
   */
  private final String code;

  public ODataException(String code, String message) {
    super(message);
    this.code = code;
  }

  public ODataException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}

package DaldaBex;

public class ErrorFactory {

  //fills the {0}, {1}... placeholders of the message with the arguments
  public static ODataException create(String code, String message, Object... args) {
    for (int i = 0; i < args.length; i++) {
      message = message.replace("{" + i + "}", String.valueOf(args[i]));
    }
    return new ODataException(code, message);
  }
}

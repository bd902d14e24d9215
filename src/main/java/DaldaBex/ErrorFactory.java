package DaldaBex;

public class ErrorFactory {

  //the message through LocalizedErrorMessages, then the {0}, {1}... placeholders filled with the arguments
  public static ODataException create(String code, String message, Object... args) {
    return LocalizedErrorMessages.createError(code, message, args);
  }
}

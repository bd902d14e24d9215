package DaldaBex;

public class HttpErrors {

  // the error for an HTTP status; {0}, {1}... in the message take the arguments
  public static ODataException create(String status, String message, Object[] args) {
    for (int i = 0; args != null && i < args.length; i++) message = message.replace("{" + i + "}", String.valueOf(args[i]));
    return new ODataException(status, message);
  }
}

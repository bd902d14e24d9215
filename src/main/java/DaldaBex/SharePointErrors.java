package DaldaBex;

public class SharePointErrors {
  // an error whose message is the pattern with the arguments filled in
  public static ODataException create(String title, String pattern, Object... args) {
    return new ODataException(title, java.text.MessageFormat.format(pattern, args));
  }
}

package DaldaBex;

/** Checks a response by the values that its parser found at the error code and message paths. */
public class ResponseValidator {
  private final String codePath, successCode, messagePath;
  private final ConnectionProperties found = new ConnectionProperties();

  public ResponseValidator(ConnectionProperties props) {
    codePath = props.get("errorcodepath");
    successCode = props.get("successcodepath");
    messagePath = props.get("errormessagepath");
  }

  // a parser reports the value at a path it read
  public void setValue(String path, String value) {
    found.set(path, value);
  }

  public ODataException validate() {
    String code = StringUtils.isNullOrEmpty(codePath) ? null : found.get(codePath);
    String message = StringUtils.isNullOrEmpty(messagePath) ? null : found.get(messagePath);
    if (code != null ? !code.equals(successCode) : message != null) {
      return new ODataException(StringUtils.defaultIfEmpty(code, ""), StringUtils.defaultIfEmpty(message, "The response gave the code " + code + "."));
    }
    return null;
  }
}

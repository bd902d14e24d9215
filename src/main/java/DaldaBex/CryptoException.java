package DaldaBex;

public class CryptoException extends RuntimeException {
  private final int code;

  public CryptoException(int code, String message) {
    super(message);
    this.code = code;
  }

  public CryptoException(String message) {
    this(-1, message);
  }

  public int getCode() {
    return code;
  }

  public CryptoException(Throwable cause) {
    super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
    this.code = cause instanceof CryptoException ? ((CryptoException) cause).getCode() : -1;
  }

  public static int getErrorCode(Throwable t) {
    return t instanceof CryptoException ? ((CryptoException) t).getCode() : -1;
  }

  public static String describe(Throwable t) {
    return t.getMessage() == null ? t.toString() : t.getMessage();
  }
}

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
}

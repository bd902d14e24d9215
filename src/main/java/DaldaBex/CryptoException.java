/*
 * Unchecked exception with an integer code (-1 when none is given) and an optional cause. The
 * cause-only constructor copies the code from a wrapped CryptoException, otherwise uses -1, and
 * builds its message with describe.
 */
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


  public CryptoException(Throwable cause, int code, String message) {
    super(message, cause);
    this.code = code;
  }

  public CryptoException(Throwable cause) {
    this(cause, getErrorCode(cause), describe(cause));
  }

  public static int getErrorCode(Throwable t) {
    return t instanceof CryptoException ? ((CryptoException) t).getCode() : -1;
  }

  // the message of the innermost cause that has one, else its class name
  public static String describe(Throwable t) {
    String message = null;
    for (Throwable c = t; c != null; c = c.getCause())
      if (c.getMessage() != null) message = c.getMessage();
    // The fallback uses the outer throwable's simple class name, not the innermost cause's, and a
    // null throwable gives the empty string.
    return message != null ? message : t == null ? "" : t.getClass().getSimpleName();
  }

}

/*
 * An ODataException with a code and message that can also hold a retry delay in milliseconds.
 */
package DaldaBex;

public class ThrottleException extends ODataException {
  private int retryAfter;

  public ThrottleException(String code, String message) {
    super(code, message);
  }

  public void setRetryAfter(int millis) {
    retryAfter = millis;
  }
}

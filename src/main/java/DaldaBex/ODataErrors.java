/*
 * Builds ODataException instances by handing the code, message pattern and argument to
 * ErrorFactory.
 */
package DaldaBex;

public class ODataErrors {

  public static ODataException create(String code, String pattern, String arg) {
    return ErrorFactory.create(code, pattern, arg);
  }
}

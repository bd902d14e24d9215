/*
 * Checked exception that carries only a message; ConnectorBase throws it for unknown settings.
 */
package DaldaBex;

public class CoreException extends Exception {

  public CoreException(String message) {
    super(message);
  }
}

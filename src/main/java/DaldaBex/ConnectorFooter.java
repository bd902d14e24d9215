/*
 * Empty footer class with no fields or methods.
 */
package DaldaBex;

public class ConnectorFooter {
}

/*
 * Empty header class with no fields or methods.
 */
package DaldaBex;

public class ConnectorHeader {
}

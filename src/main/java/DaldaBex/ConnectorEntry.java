/*
 * Empty entry class with no fields or methods.
 */
package DaldaBex;

public class ConnectorEntry {
}

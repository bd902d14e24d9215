/*
 * Declares a public interface in the package with no methods of its own.
 */
package DaldaBex;

public interface RecordSource {
}

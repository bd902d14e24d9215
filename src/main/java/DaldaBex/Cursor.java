/*
 * Empty marker interface with no methods.
 */
package DaldaBex;

public interface Cursor {
}

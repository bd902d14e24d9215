/*
 * Empty marker interface: it declares no members to implement.
 */
package DaldaBex;

public interface ValueSet {
}
